/*
 * Makes a blurred cover for an image view off the main thread. run loads the url synchronously
 * through Picasso and shrinks and box-blurs the bitmap in blur. It then posts the result to the
 * main looper. cancel sets the cancelled flag, and both threads read it, so a task cancelled while
 * already running still drops its result.
 */
package com.cyrelor.reader.image.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Timer task that fetches a cover, blurs it on the timer's thread and hands the result to an
 * image view on the main thread. A cancelled task leaves the view as it is.
 */
public class BlurTask extends TimerTask {
    /**
     * The cover is shrunk to this width before blurring; the view scales it up again.
     */
    private static final int SAMPLE_WIDTH = 160;
    private static final int RADIUS = 6;

    private final Context context;
    private final ImageView imageView;
    private final String url;
    /**
     * Volatile because cancel may run on a different thread from run. TimerTask.cancel by itself
     * does not stop a run already in progress.
     */
    private volatile boolean cancelled = false;

    public BlurTask(Context context, ImageView imageView, String url) {
        // Only the application context is kept, so the task holds no activity while it waits.
        this.context = context.getApplicationContext();
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    @Override
    public void run() {
        if (url == null || imageView == null) {
            return;
        }

        final Bitmap blurred;
        try {
            Bitmap source = Picasso.with(context).load(url).get();
            // Checked after the blocking load, so a task cancelled meanwhile skips the blur.
            if (source == null || cancelled) {
                return;
            }
            blurred = blur(source);
        } catch (IOException e) {
            Log.w("BlurTask", "cover load failed: " + url, e);
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because cancel may come between the post and
                // this run.
                if (!cancelled) {
                    imageView.setImageBitmap(blurred);
                }
            }
        });
    }

    /**
     * Scales the bitmap down and runs a horizontal and a vertical box blur over it.
     */
    static Bitmap blur(Bitmap source) {
        int width = Math.min(SAMPLE_WIDTH, source.getWidth());
        // Keeps the aspect ratio: 640×480 becomes 160×120. Images narrower than 160 keep their
        // width. The max(1, …) guards hold a very wide image at height 1 (1000×3 would give 0) and
        // avoid division by zero.
        int height = Math.max(1, source.getHeight() * width / Math.max(1, source.getWidth()));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // A horizontal pass writes into buffer. A vertical pass with the axes swapped then writes
        // back into pixels, which holds the final result.
        boxBlur(pixels, buffer, width, height, 1, width);
        boxBlur(buffer, pixels, height, width, width, 1);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with RADIUS neighbours on each side along one axis. length is the number
     * of pixels along the axis, lines the number of lines; step moves along the axis, lineStep to
     * the next line.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges: at i = 0 it covers 0..6, so count is 7.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int pixel = in[start + k * step];
                    // An unsigned shift for alpha, because its top bit would otherwise make the
                    // value negative.
                    a += (pixel >>> 24);
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
