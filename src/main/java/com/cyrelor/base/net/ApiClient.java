/*
 * Declares the server's endpoints as a Retrofit interface. Each method is an asynchronous call
 * that returns at once and later hands the parsed body, or the failure, to its callback.
 * Annotations give the path, the query or form fields and the JSON body, and a Response callback
 * gets the raw response instead of a parsed model. Clients come from ApiClientFactory, and
 * BackgroundApiClient wraps one shared instance for callers that want their callbacks off the main
 * thread.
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
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The app's REST API. Paths are relative to the base URL ApiClientFactory reads from the
 * settings; the signed-in session goes with every request as a header.
 */
public interface ApiClient {

    /**
     * Builds the shared client ahead of its first request.
     */
    static void preload(Context context) {
        // Creating the singleton early builds its HTTP client and JSON converter once, so the
        // first real request does not pay for that.
        BackgroundApiClient.getInstance(context);
    }

    // app

    @GET("/config")
    void appConfig(@Query("platform") String platform, Callback<AppConfig> callback);

    @GET("/geo")
    void geo(Callback<Geo> callback);

    /**
     * These values go as a form-encoded body, and the timezone offset is sent as a plain number.
     */
    @FormUrlEncoded
    @POST("/notifications/token")
    void registerNotificationToken(@Field("language") String language, @Field("shelf") String shelfName,
                                   @Field("timezone") long timezoneOffset, @Field("token") String token,
                                   Callback<Response> callback);

    // account

    @POST("/user/signin")
    void signIn(@Body SigninParams params, Callback<User> callback);

    /**
     * Like signIn, this answers with a User, and the factory's interceptor sends the token of
     * whichever user PurchaseConfig holds.
     */
    @POST("/user/signup")
    void signUp(@Body SignupParams params, Callback<User> callback);

    @POST("/user/reset-password")
    void resetPassword(@Body ResetPasswordParams params, Callback<ErrorResponse> callback);

    /**
     * No argument names the user; the session header alone identifies who is asking.
     */
    @GET("/user/me")
    void whoami(Callback<User> callback);

    @GET("/user/subscriptions")
    void getUserSubscriptionData(Callback<List<UserSubscription>> callback);

    /**
     * The signed-in user's purchases in the cloud, as lists of items by group.
     */
    @GET("/user/purchases")
    void cloudPurchased(Callback<Map<String, List<Item>>> callback);

    // catalogue

    @GET("/collections/{id}")
    void collection(@Path("id") String id, Callback<Collection> callback);

    /**
     * Category bodies go through CategoryDeserializer, registered in ApiClientFactory, rather than
     * plain field mapping.
     */
    @GET("/categories/{id}")
    void category(@Path("id") String id, Callback<Category> callback);

    @GET("/bundles/{id}")
    void bundle(@Path("id") String id, Callback<ItemBundle> callback);

    @GET("/series/{id}")
    void series(@Path("id") String id, Callback<Series> callback);

    @GET("/videos/{id}")
    void video(@Path("id") String id, Callback<Video> callback);

    @GET("/works/{id}")
    void work(@Path("id") String id, Callback<Work> callback);

    /**
     * The same work as {@link #work}, with its JSON body left unparsed.
     */
    @GET("/works/{id}")
    void workRaw(@Path("id") String id, Callback<Response> callback);

    /**
     * Answers 302 with the script URL in its Location header, so the callback's failure gets it.
     */
    @GET("/works/{id}/script")
    void workScript(@Path("id") String id, Callback<Response> callback);

    /**
     * Retrofit URL-encodes the query, so the text may hold spaces or symbols.
     */
    @GET("/search")
    void search(@Query("q") String query, Callback<Collection> callback);
}
