/*
 * Helpers for Android views: one scrolls the nearest enclosing ScrollView just far enough to bring
 * a view's bottom edge inside its bounds, the other reports whether an activity's window is
 * currently shown.
 */
package com.tellenix.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public class UIUtil {

    /**
     * The measuring is deferred through a Handler bound to the calling thread's Looper, so it runs
     * after the caller has returned; the no-argument Handler constructor throws on a thread
     * without a Looper.
     */
    public static void scrollToBottomOfView(final View target) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // find the enclosing scroll view
                // The target's top plus each enclosing layout's top, up to the scroll view.
                int maxHeight = target.getTop();
                ViewParent parent = target.getParent();
                while (parent != null && !(parent instanceof ScrollView)) {
                    maxHeight += ((View) parent).getTop();
                    parent = parent.getParent();
                }
                if (parent != null) {
                    ScrollView scrollParent = (ScrollView)parent;
                    // get the visible bounds of the scroll view
                    Rect scrollBounds = new Rect();
                    scrollParent.getHitRect(scrollBounds);
                    // Adding the height gives the bottom edge, e.g. target top 40 inside a layout
                    // whose top is 600, with height 50, gives 690; against a hit-rect bottom of
                    // 500 that scrolls by 190.
                    maxHeight += target.getHeight();
                    Log.d("UIUtil", "Scroll bounds: " + scrollBounds.toString() + "; max h: " + Integer.toString(maxHeight));
                    if (maxHeight > scrollBounds.bottom) {
                        scrollParent.smoothScrollBy(0, maxHeight - scrollBounds.bottom);
                    }
                } else {
                    Log.w("UIUtil", "Scroll requested but no scroll view found");
                }
            }
        });
    }


    public static boolean isRunning(Activity activity) {
        return activity.getWindow().getDecorView().getRootView().isShown();
    }
}
