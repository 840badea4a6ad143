/*
 * Pages can be swiped only after setScrollEnabled(true); while mScrollEnabled is false,
 * onInterceptTouchEvent returns false, so the pager never takes a gesture over from its child
 * pages by intercepting it.
 */
package com.velralio.konan.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MovingViewPager extends ViewPager {

    MovingImage mCurrentImage;

    boolean mScrollEnabled = false;

    float mLastMoveX = -1;

    public void setScrollEnabled(boolean enable) {
        mScrollEnabled = enable;
    }

    public boolean getScrollEnabled() {
        return mScrollEnabled;
    }

    public MovingViewPager(Context context) {
        super(context);
    }

    public MovingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mScrollEnabled)
            return super.onInterceptTouchEvent(event);
        else
            return false;
    }
}
