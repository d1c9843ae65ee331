/*
 * Runs the intro screen under Robolectric against the shared local test server. It waits until the
 * first page shows and then checks that the skip button finishes the activity.
 */
package com.cyrelor.base;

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

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        // Every media source reports 1000 ms of playback and no preparation delay, so sounds
        // started by the intro's pages have a known length under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void introPlaysTheBundledWorkAndSkipFinishes() throws Exception {
        final IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The player fragment is looked up by the tag the intro activity adds it under.
        final PlayerFragment player = (PlayerFragment) activity.getFragmentManager()
                .findFragmentByTag("intro_fragment_tag");
        // The page "welcome" must be named by both the loaded page data and the fragment's current
        // id before skip is tapped.
        ReaderTest.waitForPage(activity.getWindow().getDecorView(), player, "welcome");
        activity.findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
    }
}
