package com.quavaren.relevantradio;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quavaren.relevantradio.data.Show;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowAdapter extends FragmentStatePagerAdapter {

	private List<Show> _items;

	ShowAdapter(FragmentManager fm) {
		// Only the visible page is resumed; neighbouring pages stay started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		return ShowFragment.newInstance(_items.get(position));
	}

	/** A reloaded schedule starts anew, so every page is made again from the new list. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	public void setItems(List<Show> items) {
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
		_items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Index of the first show not yet ended; after all have ended, the last index. Null gives -1,
	 * and so does an empty list (size − 1).
	 */
	public int getCurrentItem() {
		if (_items == null) {
			return -1;
		}
		Date now = new Date();
		for (int i = 0, n = _items.size(); i < n; i++) {
			Show show = _items.get(i);
			if (show.getStopTime().after(now)) {
				return i;
			}
		}
		return _items.size() - 1;
	}

	/**
	 * Milliseconds until the show after the current one starts, plus 1 s so the change is past its
	 * start. Example: next start 30 s away gives 31000. Returns -1 when there are no items or the
	 * current show is the last one, which includes when every show has ended.
	 */
	public long getNextDelay() {
		if (_items == null) {
			return -1;
		}
		Date now = new Date();
		for (int i = 0, n = _items.size() - 1; i < n; i++) {
			if (_items.get(i).getStopTime().after(now)) {
				return _items.get(i + 1).getStartTime().getTime() - System.currentTimeMillis() + 1000;
			}
		}
		return -1;
	}
}
