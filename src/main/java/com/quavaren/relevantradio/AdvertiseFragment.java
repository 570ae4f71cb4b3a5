/*
 * Lists the ad options from a string array and opens a different link string for each of the first
 * three rows; only the first row passes false to showLink, and any later position does nothing.
 */
package com.quavaren.relevantradio;

import com.talvetix.relevantradio.R;

public class AdvertiseFragment extends OptionListFragment
{
	@Override
	protected String getTitle()
	{
		return getString(R.string.underwriting);
	}

	@Override
	protected Object[] getListItems()
	{
		return getResources().getStringArray(R.array.ad_options);
	}

	@Override
	protected void onItemSelected(int position, String item)
	{
		switch(position)
		{
			case 0:
				showLink(getString(R.string.settings_advertise_why), false);
				break;

			case 1:
				showLink(getString(R.string.settings_advertise_invoice), true);
				break;

			case 2:
				showLink(getString(R.string.settings_advertise_national_underwriters), true);
				break;
		}
	}
}
