/*
 * A task list for Toodledo accounts that keeps six navigation filters (folder, context, status,
 * location, goal, priority), saves and restores them with the instance state, and turns them into
 * a selection on the tasks content URI. setNavigationFilter clears every filter, sets the one
 * matching the navigation mode and calls refreshList. onCreateLoader then builds a where clause of
 * ? placeholders with a matching argument list. Context and options menu actions go to Toodledo or
 * ToodledoTasklistFilter helpers, and unknown items fall back to the base class.
 */
package miroza.todo.toodledo.activity.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import miroza.todo.activity.TaskListActivityBase;
import miroza.todo.activity.TaskListFragmentBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.ArrayList;

public class ToodledoTaskListFragment extends TaskListFragmentBase {

	/**
	 * Columns fetched for each row by onCreateLoader; "_id" must stay, since CursorAdapter needs
	 * that column.
	 */
	static final String[] TASK_SUMMARY_PROJECTION = new String[] {
		"_id", 
		"task_id",
		"account_name",
		"task_title",
		"folder_id",
		"folder_name",
		"start_date",
		"start_time",
		"due_date",
		"due_date_mod",
		"due_time",
		"priority",
		"star",
		"tags",
		"goal_id",
		"goal_name",
		"location_id",
		"location_name",
		"context_id",
		"context_name",
		"parent_id",
		"parent_title",
		"children_count",
		"repeat",
		"status",
		"length",
		"note",
		"sort_order",
		"folder_order",
	};

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each write and read must use the
	 * same key.
	 */
	private static final String FOLDER_FILTER = "folder_filter";
	private static final String CONTEXT_FILTER = "context_filter";
	private static final String STATUS_FILTER = "status_filter";
	private static final String LOCATION_FILTER = "location_filter";
	private static final String GOAL_FILTER = "goal_filter";
	private static final String PRIORITY_FILTER = "priority_filter";
	
	/**
	 * Null means no filter on that column; setNavigationFilter leaves at most one of these
	 * non-null.
	 */
	private String mCurFolderFilter;
	private String mCurContextFilter;
	private String mCurStatusFilter;
	private String mCurLocationFilter;
	private String mCurGoalFilter;
	private String mCurPriorityFilter;

	@Override
	protected CursorAdapter getTaskCursorAdapter(Context context) {
		// Starts without a cursor; the flag makes the adapter register a content observer on the
		// cursor it is given later.
		return new ToodledoTaskCursorAdapter(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// An absent key gives null, and a key saved with a null value also reads back as null.
			mCurFolderFilter = savedInstanceState.containsKey(FOLDER_FILTER) ? savedInstanceState.getString(FOLDER_FILTER) : null;
			mCurContextFilter = savedInstanceState.containsKey(CONTEXT_FILTER) ? savedInstanceState.getString(CONTEXT_FILTER) : null;
			mCurStatusFilter = savedInstanceState.containsKey(STATUS_FILTER) ? savedInstanceState.getString(STATUS_FILTER) : null;
			mCurLocationFilter = savedInstanceState.containsKey(LOCATION_FILTER) ? savedInstanceState.getString(LOCATION_FILTER) : null;
			mCurGoalFilter = savedInstanceState.containsKey(GOAL_FILTER) ? savedInstanceState.getString(GOAL_FILTER) : null;
			mCurPriorityFilter = savedInstanceState.containsKey(PRIORITY_FILTER) ? savedInstanceState.getString(PRIORITY_FILTER) : null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null filters are stored too, so onCreate restores them as null.
		outState.putString(FOLDER_FILTER, mCurFolderFilter);
		outState.putString(CONTEXT_FILTER, mCurContextFilter);
		outState.putString(STATUS_FILTER, mCurStatusFilter);
		outState.putString(LOCATION_FILTER, mCurLocationFilter);
		outState.putString(GOAL_FILTER, mCurGoalFilter);
		outState.putString(PRIORITY_FILTER, mCurPriorityFilter);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		UriHelper uriHelper = new UriHelper(getActivity());
		Uri baseUri;
		if (mCurSearchFilter != null) {
			// The search text is URI-encoded so characters such as spaces or slashes do not break
			// the URI path.
			baseUri = uriHelper.getContentFilterUri("tasks", Uri.encode(mCurSearchFilter));
		} else {
			baseUri = uriHelper.getContentUri("tasks");
		}

        String sort = Toodledo.getSortOrder(getActivity(), mDaysAtTop);
		
		// only tasks without a completion date
		StringBuffer whereClause = new StringBuffer();
		ArrayList<String> list = new ArrayList<String>();
		// Every later fragment begins with " and ", so it relies on this clause never being empty.
		whereClause.append("completed_date = 0");
		whereClause.append(" and sync_state != ?");
		list.add(String.valueOf(SyncProviderBase.SYNC_STATE_DELETED));
		// May add its own conditions and arguments; the status and priority steps below search the
		// text built up to here.
		ToodledoTasklistFilter.appendFilter(getActivity(), whereClause, list);

		// Each condition appends one ? and adds its value to list in the same order, keeping
		// placeholders and arguments aligned.
		if (mCurAccountFilter != null) {
			whereClause.append(" and (account_name = ?) ");
			list.add(mCurAccountFilter);
		}
		if (mCurFolderFilter != null) {
			whereClause.append(" and (folder_id = ?) ");
			list.add(mCurFolderFilter);
		}
		if (mCurContextFilter != null) {
			whereClause.append(" and (context_id = ?) ");
			list.add(mCurContextFilter);
		}
		if (mCurStatusFilter != null) {
			// If an earlier condition already excludes this status, requiring status = X would
			// match nothing, so that exclusion is cut out. The trailing space stops a partial
			// match: with status "1", " and status != 10 " does not contain " and status != 1 ".
			String statusFilterString = " and status != " + mCurStatusFilter;
			if ((whereClause + " ").contains(statusFilterString + " ")) {
				int index = (whereClause + " ").indexOf(statusFilterString + " ");
				whereClause.replace(index, index+statusFilterString.length(), "");
			}
			whereClause.append(" and (status = ?) ");
			list.add(mCurStatusFilter);
		}
		if (mCurLocationFilter != null) {
			whereClause.append(" and (location_id = ?) ");
			list.add(mCurLocationFilter);
		}
		if (mCurGoalFilter != null) {
			whereClause.append(" and (goal_id = ?) ");
			list.add(mCurGoalFilter);
		}
		if (mCurPriorityFilter != null) {
			// A priority of -1 would be hidden by a " and priority >= 0" condition, so that text
			// is removed first; other values satisfy it and leave it in place.
			if (mCurPriorityFilter.equals("-1")) {
				String priorityFilterString = " and priority >= 0";
				if (whereClause.toString().contains(priorityFilterString)) {
					int index = whereClause.toString().indexOf(priorityFilterString);
					whereClause.replace(index, index+priorityFilterString.length(), "");
				}
			}
			whereClause.append(" and (priority = ?) ");
			list.add(mCurPriorityFilter);
		}

		CursorLoader cursorLoader = new CursorLoader(getActivity(), baseUri,	TASK_SUMMARY_PROJECTION,
				whereClause.toString(), list.toArray(new String[0]), sort);
		// Reloads caused by content changes happen at most once every 2000 ms.
		cursorLoader.setUpdateThrottle(2000);

		return cursorLoader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops the add-note entry before the base class handles the menu.
		menu.removeItem(R.id.menu_add_note);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// info.id is the row id the adapter reports for the long-pressed item.
		String taskId = String.valueOf(info.id);
		// Each handled item falls through to return true; anything else goes to the base class.
		if (item.getItemId() == R.id.menu_complete_task) {
			Toodledo.completeTask(getActivity(), taskId);
			
		} else if (item.getItemId() == R.id.menu_delete_task) {
			Toodledo.deleteTask(getActivity(), taskId);
			
		} else if (item.getItemId() == R.id.menu_make_due_today) {
			Toodledo.setTaskDueToday(getActivity(), taskId);
			
		} else if (item.getItemId() == R.id.menu_postpone_one_day) {
			// Postpones by 1 day here and by 7 days for the one-week item.
			Toodledo.postponeTask(getActivity(), taskId, 1);
			
		} else if (item.getItemId() == R.id.menu_postpone_one_week) {
			Toodledo.postponeTask(getActivity(), taskId, 7);
			
		} else if (item.getItemId() == R.id.menu_edit_task) {
			// Opens the detail screen in edit mode, passing the row id as a string extra.
			Intent intent = new Intent(getActivity(), getTaskDetailsActivityClass());
			intent.putExtra("_id", taskId);
			intent.putExtra("edit", true);
			startActivity(intent);
			
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == R.id.menu_filter) {
			// Shows the filter dialog; the next load picks up what ToodledoTasklistFilter appends.
			ToodledoTasklistFilter.showFilterSelectionDialog(getActivity());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setNavigationFilter(TaskListActivityBase.NavigationMode navMode, String value) {
		// Clearing first keeps a single navigation filter active; modes not listed leave every
		// filter cleared.
		clearFilters();
		switch (navMode) {
		case FOLDERS:
			mCurFolderFilter = value;
			break;
		case CONTEXTS:
			mCurContextFilter = value;
			break;
		case PRIORITY:
			mCurPriorityFilter = value;
			break;
		case STATUS:
			mCurStatusFilter = value;
			break;
		case LOCATIONS:
			mCurLocationFilter = value;
			break;
		case GOALS:
			mCurGoalFilter = value;
			break;
		default:
			break;
		}
		// Reloads the list so onCreateLoader applies the new filter.
		refreshList();
	}

	@Override
	public void clearFilters() {
		mCurFolderFilter = null;
		mCurContextFilter = null;
		mCurStatusFilter = null;
		mCurLocationFilter = null;
		mCurGoalFilter = null;
		mCurPriorityFilter = null;
		// Then lets the base class clear its own filters as well.
		super.clearFilters();
	}

}
