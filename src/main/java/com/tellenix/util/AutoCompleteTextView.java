package com.tellenix.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * An AutoCompleteTextView that can show its dropdown as soon as it gains focus, even with no text.
 */
public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

    private boolean alwaysDisplayWhenFocused;

    public AutoCompleteTextView(Context context) {
        super(context);
    }

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAlwaysDisplayWhenFocused(boolean alwaysDisplayWhenFocused) {
        this.alwaysDisplayWhenFocused = alwaysDisplayWhenFocused;
    }

    @Override
    public boolean enoughToFilter() {
        return alwaysDisplayWhenFocused || super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Empty text filters on "", which lets every option through.
        if (alwaysDisplayWhenFocused && focused && getAdapter() != null) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
