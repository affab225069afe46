package miroza.todo.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.R;
import miroza.todo.TodoToday;

public class SettingsActivity extends  SherlockPreferenceActivity {
	private static final String TAG = "SettingsActivity";

	/** Client should pass account name to get account setting **/ 
	protected static final String KEY_ACCOUNT_NAME = "accountName";
	
	/**
	 * Kept as a field so addAccountPreferences can empty and refill it later; it must exist before
	 * that method first runs.
	 */
	private PreferenceCategory mCategory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/* Build main PreferenceScreen */
		PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);

		/* Accounts category */
		mCategory = new PreferenceCategory(this);
		mCategory.setTitle(R.string.accounts);
		preferenceScreen.addPreference(mCategory);
		
		// onResume runs right after onCreate, so the list is built twice on first start; removeAll
		// in addAccountPreferences keeps that from duplicating entries.
		addAccountPreferences(this);
		
		/* Task settings category */
		PreferenceCategory taskCategory = new PreferenceCategory(this);
		taskCategory.setKey("category_task_settings");
		taskCategory.setTitle(R.string.task_settings);
		preferenceScreen.addPreference(taskCategory);
		
		/* How many days to show at top */
		ListPreference daysAtTopPref = new ListPreference(this);
		daysAtTopPref.setKey("pref_days_at_top");
		daysAtTopPref.setTitle(R.string.days_to_show_at_top);
		// On API 14 and up, "%s" makes ListPreference show the current entry as its summary. Below
		// that, the summary stays empty until LabelChangeListerner sets it after a change.
		if (Build.VERSION.SDK_INT >= 14) {
			daysAtTopPref.setSummary("%s");
		}
		// A default value is only written when the key has no stored value yet.
		daysAtTopPref.setDefaultValue("6");
		daysAtTopPref.setEntries(R.array.daysAtTopArray);
		daysAtTopPref.setEntryValues(R.array.daysAtTopValues);
		daysAtTopPref.setOnPreferenceChangeListener(new LabelChangeListerner());
		taskCategory.addPreference(daysAtTopPref);
		
		/* What day does the week start on */
		ListPreference weekStartsOnPref = new ListPreference(this);
		weekStartsOnPref.setKey("pref_week_starts_on");			
		weekStartsOnPref.setTitle(R.string.week_starts_on);
		weekStartsOnPref.setEntries(R.array.weekStartsOnArray);
		weekStartsOnPref.setEntryValues(R.array.weekStartsOnValues);
		weekStartsOnPref.setDefaultValue("-1");
		weekStartsOnPref.setOnPreferenceChangeListener(new LabelChangeListerner());
		if (Build.VERSION.SDK_INT >= 14) {
			weekStartsOnPref.setSummary("%s");
		}
		taskCategory.addPreference(weekStartsOnPref);
		
		/* Preference to auto-assign new tasks */
		if (getResources().getBoolean(R.bool.supports_assigntask)) {
			CheckBoxPreference autoAssignPref = new CheckBoxPreference(this);
			autoAssignPref.setKey("pref_assignment_default");
			autoAssignPref.setTitle(R.string.auto_assign_new_tasks);
			autoAssignPref.setSummaryOn(R.string.assign_new_tasks_to_current_user);
			autoAssignPref.setSummaryOff(R.string.default_new_tasks_to_unassigned);
			
			taskCategory.addPreference(autoAssignPref);
		}
			
	
		/* Notification settings category */
		PreferenceCategory notificationCategory = new PreferenceCategory(this);
		notificationCategory.setKey("notification_task_settings");
		notificationCategory.setTitle(R.string.notification_settings);
		preferenceScreen.addPreference(notificationCategory);
		
		/* Notification for tasks due Today */
		ListPreference dueTodayNotificationPref = new ListPreference(this);
		dueTodayNotificationPref.setKey("pref_notification_due_today");
		dueTodayNotificationPref.setTitle(R.string.notification_due_today_summary);
		dueTodayNotificationPref.setEntries(R.array.notificationOptionArray);
		dueTodayNotificationPref.setEntryValues(R.array.notificationOptionValues);
		dueTodayNotificationPref.setDefaultValue("update");
		if (Build.VERSION.SDK_INT >= 14) {
			dueTodayNotificationPref.setSummary("%s");
		}
		dueTodayNotificationPref.setOnPreferenceChangeListener(new LabelChangeListerner());
		notificationCategory.addPreference(dueTodayNotificationPref);
		
		// The screen must be set first, because addPreferencesFromResource appends the XML
		// preferences to the current screen's root.
		setPreferenceScreen(preferenceScreen);

		// Add About information
		addPreferencesFromResource(R.xml.about_preferences);
	}

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		// Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Respond to the action bar's Up/Home button
    		Intent intent = new Intent(this, TodoToday.getTaskListActivityClass(this));
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		break;
        case R.id.menu_add_account:
        	// Reuses the intent variable declared in the home case, since both cases share one
        	// switch scope.
        	intent = new Intent(this, TodoToday.getAuthenticateActivityClass(this));
        	startActivity(intent);
        	break;
        default:
        	handled = super.onOptionsItemSelected(item);
        	break;
        }
        
        return handled;
    } 
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getSupportMenuInflater().inflate(R.menu.settings_fragment_options_menu, menu);
		
		return true;
	}

	/**
	 *  Adds Accounts logged in this device to SettingsActivity's preferenceScreen
	 * @param context
	 */
	protected void addAccountPreferences(final Context context) {
		/* List each accounts as it's own Preference, so actions can be taken on
		 * individual account. */

		// remove all previous added accounts and re-add them (again).
		mCategory.removeAll();

		// Any exception while reading accounts or building entries is swallowed. The category then
		// keeps only the entries added before the failure, possibly none.
		try {
			AccountManager am = AccountManager.get(context);		
			Account[] accounts = am.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));

			for (Account account : accounts) {
				Preference pref = new Preference(context);
				pref.setTitle(account.name);
				if (Build.VERSION.SDK_INT >= 14) { 
					pref.setLayoutResource(R.layout.preference);
				}

				// Show account preference activity for selected account.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(context, TodoToday.getAccountSettingsActivityClass(this));
				// The data URI carries the account name, so each entry's intent differs.
				// AccountSettingsActivity reads the name from its own extra key, which has the
				// same value, "accountName".
				intent.setData(Uri.parse("preference://account_sync_settings/"+account.name));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(KEY_ACCOUNT_NAME, account.name);
				pref.setIntent(intent);
				mCategory.addPreference(pref);
			}
		} catch (Exception ignore) {
			// Ignore
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        
        // re-add accounts after resuming
        addAccountPreferences(this);
    }
    
    private class LabelChangeListerner implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The cast holds because this listener is attached only to ListPreferences. setValue
			// stores the choice before the summary is read, so getEntry returns the label for the
			// new value. For example, choosing "6" for days at top shows the matching entry from
			// daysAtTopArray.
			ListPreference lp = (ListPreference) preference;
			lp.setValue((String) newValue);
			lp.setSummary(lp.getEntry());
			// Return the new acceptance state so its saved.
	        return true;
		}
    }

}
