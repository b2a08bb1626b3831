/*
 * Wraps its first child, a vertically scrolling view, and watches its touches. A DOWN records its
 * y. An upward MOVE past the touch slop is taken from the child, but only while the child can't
 * scroll further down. The UP that ends such a gesture turns refreshing on and calls the listener
 * once, if the finger travelled more than pullDistance. The spinner is only created in
 * onFinishInflate, so the child must come from inflation and setRefreshing must not run before it.
 * While refreshing no new pull is taken, until the caller calls setRefreshing(false).
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds a scrolling list and, when the list is pulled up past its end, shows a spinner at the
 * bottom and tells its listener (to load more). Not part of the support library.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {

    /** Told when the list is pulled up past its end. */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    private final int touchSlop;
    private final int pullDistance;
    private ProgressBar progress;
    private OnBottomRefreshListener listener;
    /** Whether the bottom spinner shows. */
    public boolean refreshing;
    /**
     * The y of the last DOWN, read by both onInterceptTouchEvent and onTouchEvent to measure how
     * far the finger has moved up.
     */
    private float downY;

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp turned into pixels, for example 192 px at a density of 3.0.
        pullDistance = Math.round(64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the list, so the spinner is drawn over it.
        progress = new ProgressBar(getContext());
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // progress is null until onFinishInflate has run, so this must not be called earlier.
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    /** A pull down is the list's, so an outer SwipeRefreshLayout asks the list. */
    @Override
    public boolean canScrollVertically(int direction) {
        return getChildAt(0).canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        // Example with a slop of 24: DOWN at y 900 and MOVE at y 870 gives 30 > 24, so if the
        // child is at its end the gesture is taken from it and later events go to onTouchEvent.
        return !refreshing && ev.getActionMasked() == MotionEvent.ACTION_MOVE && downY - ev.getY() > touchSlop
                && !getChildAt(0).canScrollVertically(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Example at density 3.0: DOWN at 900 and UP at 700 is a 200 px pull, past 192, so a
        // refresh starts. With no listener set, a pull never refreshes.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && downY - ev.getY() > pullDistance
                && listener != null) {
            setRefreshing(true);
            listener.onBottomRefresh();
        }
        // Returning true keeps the rest of the gesture coming here, including the UP that is
        // checked above.
        return true;
    }
}
