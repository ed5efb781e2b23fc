// Stand-in for the daimajia swipe layout widget: a small working replacement in which the surface slides left to uncover the view beneath.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The first child is the bottom view (on the right), the last child the surface. A horizontal
 * drag slides the surface (setTranslationX) by up to the bottom view's width; on release the
 * layout opens fully if the surface moved past half that width, and closes otherwise.
 */
public class SwipeLayout extends FrameLayout {
    public enum Status { Open, Close, Middle }

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean clickToClose;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /** When set, a tap on the layout (or on its surface, over any child) while open closes it. */
    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public Status getOpenStatus() {
        float offset = getChildCount() < 2 ? 0 : -getSurface().getTranslationX();
        if (offset <= 0) return Status.Close;
        return offset >= getChildAt(0).getWidth() ? Status.Open : Status.Middle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // A tap on the open surface goes to this layout (to close it), not to the surface's
                // children. The uncovered bottom view keeps its own taps.
                return clickToClose && getOpenStatus() != Status.Close
                        && ev.getX() < getSurface().getRight() + getSurface().getTranslationX();
            case MotionEvent.ACTION_MOVE:
                // Takes a horizontal drag away from a clickable child.
                return startsDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                super.onTouchEvent(ev);
                // Claims the gesture so the moves that follow reach this layout.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev)) {
                    slide(startTranslation + ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    int width = getChildAt(0).getWidth();
                    slide(-getSurface().getTranslationX() > width / 2f ? -width : 0);
                    return true;
                }
                if (clickToClose && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && getOpenStatus() != Status.Close) {
                    slide(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        if (getChildCount() > 1) startTranslation = getSurface().getTranslationX();
    }

    /** True once the gesture has become a horizontal drag of an enabled layout. */
    private boolean startsDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!dragging && swipeEnabled && getChildCount() > 1
                && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // The gesture is no longer a press on this layout.
            setPressed(false);
            cancelLongPress();
        }
        return dragging;
    }

    private void slide(float translation) {
        getSurface().setTranslationX(Math.max(-getChildAt(0).getWidth(), Math.min(0, translation)));
    }
}
