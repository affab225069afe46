/*
 * Drives the settings screens the way a user would: through the rows of their preference ListView,
 * their dialogs and their menus, plus the broadcast Android sends when the device's accounts
 * change. A row is found by its exact title with position(); click() taps it, and choose() also
 * picks an entry in the dialog that opens and returns the row's summary. That lets each test check
 * both the stored preference value and the label shown. Effects outside the screens are read back
 * through the content provider with accountNames(), through the sync preferences and
 * ContentResolver sync state, and through the date pickers with datePickerWeekStarts().
 */
package miroza.todo.toodledo.preferences;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import miroza.todo.preferences.AccountSettingsActivity;
import miroza.todo.preferences.SettingsActivity;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskDetailsActivity;
import miroza.todo.toodledo.sync.ToodledoAuthenticateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** The settings screen, one account's settings, and accounts changed on the device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The tables seeded in the account-change test. Each table's id column is its name minus the
	 * last letter plus "_id", for example "collaborators" becomes "collaborator_id".
	 */
	private static final String[] TABLES = { "tasks", "notes", "folders", "contexts", "goals", "locations", "collaborators" };

	/** The settings screen, reached from the list's menu. */
	@Test
	public void settingsListAccountsAndStoreChoicesWithLabels() {
		addAccount("me@example.com");
		// Before any choice is made, all three date pickers (the list's bar and the editor's start
		// and due fields) start the week on the locale's first day.
		assertEquals(Collections.nCopies(3, Calendar.getInstance().getFirstDayOfWeek()), datePickerWeekStarts());
		SettingsActivity settings = openSettings();
		ListView list = list(settings);

		// Tapping an account's row starts that account's settings screen, with the account name
		// carried in "accountName".
		click(list, "me@example.com");
		Intent account = shadowOf(settings).getNextStartedActivity();
		assertEquals(ToodledoAccountSettingsActivity.class.getName(), account.getComponent().getClassName());
		assertEquals("me@example.com", account.getStringExtra("accountName"));

		shadowOf(settings).clickMenuItem(R.id.menu_add_account);
		assertEquals(ToodledoAuthenticateActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Each choose call returns the row's new label. The preferences below show that the stored
		// value is the entry's index as text for the first two rows, and "off" for the
		// notification row.
		assertEquals("Today and tomorrow", choose(list, settings.getString(R.string.days_to_show_at_top), 1));
		assertEquals("Monday", choose(list, settings.getString(R.string.week_starts_on), 2));
		assertEquals("Off", choose(list, settings.getString(R.string.notification_due_today_summary), 0));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("1", prefs.getString("pref_days_at_top", null));
		assertEquals("2", prefs.getString("pref_week_starts_on", null));
		assertEquals("off", prefs.getString("pref_notification_due_today", null));
		// After Monday is picked, every one of the three pickers starts on Calendar.MONDAY, so the
		// setting reaches both the list and the editor.
		assertEquals(Collections.nCopies(3, Calendar.MONDAY), datePickerWeekStarts());

		// The texts of every row's view are gathered so the About row's title and its version
		// summary can be found wherever they sit.
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.addAll(TestData.texts(list.getAdapter().getView(i, null, list)));
		}
		assertTrue(shown.toString(), shown.contains("About") && shown.contains("Version 1.0"));
	}

	/** One account's settings, opened from the settings screen. */
	@Test
	public void accountSettingsSetSyncDefaultPasswordAndRemoveTheAccount() {
		Account other = addAccount("other@example.com");
		Account me = addAccount("me@example.com");
		// Both accounts get tasks, one of them also gets a note, and both get a sync stamp, so
		// removal can be shown to clear only the removed account's rows and stamps.
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk");
		insert("tasks", "account_name", "other@example.com", "task_id", 2, "task_title", "Call Bob");
		insert("notes", "account_name", "me@example.com", "note_id", 1, "title", "Idea");
		SharedPreferences stamps = context().getSharedPreferences("sync", Context.MODE_PRIVATE);
		stamps.edit().putLong("me@example.com_last_task_sync", 5).putLong("other@example.com_last_task_sync", 5).commit();

		SettingsActivity settings = openSettings();
		click(list(settings), "me@example.com");
		// The account screen is built from the intent the settings screen started, so it gets the
		// same "accountName" extra.
		AccountSettingsActivity screen = Robolectric.buildActivity(
				ToodledoAccountSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = list(screen);
		String authority = screen.getString(R.string.CONTENT_AUTHORITY);

		// The row titled with the account name toggles automatic sync. The first tap leaves it off
		// and the frequency reads "Manual"; the second tap turns it back on.
		click(list, "me@example.com");
		assertFalse(ContentResolver.getSyncAutomatically(me, authority));
		Preference frequency = (Preference) list.getAdapter().getItem(position(list, screen.getString(R.string.sync_frequency)));
		assertEquals("Manual", String.valueOf(frequency.getSummary()));
		click(list, "me@example.com");
		assertTrue(ContentResolver.getSyncAutomatically(me, authority));

		// Entry 3, "Every day", registers exactly one periodic sync of 86400 seconds (24 × 60 ×
		// 60); entry 0, "Manual", removes it again.
		assertEquals("Every day", choose(list, screen.getString(R.string.sync_frequency), 3));
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(me, authority);
		assertEquals(1, syncs.size());
		assertEquals(86400, syncs.get(0).period);
		assertEquals("Manual", choose(list, screen.getString(R.string.sync_frequency), 0));
		assertEquals(0, ContentResolver.getPeriodicSyncs(me, authority).size());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// The first added account became the default when the list started; the "Default account"
		// row moves it to this account.
		assertEquals("other@example.com", prefs.getString("defaultAccount", null));
		click(list, screen.getString(R.string.default_account));
		assertEquals("me@example.com", prefs.getString("defaultAccount", null));

		// "Change password" opens the sign-in screen with the account name in "username".
		click(list, screen.getString(R.string.change_password));
		Intent password = shadowOf(screen).getNextStartedActivity();
		assertEquals(ToodledoAuthenticateActivity.class.getName(), password.getComponent().getClassName());
		assertEquals("me@example.com", password.getStringExtra("username"));

		shadowOf(screen).clickMenuItem(R.id.menu_remove_account);
		// Lets the removal's queued work finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(other), Arrays.asList(AccountManager.get(screen).getAccountsByType(other.type)));
		// Querying the tasks, accounts and notes tables returns the other account's name twice,
		// from its task and its accounts row; the removed account's task, note and accounts row
		// are all gone.
		assertEquals(Arrays.asList("other@example.com", "other@example.com"), accountNames("tasks", "accounts", "notes"));
		assertFalse(stamps.contains("me@example.com_last_task_sync"));
		assertTrue(stamps.contains("other@example.com_last_task_sync"));
		assertEquals("other@example.com", prefs.getString("defaultAccount", null));
		assertTrue(screen.isFinishing());
	}

	/** The device's accounts changed. */
	@Test
	public void goneAccountsLoseTheirDataAndNewOnesAreSynced() {
		Account kept = addAccount("kept@example.com");
		Account gone = addAccount("gone@example.com");
		for (String table : TABLES) {
			// For example "goals" gives "goal_id"; every table gets id 7 for both accounts.
			String id = table.substring(0, table.length() - 1) + "_id";
			insert(table, "account_name", "gone@example.com", id, 7);
			insert(table, "account_name", "kept@example.com", id, 7);
		}
		SharedPreferences stamps = context().getSharedPreferences("sync", Context.MODE_PRIVATE);
		stamps.edit().putLong("gone@example.com_last_account_sync", 5).putLong("gone@example.com_last_note_sync", 5).commit();
		AccountManager am = AccountManager.get(context());
		// The device's accounts are changed directly, not through the app, so only the broadcast
		// below can tell the app about the removed, added and foreign accounts.
		am.removeAccountExplicitly(gone);
		Account added = new Account("new@example.com", kept.type);
		shadowOf(am).addAccount(added);
		Account foreign = new Account("someone@example.com", "com.example.other");
		shadowOf(am).addAccount(foreign);

		// The account-change broadcast is sent, and the main looper is idled so the app's handling
		// has run before the checks.
		context().sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();

		// Only the kept account survives, in the accounts table and in every seeded table, and all
		// of the gone account's stamps are cleared.
		assertEquals(Arrays.asList("kept@example.com"), accountNames("accounts"));
		assertEquals(Collections.nCopies(TABLES.length, "kept@example.com"), accountNames(TABLES));
		assertTrue(stamps.getAll().isEmpty());
		String authority = context().getString(R.string.CONTENT_AUTHORITY);
		// The newly added app account gets one sync request, marked manual and expedited.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(added, authority);
		assertEquals(1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
		// Passing false makes getStatus return null when no sync was ever requested, so neither
		// the kept account nor the foreign account was synced.
		assertEquals(null, ShadowContentResolver.getStatus(kept, authority, false));
		assertEquals(null, ShadowContentResolver.getStatus(foreign, authority, false));
	}

	/**
	 * Opens settings as a user does, from the list's menu, and builds the settings activity from
	 * the intent the list started.
	 */
	private static SettingsActivity openSettings() {
		ToodledoTaskListActivity tasks = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		shadowOf(tasks).clickMenuItem(R.id.menu_settings);
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
	}

	/** The first day of the week of the new-task bar's date picker, then the editor's start and due date pickers. */
	private static List<Integer> datePickerWeekStarts() {
		// Collects three values in a fixed order: the picker from the list's date helper, then the
		// editor's start-date picker, then its due-date picker.
		ToodledoTaskListActivity tasks = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		List<Integer> days = new ArrayList<Integer>();
		tasks.findViewById(R.id.date_helper).performClick();
		days.add(shownDatePicker(tasks).getFirstDayOfWeek());
		// The editor is built from the intent that the "add task" menu item started.
		shadowOf(tasks).clickMenuItem(R.id.menu_add_task);
		FragmentActivity editor = Robolectric.buildActivity(ToodledoTaskDetailsActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
		for (int field : new int[] { R.id.edit_start_date, R.id.edit_due_date }) {
			editor.findViewById(field).performClick();
			days.add(shownDatePicker(editor).getFirstDayOfWeek());
		}
		return days;
	}

	private static DatePickerDialog shownDatePicker(FragmentActivity activity) {
		// Idling lets the dialog fragment's transaction commit, so the lookup by the "dialog" tag
		// finds it. The picker is dismissed before it is returned; the caller only reads its first
		// day of the week.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		picker.dismiss();
		return picker;
	}

	private static ListView list(Activity activity) {
		// android.R.id.list is the standard id of a preference screen's ListView.
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The account names of the rows left in the tables. */
	private static List<String> accountNames(String... tables) {
		List<String> names = new ArrayList<String>();
		for (String table : tables) {
			// Each table is queried through its UriHelper content URI for account_name only, with
			// no filter. The names are appended table after table, in the order of the arguments.
			Cursor c = context().getContentResolver().query(new UriHelper(context()).getContentUri(table),
					new String[] { "account_name" }, null, null, null);
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			c.close();
		}
		return names;
	}

	/** Taps the row titled {@code title}, picks entry {@code index} in its dialog, returns the row's summary. */
	private static String choose(ListView list, String title, int index) {
		// The row is tapped first, so the dialog it opens is the latest one, and index selects the
		// entry in that dialog.
		Preference pref = click(list, title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		// The dialog posts its dismiss to its window's view, which Robolectric never attaches.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The summary is read after idling, so it already shows the label of the picked entry.
		return String.valueOf(pref.getSummary());
	}

	private static Preference click(ListView list, String title) {
		int i = position(list, title);
		ListAdapter adapter = list.getAdapter();
		// The tap passes the row's view, position and id, as a real tap would hand them to the
		// list's item-click listener.
		list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		return (Preference) adapter.getItem(i);
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Titles must match exactly. The first matching row is used, and a missing row throws
			// an AssertionError that names the title.
			if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
