/*
 * Provides easing curves, each mapping a progress value through an accelerate and a decelerate
 * function, plus a weight derived from both. fromId turns a stored integer into one of three
 * shared instances, so callers reuse those singletons. The two eased curves delegate to Android's
 * AccelerateInterpolator and DecelerateInterpolator with one shared factor, while the linear curve
 * returns its input unchanged.
 */
package app.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class EaseCurve {
    public static final EaseCurve strongEase = new StrongEaseCurve();
    public static final EaseCurve linear = new LinearCurve();
    public static final EaseCurve mildEase = new MildEaseCurve();

    /**
     * Maps 0 to strongEase, 1 to linear and 2 to mildEase; any other id throws
     * IllegalArgumentException, so stored ids must stay within 0..2.
     */
    public static EaseCurve fromId(int id) {
        if (id == 0) {
            return strongEase;
        }


        if (id == 1) {
            return linear;
        }

        if (id == 2) {
            return mildEase;
        }

        throw new IllegalArgumentException("Unknown id: " + id);
    }

    public abstract float accelerate(float f);

    public abstract float decelerate(float f);

    /**
     * Returns 1 for every input; LinearCurve keeps this default.
     */
    public float weight(float f) {
        return 1.0f;
    }

    public static class StrongEaseCurve extends EaseCurve {
        public final Interpolator accelerator;
        public final Interpolator decelerator;

        public StrongEaseCurve() {
            this(3.0f);
        }

        public StrongEaseCurve(float f) {
            this.accelerator = new AccelerateInterpolator(f);
            this.decelerator = new DecelerateInterpolator(f);
        }

        @Override
        public float accelerate(float f) {
            return this.accelerator.getInterpolation(f);
        }

        @Override
        public float decelerate(float f) {
            return this.decelerator.getInterpolation(f);
        }

        /**
         * With factor 3 the interpolators give f^6 and 1-(1-f)^6, so at f=0.5 the denominator is
         * 1-0.015625+0.984375=1.96875 and the weight about 0.508; at f=0 and f=1 the weight is
         * exactly 1.
         */
        @Override
        public float weight(float f) {
            return 1.0f / (1.0f - accelerate(f) + decelerate(f));
        }
    }

    public static class MildEaseCurve extends EaseCurve {
        public final Interpolator accelerator;
        public final Interpolator decelerator;

        public MildEaseCurve() {
            this(1.75f);
        }

        public MildEaseCurve(float f) {
            this.accelerator = new AccelerateInterpolator(f);
            this.decelerator = new DecelerateInterpolator(f);
        }

        @Override
        public float accelerate(float f) {
            return this.accelerator.getInterpolation(f);
        }

        @Override
        public float decelerate(float f) {
            return this.decelerator.getInterpolation(f);
        }

        /**
         * With factor 1.75 the exponent is 3.5, so at f=0.5 accelerate gives about 0.088,
         * decelerate about 0.912, and the weight is about 0.548.
         */
        @Override
        public float weight(float f) {
            return 1.0f / (1.0f - accelerate(f) + decelerate(f));
        }
    }

    public static class LinearCurve extends EaseCurve {
        @Override
        public float accelerate(float f) {
            return f;
        }

        @Override
        public float decelerate(float f) {
            return f;
        }
    }
}
