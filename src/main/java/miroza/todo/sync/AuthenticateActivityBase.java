package miroza.todo.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import miroza.todo.R;

/**
 * Shared login screen. Subclasses check the credentials and may set mAuthToken and mAuthTokenType
 * for storage after success.
 */
public abstract class AuthenticateActivityBase extends SherlockActivity {

	protected AccountManager mAccountManager;
	protected ProgressDialog mLoadingDialog;
	protected boolean mRequestNewAccount = false;
	protected String mAuthToken = null;
	protected String mAuthTokenType = null;

	/**
	 * Runs on a background thread from doInBackground, so it must not touch views. Return null on
	 * success, or the error to show.
	 */
	protected abstract TaskApiException onAuthenticateUser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Main view
		setContentView(R.layout.activity_authenticate);

		// Set title
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.app_name_short); // Only show
																	 // short title
																	 // from here
			getSupportActionBar().setSubtitle("for " + getString(R.string.app_service));
		}

		// Remember account manager
		mAccountManager = AccountManager.get(this);

		// Remember if a new account should be requested
		String username = getIntent().getStringExtra("username");
		// Only a missing extra means a new account. An empty string still takes the update path,
		// but the username field stays editable.
		mRequestNewAccount = (username == null);

		// If username is known and a different credential is needed fill in and
		// disable
		// changing of account
		if (!TextUtils.isEmpty(username)) {
			EditText usernameView = (EditText) findViewById(R.id.username);
			usernameView.setText(username);
			usernameView.setEnabled(false);
		}

		// Enable links
		enableLinksInView((TextView) findViewById(R.id.authapi_help));
		enableLinksInView((TextView) findViewById(R.id.authapi_forgot_password));

		// Button handler
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hide keyboard
				hideSoftKeyboard(v);

				// Authenticate user
				new AsyncAuthenticateAction().execute();
			}
		});
	}

	/**
	 * Make clicking on of web links (<a href="wheatever">text</a>) work properly
	 */
	private void enableLinksInView(TextView view) {
		MovementMethod m = view.getMovementMethod();
		// Replaces the movement method only when it is not already a link one.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	protected class AsyncAuthenticateAction extends AsyncTask<Void, Void, TaskApiException> {

		@Override
		protected void onPreExecute() {
			// Inform user of authentication in progress
			mLoadingDialog = ProgressDialog.show(AuthenticateActivityBase.this, "", getString(R.string.authenticating), true); //$NON-NLS-1$
		}

		@Override
		protected TaskApiException doInBackground(Void... params) {
			return onAuthenticateUser();
		}

		@Override
		protected void onPostExecute(TaskApiException result) {
			dismissLoadingDialog();
			// A null result is the success signal from onAuthenticateUser.
			if (result == null) {
				// Successfully authenticated user

				// Collect user information
				String accountName = ((EditText) findViewById(R.id.username)).getText().toString();
				String accountPassword = ((EditText) findViewById(R.id.password)).getText().toString();
				boolean accountCreated = false;
				final Account account = new Account(accountName, getString(R.string.ACCOUNT_TYPE));

				if (mRequestNewAccount) {
					// Creating the account on the device and setting the auth
					// token we got
					Bundle userdata = new Bundle();
					if (mAuthToken != null) {
						userdata.putString(AccountManager.KEY_AUTHTOKEN, mAuthToken);
						userdata.putString(AccountManager.KEY_AUTH_TOKEN_LABEL, mAuthTokenType);
					}
					// Returns false if the account already exists or cannot be added. In that case
					// the response and onAccountCreated are skipped, but sync is still configured.
					accountCreated = mAccountManager.addAccountExplicitly(account, accountPassword, userdata);
					// Register the account for sync
					ContentResolver.setIsSyncable(account, getString(R.string.CONTENT_AUTHORITY), 1);
					ContentResolver.setSyncAutomatically(account, getString(R.string.CONTENT_AUTHORITY), true);
					enableAutoSync(account);
				} else {
					// Updating the existing account with the new password and auth
					// token
					mAccountManager.setPassword(account, accountPassword);
					if (mAuthToken != null)
						mAccountManager.setAuthToken(account, mAuthTokenType, mAuthToken);
				}

				// Handle specific callback
				Bundle result_data = getIntent().getExtras();
				// The authenticator response is answered only when a new account was actually
				// created.
				if ((result_data != null) && (accountCreated)) {
					// Notify account manager
					final AccountAuthenticatorResponse response = result_data.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
					Bundle res = new Bundle();
					res.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					res.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					res.putString(AccountManager.KEY_AUTHTOKEN, mAuthToken);
					response.onResult(res);
				}

				// Call extended handler
				if (accountCreated)
					onAccountCreated(account, result_data);

				// Set result and finish activity
				setResult(RESULT_OK);
				finish();
			} else
				showErrorMessageDialog(result.getMessage());
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void enableAutoSync(Account account) {
		// Periodic sync needs API 8, matching the TargetApi annotation.
		if (android.os.Build.VERSION.SDK_INT > 7) {
			// Get sync frequency from preferences
			int frequency = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_sync_frequency", "3600"));

			// Enable background sync
			String authority = getString(R.string.CONTENT_AUTHORITY);
			// Drops any schedule with the same extras so only the new period remains.
			ContentResolver.removePeriodicSync(account, authority, new Bundle());
			ContentResolver.addPeriodicSync(account, authority, new Bundle(), frequency);
		}
	}

	@Override
	public void onBackPressed() {
		// dismissLoadingDialog also catches the null case, but skipping the call avoids a thrown
		// exception.
		if (mLoadingDialog != null)
			dismissLoadingDialog();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Swallows any failure, including a null dialog or one whose window is already gone.
	 */
	public void dismissLoadingDialog() {
		// Hack to avoid potential force close and memory leak
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Callback to handle the account created event
	 * 
	 * @param account
	 * @param result_data
	 */
	protected void onAccountCreated(Account account, Bundle result_data) {
		// By default: do nothing
		// Overide and specifiy any actions to take when an account is created
	}

	/**
	 * Shows an SDK-compatible error message
	 */
	protected void showErrorMessageDialog(String message) {
		showMessageDialog(getString(R.string.error), message);
	}

	protected void showMessageDialog(String title, String message) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing, just let the message disappear
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle(title);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setOwnerActivity(this);
		alert.show();
	}

	protected void hideSoftKeyboard(View view) {
		// Hide keyboard if it was shown for entering password
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
