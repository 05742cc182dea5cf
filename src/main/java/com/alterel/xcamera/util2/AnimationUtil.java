/*
 * Every public method ends in animate(), which builds a float ObjectAnimator, sets its duration,
 * adds the listener if one is given, starts the animator and returns it. The other four pass their
 * arguments through unchanged, so animateTranslationY animates whatever property name it is given.
 */
package com.alterel.xcamera.util2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Starts a float ObjectAnimator on a view property. A null listener is allowed.
 */
public class AnimationUtil {

    public static ObjectAnimator animate(Animator.AnimatorListener listener, long duration, View view,
                                         String property, float... values) {
        // The property is found by name on the view. With a single value, the animation runs from
        // the property's current value to that value.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        // Already running when returned, so the caller can cancel or end it.
        animator.start();
        return animator;
    }

    public static ObjectAnimator animateProperty(Animator.AnimatorListener listener, long duration, View view,
                                                 String property, float... values) {
        return animate(listener, duration, view, property, values);
    }

    public static ObjectAnimator animateTranslationY(Animator.AnimatorListener listener, long duration, View view,
                                                     String property, float... values) {
        return animate(listener, duration, view, property, values);
    }

    public static ObjectAnimator animateFloat(Animator.AnimatorListener listener, long duration, View view,
                                              String property, float... values) {
        return animate(listener, duration, view, property, values);
    }

    public static ObjectAnimator startObjectAnimator(Animator.AnimatorListener listener, long duration, View view,
                                                     String property, float... values) {
        return animate(listener, duration, view, property, values);
    }
}
