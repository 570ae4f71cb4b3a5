/*
 * Lists the ambassador options from the am_options array and opens a link from string resources
 * for the tapped one, through showLink from OptionListFragment.
 */
package com.quavaren.relevantradio;

import com.talvetix.relevantradio.R;

public class AmbassadorsFragment extends OptionListFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.ambassadors_title);
    }

    @Override
    protected Object[] getListItems() {
        return getResources().getStringArray(R.array.am_options);
    }

    @Override
    protected void onItemSelected(int position, String option) {
        // Positions follow the array order; any position outside 0 to 3 is ignored.
        switch (position) {
            case 0:
                showLink(getString(R.string.settings_ambassador_program), false);
                break;
            case 1:
                showLink(getString(R.string.settings_ambassador_materials), false);
                break;
            case 2:
                showLink(getString(R.string.settings_ambassador_downloads), false);
                break;
            case 3:
                showLink(getString(R.string.settings_ambassador_volunteer_of_the_month), false);
                break;
        }
    }
}
