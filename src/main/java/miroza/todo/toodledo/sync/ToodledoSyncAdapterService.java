/*
 * Syncs one Android account's tasks, notes and lookup lists (locations, contexts, goals, folders)
 * between the local content provider and a remote task service reached through ToodledoApi. onBind
 * hands the framework the binder of one shared adapter. Its onPerformSync gets a session key from
 * AccountManager user data, pushes local creations and deletions, can fetch the lookup lists,
 * fetches remote changes and then pushes local edits. Rows carry sync_state and sync_time: push
 * steps move rows to a *_SYNCING state before reading them, and fetch steps stamp rows with their
 * start time so dbPurgeRecords can drop rows a fetch did not return. Per-account stamps in the
 * "sync" preferences and the server's lastedit/lastdelete times decide which fetches run, so
 * syncFetchAccounts must run first in every pass.
 */
package miroza.todo.toodledo.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import miroza.todo.TodoToday;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.sync.SyncAdapterServiceBase;
import miroza.todo.sync.TaskApiException;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.sync.ToodledoApi.ToodledoSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns
 * its IBinder.
 */

@SuppressLint("Registered")
public class ToodledoSyncAdapterService extends SyncAdapterServiceBase {
	private static final String TAG = "ToodledoSyncAdapterService";

	/**
	 * Thirty seconds in milliseconds, subtracted from stored stamps before they are compared with
	 * server edit times, so an edit made just before the previous stamp is still fetched; a stored
	 * stamp of 1,000,000 gives a cutoff of 970,000.
	 */
	private static final long SYNC_TOLLERANCE = 1000 * 30;
	private static final String SYNC_PREFERENCES = "sync";
	/**
	 * Suffixes appended to account.name, so each account keeps its own stamps in the one
	 * preferences file; a full sync removes the task and note stamps so their fetches start from
	 * zero.
	 */
	private static final String KEY_LAST_ACCOUNT_SYNC = "_last_account_sync";
	private static final String KEY_LAST_TASKS_SYNC = "_last_task_sync";
	private static final String KEY_LAST_NOTES_SYNC = "_last_note_sync";

	/**
	 * AccountManager user-data keys for the session; every value is stored as a string and parsed
	 * back in getAuthToken and OnTokenAcquired.
	 */
	private static final String KEY_SESSION_REQUEST_COUNT = "request_count";
	private static final String KEY_ACCESS_TOKEN_EXPIRY = "access_token_expiry";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN_EXPIRY = "refresh_token_expiry";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	/**
	 * Static, so every bind returns the binder of the same adapter instance; the preferences field
	 * is reassigned on each getSyncAdapter call.
	 */
	private static ToodledoSyncAdapter sSyncAdapter = null;
	private static SharedPreferences sSyncPreferences = null;

	/**
	 * Records sent per API call in the create, update and delete loops; five pending tasks go out
	 * as batches of 2, 2 and 1.
	 */
	private static final int MAX_RECORDS = 2;

	/**
	 * Replaced at the start of every onPerformSync; all sync steps call through it, so none of
	 * them may run before that point.
	 */
	private ToodledoApi mToodledoApi;
	/**
	 * Cutoff for the lookup-list fetches: the stored account stamp minus SYNC_TOLLERANCE, set by
	 * syncFetchAccounts.
	 */
	private long mLastAccountSync = 0;

	/**
	 * Server edit and delete times converted to milliseconds by syncFetchAccounts; the fetch steps
	 * compare them with their cutoffs to decide whether to call the server at all.
	 */
	private long mLastEditTask = 0;
	private long mLastDeleteTask = 0;

	private long mLastEditFolder = 0;
	private long mLastEditContext = 0;
	private long mLastEditGoal = 0;
	private long mLastEditLocation = 0;
	private long mLastEditNotebook = 0;
	private long mLastDeleteNotebook = 0;
	private long mLastEditList;
	private long mLastEditOutline;

	/**
	 * Non-null only while syncUpdateTasks runs; populateTaskValues(Cursor) adds the ids of
	 * completed repeating tasks to it so they can be fetched again.
	 */
	private Set<String> mCompletedRepeatingTasksToRefetch;

	/*
	 * Columns read when uploading tasks
	 */
	private static final String[] TASK_PROJECTION = new String[] {"_id",
						"task_id", "task_title", "tags",
						"folder_id", "context_id", "goal_id",
						"location_id", "parent_id",
						"children_count", "sort_order", "due_date",
						"due_date_mod", "start_date", "due_time",
						"start_time", "reminder", "repeat",
						"repeat_from", "status", "length",
						"priority", "star", "modified_date",
						"completed_date", "added_date", "timer",
						"timer_on", "note", "account_name",
						"sync_state", "sync_time"};

	/**
	 * Columns read when uploading notes; populateNoteValues(Cursor) looks each one up by name, so
	 * a column it reads must stay listed here.
	 */
	private static final String[] NOTE_PROJECTION = new String[] {
						"_id", "note_id",
						"note_title", "note_text",
						"folder_id", "is_private",
						"added_date", "modified_date",
						"account_name", "sync_state",
						"sync_time"};

	/**
	 * Creates the shared adapter on first use and reloads the preferences on every bind, so
	 * sSyncPreferences is set before the framework can call onPerformSync, which reads it without
	 * a null check.
	 */
	private ToodledoSyncAdapter getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new ToodledoSyncAdapter(this);
		}
		sSyncPreferences = getSharedPreferences(SYNC_PREFERENCES,
							Context.MODE_PRIVATE);
		return sSyncAdapter;
	}

	/**
	 * Define a sync adapter for the app. <p/> This class is instantiated in
	 * getSyncAdapter() and does the actual work of performing a sync for this
	 * account. The system calls onPerformSync(),implemented here, to perform a
	 * sync.
	 */
	private class ToodledoSyncAdapter extends AbstractThreadedSyncAdapter {
		/**
		 * Passing true for autoInitialize lets the framework mark an account whose syncable state
		 * is unknown as syncable and request a sync for it.
		 */
		public ToodledoSyncAdapter(Context context) {
			super(context, true);
		}

		/**
		 * The framework calls this on a background thread for each sync request. A
		 * ToodledoSyncException or TaskApiException ends the pass at the failing step and goes to
		 * onSyncError; steps not yet run wait for the next sync.
		 */
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
							ContentProviderClient provider, SyncResult syncResult) {
			// Only the presence of a "full" extra counts; its value is ignored.
			boolean isFullSync = extras.containsKey("full");

			// With the task and note stamps gone, the fetch steps read 0, so their cutoff is
			// -30,000: every edited item is requested and the first-sync purge branch runs.
			if (isFullSync) {
				Editor editor = sSyncPreferences.edit();
				editor.remove(account.name + KEY_LAST_TASKS_SYNC);
				editor.remove(account.name + KEY_LAST_NOTES_SYNC);
				editor.commit();
			}
			try {
				// A new client for every pass; it has no session key until setSessionKey below.
				mToodledoApi = new ToodledoApi(true);

				// A null key means the refresh token is missing or expired: the authentication
				// activity is opened for this account and the pass aborts through the
				// TaskApiException, so no request runs without a session.
				ToodledoSessionKey sessionKey = getAuthToken(account);
				if (sessionKey == null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);

					intent.setClass(getContext(),
										TodoToday.getAuthenticateActivityClass(getContext()));
					intent.putExtra("username", account.name);
					// Required because the activity is started from a service context rather than
					// from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					throw new TaskApiException(
										getString(R.string.account_token_expired) + account.name);
				}
				mToodledoApi.setSessionKey(sessionKey);
				Log.i(TAG, "Syncing " + account.name + " "
									+ extras.toString());

				// Upload syncs are the ones the framework requests after local changes; they skip
				// the lookup-list fetches below.
				boolean isUploadSync = extras
									.containsKey(ContentResolver.SYNC_EXTRAS_UPLOAD);

				// sync objects in order of dependency
				syncFetchAccounts(account);

				// New rows get server ids, and locally deleted rows are removed on the server,
				// before any fetch below runs.
				syncCreateTasks(account);
				syncDeleteTasks(account);
				syncCreateNotes(account);
				syncDeleteNotes(account);
				// Each list fetch also returns early on its own when the server's edit time for
				// that list is older than mLastAccountSync.
				if (!isUploadSync) {
					syncFetchLocations(account);
					syncFetchContexts(account);
					syncFetchGoals(account);
					syncFetchFolders(account);
				} else {
					// The lists were skipped, so their stamp stays at their last fetch
					sSyncPreferences.edit().putLong(account.name + KEY_LAST_ACCOUNT_SYNC,
										mLastAccountSync + SYNC_TOLLERANCE).commit();
				}

				// Fetching before pushing edits matters: the fetch keeps locally UPDATED rows
				// whose modified date is not older than the server's, and syncUpdateTasks then
				// uploads them and stores the reply.
				syncFetchTasks(account);
				syncUpdateTasks(account);

				syncFetchNotes(account);
				syncUpdateNotes(account);

				Log.i(TAG, "Sync for " + account.name + " completed");
				// Reached only when every step above returned without throwing.
				clearSyncError();
			} catch (ToodledoSyncException se) {
				onSyncError(se, account.name);
			} catch (TaskApiException e) {
				onSyncError(e, account.name);
			}
		}

		/**
		 * AccountManagerCallback that reads the bundle of a token request. With KEY_AUTHTOKEN it
		 * builds a session key from the token plus the expiry and request count stored as strings.
		 * With KEY_INTENT it starts that activity and returns. With KEY_ERROR_MESSAGE it reports
		 * the message through onSyncError. Any exception, such as a missing expiry string failing
		 * to parse, is rethrown wrapped in a RuntimeException.
		 */
		private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
			@Override
			public void run(AccountManagerFuture<Bundle> result) {
				// Get the result of the operation from the AccountManagerFuture.
				try {
					Bundle bundle = result.getResult();
					ToodledoSessionKey sessionKey = new ToodledoSessionKey();
					String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
					if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
						sessionKey.access_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
						sessionKey.access_token_expiry =
											Long.valueOf(bundle.getString(KEY_ACCESS_TOKEN_EXPIRY));
						sessionKey.requestCount = Integer.valueOf(bundle
										.getString(KEY_SESSION_REQUEST_COUNT));
					} else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
						Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
						startActivity(intent);
						return;
					} else if (bundle.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
						onSyncError(
											new TaskApiException(bundle.getString(AccountManager.KEY_ERROR_MESSAGE)),
											accountName);
					}
					mToodledoApi.setSessionKey(sessionKey);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		/*
		 * Get the object that allows external processes to call onPerformSync().
		 * The object is created in the base class code when the SyncAdapter
		 * constructors call super()
		 */
		return getSyncAdapter().getSyncAdapterBinder();
	}

	/**
	 * Downloads the account record and writes it as one "accounts" row stamped with this pass's
	 * start. It caches the server's lastedit/lastdelete times in fields for the later steps.
	 * mLastAccountSync is taken from the previous stamp before the stamp is overwritten, so the
	 * list fetches compare against the last pass and not this one.
	 */
	protected void syncFetchAccounts(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();
		// A missing stamp reads 0, giving a cutoff of -30,000, which every non-negative server
		// edit time passes, so all lists are fetched on a first sync.
		mLastAccountSync = sSyncPreferences.getLong(account.name
							+ KEY_LAST_ACCOUNT_SYNC, 0) - SYNC_TOLLERANCE;
		try {
			JSONObject userAccount = mToodledoApi.toodledoGetAccount();
			ContentValues values = new ContentValues();
			values.put("user_id", userAccount.getString("userid"));
			values.put("alias", userAccount.getString("alias"));
			values.put("pro", userAccount.getString("pro"));
			values.put("date_format", userAccount.getString("dateformat"));
			values.put("timezone", userAccount.getString("timezone"));
			values.put("hidemonths", userAccount.getString("hidemonths"));
			values.put("hotlist_priority",
								userAccount.getString("hotlistpriority"));
			values.put("hotlist_duedate",
								userAccount.getString("hotlistduedate"));
			values.put("hotlist_star ",
								userAccount.getString("hotliststar"));
			values.put("hotlist_status ",
								userAccount.getString("hotliststatus"));
			// The server sends seconds; multiplying by 1000 makes the value comparable with
			// System.currentTimeMillis stamps, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
			mLastEditTask = userAccount.getLong("lastedit_task") * 1000;
			values.put("lastedit_task", mLastEditTask);
			mLastDeleteTask = userAccount.getLong("lastdelete_task") * 1000;
			values.put("lastdelete_task", mLastDeleteTask);
			mLastEditFolder = userAccount.getLong("lastedit_folder") * 1000;
			values.put("lastedit_folder", mLastEditFolder);
			mLastEditContext = userAccount.getLong("lastedit_context") * 1000;
			values.put("lastedit_context", mLastEditContext);
			mLastEditGoal = userAccount.getLong("lastedit_goal") * 1000;
			values.put("lastedit_goal", mLastEditGoal);
			mLastEditLocation = userAccount.getLong("lastedit_location") * 1000;
			values.put("lastedit_location", mLastEditLocation);
			mLastEditNotebook = userAccount.getLong("lastedit_note") * 1000;
			values.put("lastedit_notebook", mLastEditNotebook);
			mLastDeleteNotebook = userAccount.getLong("lastdelete_note") * 1000;
			values.put("lastdelete_notebook", mLastDeleteNotebook);
			mLastEditList = userAccount.getLong("lastedit_list") * 1000;
			values.put("lastedit_list", mLastEditList);
			mLastEditOutline = userAccount.getLong("lastedit_outline") * 1000;
			values.put("lastedit_outline", mLastEditOutline);
			values.put("account_name", account.name);
			values.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
			values.put("sync_time", start);

			UriHelper helper = new UriHelper(this);
			getContentResolver().insert(helper.getContentUriNosync("accounts"), values);
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
		// Reached only if the record was parsed and inserted; a JSONException leaves the previous
		// stamp in place.
		Editor edit = sSyncPreferences.edit();
		edit.putLong(account.name + KEY_LAST_ACCOUNT_SYNC, start);
		edit.commit();
	}

	/**
	 * Skips the download when the server's location edit time is older than the cutoff. Otherwise
	 * it bulk-inserts a placeholder row plus one row per server location, all with sync_time =
	 * start. It then purges this account's older location rows, which drops locations no longer on
	 * the server.
	 */
	protected void syncFetchLocations(Account account) throws TaskApiException {
		if (mLastEditLocation < mLastAccountSync) {
			return;
		}
		long start = System.currentTimeMillis();
		try {
			final ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ContentValues value = new ContentValues();
			// Placeholder with id 0 and a localized name; it is re-stamped on every fetch, so the
			// purge below never removes it.
			value.put("location_id", 0);
			value.put("location_name", getString(R.string.no_location));
			value.put("account_name", account.name);
			value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
			value.put("sync_time", start);
			values.add(value);

			JSONArray locations = mToodledoApi.toodledoGetLocations();
			Log.i(TAG, account.name + " fetched " + locations.length() + " locations");
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = locations.getJSONObject(i);
				value = new ContentValues();
				value.put("location_id", location.getInt("id"));
				value.put("location_name", location.getString("name"));
				value.put("description",
									location.getString("description"));
				value.put("lat", location.getString("lat"));
				value.put("lon", location.getString("lon"));
				value.put("account_name", account.name);
				value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
				values.add(value);
				// Still lands in the stored row, because the list holds the same ContentValues
				// object that is modified here.
				value.put("sync_time", start);
			}
			UriHelper helper = new UriHelper(this);
			getContentResolver()
								.bulkInsert(helper.getContentUriNosync("locations"),
													values.toArray(new ContentValues[0]));
			// Runs after the insert, so only rows the server no longer returned keep an older
			// sync_time and are deleted.
			dbPurgeRecords(account, "locations", start);
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/**
	 * Same pattern as syncFetchLocations: skip when unchanged, placeholder id 0, bulk insert
	 * stamped with start, then purge older rows.
	 */
	protected void syncFetchContexts(Account account) throws TaskApiException {
		if (mLastEditContext < mLastAccountSync) {
			return;
		}
		long start = System.currentTimeMillis();
		try {
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ContentValues value = new ContentValues();
			value.put("context_id", 0);
			value.put("context_name", getString(R.string.no_context));
			value.put("account_name", account.name);
			value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
			value.put("sync_time", start);
			values.add(value);

			JSONArray contexts = mToodledoApi.toodledoGetContexts();
			Log.i(TAG, account.name + " fetched " + contexts.length() + " contexts");
			for (int i = 0; i < contexts.length(); i++) {
				JSONObject context = contexts.getJSONObject(i);
				value = new ContentValues();
				value.put("context_id", context.getInt("id"));
				value.put("context_name", context.getString("name"));
				value.put("account_name", account.name);
				value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
				value.put("sync_time", start);
				values.add(value);
			}
			UriHelper helper = new UriHelper(this);
			getContentResolver().bulkInsert(helper.getContentUriNosync("contexts"),
								values.toArray(new ContentValues[0]));
			dbPurgeRecords(account, "contexts", start);
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/**
	 * Same pattern as the other list fetches; the placeholder goal is also given archived = 0.
	 */
	protected void syncFetchGoals(Account account) throws TaskApiException {
		if (mLastEditGoal < mLastAccountSync) {
			return;
		}
		long start = System.currentTimeMillis();
		try {
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ContentValues value = new ContentValues();
			value.put("goal_id", 0);
			value.put("archived", 0);
			value.put("goal_name", getString(R.string.no_goal));
			value.put("account_name", account.name);
			value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
			value.put("sync_time", start);
			values.add(value);

			JSONArray goals = mToodledoApi.toodledoGetGoals();
			Log.i(TAG, account.name + " fetched " + goals.length() + " goals");
			for (int i = 0; i < goals.length(); i++) {
				JSONObject goal = goals.getJSONObject(i);
				value = new ContentValues();
				value.put("goal_id", goal.getInt("id"));
				value.put("goal_name", goal.getString("name"));
				value.put("level", goal.getString("level"));
				value.put("archived", goal.getString("archived"));
				value.put("contributes", goal.getString("contributes"));
				value.put("note", goal.getString("note"));
				value.put("account_name", account.name);
				value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
				value.put("sync_time", start);
				values.add(value);
			}
			UriHelper helper = new UriHelper(this);
			getContentResolver().bulkInsert(helper.getContentUriNosync("goals"),
								values.toArray(new ContentValues[0]));
			dbPurgeRecords(account, "goals", start);
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/**
	 * Same pattern as the other list fetches; the placeholder folder gets archived = 0 and server
	 * folders keep their private, archived and order fields.
	 */
	protected void syncFetchFolders(Account account) throws TaskApiException {
		if (mLastEditFolder < mLastAccountSync) {
			return;
		}
		long start = System.currentTimeMillis();

		try {
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ContentValues value = new ContentValues();
			value.put("folder_id", 0);
			value.put("archived", 0);
			value.put("folder_name", getString(R.string.no_folder));
			value.put("account_name", account.name);
			value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
			value.put("sync_time", start);
			values.add(value);

			JSONArray folders = mToodledoApi.toodledoGetFolders();
			Log.i(TAG, account.name + " fetched " + folders.length() + " folders");
			for (int i = 0; i < folders.length(); i++) {
				JSONObject folder = folders.getJSONObject(i);
				value = new ContentValues();
				value.put("folder_id", folder.getInt("id"));
				value.put("folder_name", folder.getString("name"));
				value.put("private", folder.getString("private"));
				value.put("archived", folder.getString("archived"));
				// The server's "ord" field is stored in the local sort_order column.
				value.put("sort_order", folder.getString("ord"));
				value.put("account_name", account.name);
				value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
				value.put("sync_time", start);
				values.add(value);
			}
			UriHelper helper = new UriHelper(this);
			getContentResolver().bulkInsert(helper.getContentUriNosync("folders"),
								values.toArray(new ContentValues[0]));
			dbPurgeRecords(account, "folders", start);
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/**
	 * Same pattern as the list fetches but with no edit-time check, so each call downloads all
	 * collaborators; the placeholder has id 0 and an empty name, and server ids are stored as
	 * strings.
	 */
	protected void syncFetchCollaborators(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();

		try {
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ContentValues value = new ContentValues();
			value.put("collaborator_id", 0);
			value.put("collaborator_name", "");
			value.put("account_name", account.name);
			value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
			value.put("sync_time", start);
			values.add(value);

			JSONArray collaborators = mToodledoApi.toodledoGetCollaborators();
			Log.i(TAG,
								account.name + " fetched " + collaborators.length() + " collaborators");
			for (int i = 0; i < collaborators.length(); i++) {
				JSONObject collaborator = collaborators.getJSONObject(i);
				value = new ContentValues();
				value.put("collaborator_id",
									collaborator.getString("id"));
				value.put("collaborator_name", collaborator.getString("name"));
				value.put("reassignable",
									collaborator.getString("reassignable"));
				value.put("sharable",
									collaborator.getString("sharable"));
				value.put("account_name", account.name);
				value.put("sync_state", SyncProviderBase.SYNC_STATE_REFRESHED);
				value.put("sync_time", start);
				values.add(value);
			}
			UriHelper helper = new UriHelper(this);
			getContentResolver().bulkInsert(
								helper.getContentUriNosync("collaborators"),
								values.toArray(new ContentValues[0]));
			dbPurgeRecords(account, "collaborators", start);
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/**
	 * Fetches task changes since the stored task stamp minus SYNC_TOLLERANCE. Changed tasks are
	 * written unless a pending local edit is at least as new, and completed tasks are queued for
	 * local deletion. Deleted tasks are fetched on later syncs; on a first or full sync, stale
	 * rows are purged instead. Queued ids are deleted, then the start time becomes the new stamp.
	 */
	protected void syncFetchTasks(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();

		long oldLastSync = sSyncPreferences.getLong(account.name + KEY_LAST_TASKS_SYNC, 0);
		long last_sync = oldLastSync;

		try {
			last_sync = last_sync - SYNC_TOLLERANCE;
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ArrayList<String> deletedTasks = new ArrayList<String>();
			// check local modified date before updating
			if (mLastEditTask >= last_sync) {
				UriHelper helper = new UriHelper(this);
				Uri localTaskUri = helper.getContentUri("tasks");
				Cursor cursor = getContentResolver().query(localTaskUri,
									new String[] {"task_id", "modified_date"},
									"sync_state = ? and account_name = ?",
									new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED), account.name},
									null);

				// Only rows with a pending local edit (state UPDATED) for this account go in this
				// map; other ids read 0 below, so any remote version replaces them.
				Map<String, Long> modifiedDates = new HashMap<String, Long>();
				for (boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor
									.moveToNext()) {
					modifiedDates.put(cursor.getString(0), cursor.getLong(1));
				}
				cursor.close();

				JSONArray tasks = mToodledoApi.toodledoGetTasks(last_sync);
				// One entry of the reply is a summary object carrying "total", hence the minus one
				// in the count and the skip inside the loop.
				Log.i(TAG, account.name + " fetched " + (tasks.length() - 1)
									+ " new and updated tasks");
				for (int i = 0; i < tasks.length(); i++) {
					JSONObject task = tasks.getJSONObject(i);
					if (task.has("total")) {
						continue;
					}
					String id = task.getString("id");
					// A completed task is removed locally rather than stored, so this local list
					// holds only open tasks.
					if (task.getInt("completed") > 0) {
						deletedTasks.add(id);
					} else {
						long localModified = modifiedDates.containsKey(id) ? modifiedDates.get(id) : 0;
						long remoteModified = task.getLong("modified") * 1000;
						if (localModified < remoteModified) {
							values.add(populateTaskValues(account, task, SyncProviderBase.SYNC_STATE_REFRESHED,
												start));
						}
					}
				}

				// Rows go in with state REFRESHED and sync_time = start, which keeps them out of
				// the purge below.
				getContentResolver().bulkInsert(helper.getContentUriNosync("tasks"),
									values.toArray(new ContentValues[0]));
			}
			if (mLastDeleteTask >= last_sync) {
				// The cutoff is above zero only if a stamp was stored; with no stamp it is -30,000
				// and the purge branch runs instead of the deleted-task request.
				if (last_sync > 0) { // not first sync
					JSONArray deletedObjects = mToodledoApi.toodledoGetDeletedTasks(last_sync);
					Log.i(TAG,
										account.name + " fetched " + (deletedObjects.length() - 1)
															+ " deleted tasks");
					for (int i = 0; i < deletedObjects.length(); i++) {
						JSONObject object = deletedObjects.getJSONObject(i);
						// The reply carries a summary entry with "num", which is skipped, hence
						// the minus one in the logged count.
						if (object.has("num")) {
							continue;
						}
						deletedTasks.add(object.getString("id"));
					}
				} else {
					// Deletes rows older than start that carry no pending NEW or UPDATED change,
					// i.e. tasks the fetch above did not return.
					dbPurgeRecords(account, "tasks", start);
				}
			}
			// Runs after both phases, so completed tasks and server deletions are removed one row
			// at a time, matched on account and server id.
			for (String id : deletedTasks) {
				UriHelper helper = new UriHelper(this);
				getContentResolver().delete(helper.getContentUriNosync("tasks"),
									"account_name = ? and task_id = ?",
									new String[] {account.name, id});
			}
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
		// Saved only when no JSONException occurred, so a failed fetch repeats from the old stamp
		// next time.
		Editor edit = sSyncPreferences.edit();
		edit.putLong(account.name + KEY_LAST_TASKS_SYNC, start);
		edit.commit();
	}

	/**
	 * Same flow as syncFetchTasks, with two differences: notes have no completed state, so every
	 * changed note is compared by modified date, and server deletions are applied inside the
	 * non-first-sync branch.
	 */
	protected void syncFetchNotes(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();

		long oldLastSync = sSyncPreferences.getLong(account.name + KEY_LAST_NOTES_SYNC, 0);
		long last_sync = oldLastSync;

		try {
			last_sync = last_sync - SYNC_TOLLERANCE;
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ArrayList<String> deletedNotes = new ArrayList<String>();
			// check local modified date before updating
			if (mLastEditNotebook >= last_sync) {
				UriHelper helper = new UriHelper(this);
				Uri localNoteUri = helper.getContentUri("notes");
				Cursor cursor = getContentResolver().query(localNoteUri,
									new String[] {"note_id", "modified_date"},
									"sync_state = ? and account_name = ?",
									new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED), account.name},
									null);

				Map<String, Long> modifiedDates = new HashMap<String, Long>();
				for (boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor
									.moveToNext()) {
					modifiedDates.put(cursor.getString(0), cursor.getLong(1));
				}
				cursor.close();

				JSONArray notes = mToodledoApi.toodledoGetNotes(last_sync);
				Log.i(TAG, account.name + " fetched " + (notes.length() - 1)
									+ " new and updated notes");
				for (int i = 0; i < notes.length(); i++) {
					JSONObject note = notes.getJSONObject(i);
					if (note.has("total")) {
						continue;
					}
					String id = note.getString("id");
					// Notes without a pending local edit read 0 here, so any remote version
					// replaces them.
					long localModified = modifiedDates.containsKey(id) ? modifiedDates.get(id) : 0;
					long remoteModified = note.getLong("modified") * 1000;
					if (localModified < remoteModified) {
						values.add(populateNoteValues(account, note, SyncProviderBase.SYNC_STATE_REFRESHED,
											start));
					}
				}

				getContentResolver().bulkInsert(helper.getContentUriNosync("notes"),
									values.toArray(new ContentValues[0]));
			}
			if (mLastDeleteNotebook >= last_sync) {
				if (last_sync > 0) { // not first sync
					JSONArray deletedObjects = mToodledoApi.toodledoGetDeletedNotes(last_sync);
					Log.i(TAG,
										account.name + " fetched " + (deletedObjects.length() - 1)
															+ " deleted notes");
					for (int i = 0; i < deletedObjects.length(); i++) {
						JSONObject object = deletedObjects.getJSONObject(i);
						if (object.has("num")) {
							continue;
						}
						deletedNotes.add(object.getString("id"));
					}
					for (String id : deletedNotes) {
						UriHelper helper = new UriHelper(this);
						getContentResolver().delete(helper.getContentUriNosync("notes"),
											"account_name = ? and note_id = ?",
											new String[] {account.name, id});
					}
				} else {
					// As for tasks: notes not re-stamped with start and carrying no pending NEW or
					// UPDATED change are deleted.
					dbPurgeRecords(account, "notes", start);
				}
			}
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
		Editor edit = sSyncPreferences.edit();
		edit.putLong(account.name + KEY_LAST_NOTES_SYNC, start);
		edit.commit();
	}

	/**
	 * Converts a server note to a local row. Seconds become milliseconds by appending "000" to the
	 * string, e.g. "1700" becomes "1700000". Unlike the task variant, it requires every field and
	 * throws JSONException if one is missing.
	 */
	private ContentValues populateNoteValues(Account account, JSONObject note,
						int syncState, long start) throws JSONException {
		ContentValues value;
		value = new ContentValues();
		value.put("note_id", note.getInt("id"));
		value.put("note_title", note.getString("title"));
		value.put("note_text", note.getString("text"));
		value.put("folder_id", note.getInt("folder"));
		value.put("is_private", note.getInt("private"));
		value.put("modified_date",
							note.getString("modified") + "000");
		value.put("added_date", note.getString("added") + "000");
		value.put("account_name", account.name);
		value.put("sync_state", syncState);
		value.put("sync_time", start);
		return value;
	}

	/**
	 * Converts a server task to a local row and puts only the keys present in the JSON. When the
	 * row is used with update(), columns the reply omits keep their local values. Dates and times
	 * get "000" appended to turn seconds into milliseconds, e.g. "1234567890" becomes
	 * "1234567890000". completed_date is copied without that suffix.
	 */
	private ContentValues populateTaskValues(Account account, JSONObject task, int syncState,
						long start) throws JSONException {
		ContentValues value = new ContentValues();
		value.put("task_id", task.getString("id"));
		value.put("task_title", task.getString("title"));
		if (task.has("tag")) {
			value.put("tags", task.getString("tag"));
		}
		if (task.has("folder")) {
			value.put("folder_id", task.getString("folder"));
		}
		if (task.has("context")) {
			value.put("context_id", task.getString("context"));
		}
		if (task.has("goal")) {
			value.put("goal_id", task.getString("goal"));
		}
		if (task.has("location")) {
			value.put("location_id", task.getString("location"));
		}
		if (task.has("parent")) {
			value.put("parent_id", task.getString("parent"));
		}
		if (task.has("children")) {
			value.put("children_count", task.getString("children"));
		}
		if (task.has("order")) {
			value.put("sort_order", task.getString("order"));
		}
		if (task.has("duedate")) {
			value.put("due_date", task.getString("duedate") + "000");
		}
		if (task.has("duedatemod")) {
			value.put("due_date_mod", task.getString("duedatemod"));
		}
		if (task.has("startdate")) {
			value.put("start_date", task.getString("startdate") + "000");
		}
		if (task.has("duetime")) {
			value.put("due_time", task.getString("duetime") + "000");
		}
		if (task.has("starttime")) {
			value.put("start_time", task.getString("starttime") + "000");
		}
		if (task.has("remind")) {
			value.put("reminder", task.getString("remind"));
		}
		if (task.has("repeat")) {
			value.put("repeat", task.getString("repeat"));
		}
		if (task.has("repeatfrom")) {
			value.put("repeat_from", task.getString("repeatfrom"));
		}
		if (task.has("status")) {
			value.put("status", task.getString("status"));
		}
		if (task.has("length")) {
			value.put("length", task.getString("length"));
		}
		if (task.has("priority")) {
			value.put("priority", task.getString("priority"));
		}
		if (task.has("star")) {
			value.put("star", task.getString("star"));
		}
		if (task.has("modified")) {
			value.put("modified_date",
								task.getString("modified") + "000");
		}
		if (task.has("completed")) {
			value.put("completed_date", task.getString("completed"));
		}
		if (task.has("added")) {
			value.put("added_date", task.getString("added") + "000");
		}
		if (task.has("timer")) {
			value.put("timer", task.getString("timer"));
		}
		if (task.has("timeron")) {
			value.put("timer_on", task.getString("timeron"));
		}
		if (task.has("note")) {
			value.put("note", task.getString("note"));
		}
		if (task.has("shared")) {
			value.put("is_shared", task.getString("shared"));
		}
		if (task.has("sharedowner")) {
			value.put("shared_owner_id", task.getString("sharedowner"));
		}
		if (task.has("sharedwith")) {
			value.put("shared_with_ids", task.getString("sharedwith"));
		}
		if (task.has("addedby")) {
			value.put("addedby_id", task.getString("addedby"));
		}
		value.put("account_name", account.name);
		value.put("sync_state", syncState);
		value.put("sync_time", start);
		return value;
	}

	/**
	 * Builds the upload JSON for the cursor's current row, dividing millisecond columns by 1000 to
	 * send seconds, e.g. 1,234,567,890,000 becomes 1,234,567,890. completed is sent as stored. A
	 * completed repeating task gets "reschedule" and is recorded for a later refetch.
	 */
	private JSONObject populateTaskValues(Cursor cursor) throws JSONException {
		JSONObject task = new JSONObject();
		String id = cursor.getString(cursor.getColumnIndex("task_id"));
		task.put("id", id);
		task.put("title", cursor.getString(cursor.getColumnIndex("task_title")));
		task.put("tag", cursor.getString(cursor.getColumnIndex("tags")));
		task.put("folder", cursor.getString(cursor.getColumnIndex("folder_id")));
		task.put("context", cursor.getString(cursor.getColumnIndex("context_id")));
		task.put("goal", cursor.getString(cursor.getColumnIndex("goal_id")));
		task.put("location", cursor.getString(cursor.getColumnIndex("location_id")));
		task.put("parent", cursor.getString(cursor.getColumnIndex("parent_id")));
		task.put("children", cursor.getString(cursor.getColumnIndex("children_count")));
		task.put("order", cursor.getString(cursor.getColumnIndex("sort_order")));
		task.put("duedate", cursor.getLong(cursor.getColumnIndex("due_date")) / 1000);
		task.put("duedatemod", cursor.getString(cursor.getColumnIndex("due_date_mod")));
		task.put("startdate", cursor.getLong(cursor.getColumnIndex("start_date")) / 1000);
		task.put("duetime", cursor.getLong(cursor.getColumnIndex("due_time")) / 1000);
		task.put("starttime", cursor.getLong(cursor.getColumnIndex("start_time")) / 1000);
		task.put("remind", cursor.getString(cursor.getColumnIndex("reminder")));
		String repeat = cursor.getString(cursor.getColumnIndex("repeat"));
		task.put("repeat", repeat);
		task.put("repeatfrom", cursor.getString(cursor.getColumnIndex("repeat_from")));
		task.put("status", cursor.getString(cursor.getColumnIndex("status")));
		task.put("length", cursor.getString(cursor.getColumnIndex("length")));
		task.put("priority", cursor.getString(cursor.getColumnIndex("priority")));
		task.put("star", cursor.getString(cursor.getColumnIndex("star")));
		task.put("modified", cursor.getLong(cursor.getColumnIndex("modified_date")) / 1000);
		String completed = cursor.getString(cursor.getColumnIndex("completed_date"));
		task.put("completed", completed);
		// The set exists only during syncUpdateTasks, so tasks sent by syncCreateTasks never carry
		// "reschedule"; a completed value of "0" or an empty repeat also skips it.
		if (completed != null && !completed.equals("0") && !TextUtils.isEmpty(repeat) && mCompletedRepeatingTasksToRefetch != null) {
			// to get new due date after completing recurring-task
			task.put("reschedule", 1);
			mCompletedRepeatingTasksToRefetch.add(id);
		}
		task.put("added", cursor.getLong(cursor.getColumnIndex("added_date")) / 1000);
		task.put("timer", cursor.getString(cursor.getColumnIndex("timer")));
		task.put("timeron", cursor.getString(cursor.getColumnIndex("timer_on")));
		task.put("note", cursor.getString(cursor.getColumnIndex("note")));
		return task;
	}

	/**
	 * Builds the upload JSON for the cursor's current note row, converting the added and modified
	 * milliseconds back to seconds by dividing by 1000.
	 */
	private JSONObject populateNoteValues(Cursor cursor) throws JSONException {
		JSONObject note = new JSONObject();
		note.put("id", cursor.getString(cursor.getColumnIndex("note_id")));
		note.put("title", cursor.getString(cursor.getColumnIndex("note_title")));
		note.put("text", cursor.getString(cursor.getColumnIndex("note_text")));
		note.put("folder", cursor.getString(cursor.getColumnIndex("folder_id")));
		note.put("private", cursor.getString(cursor.getColumnIndex("is_private")));
		note.put("added", cursor.getLong(cursor.getColumnIndex("added_date")) / 1000);
		note.put("modified", cursor.getLong(cursor.getColumnIndex("modified_date")) / 1000);
		return note;
	}

	/**
	 * Switches this account's UPDATED rows that have a server id to UPDATED_SYNCING and reads only
	 * those, so the set to send is fixed before any request. Batches of MAX_RECORDS go to the
	 * server, and each reply task is written back as REFRESHED by task_id. If completed repeating
	 * tasks were sent, tasks are fetched again to pick up the server's next due dates.
	 */
	protected void syncUpdateTasks(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();

		UriHelper helper = new UriHelper(this);
		Uri tasksUri = helper.getContentUri("tasks");
		Uri uriNoSync = helper.getContentUriNosync("tasks");

		ContentValues values = new ContentValues();
		values.put("sync_state", String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED_SYNCING));
		getContentResolver().update(uriNoSync, values,
							"task_id is not null and sync_state = ? and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED), account.name});

		Cursor cursor = getContentResolver()
							.query(tasksUri, TASK_PROJECTION, "sync_state = ? and account_name = ?",
												new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED_SYNCING), account.name},
												null);

		int count = cursor.getCount();
		if (count > 0) {
			Log.i(TAG, account.name + " updating " + count + " tasks");
		}
		// Created before the batches so populateTaskValues(Cursor) can record which tasks need the
		// refetch.
		mCompletedRepeatingTasksToRefetch = new HashSet<String>();

		// count drops by the rows packed in each batch; three rows give a batch of 2, leaving 1,
		// then a batch of 1, leaving 0.
		while (count > 0) {
			JSONArray JSONtasks = new JSONArray();

			int i = 0;
			// The cursor starts before the first row. After a full batch it stays on the last
			// packed row, so this moveToNext continues with the next unsent row.
			boolean hasMore = cursor.moveToNext();
			while (hasMore) {
				try {
					JSONtasks.put(populateTaskValues(cursor));
					i++;
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
				if (i == MAX_RECORDS) {
					break;
				}
				hasMore = cursor.moveToNext();
			}
			count -= i;
			// Each batch is sent before the next is built; the reply is applied by server id and
			// not by position.
			JSONArray tasks = mToodledoApi.toodledoUpdateTasks(JSONtasks);
			for (int j = 0; j < tasks.length(); j++) {
				JSONObject task;
				try {
					task = tasks.getJSONObject(j);
					ContentValues value = populateTaskValues(account, task,
										SyncProviderBase.SYNC_STATE_REFRESHED, start);

					helper = new UriHelper(this);
					// A partial reply only changes the columns it carries, because
					// populateTaskValues puts only the keys present.
					getContentResolver().update(helper.getContentUriNosync("tasks"), value,
										"account_name = ? and task_id = ?",
										new String[] {account.name, value.getAsString("task_id")});
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
			}
		}
		cursor.close();

		// fetch repeated tasks again for due date update
		if (mCompletedRepeatingTasksToRefetch.size() > 0) {
			Log.i(TAG, "Update required for " + mCompletedRepeatingTasksToRefetch.size() + " repeating tasks");
			// Setting the edit time to now makes the check in syncFetchTasks pass, so the refetch
			// always contacts the server.
			mLastEditTask = System.currentTimeMillis();
			// The task stamp was just saved by the earlier fetch in this pass, so this call asks
			// only for tasks changed since shortly before that fetch.
			syncFetchTasks(account);
		}
		mCompletedRepeatingTasksToRefetch = null;
	}

	/**
	 * Same batching as syncUpdateTasks for notes: rows with a server id in state UPDATED become
	 * UPDATED_SYNCING and are sent in MAX_RECORDS batches, and reply notes are written back as
	 * REFRESHED by note_id, with no refetch step.
	 */
	protected void syncUpdateNotes(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();

		UriHelper helper = new UriHelper(this);
		Uri notesUri = helper.getContentUri("notes");
		Uri uriNoSync = helper.getContentUriNosync("notes");

		ContentValues values = new ContentValues();
		values.put("sync_state", String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED_SYNCING));
		getContentResolver().update(uriNoSync, values,
							"note_id is not null and sync_state = ? and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED), account.name});

		Cursor cursor = getContentResolver().query(notesUri, NOTE_PROJECTION,
							"sync_state = ? and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED_SYNCING), account.name},
							null);

		int count = cursor.getCount();
		if (count > 0) {
			Log.i(TAG, account.name + " updating " + count + " notes");
		}

		while (count > 0) {
			JSONArray JSONnotes = new JSONArray();

			int i = 0;
			boolean hasMore = cursor.moveToNext();
			while (hasMore) {
				try {
					JSONnotes.put(populateNoteValues(cursor));
					i++;
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
				if (i == MAX_RECORDS) {
					break;
				}
				hasMore = cursor.moveToNext();
			}
			count -= i;
			JSONArray notes = mToodledoApi.toodledoUpdateNotes(JSONnotes);
			for (int j = 0; j < notes.length(); j++) {
				JSONObject note;
				try {
					note = notes.getJSONObject(j);
					ContentValues value = populateNoteValues(account, note,
										SyncProviderBase.SYNC_STATE_REFRESHED, start);

					helper = new UriHelper(this);
					getContentResolver().update(helper.getContentUriNosync("notes"), value,
										"account_name = ? and note_id = ?",
										new String[] {account.name, value.getAsString("note_id")});
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Marks rows that have no server id or are in state NEW as NEW_SYNCING, then uploads them in
	 * MAX_RECORDS batches. Each task carries its local _id as "ref", and the reply's "ref" matches
	 * each created task to its local row. That row then receives the server id and the REFRESHED
	 * state.
	 */
	protected void syncCreateTasks(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();
		UriHelper helper = new UriHelper(this);
		Uri tasksUri = helper.getContentUri("tasks");
		Uri uriNoSync = helper.getContentUriNosync("tasks");

		ContentValues values = new ContentValues();
		values.put("sync_state", String.valueOf(SyncProviderBase.SYNC_STATE_NEW_SYNCING));

		// "task_id is null" also picks up rows never uploaded, whatever state they are in.
		getContentResolver().update(uriNoSync, values,
							"(task_id is null or sync_state = ?) and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_NEW), account.name});
		Cursor cursor = getContentResolver()
							.query(tasksUri, TASK_PROJECTION, "sync_state = ? and account_name = ?",
												new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_NEW_SYNCING), account.name},
												null);
		int count = cursor.getCount();
		if (count > 0) {
			Log.i(TAG, account.name + " creating " + cursor.getCount() + " tasks");
		}

		while (count > 0) {
			JSONArray JSONtasks = new JSONArray();

			int i = 0;
			boolean hasMore = cursor.moveToNext();
			while (hasMore) {
				try {
					JSONObject JSONTask = populateTaskValues(cursor);
					// The server echoes "ref" back; without it the reply could not be tied to the
					// local row, which has no server id yet.
					JSONTask.put("ref",
										cursor.getLong(cursor.getColumnIndex("_id")));
					JSONtasks.put(JSONTask);
					i++;
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
				if (i == MAX_RECORDS) {
					break;
				}
				hasMore = cursor.moveToNext();
			}
			count -= i;
			JSONArray tasks = mToodledoApi.toodledoCreateTasks(JSONtasks);
			for (int j = 0; j < tasks.length(); j++) {
				JSONObject task;
				try {
					task = tasks.getJSONObject(j);
					ContentValues value = populateTaskValues(account, task,
										SyncProviderBase.SYNC_STATE_REFRESHED, start);
					String id = task.getString("ref");

					helper = new UriHelper(this);
					// Matched on _id rather than task_id, because the local row gets its task_id
					// from this very update.
					getContentResolver().update(helper.getContentUriNosync("tasks"), value,
										"account_name = ? and _id = ?",
										new String[] {account.name, id});
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Same flow as syncCreateTasks for notes: rows without a note_id or in state NEW become
	 * NEW_SYNCING, and each note is sent with its local _id as "ref". The reply's ref selects the
	 * local row, which receives the server id and REFRESHED state.
	 */
	protected void syncCreateNotes(Account account) throws TaskApiException {
		long start = System.currentTimeMillis();
		UriHelper helper = new UriHelper(this);
		Uri notesUri = helper.getContentUri("notes");
		Uri uriNoSync = helper.getContentUriNosync("notes");

		ContentValues values = new ContentValues();
		values.put("sync_state", String.valueOf(SyncProviderBase.SYNC_STATE_NEW_SYNCING));

		getContentResolver().update(uriNoSync, values,
							"(note_id is null or sync_state = ?) and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_NEW), account.name});
		Cursor cursor = getContentResolver().query(notesUri, NOTE_PROJECTION,
							"sync_state = ? and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_NEW_SYNCING), account.name},
							null);
		int count = cursor.getCount();
		if (count > 0) {
			Log.i(TAG, account.name + " creating " + cursor.getCount() + " notes");
		}

		while (count > 0) {
			JSONArray JSONnotes = new JSONArray();

			int i = 0;
			boolean hasMore = cursor.moveToNext();
			while (hasMore) {
				try {
					JSONObject JSONNote = populateNoteValues(cursor);
					JSONNote.put("ref", cursor.getLong(cursor.getColumnIndex("_id")));
					JSONnotes.put(JSONNote);
					i++;
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
				if (i == MAX_RECORDS) {
					break;
				}
				hasMore = cursor.moveToNext();
			}
			count -= i;
			JSONArray notes = mToodledoApi.toodledoCreateNotes(JSONnotes);
			for (int j = 0; j < notes.length(); j++) {
				JSONObject note;
				try {
					note = notes.getJSONObject(j);
					ContentValues value = populateNoteValues(account, note,
										SyncProviderBase.SYNC_STATE_REFRESHED, start);
					String id = note.getString("ref");

					helper = new UriHelper(this);
					getContentResolver().update(helper.getContentUriNosync("notes"), value,
										"account_name = ? and _id = ?",
										new String[] {account.name, id});
				} catch (JSONException e) {
					onSyncError(e, account.name);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Sends the server ids of rows in state DELETED in MAX_RECORDS batches. After each batch's
	 * request returns, those rows are removed locally by _id. If the request throws, the rows stay
	 * DELETED and are retried on the next sync.
	 */
	protected void syncDeleteTasks(Account account) throws TaskApiException {
		UriHelper helper = new UriHelper(this);
		Uri tasksUri = helper.getContentUri("tasks");
		Cursor cursor = getContentResolver().query(tasksUri, new String[] {"task_id", "_id"},
							"sync_state = ? and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_DELETED), account.name}, null);
		int count = cursor.getCount();
		if (count > 0) {
			Log.i(TAG, account.name + " deleting " + count + " tasks");
		}

		while (count > 0) {
			JSONArray JSONtasks = new JSONArray();
			Set<String> ids = new HashSet<String>();

			int i = 0;
			boolean hasMore = cursor.moveToNext();
			while (hasMore) {
				String taskId = cursor.getString(cursor.getColumnIndex("task_id"));
				JSONtasks.put(taskId);
				ids.add(cursor.getString(cursor.getColumnIndex("_id")));
				i++;
				if (i == MAX_RECORDS) {
					break;
				}
				hasMore = cursor.moveToNext();
			}
			count -= i;
			mToodledoApi.toodledoDeleteTasks(JSONtasks);

			// Builds one placeholder per id; for two ids "_id in (?,?," becomes "_id in (?,?)"
			// once the trailing comma is replaced.
			StringBuilder selection = new StringBuilder("_id in (");
			for (String id : ids) {
				selection.append("?,");
			}
			selection.replace(selection.length() - 1, selection.length(), ")");
			getContentResolver().delete(helper.getContentUriNosync("tasks"),
								selection.toString(), ids.toArray(new String[0]));
		}
		cursor.close();
	}

	/**
	 * Same flow as syncDeleteTasks for notes: DELETED rows are sent by note_id in batches, then
	 * deleted locally with one placeholder per _id.
	 */
	protected void syncDeleteNotes(Account account) throws TaskApiException {
		UriHelper helper = new UriHelper(this);
		Uri notesUri = helper.getContentUri("notes");
		Cursor cursor = getContentResolver().query(notesUri, new String[] {"note_id", "_id"},
							"sync_state = ? and account_name = ?",
							new String[] {String.valueOf(SyncProviderBase.SYNC_STATE_DELETED), account.name}, null);
		int count = cursor.getCount();
		if (count > 0) {
			Log.i(TAG, account.name + " deleting " + count + " notes");
		}

		while (count > 0) {
			JSONArray JSONnotes = new JSONArray();
			Set<String> ids = new HashSet<String>();

			int i = 0;
			boolean hasMore = cursor.moveToNext();
			while (hasMore) {
				String noteId = cursor.getString(cursor.getColumnIndex("note_id"));
				JSONnotes.put(noteId);
				ids.add(cursor.getString(cursor.getColumnIndex("_id")));
				i++;
				if (i == MAX_RECORDS) {
					break;
				}
				hasMore = cursor.moveToNext();
			}
			count -= i;
			mToodledoApi.toodledoDeleteNotes(JSONnotes);

			StringBuilder selection = new StringBuilder("_id in (");
			for (String id : ids) {
				selection.append("?,");
			}
			// Replaces the trailing comma with the closing parenthesis, e.g. "_id in (?," becomes
			// "_id in (?)".
			selection.replace(selection.length() - 1, selection.length(), ")");
			getContentResolver().delete(helper.getContentUriNosync("notes"),
								selection.toString(), ids.toArray(new String[0]));
		}
		cursor.close();
	}

	/**
	 * Deletes this account's rows in the table whose sync_time is before lastSync and whose state
	 * is neither NEW nor UPDATED, so pending local changes survive. It returns the number of rows
	 * deleted.
	 */
	private long dbPurgeRecords(Account account, String table, long lastSync) {
		UriHelper helper = new UriHelper(this);
		return getContentResolver().delete(helper.getContentUriNosync(table),
							"account_name = ? and sync_time < ? and sync_state not in (?, ?)",
												new String[] {account.name, String.valueOf(lastSync),
																					String.valueOf(SyncProviderBase.SYNC_STATE_NEW), String.valueOf(SyncProviderBase.SYNC_STATE_UPDATED)});
	}

	/*
	 * Returns null when the refresh token has expired and the user has to
	 * authenticate again.
	 */
	public ToodledoApi.ToodledoSessionKey getAuthToken(final Account account)
						throws TaskApiException {
		AccountManager am = AccountManager.get(this);
		String accessToken = am.getUserData(account, KEY_ACCESS_TOKEN);

		String accessTokenExpiryStr = am.getUserData(account, KEY_ACCESS_TOKEN_EXPIRY);
		// A missing expiry reads 0, which always lies in the past and so forces a token request.
		long accessTokenExpiry =
							accessTokenExpiryStr == null ? 0 : Long.valueOf(accessTokenExpiryStr);

		String sessionRequestCountStr = am.getUserData(account, KEY_SESSION_REQUEST_COUNT);
		int sessionRequestCount =
							sessionRequestCountStr == null ? 0 : Integer.valueOf(sessionRequestCountStr);

		// A new token is requested when the access token's expiry has passed or the stored request
		// count is below 10; a missing count reads 0 and also triggers it.
		if (accessTokenExpiry < System.currentTimeMillis()
							|| sessionRequestCount < 10) { // generate new token
			String refreshTokenExpiryStr = am.getUserData(account, KEY_REFRESH_TOKEN_EXPIRY);
			long refreshTokenExpiry = refreshTokenExpiryStr == null ? 0 : Long
								.valueOf(refreshTokenExpiryStr);
			// A missing refresh expiry also reads 0, so an account without stored refresh data
			// returns null and the caller starts authentication.
			if (refreshTokenExpiry < System.currentTimeMillis()) {
				// signal that new token will be generated
				return null;
			}
			String refreshToken = am.getUserData(account, KEY_REFRESH_TOKEN);

			try {
				Log.i(TAG, "Requesting new session key for " + account.name);
				ToodledoApi api = new ToodledoApi(true);
				// Exchanges the stored refresh token for a new access token using the
				// "refresh_token" grant.
				JSONObject JSONSessionKey = api.getNewAccessToken("refresh_token",
									refreshToken);
				accessToken = JSONSessionKey.getString("access_token");
				// The expiry is computed on the device from a fixed lifetime, not read from the
				// reply.
				accessTokenExpiry = System.currentTimeMillis() + ToodledoApi.ACCESS_TOKEN_EXPIRY;
				sessionRequestCount = ToodledoApi.MAX_SESSION_REQUESTS;

				// Access token, refresh token, both expiries and the request count are all stored
				// as strings; the new refresh token replaces the old one with a fresh expiry.
				am.setUserData(account, KEY_ACCESS_TOKEN, accessToken);
				am.setUserData(account, KEY_ACCESS_TOKEN_EXPIRY, String
									.valueOf(accessTokenExpiry));

				am.setUserData(account, KEY_REFRESH_TOKEN,
									JSONSessionKey.getString("refresh_token"));
				am.setUserData(account, KEY_REFRESH_TOKEN_EXPIRY,
									String.valueOf(System.currentTimeMillis() + ToodledoApi.REFERSH_TOKEN_EXPIRY));

				am.setUserData(account, KEY_SESSION_REQUEST_COUNT,
									String.valueOf(sessionRequestCount));
			} catch (JSONException e) {
				throw new TaskApiException(e);
			}
		}
		// When no refresh was needed, the key is built from the values stored in user data;
		// otherwise it uses the values just saved.
		ToodledoSessionKey sessionKey = new ToodledoSessionKey();
		sessionKey.access_token = accessToken;
		sessionKey.access_token_expiry = accessTokenExpiry;
		sessionKey.requestCount = sessionRequestCount;
		return sessionKey;
	}

}
