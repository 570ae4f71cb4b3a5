/*
 * Maps each row of the listen option list to a link, passing false to showLink for every row.
 */
package com.quavaren.relevantradio;

import com.talvetix.relevantradio.R;

public class ListenFragment extends OptionListFragment{

	@Override
	protected String getTitle() {
		return getString(R.string.listen_title);
	}
	
	@Override
	protected Object[] getListItems() {
		return getResources().getStringArray(R.array.listen_options);
	}

	@Override
	protected void onItemSelected(int position, String item) {
		// No analytics event is logged here, and a position above 4 opens nothing.
		switch(position){
		case 0:
			showLink(getString(R.string.settings_listen_live_link), false);
			break;
		case 1:
			showLink(getString(R.string.settings_listen_ourShow_link), false);
			break;
		case 2:
			showLink(getString(R.string.settings_listen_onDemand_link), false);
			break;
		case 3:
			showLink(getString(R.string.settings_listen_stations_link), false);
			break;
		case 4:
			showLink(getString(R.string.settings_listen_affiliates_link), false);
			break;
		}
	}
}
