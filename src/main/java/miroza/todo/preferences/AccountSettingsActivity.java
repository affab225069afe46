package miroza.todo.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.R;
import miroza.todo.TodoToday;

public class AccountSettingsActivity extends  SherlockPreferenceActivity {
	private static final String TAG = "AccountSettingsActivity";
	
	/** Client should pass account name to get account setting **/ 
	protected static final String KEY_ACCOUNT_NAME = "accountName";
	
	/** Key to the default account preferences. */
	protected static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";

	protected Account mAccount = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		
		// Requires extras holding KEY_ACCOUNT_NAME, naming an account of ACCOUNT_TYPE. Without
		// extras this throws, and mAccount is used below as if it were always found.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String accountName = bundle.getString(KEY_ACCOUNT_NAME);
		
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
		
		for (Account account : accounts) {
			if (account.name.equals(accountName)) {
				mAccount = account;
			}
		}
		
		/* Build main PreferenceScreen */
		PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory authenticationGroup = new PreferenceCategory(this);
		authenticationGroup.setTitle(R.string.account_settings);
		preferenceScreen.addPreference(authenticationGroup);
			
		/* Sync Account Preference. */
		CheckBoxPreference accountPref = new CheckBoxPreference(this);
		accountPref.setTitle(accountName);
		accountPref.setSummaryOn(R.string.background_sync_enabled);
		accountPref.setSummaryOff(R.string.background_sync_disabled);
		// Not persisted. The checked state is the system auto-sync flag for this account and
		// authority, read fresh each time the screen is built.
		accountPref.setPersistent(false);
		
		// Init checkBox based on mAccount.sync status
		accountPref.setChecked(ContentResolver.getSyncAutomatically(mAccount, getString(R.string.CONTENT_AUTHORITY)));		
		accountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isEnabled = (Boolean) newValue;

		        // Enable or disable auto sync.
				ContentResolver.setSyncAutomatically(mAccount, getString(R.string.CONTENT_AUTHORITY), isEnabled);
				
				// Set disabled on related sync frequency menu
				ListPreference syncFrequencyPref = (ListPreference) findPreference("pref_sync_frequency_"+mAccount.name);
				syncFrequencyPref.setEnabled(isEnabled);
				syncFrequencyPref.setSummary(isEnabled ? syncFrequencyPref.getEntry() : getString(R.string.sync_interval_manual));

				// Return the new acceptance state so its saved.
		        return true;
			}
		});
		
		ListPreference syncFrequencyPref = new ListPreference(this);
		// The key carries the account name, so each account keeps its own frequency in shared
		// preferences. The default "3600" is in seconds, that is one hour.
		String syncFrequencyPrefKey = "pref_sync_frequency_"+mAccount.name;
		syncFrequencyPref.setKey(syncFrequencyPrefKey);
		syncFrequencyPref.setTitle(R.string.sync_frequency);
		syncFrequencyPref.setDefaultValue("3600");
		if (Build.VERSION.SDK_INT >= 14) {
			syncFrequencyPref.setSummary("%s");
		}
		syncFrequencyPref.setEntries(R.array.syncIntervalArray);
		syncFrequencyPref.setEntryValues(R.array.syncIntervalValues);
		syncFrequencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String authority = getString(R.string.CONTENT_AUTHORITY);
				int frequencyInSeconds = Integer.parseInt((String) newValue);

                // Values are seconds taken from syncIntervalValues and must parse as integers. 0
                // means manual, so only the periodic sync is removed. Otherwise the old schedule
                // is removed before the new period is added; for example, "7200" leaves a single
                // two-hourly sync.
                if (frequencyInSeconds == 0) {
                	ContentResolver.removePeriodicSync(mAccount, authority, new Bundle());
                } else {
        			ContentResolver.removePeriodicSync(mAccount, authority, new Bundle());
                    ContentResolver.addPeriodicSync(mAccount, authority, new Bundle(), frequencyInSeconds);
                }
				
				ListPreference lp = (ListPreference) preference;
				// The value is set before getEntry is read, so the summary shows the newly chosen
				// label rather than the previous one.
				lp.setValue((String) newValue);
				lp.setSummary(lp.getEntry());
				
				// Return the new acceptance state so its saved.
		        return true;
			}
		});
		// Disable if checkbox is unselected.
		syncFrequencyPref.setEnabled(accountPref.isChecked());
		
		/* Password update Preference. */
		Preference passwordPref = buildUpdatePasswordPreference(mAccount);
		
		/* DefaultBox. */
		Preference defaultAccountNamePref = new Preference(this);
		defaultAccountNamePref.setKey(KEY_DEFAULT_ACCOUNT);
		CheckBoxPreference defaultAccountPref = new CheckBoxPreference(this);
		defaultAccountPref.setTitle(R.string.default_account);
		defaultAccountPref.setPersistent(false);
		String defaultAccountName = getPreferenceManager().getSharedPreferences().getString(KEY_DEFAULT_ACCOUNT, null);
		defaultAccountPref.setChecked(mAccount.name.equals(defaultAccountName));
		// Only a non-default account can be ticked. The current default is shown checked and
		// disabled, so the default changes only by ticking another account or by removal.
		defaultAccountPref.setEnabled(!mAccount.name.equals(defaultAccountName));
		defaultAccountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if ((Boolean)newValue) {
					SharedPreferences.Editor editor;
					editor = getPreferenceManager().getSharedPreferences().edit();
					editor.putString(KEY_DEFAULT_ACCOUNT, mAccount.name);
					editor.commit();
				}
				
				// Returning the new value rejects unticking. Ticking writes the account name
				// synchronously with commit before the box updates.
				return (Boolean)newValue;
			}
		});
		
		authenticationGroup.addPreference(accountPref);
		authenticationGroup.addPreference(syncFrequencyPref);
		authenticationGroup.addPreference(passwordPref);
		authenticationGroup.addPreference(defaultAccountPref);

		// The subclass hook runs after the account category is built and before the screen is set,
		// so anything it adds appears below that category.
		onCreateAddPreferences(this, preferenceScreen, mAccount);
		
		setPreferenceScreen(preferenceScreen);
	}
	
	/** Client devs can override this method to add preference, if needed. **/
	protected void onCreateAddPreferences(final Context context, final PreferenceScreen preferenceScreen, final Account account) {
		// Override me
	}
	
	protected Preference buildUpdatePasswordPreference(final Account account) {
		Preference passwordPref = new Preference(this);
		passwordPref.setTitle(R.string.change_password);
		if (Build.VERSION.SDK_INT >= 11) {
			passwordPref.setLayoutResource(R.layout.preference);
		}
		
		// Show Authenticate Activity on SingleTap
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setClass(this, getAuthenticateActivityClass());
		intent.putExtra("username", account.name);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		passwordPref.setIntent(intent);
		return passwordPref;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.account_settings_fragment_options_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean handled = true;
	    switch (item.getItemId()) {		    
	    case android.R.id.home:
	    	// Respond to the action bar's Up/Home button
    		Intent intent = new Intent(this, TodoToday.getTaskListActivityClass(this));
    		// CLEAR_TOP returns to an existing task list instance in this task, finishing the
    		// activities above it, instead of stacking a new one.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		break;
	    case R.id.menu_remove_account:
	        AccountManager am = AccountManager.get(this);
	        // The callback runs on the handler created here on the UI thread, so it can update
	        // preferences and finish the activity.
	        am.removeAccount(mAccount, new AccountManagerCallback<Boolean>() {
                /** Callback called when the account removal has completed. */
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					// A removal that failed or was cancelled leaves the account, its default and this screen
					try {
						if (!future.getResult())
							return;
					} catch (Exception e) {
						return;
					}
					onRemoveAccount(mAccount);
					finishActivity();
				}
	        }, new Handler());
	        break;
	    default:
	    	handled = super.onOptionsItemSelected(item);
	    	break;
	    }

	    return handled;
	}

	private void finishActivity() {
		finish();
	}

	/** Returns the authenticate Activity class, that local devs can overwrite.
	 * 
	 * @return Activity Class named by the AUTHENTICATE_ACTIVITY resource, or null if not found.
	 */
	protected Class<?> getAuthenticateActivityClass() {
		Class<?> activityClass = null;
		// The resource must hold a fully qualified class name. If the class cannot be loaded, the
		// stack trace is printed and null is returned.
		try {
			activityClass = Class.forName(getString(R.string.AUTHENTICATE_ACTIVITY));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return activityClass;
	}
	
	protected void onRemoveAccount(final Account removedAccount) {
		// Check if removed account is the default account.
		String defaultAccountName = getPreferenceManager().getSharedPreferences().getString(KEY_DEFAULT_ACCOUNT, null);
		// Only removing the default account changes the stored default. The replacement is the
		// first account of the app's type with a different name. With none left the key is
		// removed, and there is no default.
		if (removedAccount.name.equals(defaultAccountName)) {
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			
			// Retrieve the new default account
	        AccountManager am = AccountManager.get(this);
	        Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
	        String newDefaultAccountName = null;
	        for (Account account : accounts) {
	            if (!account.name.equals(removedAccount.name)) {
	            	newDefaultAccountName = account.name;
	            	break;
	            }
	        }
			
			if (newDefaultAccountName == null) {
				editor.remove(KEY_DEFAULT_ACCOUNT);
			} else {
				editor.putString(KEY_DEFAULT_ACCOUNT, newDefaultAccountName);
			}
			
			editor.commit();
		}
	}
}
