/*
 * Plays one video, chosen either by a view link whose first path segment is a video id or by a
 * Video passed in the launching intent. A link starts an asynchronous fetch through the background
 * API client, whose result moves to the UI thread before playVideo runs. A failed fetch, or a link
 * without path segments, just closes the screen. playVideo records the view in Analytics, then
 * shows HLS streams in a VideoFragment and hands YouTube videos to an external app, closing this
 * screen. Results for request code 42 go to the current fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Video;

import java.security.InvalidParameterException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoActivity extends BaseActivity {
    private static final String TAG = VideoActivity.class.getName();
    private VideoFragment videoFragment;

    /**
     * Used to pass Video to {@link VideoActivity#playVideo(Video)}.
     */
    private static final String EXTRA_VIDEO = "extra_video";

    /**
     * Puts the Video in as a Parcelable extra, which onCreate reads when the intent has no view
     * action and no data.
     */
    public static Intent newIntent(final Context context, final Video video) {
        final Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_VIDEO, video);
        return intent;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //The layout is the same for every video type.
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri uri = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && uri != null && uri.getPathSegments().isEmpty()) {
            // A link that names no video closes the screen, as an unknown video does.
            finish();
        } else if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            // Only the first segment is used: a path of /abc/def fetches id abc and ignores the
            // rest.
            final String videoId = uri.getPathSegments().get(0);
            BackgroundApiClient.getInstance(this).video(videoId, new Callback<Video>() {
                public void handleVideo(final Video video, final Response response) {
                    // BackgroundApiClient calls back on its HTTP thread: the fragment and the toast
                    // need the UI one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playVideo(video);
                        }
                    });
                }

                @Override
                public void success(final Video video, final Response response) {
                    handleVideo(video, response);
                }

                @Override
                public void failure(final RetrofitError error) {
                    Log.e(TAG, error.getMessage());
                    finish();
                }
            });
        } else {
            // Without a view link, the Video must come as the EXTRA_VIDEO extra; a missing one
            // makes playVideo throw.
            final Video video = intent.getParcelableExtra(EXTRA_VIDEO);
            playVideo(video);
        }
    }

    /**
     * Plays "hls" videos in a {@link VideoFragment} and hands "youtube" videos
     * to an external app through a vnd.youtube intent.
     *
     * @param video Video to playback
     * @throws InvalidParameterException if the video is null or of an unknown type
     */
    private void playVideo(final Video video) {
        if (video != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            // Tracked before the type is checked, so a video of unknown type is still recorded
            // before the exception is thrown.
            Analytics.getInstance().trackVideo(video.id);

            switch (video.videoType) {
                case "hls":
                    videoFragment = VideoFragment.newInstance(video);
                    // The server's answer may come after the screen was left or destroyed.
                    fragmentManager.beginTransaction()
                            .replace(R.id.video, videoFragment)
                            .commitAllowingStateLoss();
                    break;
                case "youtube":
                    // The YouTube id is taken from the video URL and placed in a vnd.youtube URI.
                    // The two extras are passed along for the receiving app.
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("vnd.youtube:" + video.getYouTubeVideoIdFromUrl()));
                    intent.putExtra("force_fullscreen", true);
                    intent.putExtra("finish_on_ended", true);

                    try {
                        // This screen closes only when an app has taken the intent. If none can
                        // handle vnd.youtube, the toast shows and the screen stays open with no
                        // video.
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.youtube_toast_message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    final String errorMessage = Video.class.getName() + " Invalid video type: " + video.videoType;
                    throw new InvalidParameterException(errorMessage);
            }
        } else {
            throw new InvalidParameterException(Video.class.getName() + " extra cannot be null");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 42 is forwarded to the VideoFragment if one was created. Every other code,
        // and 42 before any HLS video has started, goes to the superclass.
        if (requestCode == 42 && videoFragment != null) {
            videoFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
