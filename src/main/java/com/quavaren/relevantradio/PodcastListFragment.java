/*
 * Shows a grid of podcasts from one of two feeds, picked by a boolean argument. newInstance stores
 * the flag, and isPrayer reads it back to choose both the title and the feed URL passed to the
 * request factory. The loader started in onActivityCreated hands its list to the inner adapter.
 * The adapter binds each image through the host's image loader and tags each row with its Podcast,
 * so onClick can open PodcastActivity for it. The host activity supplies the request queue and
 * image loader, so onAttach must have run before any load or bind.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.relevantradio.data.Podcast;
import com.quavaren.relevantradio.loader.VolleyLoaderV4;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

import java.util.Collections;
import java.util.List;

/**
 * The shows, or in prayer mode the audio prayers, of the podcast list feed as a grid of images
 * and names. Tapping one opens its episodes in PodcastActivity.
 */
public class PodcastListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Podcast>>, View.OnClickListener {

    /**
     * Argument key for the prayer flag, written by newInstance and read only by isPrayer.
     */
    private static final String KEY_PRAYER_MODE = "com.quavaren.relevantradio.PRAYER_MODE";

    private VolleyProvider _volleyProvider;
    /**
     * Created with the fragment, not the view, so the adapter and its last list outlive a view
     * rebuild and are attached again in onCreateView.
     */
    private final PodcastAdapter _adapter = new PodcastAdapter();

    /**
     * Use this factory: a fragment made without arguments reads the flag as false and loads the
     * regular shows feed.
     */
    public static PodcastListFragment newInstance(boolean isPrayer) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(KEY_PRAYER_MODE, isPrayer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VolleyProvider.
        _volleyProvider = (VolleyProvider) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        ((TextView) view.findViewById(R.id.podcastListTitle)).setText(isPrayer() ? R.string.menu_prayer_audio : R.string.menu_main_shows);
        // The column count comes from a resource, so it can vary by configuration; the same count
        // goes to the layout manager and the spacing decoration so their column math agrees.
        int columns = getResources().getInteger(R.integer.podcast_list_columns);
        RecyclerView list = view.findViewById(R.id.podcastList);
        list.setLayoutManager(new GridLayoutManager(getContext(), columns));
        list.addItemDecoration(new GridSpacingItemDecoration(columns,
                getResources().getDimensionPixelSize(R.dimen.podcast_list_edge_margin),
                getResources().getDimensionPixelSize(R.dimen.podcast_list_margin)));
        list.setAdapter(_adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader here; initLoader reuses an existing loader for that id instead
        // of starting a new fetch.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<List<Podcast>> onCreateLoader(int id, Bundle args) {
        boolean isPrayer = isPrayer();
        return new VolleyLoaderV4<>(getContext(), _volleyProvider.getRequestQueue(), new Podcast.PodcastListRequestFactory(isPrayer,
                getString(isPrayer ? R.string.settings_audio_prayer_feed : R.string.settings_podcast_feed)));
    }

    @Override
    public void onLoadFinished(Loader<List<Podcast>> loader, List<Podcast> podcasts) {
        // A failed load delivers null and leaves the list empty.
        _adapter.setPodcasts(podcasts == null ? Collections.<Podcast>emptyList() : podcasts);
    }

    @Override
    public void onLoaderReset(Loader<List<Podcast>> loader) {
    }

    @Override
    public void onClick(View view) {
        // The tag was set in onBindViewHolder, so it is the Podcast bound to the tapped row right
        // now.
        startActivity(PodcastActivity.createIntent(getContext(), (Podcast) view.getTag()));
    }

    private boolean isPrayer() {
        return getArguments() != null && getArguments().getBoolean(KEY_PRAYER_MODE);
    }

    private static class PodcastHolder extends RecyclerView.ViewHolder {
        final NetworkImageView image;
        final TextView name;

        PodcastHolder(View view) {
            super(view);
            image = view.findViewById(R.id.podcastItemImage);
            name = view.findViewById(R.id.podcastItemName);
        }
    }

    /**
     * Inner rather than static, so it can use the fragment as click listener and reach the host's
     * image loader.
     */
    private class PodcastAdapter extends RecyclerView.Adapter<PodcastHolder> {
        private List<Podcast> _podcasts = Collections.emptyList();

        void setPodcasts(List<Podcast> podcasts) {
            _podcasts = podcasts;
            notifyDataSetChanged();
        }

        @Override
        public PodcastHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
            // The fragment is the one listener for every row; which podcast was tapped travels in
            // the view's tag.
            view.setOnClickListener(PodcastListFragment.this);
            return new PodcastHolder(view);
        }

        @Override
        public void onBindViewHolder(PodcastHolder holder, int position) {
            Podcast podcast = _podcasts.get(position);
            // Set on every bind because holders are recycled; a stale tag would open the wrong
            // podcast.
            holder.itemView.setTag(podcast);
            holder.image.setImageUrl(podcast.getImage(), _volleyProvider.getImageLoader());
            holder.name.setText(podcast.getName());
        }

        @Override
        public int getItemCount() {
            return _podcasts.size();
        }
    }
}
