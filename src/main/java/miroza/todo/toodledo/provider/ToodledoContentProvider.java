/*
 * Serves the Toodledo SQLite data (accounts, folders, contexts, goals, locations, tasks, status,
 * priority, notes, collaborators) through content URIs, whose paths the static block registers
 * under match codes. query reads the v_* views (accounts and collaborators read their tables) with
 * a default order for each resource, while insert, bulkInsert, update and delete write the base
 * tables, the inserts through smartInsert and smartBulkInsert. Each write asks for network sync
 * only when the URI does not match sUriMatcherNoSync. After a write that changes rows,
 * notifyChange also notifies the folders URI for tasks and notes, and for tasks it refreshes the
 * due-tasks notification; task writes that carry due_time schedule or cancel a per-task alarm.
 * Status and priority are read-only here, since every write method throws IllegalArgumentException
 * for them, and onCreate must run first because it builds the database helper that every other
 * method uses.
 */
package miroza.todo.toodledo.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import miroza.todo.TodoToday;
import miroza.todo.provider.ContentProviderBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.ToodledoTasksDueNotification;

import java.util.Arrays;
import java.util.TimeZone;

public class ToodledoContentProvider extends ContentProviderBase {
	
	/**
	 * Authority under which every path in the static block is registered; URIs with any other
	 * authority match nothing, and each method then throws IllegalArgumentException.
	 */
	protected static String AUTHORITY = "miroza.todo.toodledo";
	protected static final String TAG = "ToodledoContentProvider";
	
	/**
	 * Each resource has a list code and an id code, plus a filter code for notes; all must differ
	 * from one another and from the inherited ACCOUNTS and TASKS codes, because one URI match
	 * yields a single code.
	 */
	protected static final int FOLDERS = 5;
	protected static final int FOLDER_ID = 6;
	protected static final int CONTEXTS = 103;
	protected static final int CONTEXT_ID = 104;
	protected static final int GOALS = 105;
	protected static final int GOAL_ID = 106;
	protected static final int LOCATIONS = 107;
	protected static final int LOCATION_ID = 108;
	protected static final int STATUS = 109;
	protected static final int STATUS_ID = 110;
	protected static final int PRIORITY = 111;
	protected static final int PRIORITY_ID = 112;
	protected static final int NOTES = 113;
	protected static final int NOTE_ID = 114;
	protected static final int NOTES_FILTER = 115;
	protected static final int COLLABORATORS = 116;
	protected static final int COLLABORATOR_ID = 117;

	/**
	 * Created in onCreate; every query and write opens its database through this helper.
	 */
	private ToodledoDatabaseHelper mDatabaseHelper;

	static {
		// Codes 14/15 are accounts, 1/2/13 are tasks, task item and task filter
		addURI(AUTHORITY, "accounts", ACCOUNTS, ACCOUNT_ID, 0);
		// Only tasks and notes pass a nonzero filter code, and query handles filter matches for
		// those two alone, reading the filter text from path segment 2.
		addURI(AUTHORITY, "folders", FOLDERS, FOLDER_ID, 0);
		addURI(AUTHORITY, "contexts", CONTEXTS, CONTEXT_ID, 0);
		addURI(AUTHORITY, "goals", GOALS, GOAL_ID, 0);
		addURI(AUTHORITY, "locations", LOCATIONS, LOCATION_ID, 0);
		addURI(AUTHORITY, "tasks", TASKS, TASK_ID, TASKS_FILTER);
		addURI(AUTHORITY, "status", STATUS, STATUS_ID, 0);
		addURI(AUTHORITY, "priority", PRIORITY, PRIORITY_ID, 0);
		addURI(AUTHORITY, "notes", NOTES, NOTE_ID, NOTES_FILTER);
		addURI(AUTHORITY, "collaborators", COLLABORATORS, COLLABORATOR_ID, 0);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper and reports success; no database work happens here.
		mDatabaseHelper = new ToodledoDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Picks the view and default order from the match code, narrows the rows by id or filter text
	 * taken from the URI, then applies the caller's selection on top, so an id URI with a
	 * selection returns only rows that meet both.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;

		switch (sUriMatcher.match(uri)) {
		case ACCOUNTS:
		case ACCOUNT_ID:
			qb.setTables("accounts");
			orderBy = "";
			break;
		case FOLDERS:
		case FOLDER_ID:
			qb.setTables("v_folders");
			// Row 0 sorts first, the rest by name: folders with ids 0 'Zed', 7 'Beta' and 3
			// 'Alpha' come out as Zed, Alpha, Beta.
			orderBy = "case when folder_id = 0 then 0 else 1 end ASC, folder_name ASC";
			break;
		case CONTEXTS:
		case CONTEXT_ID:
			qb.setTables("v_contexts");
			orderBy = "case when context_id = 0 then 0 else 1 end ASC, context_name ASC";
			break;
		case GOALS:
		case GOAL_ID:
			qb.setTables("v_goals");
			orderBy = "case when goal_id = 0 then 0 else 1 end ASC, goal_name ASC";
			break;
		case LOCATIONS:
		case LOCATION_ID:
			qb.setTables("v_locations");
			orderBy = "case when location_id = 0 then 0 else 1 end ASC, location_name ASC";
			break;
		case STATUS:
		case STATUS_ID:
			qb.setTables("v_status");
			orderBy = "status_id ASC";
			break;
		case PRIORITY:
		case PRIORITY_ID:
			qb.setTables("v_priority");
			// Highest priority_id first, unlike the ascending status order.
			orderBy = "priority_id DESC";
			break;
		case TASKS:
		case TASK_ID:
		case TASKS_FILTER:
			qb.setTables("v_tasks");
			// Tasks come out soonest due first; rows with the same due_date are ordered by
			// due_time.
			orderBy = "due_date ASC, due_time ASC";
			break;
		case NOTES:
		case NOTE_ID:
		case NOTES_FILTER:
			qb.setTables("v_notes");
			orderBy = "modified_date DESC";
			break;
		case COLLABORATORS:
		case COLLABORATOR_ID:
			qb.setTables("collaborators");
			orderBy = "collaborator_name ASC";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A given sort order replaces the default one
		if (!TextUtils.isEmpty(sortOrder))
			orderBy = sortOrder;

		// Same match as above, now only adding the row restriction; list codes fall to default and
		// keep the whole view.
		switch (sUriMatcher.match(uri)) {
		case ACCOUNT_ID:
			// parseIdSegment throws on a non-numeric id before the database is opened.
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case FOLDER_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case CONTEXT_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case GOAL_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case LOCATION_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case STATUS_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case PRIORITY_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case TASK_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case TASKS_FILTER:
			// Path segment 2 is wrapped in % and quoted by sqlEscapeString, so 'milk' becomes
			// '%milk%' and any quote inside it is doubled; the four LIKE terms are ORed into one
			// appended where term, which SQLiteQueryBuilder combines with a caller selection by
			// AND.
			String tasksFilter = DatabaseUtils.sqlEscapeString("%" + uri.getPathSegments().get(2) + "%");
			qb.appendWhere("task_title like " + tasksFilter
					+ " or tags like " + tasksFilter
					+ " or location_name like " + tasksFilter
					+ " or context_name like " + tasksFilter
							);
			break;
		case NOTE_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		case NOTES_FILTER:
			String notesFilter = DatabaseUtils.sqlEscapeString("%" + uri.getPathSegments().get(2) + "%");
			qb.appendWhere("note_text like " + notesFilter
					+ " or note_title like " + notesFilter
					);
			break;
		case COLLABORATOR_ID:
			qb.appendWhere("_id=" + parseIdSegment(uri));
			break;
		default:
			break;
		}
		
		// Opens the database object in "read" mode, since no writes need to be done.
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		// Performs the query. 
		Cursor c = qb.query(
				db,            // The database to query
				projection,    // The columns to return from the query
				selection,     // The where clause
				selectionArgs, // The values for the where clause
				null,          // don't group the rows
				null,          // don't filter by row groups
				orderBy        // The sort order
				);

		// Ties the cursor to the request URI so its observers hear the notifyChange calls made
		// after writes and can requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Returns a dir type for list codes and an item type for id codes; the task and note filter
	 * URIs have no case and throw like unknown URIs.
	 */
	@Override
	public String getType(Uri uri) {
		String contentType = null;
		switch (sUriMatcher.match(uri)) {
		case ACCOUNTS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.account";
			break;
		case ACCOUNT_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.account";
			break;
		case FOLDERS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.folder";
			break;
		case FOLDER_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.folder";
			break;
		case CONTEXTS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.context";
			break;
		case CONTEXT_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.context";
			break;
		case GOALS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.goal";
			break;
		case GOAL_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.goal";
			break;
		case LOCATIONS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.location";
			break;
		case LOCATION_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.location";
			break;
		case STATUS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.status";
			break;
		case STATUS_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.status";
			break;
		case PRIORITY:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.priority";
			break;
		case PRIORITY_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.priority";
			break;
		case TASKS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.task";
			break;
		case TASK_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.task";
			break;
		case NOTES:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.note";
			break;
		case NOTE_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.note";
			break;
		case COLLABORATORS:
			contentType = "vnd.android.cursor.dir/miroza.todo.toodledo.collaborator";
			break;
		case COLLABORATOR_ID:
			contentType = "vnd.android.cursor.item/miroza.todo.toodledo.collaborator";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return contentType;
	}

	/**
	 * Each supported list URI goes to smartInsert with its table and key columns: account_name
	 * alone for accounts, account_name plus the resource's id column otherwise. Id URIs, filter
	 * URIs, status and priority throw.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri returnUri = null;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		boolean networkSync;
		// URIs that also match sUriMatcherNoSync ask for no network sync, and all others do;
		// bulkInsert, update and delete repeat the same test.
		if (sUriMatcherNoSync.match(uri) == UriMatcher.NO_MATCH)
			networkSync = true;
		else
			networkSync = false;
		
		switch (sUriMatcher.match(uri)) {
		case ACCOUNTS:
			returnUri = smartInsert(db, "accounts", 
					"account_name", initialValues, networkSync);
			break;
		case FOLDERS:
			returnUri = smartInsert(db, "folders", 
					"account_name", "folder_id", 
					initialValues, networkSync);
			break;
		case CONTEXTS:
			returnUri = smartInsert(db, "contexts", 
					"account_name", "context_id", 
					initialValues, networkSync);
			break;
		case GOALS:
			returnUri = smartInsert(db, "goals", 
					"account_name", "goal_id", 
					initialValues, networkSync);
			break;
		case LOCATIONS:
			returnUri = smartInsert(db, "locations", 
					"account_name", "location_id", 
					initialValues, networkSync);
			break;
		case TASKS:
			returnUri = smartInsert(db, "tasks", 
					"account_name", "task_id", 
					initialValues, networkSync);		
			// Reminders are touched only when due_time is present; a value of 0 or null cancels
			// the alarm for the new task's URI, and any other value schedules one.
			if (initialValues.containsKey("due_time"))
				setReminderNotification(returnUri, initialValues.getAsLong("due_time"));
			break;
		case NOTES:
			returnUri = smartInsert(db, "notes", 
					"account_name", "note_id", 
					initialValues, networkSync);
			break;
		case COLLABORATORS:
			returnUri = smartInsert(db, "collaborators", 
					"account_name", "collaborator_id", 
					initialValues, networkSync);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return returnUri;
	}
	
	/**
	 * Unlike insert, accounts are not accepted here, and no reminder is set for tasks even when
	 * the rows carry due_time.
	 */
	@Override
	public int bulkInsert (Uri uri, ContentValues[] allValues) {
		int rows = 0;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		boolean networkSync;
		if (sUriMatcherNoSync.match(uri) == UriMatcher.NO_MATCH)
			networkSync = true;
		else
			networkSync = false;
		
		switch (sUriMatcher.match(uri)) {
		case TASKS:
			rows = smartBulkInsert(db, "tasks", 
					new String[] { "account_name", "task_id" },
					allValues, networkSync);
			break;
		case FOLDERS:
			rows = smartBulkInsert(db, "folders", 
					new String[] { "account_name", "folder_id" },
					allValues, networkSync);
			break;
		case LOCATIONS:
			rows = smartBulkInsert(db, "locations", 
					new String[] { "account_name", "location_id" },
					allValues, networkSync);
			break;
		case CONTEXTS:
			rows = smartBulkInsert(db, "contexts", 
					new String[] { "account_name", "context_id" },
					allValues, networkSync);
			break;
		case GOALS:
			rows = smartBulkInsert(db, "goals", 
					new String[] { "account_name", "goal_id" },
					allValues, networkSync);
			break;
		case NOTES:
			rows = smartBulkInsert(db, "notes", 
					new String[] { "account_name", "note_id" },
					allValues, networkSync);
			break;
		case COLLABORATORS:
			rows = smartBulkInsert(db, "collaborators", 
					new String[] { "account_name", "collaborator_id" },
					allValues, networkSync);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return rows;
	}

	/**
	 * Writes the table behind the matched URI, counts the changed rows and, when that count is
	 * above zero, notifies observers and requests sync according to sUriMatcherNoSync.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		String finalWhere;
		// Marks every update SYNC_STATE_UPDATED unless the caller set sync_state, and always
		// stamps sync_time; the caller's ContentValues object itself gains these keys.
		if (!values.containsKey("sync_state"))
			values.put("sync_state", SyncProviderBase.SYNC_STATE_UPDATED);
		values.put("sync_time", System.currentTimeMillis());

		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case FOLDERS:
			count = db.update(
					"folders",
					values,
					selection, 
					selectionArgs);
			break;
		case TASKS:
			count = db.update(
					"tasks", 
					values, 
					selection, 
					selectionArgs);
			if (count > 0) {
				if (values.containsKey("due_time")) {
					// Re-runs the caller's selection on tasks to learn an updated row's _id, which
					// the per-task URI keying the alarm needs.
					Cursor cursor = db.query (
							"tasks", 
							new String[]{ "_id" }, 
							selection, 
							selectionArgs,
							null, null, null
							);
					// The selection may no longer match once the update changed its columns
					if (cursor.moveToFirst()) {
						String _id = cursor.getString(0);
						Uri updatedTask = new UriHelper(getContext()).getContentIdUri("tasks", _id);
						setReminderNotification(updatedTask, values.getAsLong("due_time"));
					}
					cursor.close();
				}
			}
			break;
		case TASK_ID:
			// The id from the URI is ANDed with any caller selection, which is parenthesised so an
			// OR inside it cannot widen the match: id 5 with 'done=0' gives '_id = 5 AND
			// (done=0)'.
			finalWhere = "_id = " + parseIdSegment(uri);
			if (!TextUtils.isEmpty(selection))
				finalWhere += " AND (" + selection + ")";
			count = db.update(
					"tasks", 
					values, 
					finalWhere, 
					selectionArgs);
			// The request URI itself keys the alarm here, so no lookup query is needed.
			if (values.containsKey("due_time"))
				setReminderNotification(uri, values.getAsLong("due_time"));
			break;
		case CONTEXTS:
			count = db.update(
					"contexts",
					values,
					selection, 
					selectionArgs);
			break;
		case GOALS:
			count = db.update(
					"goals",
					values,
					selection, 
					selectionArgs);
			break;
		case LOCATIONS:
			count = db.update(
					"locations",
					values,
					selection, 
					selectionArgs);
			break;
		case NOTES:
			count = db.update(
					"notes",
					values,
					selection, 
					selectionArgs);
			break;
		case NOTE_ID:
			finalWhere = "_id = " + parseIdSegment(uri);
			if (!TextUtils.isEmpty(selection))
				finalWhere += " AND (" + selection + ")";
			count = db.update(
					"notes", 
					values, 
					finalWhere, 
					selectionArgs);
			break;
		case ACCOUNTS:
			count = db.update(
					"accounts",
					values,
					selection, 
					selectionArgs);
			break;
		case COLLABORATORS:
			count = db.update(
					"collaborators",
					values,
					selection, 
					selectionArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notification follows only a real change; a count of zero leaves observers and sync
		// alone.
		if (count > 0) {
			boolean networkSync;
			if (sUriMatcherNoSync.match(uri) == UriMatcher.NO_MATCH)
				networkSync = true;
			else
				networkSync = false;
			notifyChange(uri, networkSync);
		}
		return count;
	}

	/**
	 * Only list URIs are accepted, so one row is removed by passing its selection on the list URI.
	 * An SQLiteException is logged and leaves the count at 0 instead of reaching the caller, while
	 * an unknown URI still throws.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			switch (sUriMatcher.match(uri)) {
			case TASKS:
				count = db.delete(
						"tasks",
						selection, 
						selectionArgs);
				break;
			case FOLDERS:
				count = db.delete(
						"folders",
						selection, 
						selectionArgs);
				break;
			case CONTEXTS:
				count = db.delete(
						"contexts",
						selection, 
						selectionArgs);
				break;
			case GOALS:
				count = db.delete(
						"goals",
						selection, 
						selectionArgs);
				break;
			case LOCATIONS:
				count = db.delete(
						"locations",
						selection, 
						selectionArgs);
				break;
			case NOTES:
				count = db.delete(
						"notes",
						selection, 
						selectionArgs);
				break;
			case ACCOUNTS:
				count = db.delete(
						"accounts",
						selection, 
						selectionArgs);
				break;
			case COLLABORATORS:
				count = db.delete(
						"collaborators",
						selection, 
						selectionArgs);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			Log.w(TAG, e.getMessage() + "\n" + uri + "\n" + selection + "\n" + Arrays.toString(selectionArgs));
		}

		if (count > 0) {
			boolean networkSync;
			if (sUriMatcherNoSync.match(uri) == UriMatcher.NO_MATCH)
				networkSync = true;
			else
				networkSync = false;
			notifyChange(uri, networkSync);
		}
		return count;
	}
	
	/**
	 * Task and note changes also notify the folders URI with networkSync false, so that extra
	 * notice asks for no sync. The nested call re-enters this method with a folders URI, which
	 * falls to default, so it goes no deeper. Task changes also refresh the due-tasks notification
	 * by due_date before the base class notifies the source URI.
	 */
	@Override
	protected Uri notifyChange (Uri sourceUri, boolean networkSync) {
		UriHelper mUriHelper = new UriHelper(getContext());
		switch (sUriMatcher.match(sourceUri)) {
		case TASKS:
		case TASK_ID:
			Uri notitifyUri = mUriHelper.getContentUri("folders");
			notifyChange(notitifyUri, false);
			updateTasksDueNotification(sourceUri, "due_date", ToodledoTasksDueNotification.class);
			return super.notifyChange(sourceUri, networkSync);

		case NOTES:
		case NOTE_ID:
			notitifyUri = mUriHelper.getContentUri("folders");
			notifyChange(notitifyUri, false);
			return super.notifyChange(sourceUri, networkSync);

		default:
			return super.notifyChange(sourceUri, networkSync);
		}
	}

	private void setReminderNotification(Uri uri, Long dueTime) {
		// One alarm per task (told apart by its uri) raises the due-tasks notification at the due
		// time; like the due date it is stored as a GMT clock time meant as local time. A due time
		// of 0 or none is no time: it cancels the task's earlier reminder.
		PendingIntent sender = PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(), ToodledoTasksDueNotification.class).setData(uri), PendingIntent.FLAG_UPDATE_CURRENT);
		// Setting an alarm with an equal PendingIntent replaces the earlier one, so a changed due
		// time moves the task's reminder instead of adding a second.
		AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		if (dueTime == null || dueTime == 0)
			alarmManager.cancel(sender);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, TodoToday.getLocalDate(dueTime, TimeZone.getTimeZone("GMT"), true).getTimeInMillis(), sender);
	}

	/**
	 * Reads path segment 1, the id after the resource name (tasks/42 gives 42), and turns a
	 * non-numeric id into IllegalArgumentException like other bad URIs; because callers
	 * concatenate the result into SQL, only a parsed long reaches the where clause.
	 */
	private static long parseIdSegment(Uri uri) {
		try {
			return Long.parseLong(uri.getPathSegments().get(1));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid id in URI " + uri);
		}
	}
}
