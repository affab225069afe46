/*
 * Turns shared text into a new task row. It first collects the default account's contexts, then
 * parses the text with SmartAddHelper using fixed marker characters. The parsed title, due date,
 * priority, context and tags are written to ContentValues and inserted at the tasks content URI
 * with a new-row sync state.
 */
package miroza.todo.toodledo.activity.tasks;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import miroza.todo.SmartAddHelper;
import miroza.todo.activity.NoteToSelfActivityBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.Map;
import java.util.TreeMap;

public class ToodledoNoteToSelfActivity extends NoteToSelfActivityBase {
	@Override
	protected void submitNewTask(Bundle extras) {
		UriHelper uriHelper = new UriHelper(this);
		String mAccountName = Toodledo.getDefaultAccountName(this);
		//Get contexts from local db
		Cursor contextCursor = getContentResolver().query(uriHelper.getContentUri("contexts"), new String[] { "context_id", "context_name" }, "context_id != 0 and account_name = ?", new String[] { mAccountName }, null);
		// Maps each context name to its id string for createSmartTask; a TreeMap keeps names
		// sorted, and a repeated name keeps the id of the last row read.
		Map<String, Object> contexts = new TreeMap<String, Object>();
		// Visits each row once; an empty cursor leaves the map empty.
		for (boolean found = contextCursor.moveToFirst(); found; found = contextCursor.moveToNext()) {
			contexts.put(contextCursor.getString(1), contextCursor.getString(0));
		}
		contextCursor.close();
		SmartAddHelper.TaskDetails details = SmartAddHelper.createSmartTask(extras.getString(Intent.EXTRA_TEXT), "!", "!([1-3])", null, "@", "#", "^", "*", null, contexts, null);

		ContentValues values = new ContentValues();
		values.put("account_name", mAccountName);
		values.put("task_title", details.task);
		if (details.date != null) {
			values.put("due_date", details.date.getTime());
		}
		if (details.priority != null) {
			// Priority and context id come back as strings and are parsed to Integer here, so a
			// non-numeric value would throw NumberFormatException.
			values.put("priority", Integer.valueOf(details.priority));
		}
		if (details.contextId != null) {
			values.put("context_id", Integer.valueOf(details.contextId));
		}
		if (details.tags != null) {
			String tags = details.tags.toString();
			// Strips the first and last characters of the toString form, turning a collection's
			// "[home, work]" into "home, work".
			tags = tags.substring(1, tags.length() - 1);
			values.put("tags", tags);
		}
		// Folder 0 is the value the task list adapter treats as no folder and hides.
		values.put("folder_id", 0);
		Uri insertUri = uriHelper.getContentIdUriBase("tasks");
		// One timestamp feeds both added_date and modified_date, so a new task shows identical
		// values.
		long created = System.currentTimeMillis();
		values.put("added_date", created);
		values.put("modified_date", created);
		values.put("sync_state", SyncProviderBase.SYNC_STATE_NEW);
		getContentResolver().insert(insertUri, values);
	}
}
