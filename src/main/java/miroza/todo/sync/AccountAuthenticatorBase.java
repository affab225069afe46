/*
 * Answers the Android account manager's requests for one account type. Adding an account and
 * updating credentials both return a bundle whose intent opens the subclass's authenticate
 * activity and carries the response object, so that activity can send its result back; an update
 * also names the account. Editing properties throws, confirming credentials and the token label
 * give null, and a feature query always answers false.
 */
package miroza.todo.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator that answers add-account and update-credentials requests with the
 * subclass's authenticate activity.
 */
public abstract class AccountAuthenticatorBase extends AbstractAccountAuthenticator {

	/**
	 * Set once by the constructor and used to build each authenticate intent.
	 */
	protected Context mContext;

	public AccountAuthenticatorBase(Context context) {
		super(context);
		mContext = context;
	}

	protected abstract Class<?> getAuthenticateActivityClass();

	/**
	 * Bundle holding the intent for the authenticate activity. A username extra makes that
	 * activity update the named account instead of creating a new one.
	 */
	private Bundle getAuthenticateIntentBundle(AccountAuthenticatorResponse response, String username) {
		// The target class comes from the subclass, so the intent is built anew on each call
		// rather than kept.
		Intent intent = new Intent(mContext, getAuthenticateActivityClass());
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		if (username != null) {
			intent.putExtra("username", username);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		return getAuthenticateIntentBundle(response, null);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return getAuthenticateIntentBundle(response, account.name);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Callers asking to edit this account type's properties get an exception instead of a
		// bundle.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		// Any feature list, empty or not, is answered false, so no account of this type claims a
		// feature.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
