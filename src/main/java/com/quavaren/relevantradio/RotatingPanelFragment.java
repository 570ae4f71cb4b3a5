/*
 * Shows one rotating panel as an image loaded through Volley and, when the panel has a link, opens
 * that link on tap. The panel and analytics category travel in the fragment arguments and are read
 * in onCreateView, which onClick relies on. A click logs an analytics event and then chooses by
 * the link's form. Mailto links open a send screen, tel links open the dialer and audio files open
 * in a player. Http links open in WebActivity unless marked external, and anything else goes to
 * any app that views it.
 */
package com.quavaren.relevantradio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.relevantradio.data.RotatingPanel;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;
import com.talvetix.view.AlertDialogFragment;

import java.util.Locale;

public class RotatingPanelFragment extends Fragment implements View.OnClickListener {

	private RotatingPanel _panel;
	private String _analyticsCategory;

	public static RotatingPanelFragment newInstance(RotatingPanel panel, String category) {
		RotatingPanelFragment fragment = new RotatingPanelFragment();
		// Arguments survive fragment recreation, unlike constructor parameters.
		Bundle bundle = new Bundle(2);
		bundle.putParcelable("panel", panel);
		bundle.putString("category", category);
		fragment.setArguments(bundle);
		return fragment;
	}


	@SuppressWarnings("ConstantConditions")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		_panel = args.getParcelable("panel");
		_analyticsCategory = args.getString("category");
		if (_panel == null || _analyticsCategory == null) {
			throw new IllegalArgumentException("Missing Data");
		}
		NetworkImageView imageView = new NetworkImageView(getContext());
		if (!TextUtils.isEmpty(_panel.getLink())) {
			// Without a link the image is not clickable, so onClick can take getLink as non-empty.
			imageView.setOnClickListener(this);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The hosting context must implement VolleyProvider or this cast fails.
		imageView.setImageUrl(_panel.getImage(), ((VolleyProvider) getContext()).getImageLoader());
		return imageView;
	}

	@Override
	public void onClick(View v) {
		// Index is sent 1-based: panel index 0 is logged as 1.
		AnalyticsUtil.logEvent(getContext(), _analyticsCategory, null, "Index", String.valueOf(_panel.getIndex() + 1), "URL", _panel.getLink());
		String url = _panel.getLink();

		Intent intent;
		if (MailTo.isMailTo(url)) {
			MailTo mailTo = MailTo.parse(url);
			intent = new Intent(Intent.ACTION_SEND);
			if (mailTo.getTo() != null) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
			}
			intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			if (mailTo.getCc() != null) {
				intent.putExtra(Intent.EXTRA_CC, new String[] {mailTo.getCc()});
			}
			intent.setType("message/rfc822");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app to handle the intent, ignored
			}
		} else if (url.startsWith("tel:")) {

			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app to handle the intent, ignored
			}
		} else {
			// Example: a link ending in .mp3 maps to an audio type and takes the player branch.
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (type != null && type.startsWith("audio/")) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(type));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app to handle the intent, ignored
				}
			} else if (!_panel.isOpenExternal() && url.toLowerCase(Locale.US).startsWith("http")) {
				// Targets WebActivity directly, so no other app is looked up.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), WebActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Only this branch tells the user that nothing could open the link; the others
					// ignore it.
					AlertDialogFragment.newInstance(R.string.error_no_activity, false).show(getChildFragmentManager(), "alert");
				}
			}
		}
	}
}
