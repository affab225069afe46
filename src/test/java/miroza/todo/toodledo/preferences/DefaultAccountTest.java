/*
 * Checks how the app keeps the stored "defaultAccount" preference pointing at a usable account as
 * the task list starts, as the task editor opens and as accounts are removed. Each test adds
 * accounts, seeds or changes the preference and each account's automatic sync, drives the real
 * activities under Robolectric, then reads the preference back. The tests and the activities share
 * one store, the default preferences of the test context, so a value seeded here is what the
 * activity sees, and what it writes is what the assertions read.
 */
package miroza.todo.toodledo.preferences;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import miroza.todo.toodledo.R;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The choice of the default account on the list's start, in the task editor and on removal. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAccountTest {

	/**
	 * Default preferences of the test context; the activities write the default account here, so
	 * the tests both seed and read it through this field.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

	@Test
	public void listStartKeepsTheDefaultOnAnAccountThatSyncs() {
		Account a = addAccount("a@example.com");
		Account b = addAccount("b@example.com");
		String authority = context().getString(R.string.CONTENT_AUTHORITY);

		// With no default stored, starting the list picks the first added account, and both
		// accounts are left syncing automatically.
		Robolectric.buildActivity(ToodledoTaskListActivity.class).setup();
		assertTrue(ContentResolver.getSyncAutomatically(a, authority) && ContentResolver.getSyncAutomatically(b, authority));
		assertEquals("a@example.com", prefs.getString("defaultAccount", null));

		prefs.edit().putString("defaultAccount", "b@example.com").commit();
		// The stored default now names an account whose automatic sync is off.
		ContentResolver.setSyncAutomatically(b, authority, false);
		Robolectric.buildActivity(ToodledoTaskListActivity.class).setup();
		// The list's start moves the default to the account that still syncs, and it does not turn
		// sync back on for the one it left.
		assertEquals("a@example.com", prefs.getString("defaultAccount", null));
		assertEquals(false, ContentResolver.getSyncAutomatically(b, authority));

		// Once no account syncs, there is nothing better to move to, so the stored default stays
		// on the second account.
		ContentResolver.setSyncAutomatically(a, authority, false);
		prefs.edit().putString("defaultAccount", "b@example.com").commit();
		Robolectric.buildActivity(ToodledoTaskListActivity.class).setup();
		assertEquals("b@example.com", prefs.getString("defaultAccount", null));
	}

	@Test
	public void newTaskTakesTheStoredDefaultOrTheFirstAccount() {
		// With no account on the device, the editor finishes at once.
		assertTrue(Robolectric.buildActivity(ToodledoTaskDetailsActivity.class).setup().get().isFinishing());
		addAccount("a@example.com");
		addAccount("b@example.com");
		prefs.edit().putString("defaultAccount", "b@example.com").commit();
		// A stored default that names an existing account is left as it is.
		Robolectric.buildActivity(ToodledoTaskDetailsActivity.class).setup();
		assertEquals("b@example.com", prefs.getString("defaultAccount", null));

		// A default naming an account that is not on the device falls back to the first added
		// account.
		prefs.edit().putString("defaultAccount", "gone@example.com").commit();
		Robolectric.buildActivity(ToodledoTaskDetailsActivity.class).setup();
		assertEquals("a@example.com", prefs.getString("defaultAccount", null));
	}

	@Test
	public void removingTheDefaultAccountMovesTheDefaultToAnotherOfTheAppsAccounts() {
		// An account of a different type is added first, so the test shows that only the app's own
		// accounts can become the new default.
		shadowOf(AccountManager.get(context())).addAccount(new Account("someone@example.com", "com.example.other"));
		addAccount("a@example.com");
		addAccount("b@example.com");
		addAccount("c@example.com");
		prefs.edit().putString("defaultAccount", "b@example.com").commit();
		// Removing an account that is not the default leaves the default alone.
		remove("a@example.com");
		assertEquals("b@example.com", prefs.getString("defaultAccount", null));
		// Removing the default moves it to the remaining app account, not to the foreign one added
		// earlier.
		remove("b@example.com");
		assertEquals("c@example.com", prefs.getString("defaultAccount", null));
		remove("c@example.com");
		// With no app account left, the key is removed rather than set to the foreign account.
		assertFalse(prefs.contains("defaultAccount"));
	}

	/** Removes the account from its account settings' menu. */
	private static void remove(String name) {
		// The account screen finds its account through the "accountName" extra.
		Intent intent = new Intent(context(), ToodledoAccountSettingsActivity.class).putExtra("accountName", name);
		Activity screen = Robolectric.buildActivity(ToodledoAccountSettingsActivity.class, intent).setup().get();
		shadowOf(screen).clickMenuItem(R.id.menu_remove_account);
		// Runs what the removal left queued on the main looper, so its effects are in place before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
