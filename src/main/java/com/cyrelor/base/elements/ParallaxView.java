/*
 * Shifts each child layer by an amount scaled by its depth. The shift comes from a finger-drag
 * offset plus a device-tilt offset, clamped to -1..1 and multiplied by the spec's range. Dragging
 * sets the drag offset and stops tilt from moving the layers, and when the gesture ends a
 * countdown timer shrinks the drag offset back to zero. The accelerometer is listened to only
 * between resumeChildren and pauseChildren, and its readings are low-pass filtered into the tilt
 * offset.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.element.ParallaxElement;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public final class ParallaxView extends InteractiveView implements SensorEventListener {

    /**
     * Each tick of about 17 ms keeps 90% of the drag offset. Over 1500 ms that is about 88 ticks,
     * leaving roughly 0.0001 of it. onFinish then sets it to exactly zero and lets tilt drive the
     * layers again.
     */
    private final class DecayTimer extends CountDownTimer {
        public DecayTimer() {
            super(decayDuration, 17);
        }

        @Override
        public void onTick(long l) {
            dragOffsetX *= 0.90;
            dragOffsetY *= 0.90;
            applyOffsets();
        }

        @Override
        public void onFinish() {
            dragOffsetX = 0;
            dragOffsetY = 0;
            touched = false;
            applyOffsets();
        }
    }

    final long decayDuration = 1500; // ms

    private final ParallaxElement layerSpec;
    private final int layerCount;
    private final ContainerView[] layerViews;
    private float halfWidth;
    private float halfHeight;
    private boolean touched;
    private float dragOffsetX;
    private float dragOffsetY;
    private DecayTimer decayTimer;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Display display;
    private long lastSensorTime;
    private float filteredX;
    private float filteredY;
    private float tiltX;
    private float tiltY;

    public ParallaxView(Context context, ParallaxElement spec, AssetProvider assets, String bundleId, String layoutId) throws IOException {
        super(context, spec, assets, bundleId, layoutId);
        this.layerSpec = spec;
        this.layerCount = spec.children.size();
        this.layerViews = new ContainerView[layerCount];
        for (int i = 0; i < layerCount; i++) {
            // Child i is taken as the view for layer i, matching depths[i] in applyOffsets.
            layerViews[i] = (ContainerView) getChildAt(i);
        }
        touched = false;
        dragOffsetX = 0;
        dragOffsetY = 0;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        filteredX = 0;
        filteredY = 0;
        tiltX = 0;
        tiltY = 0;
    }

    @Override
    public void prepareChildren() {
        super.prepareChildren();
        decayTimer = new DecayTimer();
    }

    @Override
    public void pauseChildren() {
        super.pauseChildren();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void resumeChildren() {
        super.resumeChildren();
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            // Resetting the clock here keeps the first sample after a resume from counting the
            // paused time as its interval.
            lastSensorTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setRootSize(float rootWidth, float rootHeight) {
        super.setRootSize(rootWidth, rootHeight);
        // Half the root size normalises drag distance: a drag of halfWidth pixels moves the
        // offset by 1.
        halfWidth = rootWidth / 2;
        halfHeight = rootHeight / 2;
    }

    private void applyOffsets() {
        // Example: a drag of 0.5 plus a tilt of 0.7 clamps to 1. With rangeX 40, a layer of depth
        // 0.5 then moves by 20.
        float cappedX = Math.max(-1, Math.min(1, dragOffsetX + tiltX));
        float x = cappedX * layerSpec.rangeX;
        float cappedY = Math.max(-1, Math.min(1, dragOffsetY + tiltY));
        float y = cappedY * layerSpec.rangeY;
        for (int i = 0; i < layerCount; i++) {
            layerViews[i].setTranslationX(layerSpec.depths[i] * x);
            layerViews[i].setTranslationY(layerSpec.depths[i] * y);
        }
    }

    @Override
    public void finishGesture() {
        super.finishGesture();
        // decayTimer is created in prepareChildren, so that must run first.
        decayTimer.start();
    }

    @Override
    public boolean dispatchScroll(float x, float y, float dx, float dy) {
        touched = true;
        // Example: with halfWidth 540, a scroll dx of -54 adds 0.1. Cancelling the timer stops the
        // decay from an earlier release while the finger is down.
        dragOffsetX += -dx / halfWidth;
        dragOffsetY += -dy / halfHeight;
        applyOffsets();
        decayTimer.cancel();
        hideIndicator();
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();

        float x, y;
        // Remaps the accelerometer's device-fixed axes for the current display rotation, so x and
        // y follow the screen's axes in every orientation.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                x = -event.values[1];
                y = event.values[0];
                break;
            case Surface.ROTATION_180:
                x = -event.values[0];
                y = -event.values[1];
                break;
            case Surface.ROTATION_270:
                x = event.values[1];
                y = -event.values[0];
                break;
            default:
                x = event.values[0];
                y = event.values[1];
        }
        float dt = (float) (currentTime - lastSensorTime);
        // A low-pass filter with a 250 ms time constant, where the old value's weight falls as the
        // gap between samples grows. At dt 20 ms alpha is 250/270, about 0.93, so a new sample
        // contributes about 7%. x is negated before filtering.
        float alpha = 250 / (dt + 250);

        lastSensorTime = currentTime;

        filteredX = alpha * filteredX + (1 - alpha) * (-x);
        filteredY = alpha * filteredY + (1 - alpha) * y;

        // A filtered reading above 0.75 counts as deliberate tilt and hides the indicator.
        if (Math.abs(filteredX) > 0.75) {
            hideIndicator();
        }

        // Dividing by standard gravity turns a reading of one g on an axis into a tilt of 1, the
        // full range of the clamp.
        tiltX = filteredX / 9.81f;
        tiltY = filteredY / 9.81f;

        // While a drag is active or decaying, tilt is still tracked and is applied with the next
        // drag or timer update.
        if (!touched) {
            applyOffsets();
        }
    }
}
