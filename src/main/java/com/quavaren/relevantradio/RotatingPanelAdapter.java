/*
 * Pager adapter that turns a list of rotating panels into one fragment per page, passing each the
 * analytics category given at construction.
 */
package com.quavaren.relevantradio;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quavaren.relevantradio.data.RotatingPanel;

import java.util.ArrayList;
import java.util.List;

public class RotatingPanelAdapter extends FragmentStatePagerAdapter {

	private final String _analyticsCategory;
	private List<RotatingPanel> _items;

	public RotatingPanelAdapter(FragmentManager fm, String category) {
		super(fm);
		_analyticsCategory = category;
	}

	@Override
	public Fragment getItem(int position) {
		return RotatingPanelFragment.newInstance(_items.get(position), _analyticsCategory);
	}

	/** New panels replace the old ones, so every page is made again from the new list. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// With no list set there are no pages, so getItem is not reached while _items is null.
		return _items == null ? 0 : _items.size();
	}

	public void setItems(List<RotatingPanel> items) {
		if (items == null) {
			if (_items != null) {
				_items.clear();
			}
			notifyDataSetChanged();
			return;
		}
		if (_items == null) {
			_items = new ArrayList<>(items.size());
		} else {
			_items.clear();
		}
		// Copies the elements, so later changes to the caller's list do not change the pages until
		// setItems is called again.
		_items.addAll(items);
		notifyDataSetChanged();
	}

	public RotatingPanel getPanel(int position) {
		// Returns null past the end of the list or before any items are set.
		if (_items != null && position < _items.size()) {
			return _items.get(position);
		}
		return null;
	}
}
