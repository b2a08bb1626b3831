/*
 * Lets a horizontally scrollable WebView inside a pager page take sideways drags before the pager
 * turns.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * ViewPager of web pages: a page whose WebView can still scroll sideways scrolls before the
 * pager turns.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof WebView) {
            // dx is the drag distance, so a finger moving right (dx > 0) asks whether the page can
            // scroll left. A true result keeps the pager from turning.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
