/*
 * A RecyclerView item decoration that draws the theme's list divider before chosen items and
 * reserves space for it. Items are chosen by their view holder through the Selectable interface.
 * Holders that do not implement Selectable fall back to defaultSelectable, which is false. The
 * constructor fixes the orientation, reads the divider drawable and a padding dimension.
 * getItemOffsets then reserves divider size plus padding ahead of each chosen item, and extra edge
 * spacing at the first counted item and the last item. onDraw paints the divider at the leading
 * edge of each chosen child.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{

	// Implemented by view holders that decide whether a divider is drawn before them.
	public interface Selectable
	{
		boolean isSelectable();
	}


	private int orientation;
	private Drawable divider;
	/**
	 * Gap in pixels added after a divider, read from R.dimen.material_padding.
	 */
	private int padding;
	/**
	 * Extra space at the list's ends, set equal to padding in the constructor.
	 */
	private int edgeSpacing;
	/**
	 * When true, the leading edge spacing goes to position 1 instead of position 0.
	 */
	private boolean skipFirstItem;
	/**
	 * Decision used for holders that don't implement Selectable.
	 */
	private boolean defaultSelectable = false;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
	{
		// Reads android:listDivider from the context's theme. The TypedArray must be recycled once
		// the drawable has been taken from it.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();
		if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL)
		{
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;

		skipFirstItem = true;
		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeSpacing = padding;
	}

	/**
	 * Asks the child's view holder whether to draw a divider; both getItemOffsets and onDraw use
	 * this, so space and drawing stay in step.
	 */
	private boolean shouldDecorate(View view, RecyclerView parent)
	{
		final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof Selectable)
		{
			return ((Selectable) viewHolder).isSelectable();
		}
		return defaultSelectable;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		final int position = parent.getChildLayoutPosition(view);
		final int itemCount = parent.getAdapter().getItemCount();
		int leadSpace = 0;
		int tailSpace = 0;

		// With skipFirstItem true, position 1 gets the leading space and the last position gets
		// the trailing space. For example, with 5 items, position 1 gets lead and position 4 gets
		// tail. Because of the else-if, with 2 items position 1 is both, but only the lead is
		// applied.
		if (position == (skipFirstItem ? 1 : 0))
		{
			leadSpace = edgeSpacing;
		}
		else if (position == parent.getAdapter().getItemCount() - 1)
		{
			tailSpace = edgeSpacing;
		}

		// Position 0, and views with no layout position (-1), never get a divider, only the edge
		// spacing.
		if (position <= 0 || !shouldDecorate(view, parent))
		{
			// no divider for this item
			if (orientation == LinearLayout.VERTICAL)
			{
				outRect.set(0, leadSpace, 0, tailSpace);
			}
			else
			{
				outRect.set(leadSpace, 0, tailSpace, 0);
			}
		}
		else
		{
			// For example, with a 1px divider, padding 16 and edgeSpacing 16, a decorated vertical
			// item at position 1 gets a top offset of 1 + 16 + 16 = 33.
			leadSpace += padding;
			if (orientation == LinearLayout.VERTICAL)
			{
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + leadSpace, 0, tailSpace);
			}
			else
			{
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + leadSpace, 0, tailSpace, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		View child;
		int left;
		int top;
		int right;
		int bottom;
		int dSize;
		int end;
		int leftFudge;
		RecyclerView.LayoutParams params;

		if (orientation == LinearLayout.VERTICAL)
		{
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();
			end = parent.getChildCount();
			dSize = divider.getIntrinsicHeight();

			// Starts at child index 1, so the child at index 0 never gets a divider line.
			for (int i = 1; i < end; i++)
			{
				child = parent.getChildAt(i);
				if (!shouldDecorate(child, parent))
				{
					continue;
				}

				params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// Adds the child's Y translation, rounded to the nearest pixel, so the divider
				// moves with the child during item animations; 3.6 becomes 4.
				leftFudge = (int) (child.getTranslationY() + 0.5f);
				// The divider's top edge lines up with the child's top minus its top margin, and
				// it extends dSize pixels down from there.
				top = child.getTop() - params.topMargin + leftFudge;
				bottom = top + dSize;
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
		else
		{
			// Horizontal lists span the parent's height inside its padding and put the divider at
			// each chosen child's left-margin edge, shifted by its X translation.
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();
			end = parent.getChildCount();
			dSize = divider.getIntrinsicHeight();

			for (int i = 1; i < end; i++)
			{
				child = parent.getChildAt(i);
				if (!shouldDecorate(child, parent))
				{
					continue;
				}

				params = (RecyclerView.LayoutParams) child.getLayoutParams();

				leftFudge = (int) (child.getTranslationX() + 0.5f);
				left = child.getLeft() - params.leftMargin + leftFudge;
				right = left + dSize;
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}

}
