/* Stand-in for SpringAnimation of the support dynamic-animation library (android.support.animation), which no
 * registry serves: moves a view property along the closed-form damped spring x(t), started at rest. */
package android.support.animation;

import android.animation.AnimatorListenerAdapter;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Springs a view property from a start value to the spring's final position.
 */
public class SpringAnimation {
    public static final Property<View, Float> TRANSLATION_Y = View.TRANSLATION_Y;

    /** Below this amplitude (in the property's units, pixels here) the spring counts as at rest. */
    private static final float THRESHOLD = 0.05f;

    private final View view;
    private final Property<View, Float> property;
    private SpringForce spring;
    private Float startValue;

    public SpringAnimation(View view, Property<View, Float> property) {
        this.view = view;
        this.property = property;
    }

    public SpringAnimation setSpring(SpringForce spring) {
        this.spring = spring;
        return this;
    }

    public SpringAnimation setStartValue(float startValue) {
        this.startValue = startValue;
        return this;
    }

    /** Runs on the UI thread until the amplitude falls below the threshold, then sets the final position. */
    public void start() {
        final float rest = spring.finalPosition;
        final double x0 = (startValue != null ? startValue : property.get(view)) - rest;
        final double w0 = Math.sqrt(spring.stiffness);
        final double zeta = spring.dampingRatio;
        // Amplitude envelope k*|x0|*e^(-decay*t) of the solution with zero start velocity.
        final double decay;
        final double k;
        final double wd;
        if (zeta < 1) {
            wd = w0 * Math.sqrt(1 - zeta * zeta);
            decay = zeta * w0;
            k = w0 / wd;
        } else {
            wd = w0 * Math.max(Math.sqrt(zeta * zeta - 1), 1e-3);
            decay = zeta * w0 - wd;
            k = (zeta * w0 + wd) / (2 * wd);
        }
        final float end = (float) Math.max(0, Math.log(k * Math.abs(x0) / THRESHOLD) / decay);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, end);
        animator.setDuration((long) (end * 1000));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            double t = (float) a.getAnimatedValue();
            double x = zeta < 1
                    ? Math.exp(-decay * t) * (x0 * Math.cos(wd * t) + decay * x0 / wd * Math.sin(wd * t))
                    : x0 * Math.exp(-zeta * w0 * t) * (Math.cosh(wd * t) + zeta * w0 / wd * Math.sinh(wd * t));
            property.set(view, (float) (rest + x));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                property.set(view, rest);
            }
        });
        property.set(view, (float) (rest + x0));
        animator.start();
    }
}
