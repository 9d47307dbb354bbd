/*
 * Plays a circular reveal on a view the first time it is laid out after registration. A one-shot
 * layout listener reads the start point from a RevealAnimationSetting and grows a clip circle from
 * radius 0 to the farthest corner. It then tells an optional listener when the animation ends.
 */
package com.selbedor.voicestart_free;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Circular reveal of a new screen. The reveal starts once the view has been laid out and covers
 * the whole view from the given point; its end calls the listener once.
 */
public class AnimationUtils {

    /**
     * Gets a single call when the reveal animation ends.
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();
    }

    public static void registerCreateShareLinkCircularRevealAnimation(final Context context, final View view,
                                                                      final RevealAnimationSetting revealSettings,
                                                                      final AnimationFinishedListener listener) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed first so the reveal runs once, even though later layout passes would
                // call this listener again.
                v.removeOnLayoutChangeListener(this);
                int cx = revealSettings.getCenterX();
                int cy = revealSettings.getCenterY();
                int w = right - left;
                int h = bottom - top;
                // the farthest corner from the start point
                float finishRadius = (float) Math.hypot(Math.max(cx, w - cx), Math.max(cy, h - cy));
                // For a 1080 by 1920 view with the start at (900, 100), the radius is hypot(900,
                // 1820), about 2030, so the circle reaches the bottom-left corner.
                Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finishRadius);
                anim.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                anim.setInterpolator(new FastOutSlowInInterpolator());
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A null listener is allowed; the animation still runs without it.
                        if (listener != null) {
                            listener.onAnimationFinished();
                        }
                    }
                });
                anim.start();
            }
        });
    }
}
