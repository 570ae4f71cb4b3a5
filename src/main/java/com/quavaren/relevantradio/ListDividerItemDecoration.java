package com.quavaren.relevantradio;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints a drawable strip just below each attached child, on top of the children.
 */
public class ListDividerItemDecoration extends RecyclerView.ItemDecoration{
	private final Drawable _divider;
	private final boolean _shouldDrawBottomDivider;

	/**
	 * Constructor.
	 * Draws a divider below each list item, including the last one.
	 * 
	 * @param divider Divider to insert between list items
	 */
	public ListDividerItemDecoration(Drawable divider) {
		this(divider, true);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param divider Divider to insert between list items
	 * @param shouldDrawBottomDivider If true, an additional divider will be drawn at the bottom of the last list item
	 */
	public ListDividerItemDecoration(Drawable divider, boolean shouldDrawBottomDivider) {
		_divider = divider;
		_shouldDrawBottomDivider = shouldDrawBottomDivider;
	}
	
	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int dividerLeft = parent.getPaddingLeft();
		int dividerRight = parent.getWidth() - parent.getPaddingRight();
		// getChildCount counts only attached views. When false, the divider is skipped under the
		// last visible child, not necessarily the last adapter item.
		int childCount = _shouldDrawBottomDivider ? parent.getChildCount() : parent.getChildCount() - 1; 
		for(int i = 0; i < childCount; i++){
			View child = parent.getChildAt(i);
			
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			
			// The strip starts below the child's bottom margin. No offsets are reserved here, so
			// it overlaps whatever lies below unless that margin leaves room.
			int dividerTop = child.getBottom() + params.bottomMargin;
			int dividerBottom = dividerTop + _divider.getIntrinsicHeight();
			
			_divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
			_divider.draw(c);
		}
	}

}
