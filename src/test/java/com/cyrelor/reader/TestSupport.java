package com.cyrelor.reader;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.Button;

import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.server.ApiServer;
import com.graphicindia.reader.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared pieces of the tests: the API server replacement on the port FlavorConfig names, waiting
 * on the main looper, and the texts a view tree shows.
 */
public final class TestSupport {

    private static ApiServer server;

    private TestSupport() {
    }

    /**
     * Starts the server once per test JVM, on the port the app's API_BASE_URL setting names.
     */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            final Properties flavor = new Properties();
            try (FileInputStream in = new FileInputStream("src/main/assets/FlavorConfig.properties")) {
                flavor.load(in);
            }
            server = new ApiServer();
            server.start(new URL(flavor.getProperty("API_BASE_URL")).getPort());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds, or fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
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

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
     * Opens the work's screen, taps its read button and waits until the download is complete.
     */
    public static WorkActivity downloadFromScreen(final String id) throws Exception {
        final WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get();
        waitFor(() -> activity.findViewById(R.id.read) != null);
        final Button read = (Button) activity.findViewById(R.id.read);
        waitFor(() -> "Download".equals(read.getText().toString()));
        read.performClick();
        waitFor(() -> {
            final LoadStatus status = ScriptProvider.getInstance().getStatus(id);
            return status != null && status.getState() == LoadState.COMPLETE;
        });
        return activity;
    }
}
