/*
 * Shows a titled option list of mass and adoration entries and opens the chosen one. The list
 * comes from a string array that is loaded once and cached, and the selected position decides what
 * opens, so the cases must follow that array's order.
 */
package com.quavaren.relevantradio;

import com.quavaren.relevantradio.data.Podcast;
import com.talvetix.relevantradio.R;

public class MassAdorationFragment extends OptionListFragment {
    private String[] _items;

    @Override
    protected String getTitle() {
        return getString(R.string.mass_adoration_title);
    }

    @Override
    protected Object[] getListItems() {
        // Loaded on first call and reused after that.
        if (_items == null) {
            _items = getResources().getStringArray(R.array.mass_adoration_options);
        }
        return _items;
    }

    @Override
    protected void onItemSelected(int position, String title) {
        // Every selection is logged under the same category, with the row title as the value,
        // before the switch runs.
        AnalyticsUtil.logEvent(getContext(), "Resources Options", title);
        // A position above 2 matches no case, so that row is only logged.
        switch (position) {
            case 0:
                // Today's Mass
                Podcast todayPodcast = new Podcast(getString(R.string.settings_mass_today_name), getString(R.string.settings_mass_today_link), null, null, true);
                startActivity(PodcastActivity.createIntent(getContext(), todayPodcast));
                break;
            case 1:
                // Live Mass video
                showLink(getString(R.string.settings_mass_adoration_live_video_mass), false);
                break;
            case 2:
                // Live Adoration video
                showLink(getString(R.string.settings_mass_adoration_live_video_adoration), false);
                break;
        }
    }
}
