/*
 * Drives a timed tween on one target: the JSON element gives a target id, an easing curve and
 * start and end values, and the constructor turns these into one Property per recognized name.
 * Timing comes from DelayCommand. On each advance the superclass updates elapsed first, and while
 * the step stays inside the duration the eased fraction is pushed to every property. When a step
 * crosses either end, the superclass calls this class's rewind or finish, which set every property
 * to factor 0 or 1, so the target lands exactly on its start or end values. The target is looked
 * up by id in the controller's target map on every call.
 */
package com.cyrelor.base.command;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All three fields are set once in the constructor, so each frame costs only one easing call and
 * the property writes.
 */
public final class AnimateCommand extends DelayCommand {
    /**
     * Key into controller.targets; an absent target.id reads as the empty string, because path()
     * yields a missing node whose text is empty.
     */
    public final String targetId;
    /**
     * One of the shared, stateless singletons below; an unknown or missing type falls back to
     * linear.
     */
    public final Easing easing;
    /**
     * Built once from the start map and possibly empty, in which case advance, rewind and finish
     * only move the timer.
     */
    public final Property[] properties;

    public AnimateCommand(String id, JsonNode e) {
        super(id, e);
        targetId = e.path("target").path("id").asText();

        // A missing easing object or type gives an empty string, which the case below treats as
        // linear.
        String type = e.path("easing").path("type").asText();
        switch (type) {
            case "linear":
            case "":
                easing = LinearEasing.INSTANCE;
                break;
            case "quadratic-in":
                easing = QuadraticInEasing.INSTANCE;
                break;
            case "quadratic-out":
                easing = QuadraticOutEasing.INSTANCE;
                break;
            case "quadratic-in-out":
                easing = QuadraticInOutEasing.INSTANCE;
                break;
            case "quintic-in":
                easing = QuinticInEasing.INSTANCE;
                break;
            case "quintic-out":
                easing = QuinticOutEasing.INSTANCE;
                break;
            case "quintic-in-out":
                easing = QuinticInOutEasing.INSTANCE;
                break;
            case "elastic-in":
                easing = ElasticInEasing.INSTANCE;
                break;
            case "elastic-out":
                easing = ElasticOutEasing.INSTANCE;
                break;
            case "elastic-in-out":
                easing = ElasticInOutEasing.INSTANCE;
                break;
            case "bounce-in":
                easing = BounceInEasing.INSTANCE;
                break;
            case "bounce-out":
                easing = BounceOutEasing.INSTANCE;
                break;
            case "bounce-in-out":
                easing = BounceInOutEasing.INSTANCE;
                break;
            case "back-in":
                easing = BackInEasing.INSTANCE;
                break;
            case "back-out":
                easing = BackOutEasing.INSTANCE;
                break;
            case "back-in-out":
                easing = BackInOutEasing.INSTANCE;
                break;
            // An unknown name is logged and treated as linear instead of failing the whole
            // command.
            default:
                Log.w("Animate", "unrecognized easing=" + type);
                easing = LinearEasing.INSTANCE;
                break;
        }

        // Only scalar entries are kept, because isValueNode skips nested objects and arrays; each
        // is read as a double and narrowed to float, with 0.0 when asDouble cannot convert it.
        Map<String, Float> startMap = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> startFields = e.path("start").fields();
        while (startFields.hasNext()) {
            Map.Entry<String, JsonNode> entry = startFields.next();
            JsonNode child = entry.getValue();
            if (child.isValueNode()) {
                startMap.put(entry.getKey(), (float) child.asDouble(0.0));
            }
        }

        // Read with the same rules as the start map; its only role is to supply end values for
        // names that also appear in start.
        Map<String, Float> endMap = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> endFields = e.path("end").fields();
        while (endFields.hasNext()) {
            Map.Entry<String, JsonNode> entry = endFields.next();
            JsonNode child = entry.getValue();
            if (child.isValueNode()) {
                endMap.put(entry.getKey(), (float) child.asDouble(0.0));
            }
        }

        // Properties come only from names in "start"; a name that appears only in "end" produces
        // nothing, and one missing from "end" keeps its start value. Order follows HashMap
        // iteration, not the JSON order.
        List<Property> list = new LinkedList<>();
        // Example: start {"opacity":0,"scale.x":1} with end {"opacity":1} yields
        // OpacityProperty(0,1) and ScaleXProperty(1,1), the second having a delta of 0.
        for (Map.Entry<String,Float> startEntry : startMap.entrySet()) {
            String name = startEntry.getKey();
            float start = startEntry.getValue();
            float end = endMap.containsKey(name) ? endMap.get(name) : start;
            switch (name) {
                case "offset.x":
                    list.add(new TranslationXProperty(start, end));
                    break;
                case "offset.y":
                    list.add(new TranslationYProperty(start, end));
                    break;
                case "opacity":
                    list.add(new OpacityProperty(start, end));
                    break;
                case "scale.x":
                    list.add(new ScaleXProperty(start, end));
                    break;
                case "scale.y":
                    list.add(new ScaleYProperty(start, end));
                    break;
                case "rotation.z":
                    list.add(new RotationProperty(start, end));
                    break;
                case "volume":
                    list.add(new VolumeProperty(start, end));
                    break;
                case "hidden":
                    list.add(new HiddenProperty(start, end));
                    break;
                // Unknown names are logged and dropped, so they take no slot in properties.
                default:
                    Log.w("Animate", "unrecognized property=" + name);
                    break;
            }
        }
        // The array is sized from the list, so it holds exactly the recognized properties.
        properties = new Property[list.size()];
        list.toArray(properties);
    }

    @Override
    public long advance(ViewController controller, long dt, boolean forward) {
        // dt is replaced by the superclass result, so the caller gets leftover time or the
        // in-progress sentinel, not the original step; crossing an end has already run this
        // class's finish or rewind.
        dt = super.advance(controller, dt, forward);

        // If in progress...
        if (dt == Long.MAX_VALUE) {
            // elapsed = [0, duration]
            Object target = controller.targets.get(targetId);
            // elapsed is cast to float first so the division stays fractional, and this branch
            // runs only with 0 < elapsed < duration, so duration is nonzero. Example: elapsed 250
            // of 1000 gives 0.25, quadratic-in turns it into 0.0625, and an offset.x tween from 0
            // to 200 lands at 12.5.
            float factor = easing.interpolate((float) elapsed / duration);
            for (Property property : properties) {
                property.apply(target, factor);
            }
        }

        return dt;
    }

    /**
     * Factor 0 puts every property on its start value before the timer resets; GroupCommand also
     * calls this when a chain steps onto the command, so the target starts from its start values
     * even if never advanced.
     */
    @Override
    protected void rewind(ViewController controller, boolean forward) {
        Object target = controller.targets.get(targetId);
        for (Property property : properties) {
            property.apply(target, 0f);
        }
        super.rewind(controller, forward);
    }

    /**
     * Factor 1 bypasses the easing and puts every property exactly on its end value, so a step
     * that jumps past the end still leaves the target there; the timer then clamps to duration.
     */
    @Override
    protected void finish(ViewController controller, boolean forward) {
        Object target = controller.targets.get(targetId);
        for (Property property : properties) {
            property.apply(target, 1f);
        }
        super.finish(controller, forward);
    }


    /**
     * Maps time normalized to [0,1] into a progress factor; between the ends some curves leave
     * that range (back dips below 0 or overshoots 1, elastic oscillates), and the properties
     * extrapolate linearly with such factors.
     */
    private interface Easing {

        float interpolate(float timeNormalized);

    }

    /**
     * Identity: the factor equals the time fraction.
     */
    private static final class LinearEasing implements Easing {

        static final LinearEasing INSTANCE = new LinearEasing();

        @Override
        public float interpolate(float input) {
            return input;
        }

    }

    /**
     * Starts slowly as t squared; 0.5 gives 0.25.
     */
    private static final class QuadraticInEasing implements Easing {

        static final QuadraticInEasing INSTANCE = new QuadraticInEasing();

        @Override
        public float interpolate(float input) {
            return input * input;
        }

    }

    /**
     * -t(t-2) equals 1-(1-t)^2, the mirror of quadratic-in; 0.5 gives 0.75.
     */
    private static final class QuadraticOutEasing implements Easing {

        static final QuadraticOutEasing INSTANCE = new QuadraticOutEasing();

        @Override
        public float interpolate(float input) {
            return -input * (input - 2);
        }

    }

    /**
     * Two half-parabolas that meet at t=0.5 with value 0.5: below that it is 2t^2, above it
     * -2t^2+4t-1, so 0.75 gives 0.875.
     */
    private static final class QuadraticInOutEasing implements Easing {

        static final QuadraticInOutEasing INSTANCE = new QuadraticInOutEasing();

        @Override
        public float interpolate(float input) {
            return input < 0.5 ? 2 * input * input : -2 * input * input + 4 * input - 1;
        }

    }

    /**
     * t to the fifth power; 0.5 gives 0.03125.
     */
    private static final class QuinticInEasing implements Easing {

        static final QuinticInEasing INSTANCE = new QuinticInEasing();

        @Override
        public float interpolate(float input) {
            return input * input * input * input * input;
        }

    }

    /**
     * Shifting t to t-1 makes (t-1)^5+1 rise fast and flatten into 1; 0.5 gives -0.03125+1 =
     * 0.96875.
     */
    private static final class QuinticOutEasing implements Easing {

        static final QuinticOutEasing INSTANCE = new QuinticOutEasing();

        @Override
        public float interpolate(float input) {
            input = input - 1;
            return input * input * input * input * input + 1;
        }

    }

    /**
     * 16t^5 below 0.5 and 0.5(2t-2)^5+1 above; both branches give 0.5 at t=0.5, and 0.75 gives
     * 0.5·(-0.5)^5+1 = 0.984375.
     */
    public static final class QuinticInOutEasing implements Easing {

        public static final QuinticInOutEasing INSTANCE = new QuinticInOutEasing();

        @Override
        public float interpolate(float input) {
            if (input < 0.5) {
                return 16 * input * input * input * input * input;
            }
            float shifted = 2 * input - 2;
            return 0.5f * shifted * shifted * shifted * shifted * shifted + 1;
        }

    }

    private static final class ElasticInEasing implements Easing {

        static final ElasticInEasing INSTANCE = new ElasticInEasing();

        @SuppressWarnings("FloatingPointEquality")
        @Override
        public float interpolate(float timeNormalized) {
            // The ends are returned unchanged so that 0 and 1 are exact. In between, the
            // assignment inside the exponent shifts t to t-1, and Java's left-to-right evaluation
            // makes the sine see the shifted value too, giving an oscillation whose envelope
            // 2^(10(t-1)) grows toward the end.
            return timeNormalized != 0f && timeNormalized != 1f ? (float) -(Math.pow(2, 10 *
                    (timeNormalized = timeNormalized - 1)) * Math.sin((timeNormalized - 0.075) *
                    (2 * Math.PI) / 0.3)) : timeNormalized;
        }

    }

    private static final class ElasticOutEasing implements Easing {

        static final ElasticOutEasing INSTANCE = new ElasticOutEasing();

        @SuppressWarnings("FloatingPointEquality")
        @Override
        public float interpolate(float timeNormalized) {
            // A decaying envelope 2^(-10t) times the same kind of sine, plus 1, so the value
            // swings around 1 and settles there; the ends are exact, as in elastic-in.
            return timeNormalized != 0f && timeNormalized != 1f ?
                    (float) (Math.pow(2, -10 * timeNormalized) * Math.sin((timeNormalized -
                            0.075) * (2 * Math.PI) / 0.3) + 1) : timeNormalized;
        }

    }

    /**
     * Returns 0 and 1 exactly, then doubles t and splits at 1. The first half is a half-amplitude
     * elastic-in shape near 0, and the second is a half-amplitude decaying oscillation around 1.
     * Both shift the doubled t by 1 through an assignment inside the expression.
     */
    private static final class ElasticInOutEasing implements Easing {

        static final ElasticInOutEasing INSTANCE = new ElasticInOutEasing();

        @SuppressWarnings("FloatingPointEquality")
        @Override
        public float interpolate(float timeNormalized) {
            if (timeNormalized == 0f) {
                return 0f;
            }
            if (timeNormalized == 1f) {
                return 1f;
            }
            if ((timeNormalized *= 2) < 1) {
                return (float) (-0.5f * (Math.pow(2, 10 * (timeNormalized = timeNormalized - 1)) *
                        Math.sin((timeNormalized - 0.11249999999999999) * (2 * Math.PI) / 0.44999999999999996)));
            }
            return (float) (Math.pow(2, -10 * (timeNormalized -= 1)) * Math.sin((timeNormalized -
                    0.11249999999999999) * (2 * Math.PI) / 0.44999999999999996) * 0.5 + 1);
        }

    }

    /**
     * Four parabolic arcs split at 1/2.75, 2/2.75 and 0.9; the first rises from 0 and the later
     * ones dip and return, with 1 giving 10.8-20.52+10.72 = 1. The class is left non-final because
     * the bounce-in and in-out variants reuse it through super.
     */
    private static class BounceOutEasing implements Easing {

        static final BounceOutEasing INSTANCE = new BounceOutEasing();

        @Override
        public float interpolate(float timeNormalized) {
            float retval;
            if (timeNormalized < 1f / 2.75f) {
                retval = (121f * timeNormalized * timeNormalized) / 16f;
            } else if (timeNormalized < 2f / 2.75f) {
                retval = 9.075f * timeNormalized * timeNormalized - 9.9f * timeNormalized + 3.4f;
            } else if (timeNormalized < 0.9) {
                retval = 12.066482f * timeNormalized * timeNormalized - 19.635458f *
                        timeNormalized + 8.898061f;
            } else {
                retval = 10.8f * timeNormalized * timeNormalized - 20.52f * timeNormalized + 10.72f;
            }
            return retval;
        }

    }

    /**
     * Mirrors bounce-out in both time and value, 1 - out(1 - t), so 0 maps to 1 - out(1) = 0 and 1
     * maps to 1 - out(0) = 1.
     */
    private static final class BounceInEasing extends BounceOutEasing {

        static final BounceInEasing INSTANCE = new BounceInEasing();

        @Override
        public float interpolate(float timeNormalized) {
            return 1f - super.interpolate(1f - timeNormalized);
        }

    }

    /**
     * The first half is bounce-in compressed into [0,0.5] and halved; the second is bounce-out
     * over [0.5,1], halved and lifted by 0.5, so t=0.5 gives 0.5 from either branch.
     */
    private static final class BounceInOutEasing extends BounceOutEasing {

        static final BounceInOutEasing INSTANCE = new BounceInOutEasing();

        @Override
        public float interpolate(float timeNormalized) {
            return timeNormalized < 0.5
                    ? 0.5f * (1f - super.interpolate(1f - timeNormalized * 2f))
                    : 0.5f * super.interpolate(timeNormalized * 2f - 1f) + 0.5f;
        }

    }

    private static final class BackInEasing implements Easing {

        static final BackInEasing INSTANCE = new BackInEasing();

        @Override
        public float interpolate(float timeNormalized) {
            final float overshoot = 1.70158f;
            // This is t^2((overshoot+1)t - overshoot), since 2.70158 is overshoot + 1; the factor
            // first goes below 0 (0.5 gives 0.25·(1.35079-1.70158) ≈ -0.088) and then reaches 1 at
            // t=1.
            return timeNormalized * timeNormalized * (2.70158f * timeNormalized -
                    overshoot);
        }

    }

    private static final class BackOutEasing implements Easing {

        static final BackOutEasing INSTANCE = new BackOutEasing();

        @Override
        public float interpolate(float timeNormalized) {
            // The assignment shifts t to t-1, giving (t-1)^2((overshoot+1)(t-1)+overshoot)+1; 0
            // gives 1·(-1)+1 = 0, and 0.5 gives about 1.088, above 1, before the curve settles at
            // 1.
            return ((timeNormalized = timeNormalized - 1f) * timeNormalized *
                    (2.70158f * timeNormalized + 1.70158f) + 1f);
        }

    }

    private static final class BackInOutEasing implements Easing {

        static final BackInOutEasing INSTANCE = new BackInOutEasing();

        @Override
        public float interpolate(float timeNormalized) {
            final float overshoot = 2.5949094f;
            // Doubles t, then applies the back-in shape on the first half and the back-out shape
            // on the second, each halved, with a larger overshoot; the +2 inside the halving lifts
            // the second half to end at 1, and both branches give 0.5 at t=0.5.
            return ((timeNormalized *= 2f) < 1f) ? 0.5f * (timeNormalized * timeNormalized *
                    ((overshoot + 1f) * timeNormalized - overshoot)) : 0.5f *
                    ((timeNormalized -= 2f) * timeNormalized * ((overshoot + 1f) *
                            timeNormalized + overshoot) + 2f);
        }

    }

    /**
     * Holds the start value and the signed change to the end; subclasses write start + delta·t, so
     * t=0 gives start and t=1 gives end. Example: start 1 and end 0.5 give delta -0.5, and t=0.5
     * writes 0.75.
     */
    public static abstract class Property {

        protected final float start;
        protected final float delta;

        protected Property(float start, float end) {
            this.start = start;
            this.delta = end - start;
        }

        /**
         * target is whatever controller.targets holds under targetId; each subclass casts it to
         * the type it writes to.
         */
        public abstract void apply(Object target, float t);

    }

    /**
     * Writes the horizontal translation; the target must be a ContainerView.
     */
    private static final class TranslationXProperty extends Property {

        TranslationXProperty(float start, float end) {
            super(start, end);
        }

        @Override
        @SuppressLint("NewApi")
        public void apply(Object target, float t) {
            ((ContainerView) target).setTranslationX(start + delta * t);
        }

    }

    /**
     * Works as offset.x does, for the vertical translation.
     */
    private static final class TranslationYProperty extends Property {

        TranslationYProperty(float start, float end) {
            super(start, end);
        }

        @Override
        @SuppressLint("NewApi")
        public void apply(Object target, float t) {
            ((ContainerView) target).setTranslationY(start + delta * t);
        }

    }

    /**
     * The interpolated value goes to setAlpha as computed, with no clamping in this class.
     */
    private static final class OpacityProperty extends Property {

        protected OpacityProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float t) {
            ((ContainerView) target).setAlpha(start + delta * t);
        }

    }

    /**
     * Horizontal scale, interpolated from start to end like the other view properties.
     */
    private static final class ScaleXProperty extends Property {

        protected ScaleXProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float t) {
            ((ContainerView) target).setScaleX(start + delta * t);
        }

    }

    /**
     * Vertical scale, the counterpart of scale.x.
     */
    private static final class ScaleYProperty extends Property {

        protected ScaleYProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float t) {
            ((ContainerView) target).setScaleY(start + delta * t);
        }

    }

    /**
     * rotation.z goes to the view's rotation setter with the value taken straight from the
     * interpolation.
     */
    private static final class RotationProperty extends Property {

        protected RotationProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float t) {
            ((ContainerView) target).setRotation(start + delta * t);
        }

    }

    /**
     * The only property whose target is a SoundPlayer rather than a ContainerView, so a volume
     * tween must name a sound element.
     */
    private static final class VolumeProperty extends Property {

        protected VolumeProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(Object target, float t) {
            ((SoundPlayer) target).setVolume(start + delta * t);
        }

    }

    private static final class HiddenProperty extends Property {

        protected HiddenProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(Object target, float t) {
            // Only the exact factors 0 and 1, as applied by rewind and finish, change visibility:
            // the start or the end value, hidden when nonzero. Intermediate factors leave it as it
            // is.
            if (t == 0f || t == 1f) { // NOLINT(java:S1244)
                ((ContainerView) target).setVisibility(
                        start + delta * t != 0f ? View.INVISIBLE : View.VISIBLE);
            }
        }

    }

}
