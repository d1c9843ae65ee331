/*
 * Hosts HLS playback in a VideoFragmentView driven by a MediaController, and closes its activity
 * when playback completes. The Video travels under the "video" key: first in the arguments set by
 * newInstance, later in the saved state, which takes precedence on restore. Binding happens when
 * the activity is created and again on every resume, where playback also starts if it is not
 * running.
 */
package com.cyrelor.reader;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.graphicindia.reader.R;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.views.VideoFragmentView;

public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {
    private VideoFragmentView videoView;
    private MediaController controller;
    public Video video;

    /**
     * Creates a new {@link VideoFragment}
     *
     * @param video playback video
     * @return a new instance of VideoFragment
     */
    public static VideoFragment newInstance(Video video) {
        final VideoFragment f = new VideoFragment();
        final Bundle b = new Bundle();
        b.putParcelable("video", video);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_video, container, false);
        videoView = (VideoFragmentView) v.findViewById(R.id.video_fragment_view);
        // The controller is made once per fragment instance and reused when the view is recreated.
        if (controller == null) {
            controller = new MediaController(getActivity());
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        // Saved state wins over the arguments, so a restored fragment keeps the video it last
        // saved.
        if (savedInstanceState != null) {
            video = savedInstanceState.getParcelable("video");
        } else if (args != null){
            video = args.getParcelable("video");
        }
        if (videoView != null && video != null && controller != null) {
            videoView.bind(video, controller, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null && controller != null) {
            videoView.bind(video, controller, this);
            syncPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("video", video);
    }

    private void syncPlayback() {
        // Starts playback only when the view reports it is not already playing, so resuming does
        // not restart a running video.
        if (!videoView.isVideoPlaying()) {
            videoView.play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Finishes only while attached, since getActivity has no activity to finish once the
        // fragment is detached.
        if (isAdded()) {
            getActivity().finish();
        }
    }
}
