/*
 * Shows the feed story dated today, comparing calendar days in GMT, and refreshes it just after
 * each midnight. onAttach sets up the request factory and Volley provider, which the loader
 * created in onActivityCreated needs, and loaded stories pass into update(). When no story matches
 * today, update() shows the first story and sets _items to null, so the next update reloads the
 * feed. One Handler runnable is shared by the midnight refresh and the one-minute retry after a
 * failed load. It is scheduled in onResume and removed in onPause.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.relevantradio.data.NewsStory;
import com.quavaren.relevantradio.loader.VolleyLoaderV4;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FeastDayFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<NewsStory>> {

	private static final String TAG = FeastDayFragment.class.getSimpleName();

	@BindView(R.id.feastDayTitle) TextView _title;
	@BindView(R.id.feastDayDescription) TextView _description;
	@BindView(R.id.feastDayImage) NetworkImageView _image;
	
	private NewsStory.NewsRequestFactory _requestFactory;
	private VolleyProvider _volleyProvider;
	private String _itemLink;
	private Unbinder _unbinder;
	
	private List<NewsStory> _items;
	private final Handler _handler = new Handler();
	private Runnable _updateRunnable = () -> update();
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement VolleyProvider, or this cast throws ClassCastException.
		_volleyProvider = ((VolleyProvider)context);
		_requestFactory = new NewsStory.NewsRequestFactory(getString(R.string.settings_feast_day_feed));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_feast_day, container, false);
		_unbinder = ButterKnife.bind(this, v);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the same id that update() restarts when it needs the feed again.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Queues the next midnight refresh; onPause removes it, so no update runs while the
		// fragment is paused.
		scheduleUpdate();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_handler.removeCallbacks(_updateRunnable);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_unbinder.unbind();
	}
	
	@Override
	public Loader<List<NewsStory>> onCreateLoader(int id, Bundle args) {
		return new VolleyLoaderV4<>(getContext(), _volleyProvider.getRequestQueue(), _requestFactory);
	}

	@Override
	public void onLoadFinished(Loader<List<NewsStory>> loader, List<NewsStory> items) {
		// A null result is stored too, so the delayed update() sees no items and restarts the
		// loader.
		_items = items;
		// A failed load (null) tries again after a minute rather than at once.
		if(items == null)
			_handler.postDelayed(_updateRunnable, 60 * 1000);
		else
			update();
	}

	@Override
	public void onLoaderReset(Loader<List<NewsStory>> loader) {
	}
	
	@OnClick(R.id.feastDayImage)
	public void onFeastDayImageClick(){
		// The link stays empty until update() has shown a story, and update() clears it at the
		// start of each pass.
		if(!TextUtils.isEmpty(_itemLink)){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_itemLink), getContext(), WebActivity.class));
		}
	}

	private void update(){
		if(_items == null){
			// The loader is restarted only while the fragment is resumed; otherwise this pass does
			// nothing more.
			if(isResumed())
				LoaderManager.getInstance(this).restartLoader(0, null, this);
			return;
		}
		
		// Cleared first so that an empty feed leaves no link from an earlier story.
		_itemLink = null;
		
		Calendar today = Calendar.getInstance();
		// Today and each story date are read in GMT, so both fall on the same calendar day. For
		// example, a story dated early on GMT day 45 matches only while the current GMT day is
		// also 45.
		today.setTimeZone(TimeZone.getTimeZone("GMT"));
		int todayYear = today.get(Calendar.YEAR);
		int todayDay = today.get(Calendar.DAY_OF_YEAR);
		Log.v(TAG, "Today is day " + todayDay + " of " + todayYear);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		boolean found = false;
		// The first story whose year and day of year match today is shown, and the loop stops
		// there.
		for(NewsStory item: _items){
			cal.setTime(item.getDate());
			int year = cal.get(Calendar.YEAR);
			int day = cal.get(Calendar.DAY_OF_YEAR);
			Log.v(TAG, "Checking day " + day + " of " + year);
			if(year == todayYear && day == todayDay){
				Log.v(TAG, "Found Day " + day + " of " + year);
				_title.setText(item.getTitle());
				_description.setText(item.getDescription());
				_image.setImageUrl(item.getImage(), _volleyProvider.getImageLoader());
				_itemLink = item.getLink();
				found = true;
				break;
			}
		}
		
		if(!found){
			Log.d(TAG, "Update did not find an item for today.");
			// An empty list shows nothing new, but still forces a reload on the next update.
			if(_items.size() > 0){
				NewsStory item = _items.get(0);
				_title.setText(item.getTitle());
				_description.setText(item.getDescription());
				_image.setImageUrl(item.getImage(), _volleyProvider.getImageLoader());
				_itemLink = item.getLink();
			}
			// Forces a reload of the feed on the next update
			_items = null;
		}
		
		// Passes the GMT calendar, so this refresh is set for just after GMT midnight.
		scheduleUpdate(today);
	}
	
	private void scheduleUpdate(){
		// A fresh calendar uses the device's default time zone, so the refresh scheduled from
		// onResume lands just after local midnight.
		scheduleUpdate(Calendar.getInstance());
	}
	
	// Schedules the next update for one second past the following midnight
	private void scheduleUpdate(Calendar cal){
		// Removes any queued run first, so at most one update is pending.
		_handler.removeCallbacks(_updateRunnable);
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 1);
		cal.set(Calendar.MILLISECOND, 0);
		// The delay is measured from now. At 23:59:00 in the calendar's zone, the target is one
		// second past midnight, about 61 seconds away.
		_handler.postDelayed(_updateRunnable, cal.getTimeInMillis() -
			System.currentTimeMillis());
	}
	
}
