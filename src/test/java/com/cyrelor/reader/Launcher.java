/*
 * A manual entry point rather than a regular test. It starts TestSupport's server, builds
 * MainActivity with native graphics so that View.draw renders real pixels into a Bitmap, and waits
 * for more than three on-screen texts so the asynchronously loaded store has added its entries
 * before the capture. It then prints the texts and saves a PNG of the decor view.
 */
package com.cyrelor.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyrelor.reader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start here (not a test of a job; surefire leaves it out): starts the API server
 * replacement, builds the launcher screen with the real Application, lets the store load, prints
 * the texts on screen and writes a screenshot to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.texts(screen).size() > 3);

        System.out.println("On screen: " + TestSupport.texts(screen));

        // The bitmap takes the decor view's laid-out size, so setup() must already have measured
        // the window; a width or height of zero would make createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
