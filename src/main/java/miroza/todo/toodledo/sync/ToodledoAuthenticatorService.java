/*
 * Exposes the account authenticator to the Android account framework. onBind hands out the binder
 * of a single, lazily created ToodledoAccountAuthenticator. Its add-account and update-credentials
 * calls pass through to the base class, and its sign-in activity is ToodledoAuthenticateActivity.
 */
package miroza.todo.toodledo.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import miroza.todo.sync.AccountAuthenticatorBase;

@SuppressLint("Registered")
public class ToodledoAuthenticatorService extends Service {

	private final static String KEY_ACCESS_TOKEN = "access_token";
	private final static String KEY_ACCESS_TOKEN_EXPIRY = "access_token_expiry";
	private final static String KEY_REFRESH_TOKEN = "refresh_token";
	private final static String KEY_REFRESH_TOKEN_EXPIRY = "refresh_token_expiry";
	private final static String KEY_SESSION_REQUEST_COUNT="request_count";
	
	private final static String TAG = ToodledoAuthenticatorService.class.getSimpleName();
	
	/**
	 * Static, so every instance of this service in the process shares one authenticator, built
	 * with the context of the service whose onBind first runs.
	 */
	private static ToodledoAccountAuthenticator sAccountAuthenticator = null;
	
	private ToodledoAccountAuthenticator getAuthenticator() {
		if (sAccountAuthenticator==null) {
			sAccountAuthenticator=new ToodledoAccountAuthenticator(this);
		}
		return sAccountAuthenticator;
	}
	
    @Override
    public IBinder onBind(Intent intent) {
    	IBinder ret = null;
        // Binds only for the authenticator action; any other action gets a null binder.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
        	ret = getAuthenticator().getIBinder();
        return ret;
    }
    
    private static class ToodledoAccountAuthenticator extends AccountAuthenticatorBase {
    	
    	private static final String TAG=ToodledoAccountAuthenticator.class.getSimpleName();
    	
		public ToodledoAccountAuthenticator(Context context) {
			super(context);
		}

		@Override
		protected Class<?> getAuthenticateActivityClass() {
			return ToodledoAuthenticateActivity.class;
		}

		/**
		 * Always returns null, so no auth token is handed out through the account framework;
		 * sign-in stores its tokens in the account user data instead.
		 */
		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response,Account account, String authTokenType, Bundle options)
				throws NetworkErrorException {
			return null;
		}

		/**
		 * Passes the request to the base class unchanged, as updateCredentials below does.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
				throws NetworkErrorException {
			return super.addAccount(response, accountType, authTokenType,
					requiredFeatures, options);
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options)
				throws NetworkErrorException {
			return super.updateCredentials(response, account, authTokenType,options);
		}
    }
}
