/*
 * Specializes the shared task list screen with a navigation drawer whose rows choose how tasks are
 * grouped: by folder, context, priority, status, location, goal, or notes. The two parallel arrays
 * lay out the drawer. getNavigationItems supplies a cursor of groups for a mode, and
 * getNavigationItem copies each row's id into a Bundle under a key chosen by mode. filterTaskList
 * reads that same key back to filter the list fragment. NOTES mode swaps in the note list fragment
 * and the note detail screen, reusing folder rows but counting notes.
 */
package miroza.todo.toodledo.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.activity.NavigationItemAdapter;
import miroza.todo.activity.TaskListActivityBase;
import miroza.todo.activity.TaskListFragmentBase;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.ToodledoTasksDueNotification;
import miroza.todo.toodledo.activity.notes.ToodledoNoteDetailsActivity;
import miroza.todo.toodledo.activity.notes.ToodledoNoteListFragment;
import miroza.todo.toodledo.activity.tasks.ToodledoTaskListFragment;

public class ToodledoTaskListActivity extends TaskListActivityBase {
	// 1 marks a section header (no navigation mode), 0 a selectable item
	static final private int[] NAVIGATION_DRAWER_ITEM_TYPES = {
			1,
			0,
			0,
			0,
			0,
			0,
			0,
			1,
			0
	};
	
	/**
	 * Matches NAVIGATION_DRAWER_ITEM_TYPES index by index; both hold nine entries, and each header
	 * row (type 1) maps to null because it selects no mode.
	 */
	static final private NavigationMode[] NAVIGATION_DRAWER_ITEM_MODES = {
			null,
			NavigationMode.FOLDERS,
			NavigationMode.CONTEXTS,
			NavigationMode.PRIORITY,
			NavigationMode.STATUS,
			NavigationMode.LOCATIONS,
			NavigationMode.GOALS,
			null,
			NavigationMode.NOTES
	};
	
	@Override
	protected TaskListFragmentBase getTaskListFragment() {
		// Reads mNavigationMode at call time, so the fragment kind follows whichever mode is
		// current when the base class asks.
		return (mNavigationMode == NavigationMode.NOTES) ? new ToodledoNoteListFragment() : new ToodledoTaskListFragment(); 
	}

	protected Class<?> getNoteDetailsActivityClass() {
		return ToodledoNoteDetailsActivity.class;
	}

	@Override
	public void onTaskSelected(int position, long _id) {
		Intent intent = new Intent(this, 
				(mNavigationMode == NavigationMode.NOTES) ? ToodledoNoteDetailsActivity.class : getTaskDetailsActivityClass());
		// The id travels as a string extra, so a row id of 42 arrives as "42".
		intent.putExtra("_id", String.valueOf(_id));
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_add_note:
				Intent intent = new Intent(this, getNoteDetailsActivityClass());
				setAddTaskExtras(intent);
				startActivity(intent);
				handled = true;
				break;
			default:
				// Any item other than add-note falls through to the base class, which decides
				// whether it was handled.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected NavigationMode getDefaultNavigationMode() {
		return NavigationMode.FOLDERS;
	}

	@Override
	protected NavigationMode[] getNavigationDrawerItemsModes() {
		return NAVIGATION_DRAWER_ITEM_MODES;
	}

	@Override
	protected int[] getNavigationDrawerItemTypes() {
		return NAVIGATION_DRAWER_ITEM_TYPES;
	}

	@Override
	protected Class<?> getTasksDueNotificationClass() {
		return ToodledoTasksDueNotification.class;
	}

	@Override
	protected Cursor getNavigationItems(Context themedContext, NavigationMode type) {
		Cursor cursor = null;
		switch (type) {
		// Folders, contexts, locations and goals use the distinct query, while priority and status
		// use the plain one.
		case FOLDERS:
			cursor = getDistinctNavigataionList(themedContext, "folders", "folder_id",
					"folder_name", "tasks_count");
			break;
		case CONTEXTS:
			cursor = getDistinctNavigataionList(themedContext, "contexts",
					"context_id", "context_name", "tasks_count");
			break;
		case PRIORITY:
			cursor = getNavigataionList(themedContext, "priority", "priority_id",
					"priority_name", "tasks_count");
			break;
		case STATUS:
			cursor = getNavigataionList(themedContext, "status", "status_id",
					"status_name", "tasks_count");	
			break;
		case LOCATIONS:
			cursor = getDistinctNavigataionList(themedContext, "locations",
					"location_id", "location_name", "tasks_count");
			break;
		case GOALS:
			cursor = getDistinctNavigataionList(themedContext, "goals", "goal_id",
					"goal_name", "tasks_count");
			break;
		case NOTES:
			// NOTES reuses the folders table but counts notes_count, so each folder shows its
			// number of notes rather than tasks.
			cursor = getDistinctNavigataionList(themedContext, "folders", "folder_id",
					"folder_name", "notes_count");
			break;
		}
		return cursor; 	}

	@Override
	public String getNavigationItemType() {
		// Returns the id column name for the current mode, or null if no case matches; NOTES
		// shares "folder_id" with FOLDERS.
		String type = null;
		switch (mNavigationMode) {
			case FOLDERS:
				type = "folder_id";
				break;
			case CONTEXTS:
				type = "context_id";
				break;
			case PRIORITY:
				type = "priority_id";
				break;
			case STATUS:
				type = "status_id";
				break;
			case LOCATIONS:
				type = "location_id";
				break;
			case GOALS:
				type = "goal_id";
				break;
			case NOTES:
				type = "folder_id";
				break;
		}
		return type;
	}
	
	@Override
	protected NavigationItemAdapter.NavigationItem getNavigationItem(Cursor cursor, int index) {
		NavigationItemAdapter.NavigationItem item = super.getNavigationItem(cursor, index);
		// A new Bundle replaces any extras the base item already carried, so only the mode's id
		// key is present afterwards.
		item.extras = new Bundle();
		String id;
		switch (mNavigationMode) {
			case FOLDERS:
				id = cursor.getString(cursor.getColumnIndex("folder_id"));
				item.extras.putString("folder_id", id);
				break;
			case CONTEXTS:
				id = cursor.getString(cursor.getColumnIndex("context_id"));
				item.extras.putString("context_id", id);
				break;
			case PRIORITY:
				id = cursor.getString(cursor.getColumnIndex("priority_id"));
				// Priority and status are stored under "priority" and "status" rather than their
				// column names, and filterTaskList must read back these exact keys.
				item.extras.putString("priority", id);
				break;
			case STATUS:
				id = cursor.getString(cursor.getColumnIndex("status_id"));
				item.extras.putString("status", id);
				break;
			case LOCATIONS:
				id = cursor.getString(cursor.getColumnIndex("location_id"));
				item.extras.putString("location_id", id);
				break;
			case GOALS:
				id = cursor.getString(cursor.getColumnIndex("goal_id"));
				item.extras.putString("goal_id", id);
				break;
			case NOTES:
				id = cursor.getString(cursor.getColumnIndex("folder_id"));
				item.extras.putString("folder_id", id);
				break;
		}
		return item;
	}
	
	@Override
	protected void filterTaskList(int position) {
		NavigationItemAdapter.NavigationItem item = mNavigationItemsAdapter.getItemAtPosition(position); 
		// A filter is applied only when a fragment exists and the drawer row carries extras; the
		// account filter is set first, then the mode-specific filter.
		if ((mTaskListFragment != null) && (item != null) && (item.extras != null)) {
			mTaskListFragment.setAccountFilter(item.extras.getString("account_name"));
			switch (mNavigationMode) {
				case FOLDERS:
					// Each case passes the current mode plus the id saved under that mode's key by
					// getNavigationItem; for example, a folder row saved as "folder_id" = "7"
					// filters by folder 7.
					mTaskListFragment.setNavigationFilter(mNavigationMode, 
							item.extras.getString("folder_id"));
					break;
				case CONTEXTS:
					mTaskListFragment.setNavigationFilter(mNavigationMode, 
							item.extras.getString("context_id"));
					break;
				case PRIORITY:
					mTaskListFragment.setNavigationFilter(mNavigationMode, 
							item.extras.getString("priority"));
					break;
				case STATUS:
					mTaskListFragment.setNavigationFilter(mNavigationMode, 
							item.extras.getString("status"));
					break;
				case LOCATIONS:
					mTaskListFragment.setNavigationFilter(mNavigationMode, 
							item.extras.getString("location_id"));
					break;
				case GOALS:
					mTaskListFragment.setNavigationFilter(mNavigationMode, 
							item.extras.getString("goal_id"));
					break;
				case NOTES:
					mTaskListFragment.setNavigationFilter(mNavigationMode,
							item.extras.getString("folder_id"));
					break;
			}
		} else if (mTaskListFragment != null) {
			// With no item or no extras, all filters are cleared and the list reloaded; with no
			// fragment, nothing happens at all.
			mTaskListFragment.clearFilters();
			mTaskListFragment.refreshList();
		}
	}
	
	@Override
	protected void onResume() {
		// Watches the "folders" and "tasks" content before the base resume runs, so navigation
		// counts can follow data changes.
		registerNavigationListContentObserver("folders", "tasks");
		super.onResume();
	}
	
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The add-note action is hidden while the drawer is open and shown again once it closes.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		menu.findItem(R.id.menu_add_note).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

}
