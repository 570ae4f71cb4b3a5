/*
 * Maps each row of the giving option list to a link. Every tap is logged for analytics first.
 */
package com.quavaren.relevantradio;

import android.content.Intent;

import com.talvetix.relevantradio.R;

public class GiveFragment extends OptionListFragment {

	@Override
	public void onItemSelected(int position, String item) {
		AnalyticsUtil.logEvent(getContext(), "Give Options", item);
		// A position above 6 is logged but opens nothing.
		switch(position){
		case 0:
			showLink(getString(R.string.settings_give_one_time_link), true);
			break;
		case 1:
			showLink(getString(R.string.settings_give_monthly_link), true);
			break;
		case 2:
			showLink(getString(R.string.settings_give_installments_link), true);
			break;
		case 3:
			// Only the phone row passes Intent.ACTION_DIAL to showLink; the other rows use the
			// two-argument form.
			showLink(Intent.ACTION_DIAL, getString(R.string.settings_give_phone_link), true);
			break;
		case 4:
			showLink(getString(R.string.settings_giving_societies), true);
			break;
		case 5:
			showLink(getString(R.string.settings_vehicle_donations), true);
			break;
		case 6:
			showLink(getString(R.string.settings_free_will_donation), true);
			break;
		}
	}

	@Override
	protected String getTitle() {
		return getString(R.string.give_title);
	}

	@Override
	protected Object[] getListItems() {
		// The array is read from resources again on each call rather than kept.
		return getResources().getStringArray(R.array.give_options);
	}

}
