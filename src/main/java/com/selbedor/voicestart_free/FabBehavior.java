/*
 * Hides the floating action button by sliding it down off the bottom of its CoordinatorLayout when
 * a vertical nested scroll goes forward, and slides it back when the scroll reverses. The slide
 * distance is measured once, at the first nested scroll that starts while the button is visible.
 * The two animations share one busy flag, so a new slide cannot begin while another is still
 * running. A cancelled slide immediately runs the opposite slide.
 */
package com.selbedor.voicestart_free;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabBehavior extends FloatingActionButton.Behavior {

    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    /**
     * Distance in pixels from the button's top edge to the bottom of the layout. It stays 0 until
     * the first measurement and is never measured again after that.
     */
    private float viewY;
    /**
     * True from the start of a slide until its end, so onNestedPreScroll does not queue a second
     * slide while one is running.
     */
    private boolean isAnimate;

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View directTargetChild,
                                       View target, int nestedScrollAxes) {
        //Ensure we react to vertical scrolling
        if (child.getVisibility() == View.VISIBLE && viewY == 0) {
            // For example, a layout 1000 px high with the button's top at y 850 gives 150, which
            // moves the button just below the visible area.
            viewY = coordinatorLayout.getHeight() - child.getY();
        }

        // Claims every vertical nested scroll, so onNestedPreScroll receives its deltas. Other
        // axes are left to the base behavior.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
                nestedScrollAxes);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                  View target, int dx, int dy, int[] consumed) {

        // A dy of 0 also counts as forward and hides the button. Only a negative dy brings it
        // back, and only when it is already INVISIBLE.
        if (dy >= 0 && !isAnimate && child.getVisibility() == View.VISIBLE) {
            hide(child);
        } else if (dy < 0 && !isAnimate && child.getVisibility() == View.INVISIBLE) {
            show(child);
        }
    }

    private void hide(final View view) {
        ViewPropertyAnimator animator = view.animate().translationY(viewY)
                .setInterpolator(INTERPOLATOR).setDuration(300);
        animator.setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isAnimate = true;
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The button becomes INVISIBLE only after the slide finishes, so it stays
                        // drawn while it moves.
                        view.setVisibility(View.INVISIBLE);
                        isAnimate = false;
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled hide slides the button back into place and does not leave it
                        // partly off-screen.
                        show(view);
                    }
                });
        animator.start();
    }

    private void show(final View view) {
        ViewPropertyAnimator animator = view.animate().translationY(0)
                .setInterpolator(INTERPOLATOR).setDuration(300);
        animator.setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The button is made visible at the start of the slide, so it is drawn
                        // while it moves back up from the offset.
                        view.setVisibility(View.VISIBLE);
                        isAnimate = true;
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimate = false;
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        hide(view);
                    }
                });
        animator.start();
    }
}
