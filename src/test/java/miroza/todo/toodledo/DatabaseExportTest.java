/*
 * Checks the export and import items of the list screen's menu. Export copies the app's database
 * file to external storage and toasts the copy's path; import copies it back over the live
 * database and toasts that path. A row added between the two steps must be gone afterwards, which
 * shows import replaces the data rather than merging.
 */
package miroza.todo.toodledo;

import static miroza.todo.toodledo.TestData.addAccount;
import static miroza.todo.toodledo.TestData.context;
import static miroza.todo.toodledo.TestData.insert;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.activity.ToodledoTaskListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Export and import of the database from the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseExportTest {

	@Test
	public void exportCopiesTheDatabaseOutAndImportPutsItBack() {
		addAccount("me@example.com");
		insert("tasks", "account_name", "me@example.com", "task_id", 1, "task_title", "Buy milk");
		ToodledoTaskListActivity activity = Robolectric.buildActivity(ToodledoTaskListActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.menu_export_db);
		// The backup keeps the database's own file name, the same one checked on import.
		File backup = new File(Environment.getExternalStorageDirectory(), "todotoday.db");
		assertEquals(backup.toString(), ShadowToast.getTextOfLatestToast());
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Opening the copied file directly, outside the content provider, shows the file itself
		// holds the exported row.
		assertEquals(Arrays.asList("Buy milk"), titles(copy.rawQuery("select task_title from tasks", null)));
		copy.close();

		// This row exists only in the live database, so after import the query must return "Buy
		// milk" alone.
		insert("tasks", "account_name", "me@example.com", "task_id", 2, "task_title", "Call Bob");
		shadowOf(activity).clickMenuItem(R.id.menu_import_db);
		assertEquals(context().getDatabasePath("todotoday.db").toString(), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Buy milk"), titles(context().getContentResolver().query(
				new UriHelper(context()).getContentUri("tasks"), new String[] { "task_title" }, null, null, null)));
	}

	/**
	 * Collects the first column of each row in cursor order and closes the cursor; an empty cursor
	 * gives an empty list.
	 */
	private static List<String> titles(Cursor cursor) {
		List<String> titles = new ArrayList<String>();
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(0));
		}
		cursor.close();
		return titles;
	}
}
