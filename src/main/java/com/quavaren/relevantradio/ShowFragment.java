/*
 * Shows one Show, passed as a Parcelable argument through newInstance, as its name, a start-to-end
 * time range and its image. The image loader comes from the application object cast to
 * VolleyProvider.
 */
package com.quavaren.relevantradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.relevantradio.data.Show;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

import java.text.DateFormat;

/**
 * One page of the show schedule: the show's image, name, and start and end time in the device's
 * time zone.
 */
public class ShowFragment extends Fragment {

	private static final String ARG_SHOW = "com.quavaren.relevantradio.SHOW";

	public static ShowFragment newInstance(Show show) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_SHOW, show);
		ShowFragment fragment = new ShowFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_show, container, false);
		// requireArguments throws IllegalStateException when no arguments were set, so create this
		// fragment through newInstance.
		Show show = requireArguments().getParcelable(ARG_SHOW);
		// Android's helper returns a java.text.DateFormat that follows the user's 12/24-hour
		// setting; start and stop are each formatted with it and placed into
		// show_page_time_format.
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(requireContext());

		((TextView) v.findViewById(R.id.showPageName)).setText(show.getTitle());
		((TextView) v.findViewById(R.id.showPageTime)).setText(getString(R.string.show_page_time_format,
				timeFormat.format(show.getStartTime()), timeFormat.format(show.getStopTime())));
		((NetworkImageView) v.findViewById(R.id.showPageImage)).setImageUrl(show.getImage(),
				((VolleyProvider) requireActivity().getApplication()).getImageLoader());
		return v;
	}
}
