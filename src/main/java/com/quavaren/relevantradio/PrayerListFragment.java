/*
 * Shows a titled list of prayers loaded from a file named in the fragment arguments, and opens
 * PrayerActivity for a tapped prayer. newInstance stores the title string resource and the
 * filename; onCreateView binds views and sets the title, onActivityCreated attaches an empty
 * adapter and starts the loader, and onLoadFinished replaces the adapter's contents with the
 * result. Rows reuse their views through a PrayerHolder cached in each view's tag, and alternate
 * background colors by position.
 */
package com.quavaren.relevantradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quavaren.relevantradio.data.Prayer;
import com.quavaren.relevantradio.loader.PrayerLoader;
import com.talvetix.relevantradio.R;

import java.util.List;

public class PrayerListFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Prayer>> {

    private static final String KEY_LIST_TITLE = "com.quavaren.relevantradio.PRAYER_LIST_TITLE";
    private static final String KEY_PRAYER_FILE = "com.quavaren.relevantradio.PRAYER_FILE";

    @BindView(R.id.prayerListTitle)
    TextView _title;
    @BindView(R.id.prayerList)
    ListView _list;

    @BindColor(R.color.contentBackground)
    int _normalBackground;

    @BindColor(R.color.listAlternateBackground)
    int _alternateBackground;

    private Unbinder _unbinder;

    private PrayerAdapter _adapter;

    /**
     * The title must be a string resource id, as it is later passed to TextView.setText(int); the
     * filename reaches PrayerLoader unchanged.
     */
    public static PrayerListFragment newInstance(@StringRes int title, String filename) {
        PrayerListFragment fragment = new PrayerListFragment();
        Bundle args = new Bundle(2);
        args.putInt(KEY_LIST_TITLE, title);
        args.putString(KEY_PRAYER_FILE, filename);
        fragment.setArguments(args);
        return fragment;
    }

    public PrayerListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prayer_list, container, false);
        _unbinder = ButterKnife.bind(this, view);
        // Arguments are checked after binding but before use; a fragment built without newInstance
        // fails here.
        if (getArguments() == null) {
            throw new IllegalArgumentException("missing args");
        }
        _title.setText(getArguments().getInt(KEY_LIST_TITLE));
        _list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new PrayerAdapter();
        _list.setAdapter(_adapter);
        // Loader id 0 with no args; initLoader reuses an existing loader across configuration
        // changes and delivers its last result again instead of reloading.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _unbinder.unbind();
    }

    @NonNull
    @Override
    public Loader<List<Prayer>> onCreateLoader(int id, @Nullable Bundle args) {
        if (getArguments() == null) {
            throw new IllegalArgumentException("missing args");
        }
        return new PrayerLoader(getContext(), getArguments().getString(KEY_PRAYER_FILE));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Prayer>> loader, @Nullable List<Prayer> data) {
        // Replaces rather than appends, so a repeated delivery does not duplicate rows; a null
        // result leaves the list empty.
        _adapter.clear();
        if (data != null) {
            _adapter.addAll(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Prayer>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Prayer prayer = _adapter.getItem(position);
        if (prayer != null) {
            // The event is tagged with the list's displayed title and the prayer name.
            AnalyticsUtil.logEvent(getContext(), _title.getText().toString(), prayer.getName());
            startActivity(PrayerActivity.createIntent(getContext(), prayer));
        }
    }

    static class PrayerHolder {
        @BindView(R.id.prayerItemImage)
        ImageView image;
        @BindView(R.id.prayerItemName)
        TextView name;

        public static PrayerHolder get(View view) {
            // Returns the holder already stored in the view's tag when a row view is recycled, and
            // binds a new one otherwise; the constructor stores itself in the tag.
            if (view.getTag() instanceof PrayerHolder) {
                return (PrayerHolder) view.getTag();
            }

            return new PrayerHolder(view);
        }

        private PrayerHolder(View view) {
            ButterKnife.bind(this, view);
            view.setTag(this);
        }
    }

    private class PrayerAdapter extends ArrayAdapter<Prayer> {
        private final LayoutInflater _inflater;

        public PrayerAdapter() {
            // Layout resource 0 is never inflated since getView is overridden; requireContext
            // throws if the fragment is not attached, which holds in onActivityCreated where the
            // adapter is built.
            super(requireContext(), 0);
            _inflater = LayoutInflater.from(getContext());
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.prayer_list_item, parent, false);
            }
            PrayerHolder holder = PrayerHolder.get(convertView);
            Prayer prayer = getItem(position);
            if (prayer != null) {
                holder.image.setImageResource(prayer.getThumbnailResourceId(getContext()));
                holder.name.setText(prayer.getName());
            }
            // Set on every call, recycled views included, so stripes never carry over: position 0
            // uses the alternate color, 1 the normal one, 2 the alternate again.
            convertView.setBackgroundColor(position % 2 == 0 ? _alternateBackground : _normalBackground);
            return convertView;
        }
    }
}
