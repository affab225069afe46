package miroza.todo.toodledo.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import miroza.todo.sync.TaskApiException;
import miroza.todo.sync.WebAuthenticateActivityBase;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoAuthenticateActivity extends WebAuthenticateActivityBase {

	/**
	 * Keys of the account user data written after sign-in; every value is stored as a string, so
	 * the expiry times and the request count pass through String.valueOf.
	 */
	private final static String KEY_ACCESS_TOKEN = "access_token";
	private final static String KEY_ACCESS_TOKEN_EXPIRY = "access_token_expiry";
	private final static String KEY_REFRESH_TOKEN = "refresh_token";
	private final static String KEY_REFRESH_TOKEN_EXPIRY = "refresh_token_expiry";
	private final static String KEY_SESSION_REQUEST_COUNT="request_count";
	
	private static String TAG = ToodledoAuthenticateActivity.class.getSimpleName();
	/** Random state of the sign-in page last loaded; only its callback is taken */
	private String mState;
	
    /**
     * Returns null when both fields are filled and the account lookup does not throw, and
     * otherwise returns the error. Empty fields give the localized invalid-credentials error
     * without any network call. The user's last-sync state is reset only after a lookup that
     * succeeds.
     */
    @Override
    protected TaskApiException onAuthenticateUser() {
        TaskApiException err=null;
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        if ((!TextUtils.isEmpty(username)) && (!TextUtils.isEmpty(password))) {

            try {
                ToodledoApi api = new ToodledoApi(true);
                api.toodledoAccoutLookup(username, password);
                Toodledo.resetLastSync(this, username);
            } catch (TaskApiException e) {
                err=e;
            }
            
        } else {
        	err=new TaskApiException(getString(R.string.username_or_password_is_invalid));
        }
        return err;
    }

    @Override
    protected String getWebAuthenticationUrl() throws TaskApiException {
        // 130 random bits written in base 32 give at most 26 characters. Calling this again
        // replaces mState, so a callback from an earlier page no longer matches.
        mState = new BigInteger(130, new SecureRandom()).toString(32);
        return ToodledoApi.getAuthorizationUrl(mState);
    }
    
	@Override
	protected WebViewClient initializeWebViewClient() {
		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				// Only redirects to this scheme are handled here; the load is stopped and true
				// returned, so the WebView does not try to open the custom scheme itself.
				if (url.startsWith("todotoday://toodledo.authorize")) {
					view.stopLoading();
					ret=true;
					final String code;
					URI uri;
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						Log.e(TAG, e.getMessage());
						// An unparsable callback URL is logged and nothing else happens.
						return false;
					}
					// query is expected as "code=...&state=..."
					String response=uri.getQuery();
					// a denied sign-in returns no code
					if (response == null || !response.startsWith("code=") || response.indexOf('&') < 0)
						return ret;
					// With "code=abc&state=xyz", '&' is at index 8, so the code is "abc"
					// (characters 5 to 7). The state check below reads from index 15, just past
					// "&state=", giving "xyz".
					code = response.substring(5, response.indexOf('&'));
					// only the answer to the page loaded here signs in
					if (!response.substring(response.indexOf('&')+7).equals(mState))
						return ret;
					// The token exchange and account lookup run off the main thread because they
					// make network calls; code is final so this anonymous task can capture it.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							ToodledoApi api = new ToodledoApi(true);
							try {
								JSONObject resp = api.getNewAccessToken("authorization_code",code);
								ToodledoApi.ToodledoSessionKey sessionKey=new ToodledoApi.ToodledoSessionKey();
								sessionKey.access_token=resp.getString("access_token");
								// Both expiry times are computed locally as the current clock plus
								// fixed lifetimes from ToodledoApi; no expiry is read from the
								// response.
								sessionKey.access_token_expiry = System.currentTimeMillis() + ToodledoApi.ACCESS_TOKEN_EXPIRY;
								sessionKey.scope = resp.getString("scope");
								String refresh_token = resp.getString("refresh_token");
								long refresh_token_expiry = System.currentTimeMillis() + ToodledoApi.REFERSH_TOKEN_EXPIRY;
								// The new access token is set on the api before toodledoGetAccount
								// is called. The returned email becomes the account name, so
								// signing in again with the same email reaches the same account.
								api.setSessionKey(sessionKey);
								String accountName = api.toodledoGetAccount().getString("email");
								AccountManager am = AccountManager.get(mContext);
								Account account = new Account(accountName,getString(R.string.ACCOUNT_TYPE));
								Bundle userData=new Bundle();
								userData.putString(KEY_ACCESS_TOKEN, sessionKey.access_token);
								userData.putString(KEY_ACCESS_TOKEN_EXPIRY, String.valueOf(sessionKey.access_token_expiry));
								userData.putString(KEY_REFRESH_TOKEN, refresh_token);
								userData.putString(KEY_REFRESH_TOKEN_EXPIRY,String.valueOf(refresh_token_expiry));
								// A fresh session starts with its request count at
								// ToodledoApi.MAX_SESSION_REQUESTS.
								userData.putString(KEY_SESSION_REQUEST_COUNT,String.valueOf(ToodledoApi.MAX_SESSION_REQUESTS));
				                if (!am.addAccountExplicitly(account, null, userData)) {
				                	// An account that signs in again takes the new tokens
				                	for (String key : userData.keySet())
				                		am.setUserData(account, key, userData.getString(key));
				                }
				                finish();
							} catch (TaskApiException e) {
								// A failed exchange or a response missing a field is only logged:
								// the activity stays open and no account data is written.
								Log.e(TAG, String.valueOf(e.getMessage()));
							} catch (JSONException e) {
								Log.e(TAG, e.getMessage());
							}
							return null;
						}
					}.execute();
				} else {
					// Any other URL is loaded into the same WebView, keeping the sign-in pages
					// inside it.
					view.loadUrl(url);
				}
				return ret;
			}
		};
		return client;
	}
}
