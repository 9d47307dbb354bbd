/*
 * Touch handling is split in two. onInterceptTouchEvent watches each gesture from its down event
 * and claims it only on a sideways move; onTouchEvent then drags the claimed row's foreground and
 * snaps it on release. State for the current gesture lives in the mDown fields, mSwiping and
 * neSwipe, and is reset on each down. mOpenForeground survives between gestures, so the next touch
 * elsewhere can shut the open row. Each snap is a short translationX animation, and the open width
 * is measured from the row's buttons when the swipe starts.
 */
package com.selbedor.voicestart_free;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal drag on a row slides its foreground to the left over the background buttons and
 * lets it snap open (buttons uncovered) or shut. The list keeps taps, long presses and vertical
 * scrolls: the gesture is taken only once it moves sideways past the touch slop. When open, the
 * foreground is moved away, so a tap on a button reaches the button itself.
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    private int foregroundId;
    private int backgroundId;
    private int mSlop;
    private long mAnimationTime;

    private float mDownX;
    private float mDownY;
    /**
     * Translation when the swipe began, so dragging an open row moves on from its open place.
     */
    private float startTranslation;
    /**
     * Open width, measured once per swipe and used as both the clamp and the snap target.
     */
    private float shirinaOtkr;
    private boolean mSwiping;
    /**
     * Set once a gesture reads as vertical; the rest of that gesture is left to the list.
     */
    private boolean neSwipe;
    private View mDownRow;
    private View mDownForeground;
    /**
     * At most one row is open at a time.
     */
    private View mOpenForeground;

    public SwipeableRecyclerViewTouchListener(RecyclerView recyclerView, int foregroundId, int backgroundId) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwiping = false;
                neSwipe = false;
                mDownX = e.getX();
                mDownY = e.getY();
                mDownRow = rv.findChildViewUnder(e.getX(), e.getY());
                mDownForeground = mDownRow != null ? mDownRow.findViewById(foregroundId) : null;
                // a touch anywhere but on the open row shuts it
                if (mOpenForeground != null && mOpenForeground != mDownForeground) {
                    sdvinut(mOpenForeground, 0);
                    mOpenForeground = null;
                }
                // The down event is never claimed, so taps and long presses reach the row.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownForeground == null || neSwipe) {
                    return false;
                }
                float dx = e.getX() - mDownX;
                float dy = e.getY() - mDownY;
                // A tie between the two distances counts as vertical.
                if (Math.abs(dy) > mSlop && Math.abs(dy) >= Math.abs(dx)) {
                    neSwipe = true;
                    return false;
                }
                if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)
                        && rv.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    mSwiping = true;
                    // Stops a running snap so the translation read next is its current value.
                    mDownForeground.animate().cancel();
                    startTranslation = mDownForeground.getTranslationX();
                    shirinaOtkr = getShirinaOtkr(mDownRow, mDownForeground);
                    // Moves the down point by the slop so the row does not jump. With a down at
                    // 500 and a slop of 24, a move to 470 gives dx -30 and mDownX 476, so the
                    // first shift is -6, not -30.
                    mDownX += dx > 0 ? mSlop : -mSlop;
                    mDownForeground.setTranslationX(ogranichit(startTranslation + e.getX() - mDownX));
                    ViewParent parent = rv.getParent();
                    if (parent != null) {
                        // Keeps an enclosing scroller from taking over once the swipe has started.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownRow = null;
                mDownForeground = null;
                return false;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mSwiping || mDownForeground == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDownForeground.setTranslationX(ogranichit(startTranslation + e.getX() - mDownX));
                break;
            case MotionEvent.ACTION_UP:
                // Snaps open past half the open width: with a width of 300, -160 opens to -300 and
                // -140 shuts to 0.
                if (mDownForeground.getTranslationX() < -shirinaOtkr / 2) {
                    sdvinut(mDownForeground, -shirinaOtkr);
                    mOpenForeground = mDownForeground;
                } else {
                    sdvinut(mDownForeground, 0);
                    if (mOpenForeground == mDownForeground) {
                        mOpenForeground = null;
                    }
                }
                mSwiping = false;
                mDownRow = null;
                mDownForeground = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled swipe returns to where it started.
                sdvinut(mDownForeground, startTranslation);
                mSwiping = false;
                mDownRow = null;
                mDownForeground = null;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private float ogranichit(float x) {
        // Keeps the foreground between fully open and closed; a rightward drag stops at 0.
        return Math.max(-shirinaOtkr, Math.min(0, x));
    }

    private void sdvinut(View foreground, float x) {
        foreground.animate().translationX(x).setDuration(mAnimationTime).start();
    }

    /**
     * How far the foreground moves to uncover every visible button of the background: from its
     * right edge to the leftmost button, at most the whole row.
     */
    private float getShirinaOtkr(View row, View foreground) {
        int[] mesto = new int[2];
        foreground.getLocationInWindow(mesto);
        // Subtracting the current translation gives the right edge at rest. For a foreground at
        // rest at x 0, width 1080, shifted by -200, the window x is -200 and pravKrai is 1080.
        float pravKrai = mesto[0] - foreground.getTranslationX() + foreground.getWidth();
        float levKrai = pravKrai;
        View background = row.findViewById(backgroundId);
        if (background instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) background;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View knopka = vg.getChildAt(i);
                if (knopka.getVisibility() == View.VISIBLE && knopka.getWidth() > 0) {
                    knopka.getLocationInWindow(mesto);
                    levKrai = Math.min(levKrai, mesto[0]);
                }
            }
        }
        // With no visible, laid-out button, the whole row width is used.
        if (levKrai >= pravKrai) {
            return foreground.getWidth();
        }
        // A leftmost button at 780 and a right edge at 1080 give 300.
        return Math.min(pravKrai - levKrai, foreground.getWidth());
    }
}
