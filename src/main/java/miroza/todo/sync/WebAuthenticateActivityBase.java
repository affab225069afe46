package miroza.todo.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import miroza.todo.R;

/**
 * Login through a web page inside a WebView instead of the username and password form.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class WebAuthenticateActivityBase extends AuthenticateActivityBase {

	protected Context mContext;
	protected WebView mEngine;

	protected class AsyncLoadWebAuthenticationUrl extends AsyncTask<Void, Void, TaskApiException> {
		private TaskApiException mError;

		@Override
		protected void onPreExecute() {
			try {
				// onPreExecute runs on the UI thread, which loadUrl requires. If the URL cannot be
				// built, nothing loads and onPostExecute shows the error.
				mEngine.loadUrl(getWebAuthenticationUrl());
			} catch (TaskApiException e) {
				mError = e;
			}
		}

		@Override
		protected TaskApiException doInBackground(Void... params) {
			return mError;
		}

		@Override
		protected void onPostExecute(TaskApiException result) {
			if (result != null) {
				// Login failed
				getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
				showErrorMessageDialog(result.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent sets up the form layout first, and this call replaces it. The parent's button
		// and field wiring therefore targets views that are no longer shown.
		super.onCreate(savedInstanceState);
		final WebAuthenticateActivityBase base = this;
		mContext = this;

		// Main view
		setContentView(R.layout.activity_authenticateweb);

		// Set title
		setTitle(R.string.app_name);

		// Show progress indicators
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		// Initialize arguments
		mEngine = ((WebView) findViewById(R.id.web_engine));

		// Initialize web engine
		mEngine.setWebViewClient(initializeWebViewClient());
		mEngine.getSettings().setJavaScriptEnabled(true);
		mEngine.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mEngine.requestFocus(View.FOCUS_DOWN);

		// Redirect using web engine
		new AsyncLoadWebAuthenticationUrl().execute();

		// Add a WebChromeClient to handle the progress events
		mEngine.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView engine, int progress) {
				base.setTitle(getString(R.string.loading));
				base.setProgress(progress * 100);
				if (progress == 100)
					base.setTitle(R.string.app_name);

			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back moves through page history only while the web view has focus. Otherwise it leaves
		// the activity.
		if (mEngine.isFocused() && mEngine.canGoBack()) {
			// Let web engine go back one step
			mEngine.goBack();
		} else {
			// Let activity finish
			super.onBackPressed();
			// The parent has already set RESULT_CANCELED and called finish. The cookies are
			// cleared after that.
			clearSessionCookies();

			// Run custom onCancel code
			onCancel();

			// Cancel activity
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	protected void onCancel() {
		// NOP
	}

	@Override
	protected void onStop() {
		// All cookies are cleared on every stop, not only on cancel, so a half-finished web login
		// does not survive.
		clearSessionCookies();
		super.onStop();
	}

	private void clearSessionCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// This removes every cookie in the app's WebView store, not just the login site's cookies.
		cookieManager.removeAllCookie();
	}

	protected WebViewClient initializeWebViewClient() {
		return new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning false after loadUrl keeps each navigation inside this view.
				return false; // Prevent launching default browser application.
			}
		};
	}

	protected abstract String getWebAuthenticationUrl() throws TaskApiException;
}
