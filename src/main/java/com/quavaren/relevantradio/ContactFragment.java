/*
 * Shows the connect options and acts on the tapped one: positions 0 and 1 open the dialer with a
 * phone link, while 2 and 3 pass plain links to showLink. Every tap is logged first under "Connect
 * Options" with the option text, even for positions without a case.
 */
package com.quavaren.relevantradio;

import android.content.Intent;

import com.talvetix.relevantradio.R;

public class ContactFragment extends OptionListFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.connect_title);
    }

    @Override
    protected Object[] getListItems() {
        return getResources().getStringArray(R.array.connect_options);
    }

    @Override
    protected boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void onItemSelected(int position, String option) {
        AnalyticsUtil.logEvent(getContext(), "Connect Options", option);
        switch (position) {
            case 0:
                showLink(Intent.ACTION_DIAL, getString(R.string.settings_contact_donor_phone_link),
                        true);
                break;
            case 1:
                showLink(Intent.ACTION_DIAL, getString(R.string.settings_contact_live_phone_link),
                        true);
                break;
            case 2:
                showLink(getString(R.string.settings_contact_support_link), true);
                break;
            case 3:
                showLink(getString(R.string.settings_contact_more_info_link), false);
                break;
        }
    }
}
