package com.quavaren.relevantradio;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing between grid items, with separate margins at the left and right edges of the grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
	
	private final int _spanCount;
	private final int _horizontalEdgeMargin;
	private final int _halfMargin; 

	/**
	 * Constructor
	 * 
	 * @param spanCount The number of columns in the grid.
	 * @param horizontalEdgeMargin The left and right edge margins, measured in pixels.
	 * @param margin The margin between grid items, measured in pixels.  Must be an even number.
	 */
	public GridSpacingItemDecoration(int spanCount, int horizontalEdgeMargin, int margin) {
		_spanCount = spanCount;
		_horizontalEdgeMargin = horizontalEdgeMargin;
		// Each neighbour adds half, so two items are separated by the full margin. For example, 16
		// gives 8 per side; an odd 15 gives 7 per side, a 14 gap.
		_halfMargin = margin / 2;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// The column is derived from the adapter position, which assumes every item spans exactly
		// one column.
		int column = position % _spanCount;
		outRect.left = column == 0 ? _horizontalEdgeMargin : _halfMargin;
		// With spanCount 1, both sides get the edge margin.
		outRect.right = column == _spanCount-1 ? _horizontalEdgeMargin : _halfMargin;
	    // Rows are separated by the full margin, but the first and last rows get only half at the
	    // outer edge.
	    outRect.top = outRect.bottom = _halfMargin;
	}
}
