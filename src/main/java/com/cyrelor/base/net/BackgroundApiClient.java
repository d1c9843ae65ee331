/*
 * Wraps one off-main-thread client from ApiClientFactory in a lazily built singleton and forwards
 * every ApiClient call to it unchanged, with the same arguments and callback. Because it
 * implements ApiClient itself, callers can take either kind of client through the same type. Every
 * callback given to this class therefore runs on an HTTP thread.
 */
package com.cyrelor.base.net;

import android.content.Context;

import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.Geo;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * The shared API client whose callbacks run on its HTTP threads, not the main thread, so that
 * they may block (script downloads, notification images). Callers that touch views post to the
 * main thread themselves.
 */
public class BackgroundApiClient implements ApiClient {

    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static BackgroundApiClient instance;

    /**
     * The client that does the work; this class adds nothing beyond forwarding to it.
     */
    private final ApiClient api;

    private BackgroundApiClient(ApiClient api) {
        this.api = api;
    }

    /**
     * synchronized so that two threads racing on the first call cannot build two clients.
     */
    public static synchronized BackgroundApiClient getInstance(Context context) {
        if (instance == null) {
            // The application context is passed on rather than the caller's, so an activity given
            // here is not held by the singleton; later calls ignore their context.
            instance = new BackgroundApiClient(ApiClientFactory.createOffMainThread(context.getApplicationContext()));
        }
        return instance;
    }

    @Override
    public void appConfig(String platform, Callback<AppConfig> callback) {
        api.appConfig(platform, callback);
    }

    @Override
    public void geo(Callback<Geo> callback) {
        api.geo(callback);
    }

    @Override
    public void registerNotificationToken(String language, String shelfName, long timezoneOffset, String token,
                                          Callback<Response> callback) {
        // The callback gets the raw Response on an HTTP thread.
        api.registerNotificationToken(language, shelfName, timezoneOffset, token, callback);
    }

    @Override
    public void signIn(SigninParams params, Callback<User> callback) {
        api.signIn(params, callback);
    }

    @Override
    public void signUp(SignupParams params, Callback<User> callback) {
        api.signUp(params, callback);
    }

    @Override
    public void resetPassword(ResetPasswordParams params, Callback<ErrorResponse> callback) {
        api.resetPassword(params, callback);
    }

    @Override
    public void whoami(Callback<User> callback) {
        api.whoami(callback);
    }

    @Override
    public void getUserSubscriptionData(Callback<List<UserSubscription>> callback) {
        api.getUserSubscriptionData(callback);
    }

    @Override
    public void cloudPurchased(Callback<Map<String, List<Item>>> callback) {
        api.cloudPurchased(callback);
    }

    @Override
    public void collection(String id, Callback<Collection> callback) {
        api.collection(id, callback);
    }

    @Override
    public void category(String id, Callback<Category> callback) {
        api.category(id, callback);
    }

    @Override
    public void bundle(String id, Callback<ItemBundle> callback) {
        api.bundle(id, callback);
    }

    @Override
    public void series(String id, Callback<Series> callback) {
        api.series(id, callback);
    }

    @Override
    public void video(String id, Callback<Video> callback) {
        api.video(id, callback);
    }

    @Override
    public void work(String id, Callback<Work> callback) {
        api.work(id, callback);
    }

    @Override
    public void workRaw(String id, Callback<Response> callback) {
        api.workRaw(id, callback);
    }

    @Override
    public void workScript(String id, Callback<Response> callback) {
        // The script URL arrives through failure, as ApiClient describes, and on an HTTP thread,
        // where the script can be downloaded before anything is posted back to the main thread.
        api.workScript(id, callback);
    }

    @Override
    public void search(String query, Callback<Collection> callback) {
        // Like every method here, this returns at once; results come only through the callback.
        api.search(query, callback);
    }
}
