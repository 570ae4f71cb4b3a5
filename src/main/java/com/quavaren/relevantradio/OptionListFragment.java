/*
 * Base for screens that show a title over a plain list of options, with the title, items,
 * selection handling and row styling supplied by subclasses. onCreateView inflates the layout and
 * sets the title, then onActivityCreated builds an ArrayAdapter over getListItems whose enabled
 * checks and row styling call back into the overridable hooks. A row tap passes its position and
 * shown text to onItemSelected. showLink gives subclasses one path for opening a URL: mailto links
 * become a send-mail intent, and other links go either to an outside app or to the in-app
 * WebActivity.
 */
package com.quavaren.relevantradio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.talvetix.relevantradio.R;
import com.talvetix.view.AlertDialogFragment;

public abstract class OptionListFragment extends Fragment implements AdapterView.OnItemClickListener {

    @BindView(R.id.optionListTitle) TextView _title;
    @BindView(R.id.optionListView) ListView _listView;

    private Unbinder _unbinder;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_option_list, viewGroup, false);
        _unbinder = ButterKnife.bind(this, view);

        // getTitle is called during view creation, so a subclass must be able to answer it before
        // onActivityCreated runs.
        _title.setText(getTitle());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // onActivityCreated runs after onCreateView, so _listView is already bound; getListItems
        // is asked for its items each time this runs.
        OptionAdapter adapter = new OptionAdapter(getContext(), getListItems());

        _listView.setAdapter(adapter);
        _listView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _unbinder.unbind();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The cast holds because an ArrayAdapter built with a layout and no field id uses the row
        // view itself as the TextView; the text passed on is the item's toString.
        TextView itemView = (TextView)view;
        onItemSelected(position, itemView.getText().toString());
    }


    protected void showLink(String url, boolean external) {
        showLink(Intent.ACTION_VIEW, url, external);
    }

    protected void showLink(String action, String url, boolean external) {

        // A mailto URL is split into recipient, cc, subject and body extras of an ACTION_SEND
        // intent instead of being opened as a link; the action argument is not used on this path.
        if (MailTo.isMailTo(url)) {
            MailTo parsed = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (parsed.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{parsed.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, parsed.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, parsed.getSubject());
            if (parsed.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{parsed.getCc()});
            }

            // This MIME type asks for apps that handle email messages.
            intent.setType("message/rfc822");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app to send mail, so the same error as for other links is shown.
                AlertDialogFragment.newInstance(R.string.error_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
            
        } else {
            // When external is true the URI goes to whichever app handles the action; when false
            // it always opens in WebActivity with the same action and data.
            if (external) {
                Intent intent = new Intent(action, Uri.parse(url));

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can handle the link
                    AlertDialogFragment.newInstance(R.string.error_no_activity, false)
                            .show(getChildFragmentManager(), "alert");
                }
            } else {
                startActivity(new Intent(action, Uri.parse(url), getContext(), WebActivity.class));
            }
        }
    }

    protected abstract String getTitle();
    protected abstract Object[] getListItems();
    protected abstract void onItemSelected(int position, String item);

    protected boolean isEnabled(int position) {
        return true;
    }

    /**
     * ListView treats true here as every row enabled, so a subclass that disables rows through
     * isEnabled should also return false from this method.
     */
    protected boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Called on every getView, including for recycled rows, so any change made here must be set,
     * or undone, for every position.
     */
    protected void customizeItemView(int position, TextView view) {}

    private class OptionAdapter extends ArrayAdapter<Object> {

        public OptionAdapter(Context context, Object[] objects) {
            super(context, R.layout.option_list_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses option_list_item and sets the item's toString text
            // before the subclass hook runs.
            TextView view = (TextView)super.getView(position, convertView, parent);

            customizeItemView(position, view);

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return OptionListFragment.this.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return OptionListFragment.this.isEnabled(position);
        }
    }
}
