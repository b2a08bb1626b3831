/*
 * A TextView that behaves as if it always has focus. isFocused always returns true, and focus and
 * window-focus losses never reach TextView, so TextView behaviour that depends on focus keeps
 * running while other views or windows hold focus.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// Always reports itself as focused.
	@Override
	public boolean isFocused()
	{
		return true;
	}

	// Focus losses are not passed on to the superclass.
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		if (gainFocus)
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * Window-focus losses are dropped in the same way. The view is told only when its window gains
	 * focus, so it keeps acting as if the window is still focused after a dialog or another window
	 * takes focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}

}
