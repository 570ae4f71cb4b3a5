/*
 * Fills a PrayerHolder's image and name fields from a list item view and clears them on unbind; a
 * missing view id fails at bind time, and unbinding twice throws.
 */
package com.quavaren.relevantradio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PrayerListFragment$PrayerHolder_ViewBinding implements Unbinder {
    private PrayerListFragment.PrayerHolder target;

    public PrayerListFragment$PrayerHolder_ViewBinding(PrayerListFragment.PrayerHolder target, View source) {
        this.target = target;

        target.image = Utils.findRequiredViewAsType(source, R.id.prayerItemImage, "field 'image'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.prayerItemName, "field 'name'", TextView.class);
    }

    @Override
    public void unbind() {
        PrayerListFragment.PrayerHolder target = this.target;
        // this.target is cleared below, so a second call lands here.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.image = null;
        target.name = null;
    }
}
