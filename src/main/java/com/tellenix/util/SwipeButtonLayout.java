/*
 * A SwipeLayout whose click listener fires only for touches made while the layout stays closed.
 * onTouchEvent records on ACTION_DOWN whether the layout is closed, and clears that flag if a
 * later move or up event finds it open. setOnClickListener wraps the given listener so that it
 * checks the flag first, so a tap on an open row does not count as a click.
 */
package com.tellenix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

/**
 * Simple extension of SwipeLayout that only sends click events if the layout was closed when the
 * click started.
 */
public class SwipeButtonLayout extends SwipeLayout {
    boolean validClick = false;

    public SwipeButtonLayout(Context context) {
        this(context, null);
    }

    public SwipeButtonLayout(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public SwipeButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                validClick = getOpenStatus() == Status.Close;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Because of &=, once the flag is false it stays false until the next ACTION_DOWN.
                // It is updated before the event is handed to SwipeLayout.
                validClick &= getOpenStatus() == Status.Close;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            if (validClick) {
                l.onClick(v);
            }
            }
        });
    }
}
