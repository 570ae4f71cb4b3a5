/*
 * Composes and sends a tweet, and runs the OAuth sign-in first when no saved token pair exists.
 * onCreate reads the caller's extras and the saved token and secret; with both present it builds a
 * signed-in Twitter client, otherwise doOauth fetches a request token and shows the sign-in page
 * in the WebView. The WebViewClient catches the redirect to the callback URL, readyToTweet trades
 * its verifier for an access token, and readyToPost saves it. Every network call runs in a static
 * AsyncTask whose listener gets the result on the UI thread, with null or false meaning failure.
 * _resultIntent goes back to the caller on every exit, with an isLoggedIn extra kept current.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * An activity for composing and sending tweets. Handles the OAuth handshake for new users. API interaction
 * is created on AsyncTasks.
 */
@SuppressLint("DefaultLocale")
public class TwitterShareActivity extends Activity implements View.OnClickListener {
	/**
	 * Static so the nested static task classes can log under the same tag.
	 */
	private static final String TAG = TwitterShareActivity.class.getSimpleName();
	private String _consumerKey, _consumerSecret, _callbackUrl;
	private boolean _isPossiblySensitive = false;
	private boolean _isLoginOnly;
	/**
	 * Zero means the tweet is not a reply; PostAsyncTask skips setting a reply id on zero.
	 */
	private long _inReplyToStatusId;
	/**
	 * Stays null when the mediaUri extra is absent or has no path, and then no media is attached.
	 */
	private File _mediaFile;
	private EditText _msgBody;
	private WebView _authWeb;
	private ProgressBar _webProgress;
	private View _webLayout;
	private TextView _postingAs;
	/**
	 * Null until saved tokens are found or doOauth runs; the end of onCreate starts sign-in
	 * exactly when this is still null.
	 */
	private Twitter _twitter;
	private SharedPreferences _preferences;
	/**
	 * Copy of the inbound intent that every setResult call returns, so the caller gets its own
	 * extras back plus isLoggedIn.
	 */
	private Intent _resultIntent;

	@SuppressLint({ "SetJavaScriptEnabled", "SetTextI18n" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_share);

		Intent inbound = getIntent();
		_resultIntent = new Intent(inbound); // pass along any inbound extras
		_consumerKey = inbound.getStringExtra("_consumerKey");
		_consumerSecret = inbound.getStringExtra("_consumerSecret");
		_callbackUrl = inbound.getStringExtra("callbackUrl");
		Uri media = inbound.getParcelableExtra("mediaUri");
		// Only the Uri's path is kept, so the media is read as a local file at that path.
		if(media != null && media.getPath() != null) _mediaFile = new File(media.getPath());
		_isPossiblySensitive = inbound.getBooleanExtra("possiblySensitive", false);
		_inReplyToStatusId = inbound.getLongExtra("inReplyToStatusId", 0);
		String replyScreenName = inbound.getStringExtra("inReplyToScreenName");
		_isLoginOnly = inbound.getBooleanExtra("loginOnly", false);
		if(_isLoginOnly) this.setTitle(R.string.share_twitter_login_title);

		_preferences = getSharedPreferences("twitter_share_settings", MODE_PRIVATE);
		String oauthToken = _preferences.getString("token", "");
		String oauthSecret = _preferences.getString("secret", "");
		// The empty-string defaults make missing keys count as logged out; both token and secret
		// must be non-empty.
		if(oauthToken != null && oauthToken.length() > 0 && oauthSecret != null && oauthSecret.length() > 0){
			_resultIntent.putExtra("isLoggedIn", true);
			// A login-only caller that is already signed in gets RESULT_OK at once; the return is
			// needed because finish() does not stop the rest of onCreate from running.
			if(_isLoginOnly){
				setResult(RESULT_OK, _resultIntent);
				finish();
				return;
			}
			_twitter = new TwitterFactory().getInstance();
			_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
			_twitter.setOAuthAccessToken(new AccessToken(oauthToken, oauthSecret));
		} else {
			_resultIntent.putExtra("isLoggedIn", false);
		}
		_webLayout = findViewById(R.id.twitterWebLayout);
		// Kept hidden until doOauth shows it for the sign-in page.
		_webLayout.setVisibility(View.INVISIBLE);
		_authWeb = findViewById(R.id.twitterWeb);
		_webProgress = findViewById(R.id.tweetProgress);
		_msgBody = findViewById(R.id.messageBody);
		_postingAs = findViewById(R.id.userTwit);
		String inMsg = inbound.getStringExtra("message");
		if(inMsg != null && !inMsg.isEmpty()){
			_msgBody.setText(inMsg);
			_msgBody.setSelection(inMsg.length());
		} else if (replyScreenName != null && !replyScreenName.isEmpty()){
			_msgBody.setText("@" + replyScreenName + " ");
			// The prefill is "@" + name + " ", so its length is the name length plus 2: for "bob"
			// the text "@bob " has length 5, which puts the cursor after the trailing space.
			_msgBody.setSelection(replyScreenName.length() + 2);
		}

		WebSettings webSettings = _authWeb.getSettings();
		// The sign-in page loaded by doOauth runs in this view, so JavaScript is turned on for it.
		webSettings.setJavaScriptEnabled(true);
		_authWeb.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// handle links to app store (Google Play): the store app opens them, not this view
				if (url.toLowerCase().startsWith("market://")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "No app store for " + url, e);
					}
					return true;
				} else {
					// Any other link loads in this same view so the sign-in stays inside the
					// activity; returning true tells the WebView the load has been handled here.
					view.loadUrl(url);
					return true;
				}
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Newer platforms call this overload; it passes the URL string to the older one so
				// both follow the same rules.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown on every page start and hidden again in onPageFinished.
				_webProgress.setVisibility(View.VISIBLE);
				// the callback URL carries the OAuth verifier, so stop there and exchange it for a token
				if (url.startsWith(_callbackUrl)) {
					view.stopLoading();
					readyToTweet(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				_webProgress.setVisibility(View.INVISIBLE);
			}
		});

		if(_twitter != null){
			_webLayout.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		} else {
			doOauth();
		}
	}

	/**
	 * Makes a fresh client with only the consumer key pair, replacing any earlier one, which is
	 * why switchUser can reuse it. readyToTweet later does the verifier exchange on this same
	 * instance, so it must stay in place between the two steps.
	 */
	private void doOauth() {
		_twitter = new TwitterFactory().getInstance();
		_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
		_webLayout.setVisibility(View.VISIBLE);
		_webProgress.setVisibility(View.VISIBLE);
		OauthAsyncTask requestTokenTask = new OauthAsyncTask(_twitter, _callbackUrl, requestToken -> {
			_webProgress.setVisibility(View.INVISIBLE);
			// A null request token means the task failed, so the activity gives up and returns
			// RESULT_CANCELED.
			if (requestToken == null) {
				Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED, _resultIntent);
				finish();
			} else {
				_authWeb.loadUrl(requestToken.getAuthenticationURL());
				_authWeb.requestFocus(View.FOCUS_DOWN);
			}
		});
		requestTokenTask.execute();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons cancel; a sign-in made earlier in this screen still shows in the isLoggedIn
		// extra even though the result is RESULT_CANCELED.
		if (id == R.id.butCancel || id == R.id.twitterDone) {
			setResult(RESULT_CANCELED, _resultIntent);
			finish();
		} else if (id == R.id.butPost) {
			// Counts characters in the edit box: exactly 140 is sent, 141 shows the dialog and
			// sends nothing.
			if (_msgBody.getText().length() > 140) {
				new AlertDialog.Builder(this)
					       .setMessage(R.string.share_twitter_too_long)
					       .setNeutralButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
					       .create().show();
			} else {
				_webProgress.setVisibility(View.VISIBLE);
				// The text is read once here, so edits made while the post is running are not
				// sent.
				PostAsyncTask posting = new PostAsyncTask(_twitter, _msgBody.getText().toString(), _isPossiblySensitive, _mediaFile, _inReplyToStatusId,
						success -> {
						_webProgress.setVisibility(View.INVISIBLE);
						// On failure the activity stays open with the text kept, so the user can
						// tap post again.
						if(!success) Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
						else {
							Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_sent, Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK, _resultIntent);
							finish();
						}
					});
				posting.execute();
			}
		} else if (id == R.id.switchUser) {
			// Clearing the preferences drops the saved token and secret, so the next launch will
			// also ask for sign-in unless this one finishes.
			_preferences.edit().clear().apply();
			_resultIntent.putExtra("isLoggedIn", false);
			doOauth();
		}
	}

	private void readyToTweet(final String url){
		Uri uri = Uri.parse(url);
		// Anything other than the callback URL ends the flow as cancelled.
		if(uri == null || !uri.toString().startsWith(_callbackUrl)){ onCancelled(); return; }

		// With no verifier on the redirect, for example when sign-in is refused, the flow is
		// cancelled.
		String verifier = uri.getQueryParameter("oauth_verifier");
		if(verifier != null) {
			_webProgress.setVisibility(View.VISIBLE);
			TokenAsyncTask accessTokenTask = new TokenAsyncTask(_twitter, accessToken -> {
				_webProgress.setVisibility(View.INVISIBLE);
				if(accessToken == null){
					Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED, _resultIntent);
					finish();
				} else {
					readyToPost(accessToken);
				}
			});
			accessTokenTask.execute(verifier);
		} else {
			onCancelled();
		}
	}

    /**
     * Shared exit for a failed or refused sign-in: hides the spinner and returns RESULT_CANCELED.
     */
    private void onCancelled() {
		_webProgress.setVisibility(View.INVISIBLE);
		setResult(RESULT_CANCELED, _resultIntent);
		finish();
	}

    private void readyToPost(AccessToken accessToken) {
		// Saving both values lets the next onCreate find them and skip the sign-in.
		_preferences.edit().putString("token", accessToken.getToken()).putString("secret", accessToken.getTokenSecret()).apply();
		_resultIntent.putExtra("isLoggedIn", true);
		// A login-only caller ends here with RESULT_OK; otherwise the web layer is hidden to show
		// the compose screen.
		if(_isLoginOnly){
			setResult(RESULT_OK, _resultIntent);
			finish();
		} else {
			_webLayout.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		}
    }

	/**
	 * Fills the "posting as" label from the signed-in account and hides the label if the lookup
	 * fails.
	 */
	@SuppressLint("SetTextI18n")
	private void setPostingAsInfo() {
		ScreenNameAsyncTask screenNameTask = new ScreenNameAsyncTask(_twitter, screenName -> {
			if(screenName == null) _postingAs.setVisibility(View.INVISIBLE);
			else _postingAs.setText(getString(R.string.share_twitter_posting_as) + " " + screenName);
		});
		screenNameTask.execute();
	}

	/**
	 * Looks up the signed-in account's screen name off the UI thread; any exception is logged and
	 * turned into null.
	 */
	private static class ScreenNameAsyncTask extends AsyncTask<Void, Void, String> {

		private final Twitter twitter;
		private final ScreenNameListener listener;

		ScreenNameAsyncTask(Twitter twitter, ScreenNameListener listener) {
			this.twitter = twitter;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return twitter.getScreenName();
			} catch (Exception e) {
				Log.e(TAG, "Exception while getting screen name: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String screenName){
			if(listener != null) listener.onResult(screenName);
		}
	}

	private interface ScreenNameListener {
		void onResult(String screenName);
	}

	/**
	 * Exchanges the verifier passed as params[0] for an access token; a TwitterException is logged
	 * and yields null.
	 */
	private static class TokenAsyncTask extends AsyncTask<String, Void, AccessToken> {
		private final Twitter twitter;
		private final TokenListener listener;

		TokenAsyncTask(Twitter twitter, TokenListener listener) {
			this.twitter = twitter;
			this.listener = listener;
		}

		@Override
		protected AccessToken doInBackground(String... params) {
			AccessToken accessToken = null;
			try {
				accessToken = twitter.getOAuthAccessToken(params[0]);
			} catch (TwitterException e) {
				Log.e(TAG, "Exception while getting access token: " + e.getMessage());
			}
			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken accessToken){
			if(listener != null) listener.onResult(accessToken);
		}
	}

	private interface TokenListener {
		void onResult(AccessToken accessToken);
	}

	/**
	 * Sends one status with the sensitive flag and, when set, media and a reply id; the result is
	 * true only when updateStatus returns without a TwitterException.
	 */
	private static class PostAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final Twitter twitter;
		private final String status;
		private final boolean possiblySensitive;
		private final File mediaFile;
		private final long inReplyToStatusId;
		private final ResultListener listener;

		PostAsyncTask(Twitter twitter, String status, boolean possiblySensitive, File mediaFile, long inReplyToStatusId,
					  ResultListener listener) {
			this.twitter = twitter;
			this.status = status;
			this.possiblySensitive = possiblySensitive;
			this.mediaFile = mediaFile;
			this.inReplyToStatusId = inReplyToStatusId;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				StatusUpdate toSend = new StatusUpdate(status).possiblySensitive(possiblySensitive);
				if(mediaFile != null) toSend.setMedia(mediaFile);
				if(inReplyToStatusId != 0) toSend.setInReplyToStatusId(inReplyToStatusId);
				twitter.updateStatus(toSend);
			} catch (TwitterException e) {
				Log.e(TAG, "Twitter Exception while posting: " + e.getMessage());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result){
			// Boolean.TRUE.equals turns a null result into false, so the listener always gets a
			// plain boolean.
			if(listener != null) listener.onResult(Boolean.TRUE.equals(result));
		}
	}

	private interface ResultListener {
		void onResult(boolean success);
	}

	/**
	 * Asks for a request token tied to the callback URL, so the sign-in page later redirects to
	 * the URL that onPageStarted watches for; failure yields null.
	 */
	private static class OauthAsyncTask extends AsyncTask<Void, Void, RequestToken> {
		private final Twitter twitter;
		private final String callbackUrl;
		private final OauthListener listener;

		OauthAsyncTask(Twitter twitter, String callbackUrl, OauthListener listener) {
			this.twitter = twitter;
			this.callbackUrl = callbackUrl;
			this.listener = listener;
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return twitter.getOAuthRequestToken(callbackUrl);
			} catch (TwitterException e) {
				Log.e(TAG, "Exception while starting authentication: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(RequestToken requestToken){
			if(listener != null) listener.onOauthResult(requestToken);
		}
	}

	private interface OauthListener {
		void onOauthResult(RequestToken requestToken);
	}
}
