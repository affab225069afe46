/*
 * Adds the task-list quick-add bar's helper buttons for folder, context, priority and date, which
 * offer values to insert into the typed text. submitNewTask parses that text with
 * ToodledoSmartAddHelper for the account of the selected navigation item. It then either opens the
 * full task editor or inserts a new row and reports the folder in a toast. The picker arrays are
 * static, so every instance shares them, and each click overwrites them.
 */
package miroza.todo.toodledo.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import miroza.todo.SmartAddHelper;
import miroza.todo.TodoToday;
import miroza.todo.activity.NavigationItemAdapter;
import miroza.todo.activity.NewTaskBarFragmentBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.ToodledoSmartAddHelper;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class ToodledoNewTaskBarFragment extends NewTaskBarFragmentBase {

	/**
	 * Display labels, with sPriorityValues holding the matching value at each index.
	 */
	static CharSequence[] sPriorityItems;
	static CharSequence[] sPriorityValues;
	static CharSequence[] sDateItems;
	/**
	 * Filled on each folder or context click, not in onCreateView.
	 */
	static CharSequence[] sFolderItems;
	static CharSequence[] sContextItems;

	private ImageView mFolderHelperView;
	private ImageView mContextHelperView;
	private ImageView mPriorityHelperView;
	private ImageView mDateHelperView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		sPriorityItems = getResources().getStringArray(R.array.priorityHelperArray);
		sPriorityValues = getResources().getStringArray(R.array.priorityHelperValues);
		sDateItems = getResources().getStringArray(R.array.dateHelperArray);

		mFolderHelperView = (ImageView) v.findViewById(R.id.folder_helper);
		mContextHelperView = (ImageView) v.findViewById(R.id.context_helper);
		mPriorityHelperView = (ImageView) v.findViewById(R.id.priority_helper);
		mDateHelperView = (ImageView) v.findViewById(R.id.date_helper);
		mContextHelperView.setOnClickListener(new ContextHelperOnClickListerner());
		mFolderHelperView.setOnClickListener(new FolderHelperOnClickListerner());
		mPriorityHelperView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Priority is the only picker that passes separate labels and values.
				showNewTaskHelperSelection(getString(R.string.priority), sPriorityItems, sPriorityValues);		
			}
		});
		mDateHelperView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// "^" is the date marker, the same symbol the smart-add parser is given.
				showDateHelperSelection("^");
			}
		});
		return v;
	}

	@Override
	protected void submitNewTask(String title) {
		UriHelper uriHelper = new UriHelper(getActivity());
		NavigationItemAdapter.NavigationItem navItem = ((ToodledoTaskListActivity) getActivity()).getSelectedNavigationItem();
		// The account comes from the selected navigation item's extras and falls back to the
		// default account. The same account is used for the parse and the insert.
		String accountName = nvl(navItem.extras == null ? null : navItem.extras.getString("account_name"), Toodledo
				.getDefaultAccountName(getActivity()));
		String folderID = navItem.extras == null ? null : navItem.extras.getString("folder_id");
		ToodledoSmartAddHelper smartAddHelper = new ToodledoSmartAddHelper(getActivity(), accountName);

		SmartAddHelper.TaskDetails taskDetails = smartAddHelper.createSmartTask(title);
		String folderId = taskDetails.taskGroupId;
		// A folder named in the text wins; the selected navigation folder is used only when the
		// text named none.
		if (folderId == null) {
			taskDetails.taskGroupId = folderID;
		}
		// If nothing remains as a title once the markers are parsed out, the full task editor
		// opens with the activity's add-task extras, and nothing is inserted.
		if (TextUtils.isEmpty(taskDetails.task)) {
			Intent newTask = new Intent(getActivity(), TodoToday.getTaskDetailsActivityClass(getActivity()));

			((ToodledoTaskListActivity) getActivity()).setAddTaskExtras(newTask);
			startActivity(newTask);
		} else {

			ContentValues values = new ContentValues();
			values.put("modified_date", System.currentTimeMillis());
			values.put("account_name", accountName);

			values.put("task_title", taskDetails.task);
			// due date
			if (taskDetails.date != null) {
				Calendar taskDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// Date.getYear() counts from 1900 and its month is 0-based like Calendar's, so the
				// due date becomes that calendar day at 12:00 GMT.
				taskDate.set(taskDetails.date.getYear() + 1900, taskDetails.date.getMonth(), taskDetails.date.getDate(),
						12, 0);
				values.put("due_date", taskDate.getTimeInMillis());
			}
			if (taskDetails.starred)
				values.put("star", true);
			if (taskDetails.priority != null)
				values.put("priority", Integer.valueOf(taskDetails.priority));

			if (taskDetails.taskGroupId != null)
				values.put("folder_id", taskDetails.taskGroupId);

			if (taskDetails.contextId != null)
				values.put("context_id", Integer.valueOf(taskDetails.contextId));

			if (taskDetails.tags != null) {
				String tagsWithoutBrackets = taskDetails.tags.toString();
				// Drops the first and last characters, the brackets a collection's toString wraps
				// around its items, so "[work, home]" is stored as "work, home".
				values.put("tags", tagsWithoutBrackets.substring(1, tagsWithoutBrackets.length() - 1));
			}
			// add to database
			Uri taskItemUri = uriHelper.getContentIdUriBase("tasks");
			long date = System.currentTimeMillis();
			values.put("added_date", date);
			// This replaces the modified_date put earlier, so added_date and modified_date get the
			// same timestamp. The row is marked new so the sync provider uploads it.
			values.put("modified_date", date);
			values.put("sync_state", SyncProviderBase.SYNC_STATE_NEW);
			getActivity().getContentResolver().insert(taskItemUri, values);

			String folderName = null;
			if (taskDetails.taskGroupId != null) {
				ContentResolver cr = getActivity().getContentResolver();
				Cursor taskgroupCursor = cr.query(uriHelper.getContentUri("folders"),
						new String[] { "folder_name" }, "folder_id = ? and account_name = ?",
						new String[] { taskDetails.taskGroupId, accountName }, null);
				// The folder name is used only for the toast. With no matching row, the toast
				// reads "Added task" alone.
				if (taskgroupCursor.getCount() > 0) {
					taskgroupCursor.moveToFirst();
					folderName = taskgroupCursor.getString(0);
				}
				taskgroupCursor.close();
			}
			Toast.makeText(getActivity(), "Added task" + (folderName == null ? "" : " to " + folderName),
					Toast.LENGTH_SHORT).show();
		}
	}

	private final class ContextHelperOnClickListerner implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The picker lists come from the defaultAccount preference, not from the navigation
			// item's account. With no preference set, the click does nothing.
			String defaultAccount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
					"defaultAccount", null);
			if (defaultAccount != null) {
				ContentResolver cr = getActivity().getContentResolver();
				Cursor contextsCursor = cr.query(new UriHelper(getActivity())
						.getContentUri("contexts"), new String[] { "context_name" },
						"context_id != 0 and account_name = ?", new String[] { defaultAccount },
						null);
				// The set drops duplicate names, and the sort then orders them alphabetically for
				// the picker.
				Set<CharSequence> contextsSet = new HashSet<CharSequence>();
				int columnIndex = 0;
				for (boolean hasItem = contextsCursor.moveToFirst(); hasItem; hasItem = contextsCursor.moveToNext()) {
					contextsSet.add(contextsCursor.getString(columnIndex));
				}
				contextsCursor.close();
				sContextItems = contextsSet.toArray(new CharSequence[0]);
				Arrays.sort(sContextItems);
				// "@" is the context marker inserted with the chosen name.
				showNewTaskHelperSelection(getString(R.string.context), sContextItems, "@");
			}
		}
	}

	private final class FolderHelperOnClickListerner implements OnClickListener {
		@Override
		public void onClick(View v) {
			String defaultAccount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
					"defaultAccount", null);
			if (defaultAccount != null) {
				ContentResolver cr = getActivity().getContentResolver();
				Cursor foldersCursor = cr.query(new UriHelper(getActivity())
						.getContentUri("folders"), new String[] { "folder_name" },
						"folder_id != 0 and account_name = ?",
						new String[] { defaultAccount }, null);
				Set<CharSequence> folderitemSet = new HashSet<CharSequence>();
				int columnIndex = 0;
				for (boolean hasItem = foldersCursor.moveToFirst(); hasItem; hasItem = foldersCursor.moveToNext()) {
					folderitemSet.add(foldersCursor.getString(columnIndex));
				}
				foldersCursor.close();
				sFolderItems = folderitemSet.toArray(new CharSequence[0]);
				Arrays.sort(sFolderItems);
				// "+" is the folder marker, matching what ToodledoSmartAddHelper parses.
				showNewTaskHelperSelection(getString(R.string.folder), sFolderItems, "+");
			}
		}
	}

	
}
