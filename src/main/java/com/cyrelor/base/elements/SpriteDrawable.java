/*
 * Runs a frame animation for a fixed number of extra loops, or endlessly for -1, and stops on the
 * last frame once the count is used up. Its own running flag backs isRunning.
 */
package com.cyrelor.base.elements;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;

public class SpriteDrawable extends AnimationDrawable {

    private final int loopCount;
    private boolean running;

    public SpriteDrawable(int loopCount) {
        this.loopCount = loopCount;
        // With no extra loops the base animation plays once; otherwise it repeats and the delayed
        // stop ends it.
        setOneShot(loopCount == 0);
        running = false;
    }

    @Override
    public void start() {
        Log.d("SpriteDrawable", "start: ");
        switch (loopCount) {
            // -1 loops until stopped
            case -1:
                break;
            default:
                // The Handler posts to the calling thread's looper. The delay covers all loops:
                // three 100 ms frames with loopCount 2 give 900 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoopsComplete();
                    }
                }, totalDuration());
                break;
        }
        super.start();
        running = true;
    }

    @Override
    public void stop() {
        Log.d("SpriteDrawable", "stop: ");
        super.stop();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void onLoopsComplete() {
        Log.d("SpriteDrawable", "loopsComplete: ");
        stop();
        // Shows the final frame so the animation rests on its end state.
        selectDrawable(getNumberOfFrames() - 1);
    }

    private long totalDuration() {
        int frames = getNumberOfFrames();
        int duration = 0;
        for (int i = 0; i < frames; i++) {
            duration += getDuration(i);
        }
        return duration * (loopCount + 1);
    }
}
