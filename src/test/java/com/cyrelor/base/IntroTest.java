package com.cyrelor.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyrelor.reader.IntroActivity;
import com.cyrelor.reader.TestSupport;
import com.graphicindia.reader.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Runs the main looper and draws the window every 16 ms for the given time, as a device's
     * frames would (Robolectric lays views out but never draws them).
     */
    private static void frames(View window, long millis) {
        final Canvas canvas = new Canvas(Bitmap.createBitmap(
                Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    private static void waitForPage(View window, PlayerFragment player, String pageId) throws Exception {
        TestSupport.waitFor(() -> {
            frames(window, 32);
            return player.pageData != null && pageId.equals(player.pageData.getTitle())
                    && pageId.equals(player.pageId);
        });
    }

    @Test
    public void introPlaysTheBundledWorkAndSkipFinishes() throws Exception {
        final IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        final PlayerFragment player = (PlayerFragment) activity.getFragmentManager()
                .findFragmentByTag("intro_fragment_tag");
        waitForPage(activity.getWindow().getDecorView(), player, "welcome");
        activity.findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
    }
}
