/*
 * Helpers shared by the Robolectric tests: a one-time start of the API server replacement, a
 * polling wait that advances the main looper, and searches of a view tree by text, type or
 * predicate. They also run sign-in, subscription loading, and opening or downloading a work,
 * through the app's real API client against that server. Network answers and delayed UI changes
 * appear only once the looper is idled, so the other helpers wait through waitFor instead of
 * asserting at once. The server, ScriptProvider and PurchaseConfig are process-wide, so what a
 * helper leaves there is seen by later tests.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.server.ApiServer;
import com.graphicindia.reader.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared pieces of the tests: the API server replacement on the port FlavorConfig names, waiting
 * on the main looper, and the texts a view tree shows.
 */
public final class TestSupport {

    /**
     * Kept for the whole JVM and null until the first server() call; later test classes reuse the
     * running instance.
     */
    private static ApiServer server;

    private TestSupport() {
    }

    /**
     * Starts the server once per test JVM, on the port the app's API_BASE_URL setting names.
     */
    public static synchronized ApiServer server() throws Exception {
        // With the method synchronized, this null check starts the server at most once, even with
        // concurrent callers.
        if (server == null) {
            final Properties flavor = new Properties();
            // The relative path resolves against the JVM's working directory. try-with-resources
            // closes the file even when load throws.
            try (FileInputStream in = new FileInputStream("src/main/assets/FlavorConfig.properties")) {
                flavor.load(in);
            }
            server = new ApiServer();
            // Only the port of API_BASE_URL is used, so the app's client reaches this server
            // unchanged. A URL with no explicit port gives -1 from getPort.
            server.start(new URL(flavor.getProperty("API_BASE_URL")).getPort());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds, or fails after ten seconds. The app's clock
     * moves on as the wait goes, as a device's does: delayed work (Picasso's batches on its own
     * looper among it) runs only when that clock reaches it.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, apart from the looper's own clock. With 20 ms of idling
        // and 20 ms of sleep per round, that allows roughly 250 rounds, fewer if the condition
        // itself is slow.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idleFor moves the looper's clock 20 ms ahead and runs the tasks due by then, so
            // posted and delayed work advances between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The real sleep gives background threads, such as network calls, time to post their
            // results to the main looper.
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the shown TextViews under the view, in drawing order.
     */
    public static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Taps the first text as {@link #tap} does, and fails when there is nothing to tap.
     */
    public static void click(View root, String text) {
        // Failing here keeps a missing target from passing silently, since tap only returns false.
        if (!tap(root, text)) {
            throw new AssertionError("nothing to tap shows " + text);
        }
    }

    /** Clicks the button and returns the text of the toast it shows. */
    public static String toastAfterClick(View button) throws Exception {
        // Clearing old toasts keeps one left by an earlier step from being taken as this click's.
        ShadowToast.reset();
        button.performClick();
        // The toast may come from an asynchronous reply, hence the wait instead of reading it at
        // once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The first TextView under the view showing exactly the text, shown or not; null if none.
     */
    public static TextView textView(View view, String text) {
        final List<TextView> found = new ArrayList<>();
        textViews(view, text, found);
        // textViews walks the tree depth-first with children in index order, so the first match is
        // the earliest in that order.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Taps the nearest ancestor with a click listener of the first TextView showing the text that
     * has one, as a tap on that text would; false if there is none.
     */
    public static boolean tap(View view, String text) {
        final List<TextView> found = new ArrayList<>();
        textViews(view, text, found);
        // For each match in turn, climb the parents until one has a click listener. A match with
        // no clickable ancestor is skipped in favour of the next.
        for (View v : found) {
            while (v != null && !v.hasOnClickListeners()) {
                // At the top, getParent returns a parent that is not a View, which ends the climb
                // with null.
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (v != null) {
                // Returns performClick's result, which is true when a listener handled the click.
                return v.performClick();
            }
        }
        return false;
    }

    /**
     * The first view of the type under the view, the view itself included; null if none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // type::isInstance becomes the predicate. Class.cast passes the null of no match through
        // unchanged.
        return type.cast(find(view, type::isInstance));
    }

    /**
     * The first view under the view, the view itself included, that matches; null if none.
     */
    public static View find(View view, Predicate<View> match) {
        // Pre-order search: the view itself first, then each child's whole subtree in index order.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void textViews(View view, String text, List<TextView> found) {
        // Only exact text matches. Unlike collect, hidden views and their subtrees are still
        // searched.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews(group.getChildAt(i), text, found);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts under a
        // GONE or INVISIBLE parent never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so the list holds only texts actually drawn.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Signs the user in through the API and keeps the session in PurchaseConfig.
     */
    public static User signIn(String email, String password) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback set a result the enclosing method then
        // reads.
        final User[] user = new User[1];
        // The password is sent hashed with StringUtils.md5.
        BackgroundApiClient.getInstance(context).signIn(new SigninParams(email, StringUtils.md5(password)),
                new Callback<User>() {
            @Override
            public void success(User signedIn, Response response) {
                user[0] = signedIn;
            }

            // A failed sign-in leaves user[0] null, so the wait below fails after ten seconds.
            @Override
            public void failure(RetrofitError error) {
            }
        });
        waitFor(() -> user[0] != null);
        // The user is stored in process-wide PurchaseConfig, so callers sign out when they are
        // done.
        PurchaseConfig.getInstance(context).setUser(user[0]);
        return user[0];
    }

    /**
     * Fetches the signed-in user's subscriptions into the application's subscription cache.
     */
    public static void loadSubscriptions() throws Exception {
        final com.cyrelor.base.Application application =
                (com.cyrelor.base.Application) RuntimeEnvironment.getApplication();
        final List<UserSubscription> subscriptions = new ArrayList<>();
        // Unlike signIn, a failure also ends the wait: the list stays empty and an empty
        // subscription list is set.
        final boolean[] done = new boolean[1];
        BackgroundApiClient.getInstance(application).getUserSubscriptionData(new Callback<List<UserSubscription>>() {
            @Override
            public void success(List<UserSubscription> list, Response response) {
                subscriptions.addAll(list);
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        application.setSubscriptionData(subscriptions);
    }

    /**
     * Opens the work's screen and waits until its read button is there.
     */
    public static WorkActivity openWork(String id) throws Exception {
        final WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get();
        // Returns only once findViewById finds the read button, which setup alone does not ensure.
        waitFor(() -> activity.findViewById(R.id.read) != null);
        return activity;
    }

    /**
     * Opens the work's screen, taps its read button and waits until the download is complete.
     */
    public static WorkActivity downloadFromScreen(final String id) throws Exception {
        final WorkActivity activity = openWork(id);
        final Button read = (Button) activity.findViewById(R.id.read);
        // The click is made only once the button shows Download.
        waitFor(() -> "Download".equals(read.getText().toString()));
        read.performClick();
        // The status is null until the download registers in the process-wide ScriptProvider, then
        // moves through its states to COMPLETE.
        waitFor(() -> {
            final LoadStatus status = ScriptProvider.getInstance().getStatus(id);
            return status != null && status.getState() == LoadState.COMPLETE;
        });
        return activity;
    }
}
