/*
 * Covers three start-up cases. With an account and tasks, the list shows them and starts no other
 * activity. With an account but no tasks, a full sync is requested. With no account, the sign-in
 * activity opens.
 */
package miroza.todo.toodledo.activity;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.sync.ToodledoAuthenticateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The app's start. */
@RunWith(RobolectricTestRunner.class)
public class TaskListStartTest {

	@Test
	public void listShowsTheTasksOfTheAccount() {
		addAccount("me@example.com");
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk");
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob");

		ToodledoTaskListActivity activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits for the background loader to fill the list before its rows are read.
		TestData.waitUntil(() -> list.getAdapter().getCount() == 2);

		List<String> shown = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Gathers every visible text of every row, so the check depends neither on row order
			// nor on where the title sits within a row.
			shown.addAll(TestData.texts(adapter.getView(i, null, list)));
		}
		assertTrue(shown.toString(), shown.contains("Buy milk") && shown.contains("Call Bob"));
		// With an account present, no other activity such as sign-in may be started.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withAnAccountAndNoTasksAFullSyncIsRequested() {
		Account account = addAccount("me@example.com");
		Robolectric.buildActivity(ToodledoTaskListActivity.class).setup();
		// The sync authority is given literally here; syncRequests counts the requests made for
		// this account.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "miroza.todo.toodledo");
		assertEquals(1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean("full"));
	}

	@Test
	public void withNoAccountTheSignInScreenOpens() {
		ToodledoTaskListActivity activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ToodledoAuthenticateActivity.class.getName(), next.getComponent().getClassName());
	}
}
