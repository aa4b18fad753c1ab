/*
 * Refuses all touches, so a drag never switches pages; page changes made in code still use the
 * stock ViewPager unchanged.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager the user cannot swipe: pages change only through setCurrentItem.
 */
public class ViewPagerNoScroll extends ViewPager {

    public ViewPagerNoScroll(Context context) {
        super(context);
    }

    public ViewPagerNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False leaves touches for the page's child views rather than the pager claiming them.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
