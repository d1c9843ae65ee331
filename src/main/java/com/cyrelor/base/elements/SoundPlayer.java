/*
 * Plays one configured sound through a MediaPlayer. The constructor opens the asset stream and
 * starts a background thread that copies it into a temp file and prepares the player. Play, stop,
 * pause and resume calls move a PlayState that decides whether a call acts on the player now or
 * waits for loading to finish. Fade-in, fade-out and release run as CountDownTimers that step a
 * fade level multiplied into the volume. The release timer frees the player and deletes the temp
 * file when it ends.
 */
package com.cyrelor.base.elements;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.command.FireCommand;
import com.cyrelor.base.command.NotifyCommand;
import com.cyrelor.base.element.SoundElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                FireCommand.FireListener, NotifyCommand.NotifyListener, Runnable {

    /**
     * Shared by every instance and read only in applyVolume, so a change takes effect on each
     * player's next volume update.
     */
    private static boolean muted = false;

    private final SoundElement config;
    private MediaPlayer player;

    /**
     * Created by run and null until then; deleteResources skips deletion while it is null.
     */
    private File tempFile;
    /**
     * Opened in the constructor and closed by run's finally block.
     */
    private InputStream source;
    /**
     * Remaining repeats for the current play; play sets it from config.loops and onCompletion uses
     * it up.
     */
    private int loopsLeft;
    private PlayState state;

    private float volume;
    /**
     * Multiplier from 0 to 1 applied on top of volume; it starts at 1 so sounds play at full
     * volume until faded.
     */
    private float fadeLevel;
    /**
     * At most one fade timer is kept; each fade or release cancels the previous one before
     * replacing it.
     */
    private CountDownTimer fadeTimer;

    public static void setMuted(boolean value) {
        muted = value;
    }

    public SoundPlayer(String path, SoundElement config, AssetProvider assets)
            throws IOException {
        this.config = config;
        this.tempFile = null;
        this.state = PlayState.INITIALIZING;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        this.fadeLevel = 1;
        this.fadeTimer = null;
        // Runs while state is INITIALIZING, so it only records the volume; the player is not
        // touched until loading has finished.
        setVolume(config.volume);

        source = assets.openFile(path, config.src);

        // The copy and prepare run on their own thread so the caller is not blocked; run is this
        // object's Runnable.
        new Thread(this).start();
    }

    /** Copies the sound to a temp file and prepares the player from it. */
    @Override
    public void run() {
        Log.d("SoundPlayer", "covertAndLoad: id=" + config.key);

        FileOutputStream tempStream = null;
        try {
            tempFile = File.createTempFile("data", ".mp3");

            tempStream = new FileOutputStream(tempFile);

            int length;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((length = source.read(buffer)) != -1) {
                tempStream.write(buffer, 0, length);
            }

            // If release was called during the copy, the player is not prepared; the finally block
            // still closes both streams.
            if (state == PlayState.RELEASED) {
                return;
            }

            player.setDataSource(tempFile.getPath());
            player.prepare();

            Log.d("SoundPlayer", "loaded: id=" + config.key);
            // A play call made during loading set PLAY_WHEN_READY, so playback starts as soon as
            // prepare returns.
            if (state == PlayState.PLAY_WHEN_READY) {
                player.start();
                state = PlayState.PLAYING;
            } else {
                state = PlayState.READY;
            }
        } catch (IllegalStateException | IOException | NullPointerException e) {
            // On failure the state keeps its loading value, so later play calls only set
            // PLAY_WHEN_READY and nothing starts.
            Log.e("SoundPlayer", "failed to load sound", e);
        } finally {
            if (tempStream != null) {
                try {
                    tempStream.close();
                } catch (IOException e) {}
            }
            try {
                source.close();
            } catch (IOException e) {}
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the player and temp file when the object is collected.
        deleteResources();
        super.finalize();
    }

    public synchronized void release() {
        // Set first so that run, applyVolume, fadeIn and fadeOut stop acting on the player.
        state = PlayState.RELEASED;
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        // A release uses the same fade timing as fadeOut, but deletes resources in onFinish
        // instead of pausing.
        fadeTimer = new ReleaseTimer(this);
        fadeTimer.start();
    }

    private void deleteResources() {
        player.release();
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    /** Returns true once the fade level reaches 0 or 1. */
    private boolean adjustFade(float fadeDelta) {
        fadeLevel += fadeDelta;
        applyVolume();

        // Clamping makes later steps start from the bound; for example 0.98 + 0.04 stores 1 and
        // reports that the fade is done.
        if (fadeLevel <= 0) {
            fadeLevel = 0;
            return true;
        } else if (fadeLevel >= 1) {
            fadeLevel = 1;
            return true;
        } else {
            return false;
        }
    }

    public void setVolume(float value) {
        volume = value;
        applyVolume();
    }

    /**
     * Combines mute, volume, panning and fadeLevel into per-channel levels and passes them to the
     * player once it is prepared.
     */
    private void applyVolume() {
        // The left channel is scaled by panning and the right by 1 - panning. For example,
        // volume 0.8 with panning 0.25 gives 0.2 and 0.6.
        float leftVolume = muted ? 0 : volume;
        float rightVolume = leftVolume;
        if (config.panning > 0) {
            leftVolume *= config.panning;
        }
        if (config.volume > 0) {
            rightVolume *= (1 - config.panning);
        }

        // Before prepare finishes, and after release, the player is not touched; the stored volume
        // is used the next time this runs.
        switch (state) {
            case INITIALIZING:
            case RELEASED:
                return;
        }

        try {
            player.setVolume(leftVolume * fadeLevel, rightVolume * fadeLevel);
        } catch (IllegalStateException e) {
            Log.w("SoundPlayer", "internalSetVolume: failed, ignored", e);
        }
    }

    public void play() {
        Log.d("SoundPlayer", "play: id=" + config.key);

        // Resets the loop budget on each play, so a replay gets the full repeat count again.
        // RELEASED has no case, so play does nothing after release.
        loopsLeft = config.loops;
        switch (state) {
            case INITIALIZING:
            case PLAY_WHEN_READY:
                // The player is not prepared yet; run starts playback when loading finishes.
                state = PlayState.PLAY_WHEN_READY;
                break;
            case READY:
            case PLAYING:
            case PAUSED:
                // Restarts from the beginning even if the sound is already playing or paused.
                player.seekTo(0);
                player.start();
                state = PlayState.PLAYING;
                break;
        }
    }

    @Override
    public void onFire() {
        play();
    }

    @Override
    public void onNotify() {
        Log.d("SoundPlayer", "stop: id=" + config.key);
        // Stops by pausing and returning to READY, so the next play seeks to 0; a pending start is
        // dropped by going back to INITIALIZING.
        switch (state) {
            case PLAY_WHEN_READY:
                state = PlayState.INITIALIZING;
                break;
            case PLAYING:
            case PAUSED:
                player.pause();
                state = PlayState.READY;
                break;
        }
    }

    public synchronized void fadeOut() {
        if (state != PlayState.RELEASED) {
            if (fadeTimer != null) {
                fadeTimer.cancel();
            }
            // About 25 ticks of -0.04 over 1000 ms take fadeLevel from 1 to 0, and then onFinish
            // pauses.
            fadeTimer = new FadeOutTimer(this);
            fadeTimer.start();
        }
    }

    private void pause() {
        Log.d("SoundPlayer", "pause: id=" + config.key);
        switch (state) {
            case PLAYING:
                player.pause();
                state = PlayState.PAUSED;
                break;
        }
    }

    public void fadeIn() {
        if (state != PlayState.RELEASED) {
            if (fadeTimer != null) {
                fadeTimer.cancel();
            }
            // The FadeInTimer constructor resumes a paused sound first; from level 0 the fade
            // reaches 1 after about 25 ticks, and the timer then cancels itself.
            fadeTimer = new FadeInTimer(this);
            fadeTimer.start();
        }
    }

    private void resume() {
        Log.d("SoundPlayer", "resume: id=" + config.key);
        switch (state) {
            case PAUSED:
                player.start();
                state = PlayState.PLAYING;
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("SoundPlayer", "onCompletion: id=" + config.key);
        // Only a PLAYING sound loops. With config.loops 2 the sound plays three times: the count
        // goes 2→1, then 1→0, and then 0 sets READY.
        switch (state) {
            case PLAYING:
                // -1 loops forever, 0 means no loops are left
                switch (loopsLeft) {
                    case -1:
                        break;
                    case 0:
                        state = PlayState.READY;
                        return;
                    default:
                        loopsLeft--;
                        break;
                }
                // The track has completed, so start plays it again from the beginning.
                player.start();
                break;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("SoundPlayer", "onError: id=" + config.key + ", what=" + what + ", extra=" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * INITIALIZING and PLAY_WHEN_READY cover loading; READY, PLAYING and PAUSED mean the player is
     * prepared; RELEASED is final.
     */
    private enum PlayState {
        INITIALIZING, PLAY_WHEN_READY, READY, PLAYING, PAUSED, RELEASED
    }

    private static final class ReleaseTimer extends FadeOutTimer {
        ReleaseTimer(SoundPlayer player) {
            super(player);
        }

        @Override
        public void onFinish() {
            // Replaces the pause done by FadeOutTimer, so a released player is freed after the
            // fade.
            player.deleteResources();
        }
    }

    private static class FadeOutTimer extends CountDownTimer {
        protected final SoundPlayer player;

        FadeOutTimer(SoundPlayer player) {
            // 1000 ms in total, with a tick every 40 ms.
            super(1000, 40);
            this.player = player;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            player.adjustFade(-0.04f);
        }

        @Override
        public void onFinish() {
            // pause acts only on PLAYING, so a stopped sound stays READY; fadeLevel is left at 0.
            player.pause();
        }
    }

    private static final class FadeInTimer extends CountDownTimer {
        protected final SoundPlayer player;

        FadeInTimer(SoundPlayer player) {
            super(1000, 40);
            this.player = player;
            // Resumes before the first tick so the sound becomes audible as the level rises.
            player.resume();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (player.adjustFade(0.04f)) {
                // Stops early once fully faded in, which leaves onFinish nothing to do.
                cancel();
            }
        }

        @Override
        public void onFinish() {}
    }
}
