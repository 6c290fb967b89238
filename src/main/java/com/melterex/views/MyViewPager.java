/*
 * Pager that ignores drag gestures while canSwiped is false, which is the default.
 */
package com.melterex.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; pages still change through setCurrentItem.
 */
public class MyViewPager extends ViewPager {
    private boolean canSwiped = false;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwiped(boolean canSwiped) {
        this.canSwiped = canSwiped;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super keeps the pager from taking touches from its
        // children while swiping is off.
        return canSwiped && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwiped && super.onTouchEvent(ev);
    }
}
