/*
 * Runs sign-in and sync end to end against a local ToodledoServer started for each test from
 * sample JSON, with the app pointed at it through the "toodledo.api.url" system property.
 * SyncManagerShadow.runSyncs(true) lets requested syncs actually run, and waitForSyncs blocks
 * until they finish, so every sync request is followed by a wait before any assertion. signIn()
 * creates the account through StartApp.signIn and keeps it in mAccount, which sync(), change() and
 * the inserts then use. Local state is written with insert() and change() and read with column(),
 * all through the provider's UriHelper URIs. Server state is changed and read through mRemote, the
 * server-side account.
 */
package miroza.todo.toodledo.sync;

import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.StartApp;
import miroza.todo.toodledo.SyncManagerShadow;
import miroza.todo.toodledo.TestData;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;
import miroza.todo.toodledo.provider.Toodledo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import toodledo.server.ToodledoAccount;
import toodledo.server.ToodledoServer;

/** Sign-in and sync against the Toodledo server replacement, and the rules the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndSyncTest {

	/**
	 * Started afresh before each test and stopped after it.
	 */
	private ToodledoServer mServer;
	/**
	 * The server's account; tests change its records to simulate web edits and read them to check
	 * uploads.
	 */
	private ToodledoAccount mRemote;
	/**
	 * Set only by signIn(), so every test that syncs calls signIn() first.
	 */
	private Account mAccount;

	@Before
	public void startServer() throws Exception {
		// The server starts from the sample data file, and its base URL is handed to the app
		// through the system property.
		mServer = ToodledoServer.start(0, "stubs/toodledo/server/sample-data.json");
		mRemote = mServer.getAccount();
		System.setProperty("toodledo.api.url", mServer.getBaseUrl());
		SyncManagerShadow.runSyncs(true);
	}

	@After
	public void stopServer() throws Exception {
		// a sync still running would write into the next test's provider
		SyncManagerShadow.waitForSyncs();
		// Sync running is switched off only after in-flight syncs finish, then the URL is cleared
		// and the server stopped, in that order.
		SyncManagerShadow.runSyncs(false);
		System.clearProperty("toodledo.api.url");
		mServer.stop();
	}

	@Test
	public void androidsAddAccountSignsInThroughTheWebPage() throws Exception {
		// Android's account manager, which calls the authenticator, holds this permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		Bundle[] result = new Bundle[1];
		// Binds the authenticator service and calls addAccount through its binder interface, as
		// the account manager would. The response stub stores the result in a one-element array,
		// because the anonymous class can only write through a final reference.
		IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(ToodledoAuthenticatorService.class).create().get()
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))).addAccount(new IAccountAuthenticatorResponse.Stub() {
					@Override
					public void onResult(Bundle value) {
						result[0] = value;
					}

					@Override
					public void onRequestContinued() {
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
					}
				}, context().getString(R.string.ACCOUNT_TYPE), null, null, new Bundle());
		Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(ToodledoAuthenticateActivity.class.getName(), intent.getComponent().getClassName());

		// Completing the web sign-in started from that intent stores the account with 32-character
		// access and refresh tokens and a refresh expiry in the future.
		StartApp.signIn(Robolectric.buildActivity(ToodledoAuthenticateActivity.class, intent).setup().get());

		AccountManager am = AccountManager.get(context());
		Account account = am.getAccountsByType(context().getString(R.string.ACCOUNT_TYPE))[0];
		assertEquals("sample@example.com", account.name);
		assertEquals(32, am.getUserData(account, "access_token").length());
		assertEquals(32, am.getUserData(account, "refresh_token").length());
		assertTrue(Long.parseLong(am.getUserData(account, "refresh_token_expiry")) > System.currentTimeMillis());
	}

	/** A denied sign-in signs nobody in and leaves the page open; the page's own answer then signs in. */
	@Test
	public void aDeniedSignInLeavesThePageOpen() throws Exception {
		ToodledoAuthenticateActivity activity = Robolectric.buildActivity(ToodledoAuthenticateActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.web_engine);
		// A redirect carrying error=access_denied is handled by the app (true is returned), so the
		// WebView does not load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "todotoday://toodledo.authorize?error=access_denied"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(0, AccountManager.get(context()).getAccountsByType(context().getString(R.string.ACCOUNT_TYPE)).length);

		// The same open page can still sign in afterwards.
		StartApp.signIn(activity);
		assertEquals(1, AccountManager.get(context()).getAccountsByType(context().getString(R.string.ACCOUNT_TYPE)).length);
	}

	@Test
	public void syncBringsTheServersDataAndTakesLocalChanges() throws Exception {
		signIn();
		ToodledoTaskListActivity activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();
		// Starting the list triggers the first sync. Each list then comes back in _id order, led
		// by its "No …" row.
		SyncManagerShadow.waitForSyncs();
		assertEquals("[No folder, Work, Home, Old projects]", column("folders", "folder_name").toString());
		assertEquals("[No context, Office, Phone]", column("contexts", "context_name").toString());
		assertEquals("[No goal, Get fit, Run a 10k]", column("goals", "goal_name").toString());
		assertEquals("[No location, Office, Gym]", column("locations", "location_name").toString());
		assertEquals("[Packing list, Meeting notes]", column("notes", "note_title").toString());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Advances the main looper two seconds of delayed work, then waits until the adapter shows
		// the four sample tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestData.waitUntil(() -> list.getAdapter().getCount() == 4);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.addAll(TestData.texts(list.getAdapter().getView(i, null, list)));
		}
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Write quarterly report", "Call the plumber", "Morning run", "Renew passport")));

		// sync_state 1 marks rows added here and 4 marks rows deleted here, as the assertions
		// after the refresh show.
		insert("tasks", "account_name", mAccount.name, "task_title", "Added here", "sync_state", 1);
		change("tasks", "task_id", 1001, "task_title", "Edited here");
		// completeTask takes the local _id. The row with task_id 1002 is found by matching
		// positions in two column() lists, which are both ordered by _id.
		Toodledo.completeTask(context(), column("tasks", "_id").get(column("tasks", "task_id").indexOf("1002")));
		change("tasks", "task_id", 1003, "sync_state", 4);
		insert("notes", "account_name", mAccount.name, "note_title", "Note here", "note_text", "", "sync_state", 1);
		change("notes", "note_id", 2001, "note_title", "Note edited here");
		change("notes", "note_id", 2002, "sync_state", 4);
		// A task added on the server only, to be fetched by the refresh.
		mRemote.addTask(new JSONObject().put("title", "Added on the web"));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		SyncManagerShadow.waitForSyncs();

		// After the refresh, every local edit, completion, delete and insert is on the server, and
		// the web task is local.
		assertEquals("Edited here", mRemote.getTask(1001).getString("title"));
		assertTrue(mRemote.getTask(1002).getLong("completed") > 0);
		assertNull(mRemote.getTask(1003));
		assertTrue(titles(mRemote.getTasks()).contains("Added here"));
		assertEquals("Note edited here", mRemote.getNote(2001).getString("title"));
		assertNull(mRemote.getNote(2002));
		assertTrue(titles(mRemote.getNotes()).contains("Note here"));
		assertTrue(column("tasks", "task_title").contains("Added on the web"));
	}

	/** A failed sync notifies until the next good one, which refreshes an expired access token; a lapsed refresh token asks to sign in again, which renews the tokens. */
	@Test
	public void syncErrorsAndTokens() throws Exception {
		signIn();
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The next tasks/get call fails, so the sync fails and one notification is posted.
		mServer.failNextRequest("tasks/get");
		sync(true);
		assertEquals(1, shadowOf(notifications).size());

		AccountManager am = AccountManager.get(context());
		String token = am.getUserData(mAccount, "access_token");
		// An expiry of 0 forces a token refresh. The server also expires its tokens, so the sync
		// works only with a new one, and that good sync clears the notification.
		am.setUserData(mAccount, "access_token_expiry", "0");
		mServer.expireAccessTokens();
		sync(true);
		assertNotEquals(token, am.getUserData(mAccount, "access_token"));
		assertTrue(column("tasks", "task_title").contains("Call the plumber"));
		assertEquals(0, shadowOf(notifications).size());

		// With both expiries at 0, the sync cannot refresh, so it starts the sign-in page with the
		// account's username. Signing in there renews the refresh expiry.
		am.setUserData(mAccount, "access_token_expiry", "0");
		am.setUserData(mAccount, "refresh_token_expiry", "0");
		sync(true);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ToodledoAuthenticateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mAccount.name, next.getStringExtra("username"));
		StartApp.signIn(Robolectric.buildActivity(ToodledoAuthenticateActivity.class, next).setup().get());
		assertNotEquals("0", am.getUserData(mAccount, "refresh_token_expiry"));
	}

	/** Uploads go MAX_RECORDS (2) rows a call; rows deleted here leave only once the server has taken the delete. */
	@Test
	public void uploadsGoInBatchesAndDeletedRowsLeaveOnceAccepted() throws Exception {
		signIn();
		// The first full sync brings tasks 1001–1003 down, so they can be marked deleted here.
		sync(true);
		for (int i = 1; i <= 5; i++) {
			insert("tasks", "account_name", mAccount.name, "task_title", "Task " + i, "sync_state", 1);
		}
		for (int id = 1001; id <= 1003; id++) {
			change("tasks", "task_id", id, "sync_state", 4);
		}
		// Five new tasks at two a call make three add calls (2 + 2 + 1). The failed delete keeps
		// the three rows at state 4 and leaves 1002 on the server.
		mServer.failNextRequest("tasks/delete");
		sync(false);
		assertEquals(3, Collections.frequency(mServer.getCalls(), "/3/tasks/add.php"));
		assertEquals(3, Collections.frequency(column("tasks", "sync_state"), "4"));
		assertEquals("Call the plumber", mRemote.getTask(1002).getString("title"));

		// The next sync retries the deletes. Once they are accepted, the local rows go, leaving
		// two server tasks plus the five uploaded ones, and every local task now has a server id.
		sync(false);
		assertEquals(0, Collections.frequency(column("tasks", "sync_state"), "4"));
		assertEquals(3, Collections.frequency(mServer.getCalls(), "/3/tasks/delete.php"));
		assertNull(mRemote.getTask(1002));
		assertEquals(2 + 5, mRemote.getTasks().size());
		assertFalse(column("tasks", "task_id").contains(null));
	}

	/** An upload-only sync skips the lists, so it leaves their stamp where their last fetch put it. */
	@Test
	public void uploadOnlySyncLeavesTheListsStamp() throws Exception {
		signIn();
		sync(true);
		SharedPreferences stamps = context().getSharedPreferences("sync", Context.MODE_PRIVATE);
		long listsFetched = stamps.getLong(mAccount.name + "_last_account_sync", 0);
		// The sleep ensures that any rewrite of the stamp would store a different time than the
		// one read above.
		Thread.sleep(10);
		Bundle upload = new Bundle();
		upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		ContentResolver.requestSync(mAccount, context().getString(R.string.CONTENT_AUTHORITY), upload);
		SyncManagerShadow.waitForSyncs();
		assertEquals(listsFetched, stamps.getLong(mAccount.name + "_last_account_sync", 0));
	}

	/** A full sync drops the rows the server no longer has, and a local edit newer than the server's copy survives it. */
	@Test
	public void fullSyncPurgesWhatTheServerDroppedAndKeepsNewerLocalEdits() throws Exception {
		signIn();
		sync(true);
		mRemote.deleteTask(1002);
		mRemote.deleteNote(2002);
		mRemote.removeListItem("folders", 103);
		mRemote.editTask(new JSONObject().put("id", 1001).put("title", "Edited on the web"));
		// The local edit's modified_date is set after the web edit, so it is the newer copy and
		// wins on both sides.
		change("tasks", "task_id", 1001, "task_title", "Edited here", "modified_date", System.currentTimeMillis());
		sync(true);
		assertFalse(column("tasks", "task_id").contains("1002"));
		assertEquals("[Packing list]", column("notes", "note_title").toString());
		assertEquals("[No folder, Work, Home]", column("folders", "folder_name").toString());
		assertEquals("Edited here", mRemote.getTask(1001).getString("title"));
		assertTrue(column("tasks", "task_title").contains("Edited here"));
	}

	private void signIn() throws Exception {
		// The first account of the app's type is the one just signed in.
		StartApp.signIn(Robolectric.buildActivity(ToodledoAuthenticateActivity.class).setup().get());
		mAccount = AccountManager.get(context()).getAccountsByType(context().getString(R.string.ACCOUNT_TYPE))[0];
	}

	private void sync(boolean full) throws Exception {
		Bundle extras = new Bundle();
		// "full" is put only for a full sync; otherwise the extras stay empty.
		if (full) {
			extras.putBoolean("full", true);
		}
		ContentResolver.requestSync(mAccount, context().getString(R.string.CONTENT_AUTHORITY), extras);
		SyncManagerShadow.waitForSyncs();
	}

	/**
	 * Arguments come in name/value pairs, each value stored as text, and every row whose idColumn
	 * equals id is updated.
	 */
	private void change(String table, String idColumn, long id, Object... namesAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
		}
		context().getContentResolver().update(new UriHelper(context()).getContentUri(table), values, idColumn + " = ?",
				new String[] {String.valueOf(id)});
	}

	private static List<String> titles(List<JSONObject> items) {
		List<String> titles = new ArrayList<String>();
		for (JSONObject item : items) {
			// optString gives an empty string for an item without a title.
			titles.add(item.optString("title"));
		}
		return titles;
	}

	private List<String> column(String table, String column) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = context().getContentResolver().query(new UriHelper(context()).getContentUri(table),
				new String[] {column}, null, null, "_id");
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}
}
