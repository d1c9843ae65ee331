/*
 * Assembles a Retrofit RestAdapter from one builder method that both kinds of client share: an
 * OkHttp client with redirects off, a Gson converter with the category deserializer, the
 * configured endpoint and a request interceptor. create keeps Retrofit's default callback
 * threading, while createOffMainThread supplies its own HTTP thread pool and no callback executor.
 * Every call builds a fresh HTTP client and adapter.
 */
package com.cyrelor.base.net;

import android.content.Context;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.CategoryDeserializer;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.Executors;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Builds API clients on the base URL of the API_BASE_URL setting in FlavorConfig.properties.
 * Redirects are not followed, since workScript reads the script URL from a 302. The session of
 * the signed-in user, kept by PurchaseConfig, goes with every request.
 */
public class ApiClientFactory {

    private static final String SESSION_HEADER = "Authorization";

    private ApiClientFactory() {
    }

    /**
     * A client whose callbacks run on the main thread.
     */
    public static ApiClient create(Context context) {
        return builder(context).build().create(ApiClient.class);
    }

    /**
     * A client whose callbacks run on its HTTP threads.
     */
    static ApiClient createOffMainThread(Context context) {
        return builder(context)
                .setExecutors(Executors.newCachedThreadPool(), null)
                .build()
                .create(ApiClient.class);
    }

    /**
     * Drops the session: the signed-in user is signed out, so no session header is sent.
     */
    public static void logout(Context context) {
        PurchaseConfig.getInstance(context).signOut();
    }

    private static RestAdapter.Builder builder(final Context context) {

        OkHttpClient httpClient = new OkHttpClient();
        // With redirects on, the 302 from the script endpoint would be followed and its Location
        // header lost.
        httpClient.setFollowRedirects(false);

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Category.class, new CategoryDeserializer())
                .create();

        return new RestAdapter.Builder()
                .setEndpoint(Application.appProperties.getString("API_BASE_URL"))
                .setClient(new OkClient(httpClient))
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The user is read on each request, not when the client is built, so
                        // signing in or out takes effect on clients that already exist.
                        User user = PurchaseConfig.getInstance(context).getUser();
                        if (user != null && user.token != null) {
                            // For a token t the header reads "Bearer t"; with no user or no token
                            // the request goes without it.
                            request.addHeader(SESSION_HEADER, "Bearer " + user.token);
                        }
                    }
                });
    }
}
