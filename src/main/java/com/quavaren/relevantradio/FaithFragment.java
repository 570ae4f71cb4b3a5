/*
 * Maps each row of the resources option list to a link. The row labels are read once from a string
 * array and kept, and each tap is logged for analytics before its position picks the link to open.
 */
package com.quavaren.relevantradio;

import com.talvetix.relevantradio.R;

public class FaithFragment extends OptionListFragment{

	/**
	 * Position 8 or 9 matches none of the switch cases and is matched against these constants in
	 * the default branch.
	 */
	private static final int OPTION_MINISTRY_PARTNER = -1,
			OPTION_PRAY_WITH_US = -1,
			OPTION_BISHOP_AND_DIOCESES = 8,
			OPTION_DIVINE_MERCY_INTERCESSORS = 9;
	private String[] _items;

	@Override
	protected String getTitle() {
		return getString(R.string.resources_title);
	}
	
	@Override
	protected Object[] getListItems() {
		// The string array is loaded on the first call and the same array is returned after that.
		if(_items == null)
			_items = getResources().getStringArray(R.array.resources_options);
		return _items;
	}

	@Override
	protected void onItemSelected(int position, String item) {
		// Every tap is logged with the row's label, including a position that opens no link.
		AnalyticsUtil.logEvent(getContext(), "Resources Options", item);
		switch(position){
		case 0:
			showLink(getString(R.string.settings_resources_daily_mass), false);
			break;
		case 1:
			showLink(getString(R.string.settings_resources_live_rosary), false);
			break;
		case 2:
			showLink(getString(R.string.settings_resources_st_jospeh), false);
			break;
		case 3:
			showLink(getString(R.string.settings_resources_rocky), false);
			break;
		case 4:
			showLink(getString(R.string.settings_resource_mission_guiding_link), false);
			break;
		case 5:
			showLink(getString(R.string.settings_resources_prayerRequest_link), false);
			break;
		case 6:
			// This case and the divine mercy row pass true to showLink; every other row passes
			// false.
			showLink(getString(R.string.settings_resources_prayTheRosary_link), true);
			break;
		case 7:
			showLink(getString(R.string.settings_resources_catholicism_101), false);
			break;
		default:
			if(position == OPTION_MINISTRY_PARTNER)
				showLink(getString(R.string.settings_resources_ministryPartner_link), false);
			else if (position == OPTION_PRAY_WITH_US)
				showLink(getString(R.string.settings_resources_prayWithUs), false);
			else if (position == OPTION_BISHOP_AND_DIOCESES)
				showLink(getString(R.string.settings_resources_bishopsAndDioceses), false);
			else if (position == OPTION_DIVINE_MERCY_INTERCESSORS)
				showLink(getString(R.string.settings_resources_divine_mercy_intercessors), true);
		}
	}
	

}
