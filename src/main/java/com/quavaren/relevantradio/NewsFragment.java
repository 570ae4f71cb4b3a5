/*
 * Shows the news stories held by the host activity in a pull-to-refresh list, one row per story
 * with image, title, HTML description without images, date and share button. The host must
 * implement both NewsProvider and VolleyProvider, since onAttach casts it to each. A pull calls
 * refreshNewsStories on the provider. The list is refilled from getNewsStories when a local
 * NEWS_UPDATED broadcast arrives while resumed, or on resume when the list is empty or a refresh
 * is still showing. Tapping a row opens the story link in WebActivity, and the share button opens
 * a plain-text chooser built from the story.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.compat.HtmlCompat;
import com.quavaren.relevantradio.data.NewsStory;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;
import com.talvetix.util.RichTextUtils;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own row-click and refresh listener, and it is the share-button listener
 * handed to every NewsItemHolder.
 */
public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * One static formatter shared by all rows: long date with short time, formatted by US English
     * rules whatever the device locale.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.US);

    @BindView(R.id.newsList)
    ListView _list;

    @BindColor(R.color.listAlternateBackground)
    int _alternateBackground;

    @BindColor(R.color.contentBackground)
    int _normalBackground;

    /**
     * Read as a resolved color int and passed to NewsItemHolder to tint each share icon.
     */
    @BindColor(R.color.contentTextColor)
    int _buttonColor;

    private Unbinder _unbinder;

    private NewsAdapter _adapter;

    /**
     * The root view of fragment_news, so it is both the view returned from onCreateView and the
     * spinner whose state loadStories resets.
     */
    private SwipeRefreshLayout _refresh;

    private NewsProvider _newsProvider;
    private ImageLoader _imageLoader;

    /**
     * Any broadcast it receives reloads the whole list from the provider; the intent's contents
     * are not read.
     */
    private final BroadcastReceiver _newsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadStories();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException when the host lacks either interface, so attaching
        // to such an activity fails at once.
        _newsProvider = (NewsProvider)context;
        _imageLoader = ((VolleyProvider)context).getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        _refresh = (SwipeRefreshLayout) layoutInflater.inflate(R.layout.fragment_news, viewGroup, false);
        // Binding must follow inflation because _list is looked up under _refresh; the returned
        // Unbinder is released in onDestroyView.
        _unbinder = ButterKnife.bind(this, _refresh);

        _adapter = new NewsAdapter();
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(this);
        _list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Only allow pull-to-refresh when the list is scrolled to the very top
                int top = (_list != null && _list.getChildCount() != 0) ?
                        _list.getChildAt(0).getTop() : 0;
                // Example: with first row 0 at top 0 the pull is enabled; with first row 0
                // scrolled up 12 px, top is -12 and the pull is disabled so the gesture scrolls
                // the list. An empty list gives top 0 and stays pullable.
                _refresh.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });

        _refresh.setColorSchemeResources(R.color.colorAccent);
        _refresh.setProgressBackgroundColorSchemeResource(R.color.colorPrimaryDark);
        _refresh.setOnRefreshListener(this);

        return _refresh;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty adapter triggers a load here, and so does a refresh whose broadcast may have
        // come while paused. Otherwise a list that already has stories waits for the next one.
        if (_adapter.getCount() == 0 || _refresh.isRefreshing()) {
            loadStories();
        }

        // Only broadcasts sent through the in-process LocalBroadcastManager reach this receiver,
        // and only between here and the unregister in onPause.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(_newsReceiver, new IntentFilter("com.quavaren.relevantradio.NEWS_UPDATED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_newsReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the bound _list is nulled; _adapter and _refresh stay until the next onCreateView
        // replaces them.
        _unbinder.unbind();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The null check guards only against a null entry in the adapter's list.
        NewsStory story = _adapter.getItem(position);
        if (story != null) {
            // An explicit intent to WebActivity carries ACTION_VIEW and the story link as data, so
            // the story opens inside the app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(story.getLink()), getContext(), WebActivity.class));
        }
    }

    @Override
    public void onClick(View view) {

        // Only share buttons carry a NewsStory tag, set in getView, so other views that reach this
        // listener are ignored.
        if (view.getTag() instanceof NewsStory) {
            shareNewsStory((NewsStory)view.getTag());
        }
    }

    @Override
    public void onRefresh() {
        // The pull stays disabled while the refresh is pending; loadStories turns it back on and
        // hides the spinner.
        _refresh.setEnabled(false);
        _newsProvider.refreshNewsStories();
    }

    private void shareNewsStory(NewsStory story) {
        // The format string receives the app name, the story title and the link, in that order.
        String msg = getString(R.string.news_share_format, getString(R.string.app_name), story.getTitle(), story.getLink());

        // getActivity is null once the fragment is detached, and then the share is silently
        // skipped.
        if (getActivity() != null) {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
            builder.setType("text/plain");
            builder.setText(msg);
            builder.startChooser();
        }
    }

    private void loadStories() {
        // clear and addAll each notify the list by default, so it redraws; a null result from the
        // provider leaves the list empty.
        List<NewsStory> newsStories = _newsProvider.getNewsStories();

        _adapter.clear();

        if (newsStories != null) {
            _adapter.addAll(newsStories);
        }

        // Runs on every load, refresh or not; onScroll may disable pulling again on the next
        // scroll if the list is not at its top.
        _refresh.setRefreshing(false);
        _refresh.setEnabled(true);
    }

    private class NewsAdapter extends ArrayAdapter<NewsStory> {

        private final LayoutInflater _layoutInflater;

        NewsAdapter() {
            // Resource id 0 is passed because getView inflates news_list_item itself and never
            // uses ArrayAdapter's own row view.
            super(NewsFragment.this.getContext(), 0);

            _layoutInflater = LayoutInflater.from(getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = (convertView != null) ? convertView :
                    _layoutInflater.inflate(R.layout.news_list_item, parent, false);

            // A recycled row already holds its NewsItemHolder in its tag, so view lookups and icon
            // tinting happen once per row view, not per bind.
            NewsItemHolder views = NewsItemHolder.get(view, NewsFragment.this, _buttonColor);
            NewsStory story = getItem(position);

            if (story == null) {
                return view;
            }

            // NetworkImageView loads the URL through the shared Volley ImageLoader; setting it on
            // every bind replaces whatever image a recycled row showed.
            views.image.setImageUrl(story.getImage(), _imageLoader);

            views.title.setText(story.getTitle());

            // The description is parsed as HTML, then every ImageSpan is removed so inline img
            // tags do not appear in the row text.
            Spannable description = RichTextUtils.removeAll(HtmlCompat.fromHtml(story.getDescription()), ImageSpan.class);

            views.description.setText(description);
            views.date.setText(DATE_FORMAT.format(story.getDate()));

            views.shareButton.setTag(story);

            // Example: positions 0, 2 and 4 take _alternateBackground, while 1 and 3 take
            // _normalBackground. It is set on every bind because rows are recycled across
            // positions.
            view.setBackgroundColor((position % 2 == 0) ? _alternateBackground : _normalBackground);

            return view;
        }
    }

    static class NewsItemHolder {
        @BindView(R.id.newsItemImage)
        NetworkImageView image;
        @BindView(R.id.newsItemTitle)
        TextView title;
        @BindView(R.id.newsItemDescription)
        TextView description;
        @BindView(R.id.newsItemDate)
        TextView date;
        @BindView(R.id.newsItemShareButton)
        ImageButton shareButton;

        /**
         * Static and built only once, from the first buttonColor seen; later holders reuse that
         * filter even if they are passed another color.
         */
        private static ColorFilter __buttonColorFilter;

        public static NewsItemHolder get(View view, View.OnClickListener listener, int buttonColor) {
            if (view.getTag() instanceof NewsItemHolder) {
                return (NewsItemHolder) view.getTag();
            }
            return new NewsItemHolder(view, listener, buttonColor);
        }

        private NewsItemHolder(View view, View.OnClickListener listener, int buttonColor) {
            ButterKnife.bind(this, view);

            if (__buttonColorFilter == null) {
                __buttonColorFilter = new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
            }

            // SRC_IN keeps the icon's alpha shape and fills it with the tint color.
            shareButton.getDrawable().setColorFilter(__buttonColorFilter);
            shareButton.setOnClickListener(listener);
            // A focusable child inside a ListView row keeps the row from receiving item clicks, so
            // the button is made non-focusable to keep onItemClick working.
            shareButton.setFocusable(false);

            // Storing the holder in the row's tag is what lets get return it when this row view is
            // recycled.
            view.setTag(this);
        }
    }

}
