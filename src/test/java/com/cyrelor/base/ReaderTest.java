/*
 * Drives the reader, intro and work screens end to end under Robolectric, against a local test
 * server started once per class. The helpers stand in for a device: frames advances the main
 * looper in 16 ms steps and draws the decor view at each step, and tap sends a down and up pair to
 * the window. The wait helpers poll through TestSupport.waitFor while drawing frames, until a page
 * id or view state appears. Tests download a work through its screen and open ReaderActivity on a
 * saved or explicit page. They turn pages by tapping thirds of the window and check page ids,
 * saved history, started intents, sounds and the hint's fade.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.HighlightView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.reader.EndPageFragment;
import com.cyrelor.reader.IntroActivity;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.TestSupport;
import com.cyrelor.reader.WorkActivity;
import com.graphicindia.reader.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Drawn as a device draws. Under the legacy graphics stand-ins the View keeps LAYER_TYPE_NONE
// (ShadowView.setLayerType only records it), so a software layer's cache is never marked valid
// before drawing and HighlightView, capturing its owner in onDraw, drew itself without end; and
// quickReject passes a child not laid out yet (0x0), which a real canvas skips.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        // Each media source reports 1000 ms with no preparation delay; the sound test replaces
        // this with a longer length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static PlayerFragment player(ReaderActivity activity) {
        // The reader hosts its player fragment in the container with the platform id primary.
        return (PlayerFragment) activity.getFragmentManager().findFragmentById(android.R.id.primary);
    }

    /**
     * Runs the main looper and draws the window every 16 ms for the given time, as a device's
     * frames would (Robolectric lays views out but never draws them).
     */
    static void frames(View window, long millis) {
        // The bitmap is at least 1×1 because Bitmap.createBitmap rejects a zero width or height,
        // which the window has before it is laid out.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(
                Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        // Frames come in whole 16 ms steps from 0 while below millis. For example, 32 gives 2
        // frames, 400 gives 25 and 1000 gives 63 (1008 ms), so a wait can run up to 15 ms past its
        // request.
        for (long t = 0; t < millis; t += 16) {
            // The looper is idled before each draw, so animations and posted work for that slice
            // have run when the frame is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    static void waitForPage(View window, PlayerFragment player, String pageId) throws Exception {
        TestSupport.waitFor(() -> {
            frames(window, 32);
            // The wait ends only when both the loaded page data and the fragment's page id name
            // the wanted page.
            return player.pageData != null && pageId.equals(player.pageData.getPageId())
                    && pageId.equals(player.pageId);
        });
    }

    private static void tapRightThird(View window) {
        tapAt(window, 0.9f);
    }

    private static void tapAt(View window, float fraction) {
        // The tap lands at the given fraction of the width, halfway down, and is followed by 400
        // ms of frames so a page turn can play out. 0.9 reaches the right third and 0.1 the left
        // third.
        tap(window, window.getWidth() * fraction, window.getHeight() / 2f);
        frames(window, 400);
    }

    private static void tap(View window, float x, float y) {
        // The up event is stamped 50 ms after the down. The looper is not run between the two, so
        // both reach the window in one go.
        final long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static ContainerView find(View view, String key) {
        // Returns null when no ContainerView's element key matches; tapOn and the tests check for
        // that with assertNotNull.
        return (ContainerView) TestSupport.find(view,
                v -> v instanceof ContainerView && key.equals(((ContainerView) v).element.key));
    }

    /** Whether the reader shows its script playing fast: a tap then changes nothing. */
    private static boolean playingFast(View window) {
        // Only a VISIBLE progress_fast view counts as fast; any other visibility counts as not
        // fast.
        return window.findViewById(R.id.progress_fast).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps the right third until the condition holds; a tap waits while the script plays fast, as
     * a reader would wait for it (a tap first plays a waiting script on, then speeds it up).
     */
    private static void tapRightThirdUntil(View window, Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(() -> {
            frames(window, 32);
            // The condition is checked before tapping, so the last tap never runs past the wanted
            // state. No tap is sent while the script plays fast.
            if (!condition.call() && !playingFast(window)) {
                tapRightThird(window);
            }
            return condition.call();
        });
    }

    private static void tapUntil(View window, PlayerFragment player, String pageId) throws Exception {
        // Tapping stops once the fragment's page id matches, and waitForPage then also waits for
        // that page's data.
        tapRightThirdUntil(window, () -> pageId.equals(player.pageId));
        waitForPage(window, player, pageId);
    }

    @Test
    public void readsADownloadedWorkFromItsScreen() throws Exception {
        final WorkActivity work = TestSupport.downloadFromScreen("w-work-a");
        final Button read = (Button) work.findViewById(R.id.read);
        TestSupport.waitFor(() -> "Read".equals(read.getText().toString()));
        read.performClick();
        // The reader is started from the work screen's own button. The intent it starts is reused
        // below to open the reader twice.
        final Intent intent = shadowOf(work).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());

        final ActivityController<ReaderActivity> controller =
                Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        final View window = controller.get().getWindow().getDecorView();
        final PlayerFragment player = player(controller.get());
        waitForPage(window, player, "p1");

        // The page script's animation moves its element.
        final ContainerView hero = find(window, "hero");
        assertNotNull(hero);
        // Frames run until the hero's translationX turns positive; at 0 the animation has not
        // moved it yet.
        TestSupport.waitFor(() -> {
            frames(window, 32);
            return hero.getTranslationX() > 0;
        });

        tapUntil(window, player, "p2");

        // Reopened, the reader starts on the last page read.
        controller.pause().stop().destroy();
        final ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        final View window2 = again.getWindow().getDecorView();
        final PlayerFragment player2 = player(again);
        waitForPage(window2, player2, "p2");

        // Past the last page, the end page shows.
        for (String page : new String[] {"p3", "p4", "p5", "p6", "p7", "p8"}) {
            tapUntil(window2, player2, page);
        }
        final EndPageFragment end = again.getEndPage();
        assertNotNull(end);
        // The end page takes taps of its own, and tapping stops as soon as it reports
        // STATE_EXPANDED.
        tapRightThirdUntil(window2, () -> end.getPageState() == EndPageFragment.STATE_EXPANDED);

        // Reported just before the end page goes, an unavailable work shows nothing.
        final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        end.onUnavailable(new Work());
        again.getFragmentManager().beginTransaction().remove(end).commitNow();
        // Idling the main looper runs anything that onUnavailable or the removal posted before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void tapOn(View window, String key) {
        final ContainerView view = find(window, key);
        // The key is used as the assertion message, so a failure names the missing element.
        assertNotNull(key, view);
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap goes to the element's centre in window coordinates. The 1000 ms of frames that
        // follow let a linked page load or an activity start.
        tap(window, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        frames(window, 1000);
    }

    /** Opens the reader with the page (and the page saved beside it) as the last one read. */
    private static ActivityController<ReaderActivity> openAt(String workId, String pageId, String chapterId) {
        // The saved last-read entry decides where the reader opens. chapterId is stored as the
        // page saved beside pageId, which the reader uses when pageId is no longer in the work.
        ReaderPrefs.getInstance(RuntimeEnvironment.getApplication()).saveLastRead(workId, pageId, chapterId, false);
        return Robolectric.buildActivity(ReaderActivity.class,
                ReaderActivity.newIntent(RuntimeEnvironment.getApplication(), workId, false)).setup();
    }

    /** Downloads the work and opens the reader on the page, once that page shows. */
    private static ActivityController<ReaderActivity> readAt(String workId, String pageId) throws Exception {
        TestSupport.downloadFromScreen(workId);
        // null is passed for the page saved beside it, so the reader opens on pageId alone.
        final ActivityController<ReaderActivity> controller = openAt(workId, pageId, null);
        waitForPage(controller.get().getWindow().getDecorView(), player(controller.get()), pageId);
        return controller;
    }

    /**
     * Taps the element, with an app outside installed to view the link, and checks that the link
     * opens in that app.
     */
    private static void opensOutside(ReaderActivity reader, View window, String key, String link) {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The entry gives the shadow package manager an app that resolves this view intent.
        final ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "org.example.handler";
        handler.activityInfo.name = "Handler";
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(view, handler);
        tapOn(window, key);
        final Intent started = shadowOf(reader).getNextStartedActivity();
        assertNotNull(started);
        // Only the link's URI is compared; the started intent's other fields are left unchecked.
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void linksGoToTheirPageOrOutside() throws Exception {
        final ReaderActivity reader = readAt("w-work-a", "p2").get();
        final View window = reader.getWindow().getDecorView();
        final PlayerFragment player = player(reader);

        // A page link loads its page and keeps the page it left in the history.
        tapOn(window, "sign");
        waitForPage(window, player, "p4");
        final ReaderPrefs prefs = ReaderPrefs.getInstance(reader);
        // The history holds the page the link left from, p2, not the page it went to.
        assertEquals(Collections.singletonList("p2"), new ArrayList<>(prefs.getLinkedPages("w-work-a").pages));

        // An outside link opens in the app that handles it.
        tapUntil(window, player, "p5");
        opensOutside(reader, window, "exit-sign", "http://127.0.0.1:8080/app");
        // The page id stays p5, so an outside link does not turn the page.
        assertEquals("p5", player.pageId);

        // A link to the work's key page clears the history.
        for (String page : new String[] {"p6", "p7"}) {
            tapUntil(window, player, page);
        }
        tapOn(window, "back-link");
        waitForPage(window, player, "p1");
        // Once the history is cleared, getLinkedPages returns null rather than an empty entry.
        assertNull(prefs.getLinkedPages("w-work-a"));
    }

    @Test
    public void startsOnTheLastPageReadOrItsAlternateButNotOnTheLast() throws Exception {
        TestSupport.downloadFromScreen("w-work-a");

        // A page no longer in the work gives way to the page saved beside it.
        final ActivityController<ReaderActivity> first = openAt("w-work-a", "gone", "p3");
        // "gone" is not a page of w-work-a, so the reader falls back to p3.
        waitForPage(first.get().getWindow().getDecorView(), player(first.get()), "p3");
        first.pause().stop().destroy();

        // The last page has no next page, so the work starts again from its key page.
        final ReaderActivity again = openAt("w-work-a", "p8", null).get();
        waitForPage(again.getWindow().getDecorView(), player(again), "p1");
    }

    @Test
    public void introSharedTwiceOffersThePickerAroundItsTextEachTime() throws Exception {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        final PlayerFragment player = (PlayerFragment) intro.getFragmentManager()
                .findFragmentByTag("intro_fragment_tag");
        final View window = intro.getWindow().getDecorView();
        waitForPage(window, player, "welcome");
        // The fourth page shown, here one back from the last, offers sharing the intro.
        tapUntil(window, player, "read");
        TestSupport.waitFor(() -> {
            if (!"tap".equals(player.pageId) && !playingFast(window)) {
                tapAt(window, 0.1f);
            }
            return "tap".equals(player.pageId);
        });
        final View flag = intro.findViewById(R.id.share_flag);
        // The flag's visibility is polled with frames drawn between checks, since it turns visible
        // as the page plays.
        TestSupport.waitFor(() -> {
            frames(window, 32);
            return flag.getVisibility() == View.VISIBLE;
        });
        // Two clicks in a row must each start a chooser, so the second share is offered just as
        // the first was.
        for (int i = 0; i < 2; i++) {
            flag.performClick();
            final Intent chooser = shadowOf(intro).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
            assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        }
    }

    @Test
    public void rightToLeftTurnsForwardOnTheLeftThird() throws Exception {
        TestSupport.downloadFromScreen("w-work-b");
        // Unlike the other readers here, this one is opened with the last newIntent argument true,
        // and the taps below expect mirrored thirds.
        final ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                ReaderActivity.newIntent(RuntimeEnvironment.getApplication(), "w-work-b", true)).setup().get();
        final View window = reader.getWindow().getDecorView();
        final PlayerFragment player = player(reader);
        waitForPage(window, player, "p1");

        // Mirrored: the right third goes back, which at the start opens the controls; with the
        // controls away, the left third goes forward.
        tapRightThird(window);
        assertEquals("p1", player.pageId);
        final View controls = reader.findViewById(R.id.fullscreen_content_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        tapAt(window, 0.1f);
        assertEquals("p1", player.pageId);
        assertTrue(controls.getVisibility() != View.VISIBLE);
        tapAt(window, 0.1f);
        waitForPage(window, player, "p2");
    }

    @Test
    public void pageElementsShowHighlightAndTakeTapsToTheirEdges() throws Exception {
        final ReaderActivity reader = readAt("w-work-a", "p7").get();
        final View window = reader.getWindow().getDecorView();
        final PlayerFragment player = player(reader);

        // A masked image whose picture fails to decode leaves its page whole.
        assertNotNull(find(window, "poster"));

        // A border is drawn out to its container's edge at the page's scale.
        final ContainerView frame = find(window, "frame");
        // Pixel (0, mid-height) is the frame's leftmost column, so finding the expected colour
        // there shows the border reaches the edge.
        assertEquals(0xFFECF0F1, frame.captureBitmap(frame.getWidth(), frame.getHeight())
                .getPixel(0, frame.getHeight() / 2));

        // A highlight in another colour, asked for while one sweeps, is dropped; that one goes on.
        final ContainerView link = find(window, "back-link");
        link.showHighlight(0xFFFF0000);
        link.showHighlight(0xFF00FF00);
        // The HighlightView inside the link still holds the first colour, so the second request
        // was dropped.
        assertEquals(0xFFFF0000, TestSupport.find(link, HighlightView.class).color);

        // A tap just inside a link's right edge follows the link.
        final int[] at = new int[2];
        link.getLocationInWindow(at);
        // The x lies a quarter pixel left of the link's right edge, still inside its bounds.
        tap(window, at[0] + link.getWidth() - 0.25f, at[1] + link.getHeight() / 2f);
        waitForPage(window, player, "p1");
    }

    @Test
    public void aSoundStartedWhileTheReaderIsAwayPlaysOnItsReturn() throws Exception {
        // A 60-second length, instead of the 1000 ms set in setUp, keeps the wind sound's length
        // well beyond the waits below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ActivityController<ReaderActivity> controller = readAt("w-work-a", "p1");
        final View window = controller.get().getWindow().getDecorView();
        final PlayerFragment player = player(controller.get());
        final SoundPlayer wind = player.pageData.getSounds().getFirst();
        // The private MediaPlayer is read by reflection so the test can ask whether the sound is
        // really playing.
        final Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        final MediaPlayer media = (MediaPlayer) field.get(wind);
        // Each poll draws 32 ms of frames before reading isPlaying, so fades and posted starts
        // advance between checks.
        final Callable<Boolean> playing = () -> {
            frames(window, 32);
            return media.isPlaying();
        };
        TestSupport.waitFor(playing);

        // Away, the sound fades out and pauses; the page's script starts it again meanwhile.
        controller.pause();
        TestSupport.waitFor(() -> {
            frames(window, 32);
            return !media.isPlaying();
        });
        // onFire starts the sound again while the reader is paused, and after the resume below the
        // sound must be playing.
        wind.onFire();
        controller.resume();
        TestSupport.waitFor(playing);
    }

    @Test
    public void aMailLinkOpensOutside() throws Exception {
        final ReaderActivity reader = readAt("w-work-b", "p2").get();
        final View window = reader.getWindow().getDecorView();
        final PlayerFragment player = player(reader);
        opensOutside(reader, window, "hills", "mailto:letters@example.com");
        // The mail link, like the web link, leaves the reader on p2.
        assertEquals("p2", player.pageId);
    }

    /** The reading hint fades in to its alpha each time it shows, also after it was hidden. */
    @Test
    public void readingHintFadesInToItsAlphaEachTime() throws Exception {
        final ReaderActivity reader = readAt("w-work-b", "p1").get();
        final View window = reader.getWindow().getDecorView();
        final PlayerFragment player = player(reader);
        final View hint = reader.findViewById(R.id.hint);
        final TypedValue alpha = new TypedValue();
        // The expected alpha is read from the dimen resource as a float, with references resolved,
        // so the test follows any change to that value.
        reader.getResources().getValue(R.dimen.reading_hint_alpha, alpha, true);
        final Callable<Boolean> shown = () -> {
            frames(window, 32);
            return hint.getVisibility() == View.VISIBLE
                    && Math.abs(hint.getAlpha() - alpha.getFloat()) < 0.01f;
        };
        TestSupport.waitFor(shown);

        player.hideHint();
        TestSupport.waitFor(() -> {
            frames(window, 32);
            // The hint must reach GONE, not just INVISIBLE, before it is shown again.
            return hint.getVisibility() == View.GONE;
        });
        // After a hide, showHint must fade in to the same alpha as the first show.
        player.showHint();
        TestSupport.waitFor(shown);
    }
}
