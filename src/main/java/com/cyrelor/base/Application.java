/*
 * Sets up process-wide state when the app starts and exposes it through static fields. onCreate
 * counts launches in the default shared preferences and reads the installed version code. It then
 * sends asynchronous API requests whose callbacks fill configObservable, the update flags and the
 * subscription cache; on TV it also checks the session. Font, memory-class, sound and analytics
 * setup then run synchronously. Other code reads these statics, watches configObservable for
 * config and country changes, and gets a Context through getContext, which works only after
 * onCreate has run.
 */
package com.cyrelor.base;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.core.util.PreferenceHelper;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Geo;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.userdata.SeriesData;

import java.util.List;
import java.util.Observable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Application extends MultiDexApplication {

    /**
     * OAuth2 authorize URL formed by putting the API base and client id into the format, asking
     * for an authorization code with write scope; socialAuthUrl below builds the same request
     * against the social host.
     */
    public static final String authUrl = String.format(
            "%soauth2/authorize?client_id=%s&response_type=code&source=reader&scope=write",
            "https://api.integ.example/", "YOUR_API_CLIENT_ID");

    public static final String socialAuthUrl = String.format(
            "%soauth2/authorize?client_id=%s&response_type=code&source=reader&scope=write",
            "https://social.example/", "YOUR_SOCIAL_CLIENT_ID");

    public enum DeviceType{
        PHONE,
        TABLET,
        TV
    }

    /**
     * Read in onCreate to choose the config platform name and whether the TV session check runs.
     */
    public static DeviceType deviceType;

    /**
     * Installed version code, which stays 0 if the package lookup fails.
     */
    public static int versionCode = 0;

    /**
     * Both flags are set only by the app config callback and stay false until that request
     * succeeds.
     */
    public static boolean updateAvailable = false;
    public static boolean updateRequired = false;

    /**
     * launchCount is 1 on the very first start; firstLaunchTime is epoch milliseconds, saved once
     * and reused afterwards.
     */
    public int launchCount;
    public long firstLaunchTime;

    private static int largeMemoryClass = 0;
    private static boolean largeMemory = false;
    private static Application instance;

    /**
     * Single shared observable: observers are told of each app config or geo update and then read
     * its public fields.
     */
    public static final ConfigObservable configObservable = new ConfigObservable();

    public static final class ConfigObservable extends Observable {
        public AppConfig appConfig = null;
        public String country = null;

        /**
         * setChanged must come first, since Observable.notifyObservers does nothing unless the
         * changed flag is set; observers get a null argument and read appConfig or country
         * directly.
         */
        public void setAppConfig(AppConfig appConfig) {
            this.appConfig = appConfig;
            setChanged();
            notifyObservers();
        }

        public void setGeo(Geo geo) {
            this.country = geo.country;
            setChanged();
            notifyObservers();
        }
    }

    public static AppProperties appProperties = null;
    public static boolean signUpPromptShown = false;

    // Cached subscription data of the user
    private static SeriesData subscriptionCache;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        appProperties = new AppProperties(this);

        // register and update the launch counter
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored count plus one, so a missing key gives 1 on the first launch and 2 on the next.
        launchCount = settings.getInt("launch_count", 0) + 1;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("launch_count", launchCount);

        // record timestamp of first launch
        firstLaunchTime = settings.getLong("launch_first", -1);
        // -1 means no first-launch time was ever saved; once a time is written it is never
        // replaced.
        if (firstLaunchTime == -1) {
            firstLaunchTime = System.currentTimeMillis();
            editor.putLong("launch_first", firstLaunchTime);
        }

        Log.d("Application", "onCreate: launchCount=" + launchCount + ", firstLaunch=" + firstLaunchTime);
        // apply writes the pending values together in the background, after the launch count and
        // any first-launch time have been put.
        editor.apply();

        PackageManager packageManager = getPackageManager();
        try {
            // If the lookup fails, versionCode stays 0, so any positive required or current
            // version then counts as newer.
            versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Application", "failed to get package info versionCode", e);
        }

        // One client serves every request below; all calls are asynchronous, and their callbacks
        // may finish in any order after onCreate returns.
        ApiClient apiClient = ApiClientFactory.create(this);

        // Fetches the app config and provides it to the app.
        apiClient.appConfig(Application.deviceType == DeviceType.TV ? "android-tv" : "android", new Callback<AppConfig>() {
            @Override
            public void success(AppConfig appConfig, Response response) {

                Log.i("Application", "versions: have=" + versionCode +
                        ", required=" + appConfig.requiredVersion +
                        ", available=" + appConfig.currentVersion);
                // Example: have 40, current 42, required 41 sets both flags true, while have 42
                // sets both false; flags are set before notifying so observers see them.
                Application.updateAvailable = (versionCode < appConfig.currentVersion);
                Application.updateRequired = (versionCode < appConfig.requiredVersion);

                configObservable.setAppConfig(appConfig);

                // Onboarding notifications are scheduled only on the first start and only if the
                // config arrives during it.
                if (launchCount == 1) { // first launch
                    NotificationScheduler.getInstance().scheduleOnboarding(Application.this, appConfig.onboarding);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Application", "appconfig request failed", error);
            }
        });

        // Fetches the user's country setting
        apiClient.geo(new Callback<Geo>() {
            @Override
            public void success(Geo geo, Response response) {
                configObservable.setGeo(geo);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Application", "geo request failed", error);
            }
        });

        // Fetch the user info for this session (if it exists).  If the session is no longer
        // valid, log out.
        if (Application.deviceType == DeviceType.TV) {
            // Success needs no action; only failures are inspected, to detect a session that is no
            // longer valid.
            apiClient.whoami(new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.w("Application", "whoami failed: ", error);
                    if (error != null) {
                        Response response = error.getResponse();
                        // Network errors carry no response, so they are only logged; an HTTP 401
                        // is the only status that logs the user out.
                        if (response != null) {
                            switch (response.getStatus()) {
                                case 401 : {
                                    // Our session token is no longer valid, logout user.
                                    ApiClientFactory.logout(getApplicationContext());
                                    break;
                                }
                                default: {
                                    //Unexpected status code.
                                    Log.e("Application", "Unexpected status code: ", error);
                                }
                            }
                        }
                    }
                }
            });
        }

        FontManager.init(this);

        // Get the large heap memory class of this device.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // The class is in megabytes: 192 leaves largeMemory false, 512 sets it true.
        largeMemoryClass = am.getLargeMemoryClass();
        largeMemory = largeMemoryClass >= 256; // 256MiB or better is a large device

        // Subscription data is requested only when the app properties enable it; otherwise the
        // cache stays null unless setSubscriptionData fills it.
        if (appProperties.isSubscriptionEnabled()) {

            apiClient.getUserSubscriptionData(new Callback<List<UserSubscription>>() {
                @Override
                public void success(List<UserSubscription> userSubscriptions, Response response) {
                    subscriptionCache = new SeriesData(userSubscriptions, getApplicationContext());
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed fetch also clears any earlier cache, so getSubscriptionCache
                    // returns null afterwards.
                    subscriptionCache = null;
                }
            });
        }

        applySoundSetting();

        // initialize the analytics agent
        Analytics.initialize();

        // start the analytics agent
        Analytics.getInstance().start();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the UI-hidden and moderate levels are reported, and analytics receives the large
        // heap class rather than the current usage.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_MODERATE:
                int heapSize = Application.getLargeMemoryClass();
                Log.w(Application.class.getSimpleName(), "Device memory is low. Heap size: " + Application.getLargeMemoryClass());
                Analytics.getInstance().onTrimMemory(heapSize);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on real devices analytics is
        // not stopped here.
        super.onTerminate();
        Analytics.getInstance().stop();
    }

    /**
     * Mutes SoundPlayer when the stored preference has sound disabled.
     */
    private void applySoundSetting() {
        SoundPlayer.setMuted(!PreferenceHelper.isSoundEnabled(this));
    }

    /**
     * Returns 0, and isLargeMemory false, until onCreate has queried ActivityManager.
     */
    public static int getLargeMemoryClass() {
        return largeMemoryClass;
    }

    public static boolean isLargeMemory() {
        return largeMemory;
    }

    /**
     * Opens the application's page in the appropriate marketplace.
     *
     * @param context the context used to start the store activity
     */
    public static void openStorePage(Context context) {
        // Tries the market: scheme first; if no installed app handles it, startActivity throws and
        // the same page opens over http instead. NEW_TASK lets a non-activity context start either
        // intent.
        final String appPackageName = context.getPackageName();
        try {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        }
    }

    /**
     * The cache is static, so every caller sees the same value; it is null until a subscription
     * fetch succeeds or setSubscriptionData is called.
     */
    public SeriesData getSubscriptionCache() {
        return subscriptionCache;
    }

    /**
     * Replaces the cache outright; a subscription fetch started in onCreate that finishes later
     * can overwrite it again.
     */
    public void setSubscriptionData(List<UserSubscription> subscriptions) {
        subscriptionCache = new SeriesData(subscriptions, getApplicationContext());
    }

    /**
     * Throws NullPointerException if called before onCreate has stored the instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
