/*
 * Shows the image whose URL is the launching intent's data, and closes itself when there is
 * nothing it can show.
 */
package com.quavaren.relevantradio;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

public class ImageViewerActivity extends SpanishBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		
		NetworkImageView imageView = findViewById(R.id.imageViewerImage);
		String uri = getIntent().getDataString();
		// The "http" prefix also admits https URLs; a missing view, no data or any other scheme
		// closes the activity at once.
		if (imageView != null && !TextUtils.isEmpty(uri) && uri.startsWith("http")) {
			// The application object must implement VolleyProvider, which supplies the image
			// loader.
			imageView.setImageUrl(uri, ((VolleyProvider)getApplication()).getImageLoader());
		}
		else{
			finish();
		}
	}

}
