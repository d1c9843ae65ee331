/*
 * Robolectric tests of VideoActivity opened from video deep links. An HLS video plays in a
 * VideoView and closes the screen when it completes. An answer that arrives while the screen is
 * stopped still plays on return. A YouTube entry hands off to an outside app, or shows a toast
 * when none can take it. An unknown or empty id just closes. The shared API server answers the
 * video lookups; ShadowVideoView records playback calls, so the tests fire its prepared and
 * completion listeners by hand.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * The id is appended to the path, so an empty id leaves nothing after the final slash.
     */
    private static VideoActivity deepLink(String id) {
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://video/" + id))).setup().get();
    }

    @Test
    public void hlsVideoFromADeepLinkStartsPlaying() throws Exception {
        final VideoActivity activity = deepLink("video_hls");
        // The video view appears only after the server answers the lookup.
        TestSupport.waitFor(() -> activity.findViewById(R.id.video_view) != null);
        final VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        final ShadowVideoView shadow = shadowOf(videoView);
        assertTrue(shadow.getVideoURIString().endsWith("/media/video_hls/index.m3u8"));
        // The spinner shows until the player reports it is prepared.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_spinner).getVisibility());

        // Robolectric never prepares media, so the listener the activity registered is called
        // directly, with null for the player.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
        // After prepare, the spinner is gone and start has been called on the view.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertTrue(videoView.isPlaying());

        // Completion must finish the activity.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hlsVideoAnsweredAfterTheScreenWasLeftPlaysOnReturn() throws Exception {
        // The screen is stopped with its state saved right after its first resume, so the lookup's
        // answer arrives while the activity is stopped.
        final ActivityController<VideoActivity> left = Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://video/video_hls")))
                .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        // The wait ends once the answer has added the video fragment, even though the activity is
        // stopped.
        TestSupport.waitFor(() -> left.get().getSupportFragmentManager().findFragmentById(R.id.video) != null);
        // Starting and resuming again must hand the stored video to the view.
        left.start().resume();
        assertTrue(shadowOf((VideoView) left.get().findViewById(R.id.video_view))
                .getVideoURIString().endsWith("/media/video_hls/index.m3u8"));
    }

    @Test
    public void youtubeVideoSendsItsIntent() throws Exception {
        final VideoActivity activity = deepLink("video_youtube");
        // Once the lookup answers, the activity starts a VIEW intent and finishes.
        TestSupport.waitFor(activity::isFinishing);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent's data must be the exact video reference the server returned.
        assertEquals("vnd.youtube:M7lc1UVf-VE", intent.getDataString());

        // With no app to play it, the screen says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        deepLink("video_youtube");
        // The toast comes from the new instance; the old activity is used only to read the string.
        TestSupport.waitFor(() -> activity.getString(R.string.youtube_toast_message)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unknownVideoDeepLinkCloses() throws Exception {
        final VideoActivity activity = deepLink("video_missing");
        TestSupport.waitFor(activity::isFinishing);
        // An unknown id finishes without starting any other screen.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
        // as does a link that names no video
        assertTrue(deepLink("").isFinishing());
    }
}
