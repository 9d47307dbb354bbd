package com.selbedor.voicestart_free;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Circular reveal of a new screen. The reveal starts once the view has been laid out and covers
 * the whole view from the given point; its end calls the listener once.
 */
public class AnimationUtils {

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
                v.removeOnLayoutChangeListener(this);
                int cx = revealSettings.getCenterX();
                int cy = revealSettings.getCenterY();
                int w = right - left;
                int h = bottom - top;
                // the farthest corner from the start point
                float finishRadius = (float) Math.hypot(Math.max(cx, w - cx), Math.max(cy, h - cy));
                Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finishRadius);
                anim.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                anim.setInterpolator(new FastOutSlowInInterpolator());
                final boolean[] gotovo = {false};
                final Runnable konec = new Runnable() {
                    @Override
                    public void run() {
                        if (!gotovo[0]) {
                            gotovo[0] = true;
                            if (listener != null) {
                                listener.onAnimationFinished();
                            }
                        }
                    }
                };
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        konec.run();
                    }
                });
                anim.start();
                // The reveal runs on the render thread, which reports its end; where no render
                // thread runs the animators, the end is taken from the clock instead.
                new Handler(Looper.getMainLooper()).postDelayed(konec, anim.getDuration() + 100);
            }
        });
    }
}
