/*
 * Builds name-to-id lookups of one account's folders and contexts from the content provider, then
 * hands both maps, with a fixed set of marker symbols, to the inherited smart-task parser. The
 * maps are filled before any parse, so createSmartTask only sees the folders and contexts that
 * existed when the helper was built.
 */
package miroza.todo.toodledo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import miroza.todo.SmartAddHelper;
import miroza.todo.provider.UriHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves folder and context names typed in a quick-add string to their ids. Both lookups are
 * read once, in the constructor, for the given account.
 */
public class ToodledoSmartAddHelper extends SmartAddHelper {

	private final UriHelper mUriHelper;
	/**
	 * Folder name to folder_id, both read as strings from the cursor.
	 */
	private Map<String, Object> mFolders;
	private Map<String, Object> mContexts;
	private final String mAccountName;

	public ToodledoSmartAddHelper(Context context, String accountName) {
		mUriHelper = new UriHelper(context);
		mAccountName = accountName;
		createContextsLookupMap(context);
		createFoldersLookupMap(context);
	}
	
	// parse the task string into its task details
	public TaskDetails createSmartTask(String taskStr) {
		// The "+", "@" and "^" markers match the ones the new-task bar fragment inserts from its
		// folder, context and date pickers.
		return createSmartTask(taskStr, "!", "!([1-3])", "+", "@", "#", "^", "*", mFolders, mContexts, null);
	}

	private void createContextsLookupMap(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Rows with id 0 are excluded, so that id never appears as a map value.
		Cursor contextsCursor = cr.query(mUriHelper.getContentUri("contexts"), new String[] {
				"context_id", "context_name" }, "context_id != 0 and account_name = ?",
				new String[] { mAccountName }, null);

		mContexts = new TreeMap<String, Object>();
		for (boolean hasItem = contextsCursor.moveToFirst(); hasItem; hasItem = contextsCursor.moveToNext()) {
			// Keyed by name in a TreeMap, so lookups are case-sensitive; if two contexts share a
			// name, the row read last wins.
			mContexts.put(contextsCursor.getString(1), contextsCursor.getString(0));
		}
		contextsCursor.close();
	}

	private void createFoldersLookupMap(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor foldersCursor = cr.query(mUriHelper.getContentUri("folders"), new String[] {
				"folder_id", "folder_name" }, "folder_id != 0 and account_name = ?",
				new String[] { mAccountName }, null);

		mFolders = new TreeMap<String, Object>();
		for (boolean hasItem = foldersCursor.moveToFirst(); hasItem; hasItem = foldersCursor.moveToNext()) {
			mFolders.put(foldersCursor.getString(1), foldersCursor.getString(0));
		}
		foldersCursor.close();
	}

}
