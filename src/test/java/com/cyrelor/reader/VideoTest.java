package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    private static VideoActivity deepLink(String id) {
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://video/" + id))).setup().get();
    }

    @Test
    public void hlsVideoFromADeepLinkStartsPlaying() throws Exception {
        final VideoActivity activity = deepLink("video_hls");
        TestSupport.waitFor(() -> activity.findViewById(R.id.video_view) != null);
        final VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        final ShadowVideoView shadow = shadowOf(videoView);
        assertTrue(shadow.getVideoURIString().endsWith("/media/video_hls/index.m3u8"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_spinner).getVisibility());

        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertTrue(videoView.isPlaying());

        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void youtubeVideoSendsItsIntent() throws Exception {
        final VideoActivity activity = deepLink("video_youtube");
        TestSupport.waitFor(activity::isFinishing);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vnd.youtube:M7lc1UVf-VE", intent.getDataString());
    }

    @Test
    public void unknownVideoDeepLinkCloses() throws Exception {
        final VideoActivity activity = deepLink("video_missing");
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
