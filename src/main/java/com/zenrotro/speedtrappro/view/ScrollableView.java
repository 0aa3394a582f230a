/*
 * ScrollView that notifies a ScrollListener whenever a scroll change leaves the bottom edge of its
 * last child inside the visible area.
 */
package com.zenrotro.speedtrappro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollableView extends ScrollView {

    private ScrollListener listener;

    public ScrollableView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Compares the last child's bottom with the viewport's lower edge. For example, child top 0,
     * bottom 1500, height 1000 and scrollY 500 give diff 0, so the result is true. Expects at
     * least one child.
     */
    public boolean isAtBottom() {
        View view = getChildAt(getChildCount() - 1);
        int diff;
        diff = (view.getBottom() - (getHeight() + getScrollY()
                + view.getTop()));
        if (diff <= 0)
            return true;
        else
            return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // This fires on every scroll change while the view is at the bottom, so the listener can
        // be called repeatedly.
        if(isAtBottom()) {
            if(listener!=null) {
                listener.onBottomReached(this);
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public interface ScrollListener {
        void onBottomReached(ScrollableView view);
    }

}
