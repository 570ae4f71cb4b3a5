/*
 * Binds PrayerListFragment's title and list views and resolves its two background colors from the
 * view's context; unbind clears only the view fields, leaving the int colors as they are.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvetix.relevantradio.R;

public class PrayerListFragment_ViewBinding implements Unbinder {
    private PrayerListFragment target;

    public PrayerListFragment_ViewBinding(PrayerListFragment target, View source) {
        this.target = target;

        target._title = Utils.findRequiredViewAsType(source, R.id.prayerListTitle, "field '_title'", TextView.class);
        target._list = Utils.findRequiredViewAsType(source, R.id.prayerList, "field '_list'", ListView.class);
        // Colors are read once here, so the adapter's alternating backgrounds use the values
        // resolved at bind time.
        Context context = source.getContext();
        target._normalBackground = ContextCompat.getColor(context, R.color.contentBackground);
        target._alternateBackground = ContextCompat.getColor(context, R.color.listAlternateBackground);
    }

    @Override
    public void unbind() {
        PrayerListFragment target = this.target;
        // A second unbind throws because the first sets target to null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target._title = null;
        target._list = null;
    }
}
