package com.bralerix.plugin.keyboard;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Drives the keyboard preview inflated from the theme_preview stub: shows it and animates a
 * repeating key press on it.
 */
public class KeyboardPreviewHelper {

    private final View view;
    /**
     * This is null until the first startAnimation, so stop, pause and resume do nothing before
     * then.
     */
    private ValueAnimator animator;

    public KeyboardPreviewHelper(View view) {
        this.view = view;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    /**
     * The keyboard dips as if a key were pressed and springs back, until stopped.
     */
    public void startAnimation() {
        if (animator == null) {
            // The animator is built once and reused on later starts. It scales from 1 to 0.96,
            // which is 4% smaller.
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.96f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.96f));
            animator.setDuration(300);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // REVERSE with INFINITE gives 300 ms down and 300 ms back, repeating until cancelled.
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resume() {
        if (animator != null) {
            animator.resume();
        }
    }

    /**
     * After release, the next startAnimation builds a new animator.
     */
    public void release() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }
}
