/*
 * Hosts a VideoView with a background and a loading spinner. bind stops any earlier playback,
 * wires up the media controller and listeners, sets the video's first URL and shows the loading
 * state. When the player reports it is prepared, the spinner fades out. play and release start and
 * stop playback and report each to Analytics with the bound video's id.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Video;

public class VideoFragmentView extends FrameLayout {

    public enum ViewState {
        LOADING,
        VIDEO
    }

    public VideoView videoView;

    private View backgroundView;
    private View loadingSpinner;

    private Video video;

    public VideoFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Video video, MediaController mediaController,
                     MediaPlayer.OnCompletionListener listener) {

        // release runs before this.video is replaced, so the stop is tracked under the previous
        // video's id. On the first bind videoView is still null and nothing is tracked.
        release();

        this.video = video;

        // The children are looked up on every bind, not cached.
        backgroundView = findViewById(R.id.bg_view);
        videoView = (VideoView) findViewById(R.id.video_view);
        loadingSpinner = findViewById(R.id.loading_spinner);

        if (videoView != null) {
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("VideoFragmentView", "error = " + what + " : " + extra);
                    // Returning true tells VideoView the error is handled, so its own error dialog
                    // is skipped and the error is only logged.
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    setViewState(ViewState.VIDEO);
                }
            });
            videoView.setOnCompletionListener(listener);
            Uri uri = Uri.parse(video.getFirstUrl());
            videoView.setVideoURI(uri);
            videoView.requestFocus();
        }

        // The prepared callback arrives later, so the view starts in LOADING and switches to VIDEO
        // from onPrepared.
        setViewState(ViewState.LOADING);
    }

    public void release() {
        if (videoView != null) {
            videoView.stopPlayback();
            Analytics.getInstance().trackVideoStopped(video.id);
        }
    }

    public void play() {
        if (videoView != null) {
            videoView.start();
            Analytics.getInstance().trackVideoStarted(video.id);
        }
    }

    public boolean isVideoPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    /**
     * Both states show the background and the video; they differ only in the spinner.
     */
    private void setViewState(ViewState state) {
        switch (state) {
            case LOADING:
                fadeView(backgroundView, true);
                fadeView(videoView, true);
                fadeView(loadingSpinner, true);
                break;
            case VIDEO:
                fadeView(backgroundView, true);
                fadeView(videoView, true);
                fadeView(loadingSpinner, false);
                break;
            default:
                break;
        }
    }

    private void fadeView(View view, boolean visible) {
        if (view != null) {
            // The animation starts on every call, even when the view already has the target
            // visibility.
            view.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
