/*
 * Lists the video feed in a ListView. The host activity, cast in onAttach, supplies the request
 * queue for the loader and the image loader for thumbnails. The loader, started in
 * onActivityCreated with id 0, delivers a list. onLoadFinished keeps that list in _videos and
 * copies it into the ArrayAdapter. A tap passes _videos and the row index to VideoActivity.
 */
package com.quavaren.relevantradio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.relevantradio.data.Video;
import com.quavaren.relevantradio.loader.VolleyLoaderV4;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos of the videos feed, thumbnail and title, and opens the tapped one in
 * VideoActivity with the whole list, so that previous and next move through it.
 */
public class VideoListFragment extends Fragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Video>> {

    private VolleyProvider _volleyProvider;
    private VideoAdapter _adapter;
    /**
     * The list last delivered; it is passed whole, so a row's position is also its index in this
     * list.
     */
    private List<Video> _videos;
    /**
     * Empty view of the list; its text is set only in onLoadFinished, so until the first load ends
     * it shows whatever the layout gives it.
     */
    private TextView _empty;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement VolleyProvider.
        _volleyProvider = (VolleyProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        ListView list = view.findViewById(R.id.videoList);
        _empty = view.findViewById(R.id.videoListEmpty);
        // A new, empty adapter for each view, filled only when onLoadFinished runs for this view.
        _adapter = new VideoAdapter();
        list.setAdapter(_adapter);
        list.setEmptyView(_empty);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<List<Video>> onCreateLoader(int id, Bundle args) {
        return new VolleyLoaderV4<>(getContext(), _volleyProvider.getRequestQueue(),
                new Video.VideoListRequestFactory(getString(R.string.settings_video_feed)));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Video>> loader, List<Video> videos) {
        // A failed load delivers null: the list stays empty and says so.
        _videos = videos != null ? videos : new ArrayList<Video>();
        // clear then addAll replaces every row; ArrayAdapter notifies the ListView after each call
        // by default.
        _adapter.clear();
        _adapter.addAll(_videos);
        _empty.setText(R.string.video_list_empty);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Video>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(VideoActivity.createIntent(requireContext(), _videos, position));
    }

    private class VideoAdapter extends ArrayAdapter<Video> {

        VideoAdapter() {
            // requireContext throws when the fragment is detached; the adapter is only built in
            // onCreateView, when it is attached.
            super(requireContext(), R.layout.video_list_item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused when the ListView offers one, and a new row is inflated
            // only when convertView is null; the image and title views are looked up by id on each
            // call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.video_list_item, parent, false);
            }
            Video video = getItem(position);
            ((NetworkImageView) convertView.findViewById(R.id.videoItemImage))
                    .setImageUrl(video.getImage(), _volleyProvider.getImageLoader());
            ((TextView) convertView.findViewById(R.id.videoItemTitle)).setText(video.getTitle());
            return convertView;
        }
    }
}
