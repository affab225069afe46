/*
 * Builds a task editing screen: it binds the form views, hides rows the user turned off in
 * preferences, and fills the account, folder, context, goal and location spinners from
 * content-provider queries for the chosen account. A new task can be prefilled from fragment
 * arguments and from shared text parsed by SmartAddHelper, and an existing task is read from the
 * tasks URI in onLoadTaskData. While editing, dates and times are kept as GMT Calendar fields;
 * onSaveTask writes them as epoch milliseconds, with 0 meaning unset, and inserts or updates the
 * row with a sync state. Picker dialogs and spinner listeners keep those fields, the star flag and
 * the recurrence rule in step with the views.
 */
package miroza.todo.toodledo.activity.tasks;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import be.billington.calendar.recurrencepicker.RecurrencePickerDialog;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import miroza.todo.SmartAddHelper;
import miroza.todo.TodoToday;
import miroza.todo.activity.TaskEditFragmentBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.ToodledoTodoToday;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class ToodledoTaskEditFragment extends TaskEditFragmentBase {

	private static final String TAG = "ToodledoTaskEditFragment";

	protected ImageView mStarredView;
	protected Spinner mPriorityView;
	protected EditText mStartDateView;
	protected EditText mStartTimeView;
	protected View mClearStartDateView;
	protected View mClearStartTimeView;
	protected EditText mDueDateView;
	protected EditText mDueTimeView;
	protected View mClearDueDateView;
	protected View mClearDueTimeView;
	protected Spinner mDueDateModView;
	protected Spinner mRepeatView;
	protected Spinner mRepeatFromView;
	protected EditText mRepeatAdvancedView;
	protected View mRepeatAdvancedLayout;
	protected View mRepeatAdvancedHelp;
	protected Spinner mFolderView;
	protected Spinner mContextView;
	protected Spinner mGoalView;
	protected Spinner mLocationView;
	protected Spinner mStatusView;
	protected EditText mLengthView;
	protected EditText mTagsView;
	protected Spinner mAssignedView;
	protected EditText mNotesView;

	/**
	 * Unset is null. A date is held at 12:00 GMT on its day. A time is held as a full GMT
	 * timestamp on the date's day. onSaveTask writes null as 0, and onLoadTaskData reads 0 back as
	 * null.
	 */
	protected Calendar mDueDate = null;
	protected Calendar mDueTime = null;
	protected Calendar mStartDate = null;
	protected Calendar mStartTime = null;
	/**
	 * 0 means the task has no parent. The value picks which repeat label array is used and is
	 * written as parent_id on save.
	 */
	protected long mParentId = 0;

	/**
	 * Each map is filled by populateSpinner or populateSpinner2 and is looked up with a spinner's
	 * selected item id to get the stored id string. The account map resolves the account spinner's
	 * id to the account_name value used to scope the other queries.
	 */
	private final Map<Long, String> mAccountIdMap = new HashMap<Long, String>();
	private final Map<Long, String> mFolderIdMap = new HashMap<Long, String>();
	private final Map<Long, String> mContextIdMap = new HashMap<Long, String>();
	private final Map<Long, String> mGoalIdMap = new HashMap<Long, String>();
	private final Map<Long, String> mLocationIdMap = new HashMap<Long, String>();

	/**
	 * These hold the ids to select once the matching spinner is refilled. They survive recreation
	 * through onSaveInstanceState and onActivityCreated, and the account listener reapplies them
	 * after each refill.
	 */
	private String mSelectedAccountId = "";
	private String mSelectedFolderId = "";
	private String mSelectedContextId = "";
	private String mSelectedGoalId = "";
	private String mSelectedLocationId = "";
	private String mSelectedAssignedId = "";
	/**
	 * Change this only through setStarredViewState so the flag and the star icon stay in step.
	 * onSaveTask writes the flag as star.
	 */
	private boolean mStarredState = false;

	private ArrayAdapter<CharSequence> mPriorityAdapter;
	private ArrayAdapter<CharSequence> mRepeatAdapter;
	private ArrayAdapter<CharSequence> mRepeatFromAdapter;
	private ArrayAdapter<CharSequence> mDueDateModAdapter;
	private ArrayAdapter<CharSequence> mStatusAdapter;

	/**
	 * The custom rule chosen in the recurrence picker, or loaded from a stored repeat value that
	 * matches no label. It is saved only while the advanced label is selected.
	 */
	private String mRecurrenceRule;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			mSelectedAccountId = savedInstanceState.getString("account_id");
			mSelectedFolderId = savedInstanceState.getString("folder_id");
			mSelectedContextId = savedInstanceState.getString("context_id");
			mSelectedGoalId = savedInstanceState.getString("goal_id");
			mSelectedLocationId = savedInstanceState.getString("location_id");
			mSelectedAssignedId = savedInstanceState.getString("owner_id");
			mStarredState = savedInstanceState.getBoolean("is_starred");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("account_id", mSelectedAccountId);
		savedInstanceState.putString("folder_id", mSelectedFolderId);
		savedInstanceState.putString("context_id", mSelectedContextId);
		savedInstanceState.putString("goal_id", mSelectedGoalId);
		savedInstanceState.putString("location_id", mSelectedLocationId);
		savedInstanceState.putString("owner_id", mSelectedAssignedId);
		savedInstanceState.putBoolean("is_starred", mStarredState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreateViews(View view) {
		mAccountView = (Spinner) view.findViewById(R.id.edit_account);
		mTaskNameView = (EditText) view.findViewById(R.id.edit_task_name);
		mStarredView = (ImageView) view.findViewById(R.id.edit_starred);
		mPriorityView = (Spinner) view.findViewById(R.id.edit_priority);
		mStartDateView = (EditText) view.findViewById(R.id.edit_start_date);
		mStartTimeView = (EditText) view.findViewById(R.id.edit_start_time);
		mDueDateModView = (Spinner) view.findViewById(R.id.edit_due_date_mod);
		mDueDateView = (EditText) view.findViewById(R.id.edit_due_date);
		mDueTimeView = (EditText) view.findViewById(R.id.edit_due_time);
		mClearStartDateView = view.findViewById(R.id.clear_start_date);
		mClearStartTimeView = view.findViewById(R.id.clear_start_time);
		mClearDueDateView = view.findViewById(R.id.clear_due_date);
		mClearDueTimeView = view.findViewById(R.id.clear_due_time);
		mRepeatView = (Spinner) view.findViewById(R.id.edit_repeat);
		mRepeatFromView = (Spinner) view.findViewById(R.id.edit_repeat_from);
		mRepeatAdvancedView = (EditText) view
				.findViewById(R.id.edit_repeat_advanced);
		mRepeatAdvancedLayout = view.findViewById(R.id.layout_repeat_advanced);
		mRepeatAdvancedHelp = view.findViewById(R.id.help_repeat_advanced);
		mFolderView = (Spinner) view.findViewById(R.id.edit_folder);
		mContextView = (Spinner) view.findViewById(R.id.edit_context);
		mGoalView = (Spinner) view.findViewById(R.id.edit_goal);
		mLocationView = (Spinner) view.findViewById(R.id.edit_location);
		mStatusView = (Spinner) view.findViewById(R.id.edit_status);
		mLengthView = (EditText) view.findViewById(R.id.edit_length);
		mTagsView = (EditText) view.findViewById(R.id.edit_tags);
		mAssignedView = (Spinner) view.findViewById(R.id.edit_owner);
		mNotesView = (EditText) view.findViewById(R.id.edit_notes);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		view.findViewById(R.id.layout_folder).setVisibility(prefs
				.getBoolean("prefShowFolder", true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.layout_context).setVisibility(
				prefs.getBoolean("prefShowContext", true) ? View.VISIBLE
						: View.GONE);

		view.findViewById(R.id.layout_goal).setVisibility(prefs
				.getBoolean("prefShowGoal", true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.layout_start_date).setVisibility(
				prefs.getBoolean("prefShowStartDate", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.edit_start_time).setVisibility(
				prefs.getBoolean("prefShowStartTime", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.clear_start_time).setVisibility(
				prefs.getBoolean("prefShowStartTime", true) ? View.VISIBLE
						: View.GONE);

		view.findViewById(R.id.edit_due_date_mod).setVisibility(
				prefs.getBoolean("prefShowDueDateMod", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.layout_due_date).setVisibility(
				prefs.getBoolean("prefShowDueDate", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.edit_due_time).setVisibility(
				prefs.getBoolean("prefShowDueTime", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.clear_due_time).setVisibility(
				prefs.getBoolean("prefShowDueTime", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.layout_repeat).setVisibility(
				prefs.getBoolean("prefShowRepeat", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.layout_length).setVisibility(
				prefs.getBoolean("prefShowLength", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.layout_priority).setVisibility(
				prefs.getBoolean("prefShowPriority", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.layout_tags).setVisibility(
				prefs.getBoolean("prefShowTag", true) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.layout_status).setVisibility(
				prefs.getBoolean("prefShowStatus", true) ? View.VISIBLE
						: View.GONE);

		view.findViewById(R.id.edit_starred).setVisibility(
				prefs.getBoolean("prefShowStar", true) ? View.VISIBLE
						: View.GONE);
		view.findViewById(R.id.layout_location).setVisibility(
				prefs.getBoolean("prefShowLocation", true) ? View.VISIBLE
						: View.GONE);

		view.findViewById(R.id.layout_owner).setVisibility(View.GONE);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onInitializeNewTaskData() {

		// Records whether the arguments named an account. Without one, the default account is
		// selected further down.
		boolean hasAccountId = false;

		if (getArguments() != null) {
			if (getArguments().containsKey("user_id")) {
				mSelectedAccountId = getArguments().getString("user_id");
				setSpinnerSelection(mAccountView, mSelectedAccountId);
				hasAccountId = true;
			}
			if (getArguments().containsKey("folder_id")) {
				mSelectedFolderId = getArguments().getString("folder_id");
				setSpinnerSelection(mFolderView, mSelectedFolderId);
			}
			if (getArguments().containsKey("goal_id")) {
				mSelectedGoalId = getArguments().getString("goal_id");
				setSpinnerSelection(mGoalView, mSelectedGoalId);
			}

			if (getArguments().containsKey("context_id")) {
				mSelectedContextId = getArguments().getString("context_id");
				setSpinnerSelection(mContextView, mSelectedContextId);
			}

			if (getArguments().containsKey("location_id")) {
				mSelectedLocationId = getArguments().getString("location_id");
				setSpinnerSelection(mLocationView, mSelectedLocationId);
			}

			// A task created under a parent gets that parent's id, and the account picker is
			// disabled for it.
			if (getArguments().containsKey("parent_id")) {
				mParentId = getArguments().getLong("parent_id");
				mAccountView.setEnabled(false);
			}
		}

		if (!hasAccountId) {
			mSelectedAccountId = getDefaultAccountId();
			setSpinnerSelection(mAccountView, mSelectedAccountId);
		}

		// Prefill the task name and notes from shared text, if any.
		String taskName = null;
		String notes = null;
		if (getArguments() != null) {
			if (getArguments().containsKey(Intent.EXTRA_SUBJECT)) {
				taskName = getArguments().getString(Intent.EXTRA_SUBJECT);

				// The HTML extra is read only on Jelly Bean and later, where
				// Intent.EXTRA_HTML_TEXT exists. Otherwise the plain text extra becomes the notes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& getArguments().containsKey(Intent.EXTRA_HTML_TEXT)) {
					notes = getArguments().getString(Intent.EXTRA_HTML_TEXT);
				} else if (getArguments().containsKey(Intent.EXTRA_TEXT)) {
					notes = getArguments().getString(Intent.EXTRA_TEXT);
				}
			}
			// When there is no subject, or the subject is exactly "Note to self", the shared text
			// becomes the task name and is not also used as notes.
			if ((taskName == null || "Note to self".equals(taskName))
					&& getArguments().containsKey(Intent.EXTRA_TEXT)) {
				taskName = getArguments().getString(Intent.EXTRA_TEXT);
				notes = null;
			}
		}

		// The folder and context maps built here are keyed by name and give the id. This lets
		// SmartAddHelper resolve group names typed in the text for the selected account. Rows with
		// id 0 are left out.
		if (taskName != null) {

			// Folders
			Cursor cursor = getActivity()
					.getContentResolver()
					.query(new UriHelper(getActivity())
							.getContentUri("folders"), new String[] {
							"folder_id", "folder_name" },
							"folder_id != 0 and account_name = ?",
							new String[] { mSelectedAccountId }, null);

			final Map<String, Object> folders = new TreeMap<String, Object>();

			for (boolean ok = cursor.moveToFirst(); ok; ok = cursor
					.moveToNext()) {
				folders.put(cursor.getString(1), cursor.getString(0));
			}
			cursor.close();

			// Contexts
			cursor = getActivity()
					.getContentResolver()
					.query(new UriHelper(getActivity())
							.getContentUri("contexts"), new String[] {
							"context_id", "context_name" },
							"context_id != 0 and account_name = ?",
							new String[] { mSelectedAccountId }, null);
			final Map<String, Object> contexts = new TreeMap<String, Object>();

			for (boolean ok = cursor.moveToFirst(); ok; ok = cursor
					.moveToNext()) {
				contexts.put(cursor.getString(1), cursor.getString(0));
			}
			cursor.close();

			// The marker strings are passed through as given, and the two maps let the helper
			// return a folder id and a context id. Each result field below is applied only when it
			// is non-null.
			SmartAddHelper.TaskDetails details = SmartAddHelper
					.createSmartTask(taskName, "!", "!([1-3])", "+", "@", "#",
							"^", "*", folders, contexts, null);

			if (details.task != null) {
				mTaskNameView.setText(details.task);
			}

			if (details.date != null) {
				// Date.getYear counts from 1900, so 1900 is added to get the calendar year. The
				// due date is pinned to 12:00 GMT, the same form the date picker produces.
				mDueDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				mDueDate.set(details.date.getYear() + 1900,
						details.date.getMonth(), details.date.getDate(), 12, 0);
				mDueDateView.setText(formatDate(mDueDate.getTimeInMillis()));
			}

			if (details.priority != null) {
				// Priority positions run opposite to priority values. A parsed priority of 3
				// selects position 0, and 1 selects position 2, matching 3 minus the position in
				// onSaveTask.
				int numpriority = Integer.valueOf(details.priority);
				mPriorityView.setSelection(3 - numpriority);
			}

			if (details.contextId != null) {
				mSelectedContextId = details.contextId;
			}

			if (details.taskGroupId != null) {
				mSelectedFolderId = details.taskGroupId;
			}

			if (details.tags != null) {
				// A collection's toString wraps its items in brackets, for example [home, work].
				// Dropping the first and last characters leaves "home, work" for the tags field.
				String tagstr = details.tags.toString();
				mTagsView.setText(tagstr.substring(1, tagstr.length() - 1));
			}

			if (details.starred) {
				setStarredViewState(true);
			}
		}

		if (notes != null) {
			mNotesView.setText(notes);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The spinners' adapters hold their cursors until here. If the folder spinner has no cursor
		// adapter or cursor, the NullPointerException is swallowed and teardown continues.
		try {
			((CursorAdapter) mAccountView.getAdapter()).getCursor().close();
			((CursorAdapter) mFolderView.getAdapter()).getCursor().close();
			((CursorAdapter) mContextView.getAdapter()).getCursor().close();
			((CursorAdapter) mGoalView.getAdapter()).getCursor().close();
			((CursorAdapter) mLocationView.getAdapter()).getCursor().close();

		} catch (NullPointerException e) {

		}
		super.onDestroy();
	}

	@Override
	protected void onSaveTask() {
		// Collects every field from the views and held state, then updates the row in edit mode or
		// inserts a new one. In both cases the row gets a sync state the sync code can act on.
		ContentValues values = new ContentValues();

		// The account spinner's adapter is cursor based, so the selected item is a cursor
		// positioned on the chosen account row.
		Cursor accountCursor = (Cursor) mAccountView.getSelectedItem();
		String accountName = accountCursor.getString(accountCursor
				.getColumnIndex("account_name"));
		values.put("account_name", accountName);
		values.put("parent_id", mParentId);
		String modifiedTaskName = mTaskNameView.getText().toString();

		values.put("task_title", modifiedTaskName);

		values.put("star", mStarredState);

		// The priority value is 3 minus the spinner position. Position 3, the default, gives 0,
		// and position 0 gives 3. onLoadTaskData inverts this with 3 minus the priority.
		values.put("priority", 4 - mPriorityView.getSelectedItemPosition()
				- 1);

		addDateToValues(values, mStartDate, "start_date");
		addTimeToValues(values, mStartTime, "start_time");
		addDateToValues(values, mDueDate, "due_date");
		addTimeToValues(values, mDueTime, "due_time");

		values.put("due_date_mod", mDueDateModView.getSelectedItemPosition());

		values.put("repeat_from", mRepeatFromView.getSelectedItemPosition());
		// Position 0 is stored as an empty repeat. For any other entry the label text itself is
		// stored, except the advanced entry, which stores mRecurrenceRule. onLoadTaskData matches
		// stored values back to labels by exact text, so the label array text is part of the
		// stored data.
		if (mRepeatView.getSelectedItemPosition() > 0) {
			String selectedRepeat = (String) mRepeatView.getSelectedItem();
			if (getString(R.string.advanced).equals(selectedRepeat)) {
				values.put("repeat", mRecurrenceRule);
			} else {
				values.put("repeat", selectedRepeat);
			}
		} else {
			values.put("repeat", "");
		}

		// Each group id comes from the map filled when that spinner was populated. An id that is
		// not in the map is stored as null.
		String folderId = mFolderIdMap.get(mFolderView.getSelectedItemId());
		values.put("folder_id", folderId);
		String contextId = mContextIdMap.get(mContextView.getSelectedItemId());
		values.put("context_id", contextId);
		String goalId = mGoalIdMap.get(mGoalView.getSelectedItemId());
		values.put("goal_id", goalId);
		String locationId = mLocationIdMap.get(mLocationView
				.getSelectedItemId());
		values.put("location_id", locationId);
		// For an ArrayAdapter the item id equals the position, so the status is stored as the
		// spinner position.
		values.put("status", mStatusView.getSelectedItemId());
		String seconds = mLengthView.getText().toString();
		values.put("length", seconds);
		String tags = mTagsView.getText().toString();
		values.put("tags", tags);
		String notes = mNotesView.getText().toString();
		values.put("note", notes);

		// An edit writes to the row's own URI and refreshes modified_date. A new row gets the same
		// timestamp for added_date and modified_date.
		if (mEditMode) {
			Uri taskUri = new UriHelper(getActivity()).getContentIdUri("tasks",
					_id);
			values.put("modified_date", System.currentTimeMillis());
			values.put("sync_state", SyncProviderBase.SYNC_STATE_UPDATED);

			getActivity().getContentResolver().update(taskUri, values, null,
					null);
		} else {
			Uri taskUri = new UriHelper(getActivity())
					.getContentIdUriBase("tasks");
			final long now = System.currentTimeMillis();
			values.put("added_date", now);
			values.put("modified_date", now);

			values.put("sync_state", SyncProviderBase.SYNC_STATE_NEW);
			values.put("account_name", accountName);
			getActivity().getContentResolver().insert(taskUri, values);
		}
	}

	/**
	 * Writes the calendar's epoch milliseconds, or 0 when unset. onLoadTaskData treats 0 as no
	 * date.
	 */
	private void addDateToValues(ContentValues values, Calendar calendar,
			String field) {
		if (calendar != null) {
			long millis = calendar.getTimeInMillis();
			values.put(field, millis);
		} else {
			values.put(field, 0);
		}
	}

	/**
	 * Works the same way as addDateToValues. The time calendar already holds the full GMT
	 * timestamp on its date's day, so it is written as is.
	 */
	private void addTimeToValues(ContentValues values, Calendar calendar,
			String field) {
		if (calendar != null) {
			long millis = calendar.getTimeInMillis();
			values.put(field, millis);

		} else {
			values.put(field, 0);
		}
	}

	@Override
	protected void onInitializeViews() {
		// The account spinner must be filled first. Its selection listener then fills the four
		// group spinners for the selected account.
		populateAccountSpinner();

		mAccountView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(
							AdapterView<?> parent, View v, int num,
							long id) {
						// Every time the account changes, the four group spinners are queried
						// again for that account. Then the held ids are reapplied, so a group
						// chosen earlier stays selected when it exists in the new list.
						mSelectedAccountId = mAccountIdMap
								.get(id);
						populateFolderSpinner(mSelectedAccountId);
						if (mSelectedFolderId != null) {
							setSpinnerSelection(
									mFolderView,
									mSelectedFolderId);
						}
						populateContextSpinner(mSelectedAccountId);
						if (mSelectedContextId != null) {
							setSpinnerSelection(
									mContextView,
									mSelectedContextId);
						}
						populateGoalSpinner(mSelectedAccountId);
						if (mSelectedGoalId != null) {
							setSpinnerSelection(mGoalView,
									mSelectedGoalId);
						}
						populateLocationSpinner(mSelectedAccountId);
						if (mSelectedLocationId != null) {
							setSpinnerSelection(
									mLocationView,
									mSelectedLocationId);
						}
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> parent) {
					}
				});

		// In edit mode the account cannot be changed.
		mAccountView.setEnabled(!mEditMode);

		// Only show the account picker when there is more than one account
		boolean multiAccounts = mAccountView.getAdapter().getCount() > 1;
		// With a single account the spinner is invisible and its parent row is given zero height,
		// so it takes up no space.
		mAccountView.setVisibility(multiAccounts ? View.VISIBLE
				: View.INVISIBLE);
		((LinearLayout) mAccountView.getParent())
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						multiAccounts ? LinearLayout.LayoutParams.WRAP_CONTENT
								: 0));

		mStarredView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setStarredViewState(!mStarredState);
			}
		});

		mPriorityAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.priorityArray, android.R.layout.simple_spinner_item);
		mPriorityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mPriorityView.setAdapter(mPriorityAdapter);
		// Position 3 maps to priority value 0 in onSaveTask.
		mPriorityView.setSelection(3);

		mStartDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				// The picker opens on the stored start date, or on today's date in GMT when none
				// is set.
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				if (mStartDate != null) {
					now.clear();
					now.set(Calendar.YEAR, mStartDate.get(Calendar.YEAR));
					now.set(Calendar.MONTH, mStartDate.get(Calendar.MONTH));
					now.set(Calendar.DAY_OF_MONTH, mStartDate
							.get(Calendar.DAY_OF_MONTH));
				}

				DatePickerDialog d = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar selected = Calendar.getInstance(TimeZone
								.getTimeZone("GMT"));
						selected.clear();
						// The chosen day is pinned to 12:00 GMT. If a start time exists, it is
						// rebuilt on the new day with the same hour and minute, so the date and
						// time always share a day.
						selected.set(year, monthOfYear, dayOfMonth, 12, 0);
						mStartDate = selected;

						if (mStartTime != null) {
							Calendar selectedTimestamp = Calendar
									.getInstance(TimeZone.getTimeZone("GMT"));
							selectedTimestamp.clear();
							selectedTimestamp.set(year, monthOfYear,
									dayOfMonth,
									mStartTime.get(Calendar.HOUR_OF_DAY),
									mStartTime.get(Calendar.MINUTE));
							mStartTime = selectedTimestamp;
						}
						mStartDateView.setText(formatDate(mStartDate
								.getTimeInMillis()));
					}
				}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
						.get(Calendar.DAY_OF_MONTH), false);
				TodoToday.setFirstDayOfWeek(getActivity(), d);

				d.show(ft, "dialog");
			}
		});
		
		// Clearing the date leaves mStartTime as it is. It is saved on its own field.
		mClearStartDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStartDateView.setText("");
				mStartDate = null;
			}
		});

		mStartTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				// The time picker opens on the stored hour and minute, or on 12:00 when no time is
				// set.
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				now.clear();
				if (mStartTime != null) {
					now.set(Calendar.HOUR_OF_DAY,
							mStartTime.get(Calendar.HOUR_OF_DAY));
					now.set(Calendar.MINUTE, mStartTime.get(Calendar.MINUTE));
				} else {
					now.set(Calendar.HOUR_OF_DAY, 12);
					now.set(Calendar.MINUTE, 00);
				}

				TimePickerDialog d = TimePickerDialog.newInstance(
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(RadialPickerLayout view,
							int hourOfDay, int minute) {
						// With no start date set, today's date in the device's time zone becomes
						// the start date at 12:00 GMT, so the time always has a day to sit on.
						Calendar currentTime = Calendar.getInstance();
						if (mStartDate == null) {
							Calendar selected = Calendar
									.getInstance(TimeZone.getTimeZone("GMT"));
							selected.clear();
							selected.set(currentTime.get(Calendar.YEAR),
									currentTime.get(Calendar.MONTH),
									currentTime.get(Calendar.DAY_OF_MONTH),
									12, 0);
							mStartDate = selected;
						}
						// The time is stored as a full GMT timestamp on mStartDate's day. The hour
						// and minute are read back in GMT.
						Calendar selectedTime = Calendar
								.getInstance(TimeZone.getTimeZone("GMT"));
						selectedTime.clear();
						selectedTime
								.set(mStartDate.get(Calendar.YEAR),
										mStartDate.get(Calendar.MONTH),
										mStartDate
												.get(Calendar.DAY_OF_MONTH),
										hourOfDay, minute);
						mStartTime = selectedTime;

						mStartTimeView.setText(formatTime(mStartTime
								.getTimeInMillis()));
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
						false, false);

				d.show(ft, "dialog");
			}
		});
		
		mClearStartTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStartTimeView.setText("");
				mStartTime = null;
			}
		});

		// The due date modifier is saved as its spinner position and restored by position.
		mDueDateModAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.dueDateModValues, android.R.layout.simple_spinner_item);
		mDueDateModAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mDueDateModView.setAdapter(mDueDateModAdapter);
		mDueDateModView.setSelection(0);
		mDueDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				// The picker opens on the stored due date, or on today's date in GMT when none is
				// set.
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				if (mDueDate != null) {
					now.clear();
					now.set(Calendar.YEAR, mDueDate.get(Calendar.YEAR));
					now.set(Calendar.MONTH, mDueDate.get(Calendar.MONTH));
					now.set(Calendar.DAY_OF_MONTH, mDueDate
							.get(Calendar.DAY_OF_MONTH));
				}

				DatePickerDialog d = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar selected = Calendar.getInstance(TimeZone
								.getTimeZone("GMT"));
						selected.clear();
						// Works like the start date handler: the due date is pinned to 12:00 GMT,
						// and an existing due time moves to the new day with the same hour and
						// minute.
						selected.set(year, monthOfYear, dayOfMonth, 12, 0);
						mDueDate = selected;

						if (mDueTime != null) {
							Calendar selectedTimestamp = Calendar
									.getInstance(TimeZone.getTimeZone("GMT"));
							selectedTimestamp.clear();
							selectedTimestamp.set(year, monthOfYear,
									dayOfMonth,
									mDueTime.get(Calendar.HOUR_OF_DAY),
									mDueTime.get(Calendar.MINUTE));
							mDueTime = selectedTimestamp;
						}
						mDueDateView.setText(formatDate(mDueDate
								.getTimeInMillis()));
					}
				}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
						.get(Calendar.DAY_OF_MONTH), false);
				TodoToday.setFirstDayOfWeek(getActivity(), d);

				d.show(ft, "dialog");

			}
		});
		
		mClearDueDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDueDateView.setText("");
				mDueDate = null;
			}
		});

		mDueTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				// The time picker opens on the stored due time, or on 12:00 when unset.
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				now.clear();
				if (mDueTime != null) {
					now.set(Calendar.HOUR_OF_DAY,
							mDueTime.get(Calendar.HOUR_OF_DAY));
					now.set(Calendar.MINUTE, mDueTime.get(Calendar.MINUTE));
				} else {
					now.set(Calendar.HOUR_OF_DAY, 12);
					now.set(Calendar.MINUTE, 00);
				}

				TimePickerDialog d = TimePickerDialog.newInstance(
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(RadialPickerLayout view,
							int hourOfDay, int minute) {
						// Setting a due time with no due date first sets today's date in the
						// device's time zone, at 12:00 GMT. The time is then stored on that day,
						// for example 09:30 becomes 09:30 GMT on that day.
						Calendar currentTime = Calendar.getInstance();
						if (mDueDate == null) {
							Calendar selected = Calendar
									.getInstance(TimeZone.getTimeZone("GMT"));
							selected.clear();
							selected.set(currentTime.get(Calendar.YEAR),
									currentTime.get(Calendar.MONTH),
									currentTime.get(Calendar.DAY_OF_MONTH),
									12, 0);
							mDueDate = selected;
						}
						Calendar selectedTime = Calendar
								.getInstance(TimeZone.getTimeZone("GMT"));
						selectedTime.clear();
						selectedTime
								.set(mDueDate.get(Calendar.YEAR),
										mDueDate.get(Calendar.MONTH),
										mDueDate
												.get(Calendar.DAY_OF_MONTH),
										hourOfDay, minute);
						mDueTime = selectedTime;

						mDueTimeView.setText(formatTime(mDueTime
								.getTimeInMillis()));
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
						false, false);

				d.show(ft, "dialog");
			}
		});
		
		mClearDueTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDueTimeView.setText("");
				mDueTime = null;
			}
		});

		// The label array depends on mParentId. onLoadTaskData rebuilds this adapter once the
		// stored parent id is known.
		mRepeatAdapter = ArrayAdapter.createFromResource(
				getActivity(),
				mParentId == 0 ? R.array.repeatValues
						: R.array.repeatValuesWithParent,
				android.R.layout.simple_spinner_item);
		mRepeatAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRepeatView.setAdapter(mRepeatAdapter);

		mRepeatView.setSelection(0);

		mRepeatFromAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.repeatFromValues, android.R.layout.simple_spinner_item);
		mRepeatFromAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mRepeatFromView.setAdapter(mRepeatFromAdapter);
		mRepeatFromView.setSelection(0);

		mRepeatAdvancedHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.toodledo.com/info/help.php?sel=2"));

				startActivity(browserIntent);
			}
		});

		mRepeatView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the no-repeat entry saved as an empty value. The repeat-from
				// choice is hidden for it and for position 10. Only position 9 shows the advanced
				// rule field.
				mRepeatFromView.setVisibility(position == 0 || position == 10 ? View.GONE
						: View.VISIBLE);
				mRepeatAdvancedLayout.setVisibility(position == 9 ? View.VISIBLE
						: View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Tapping the advanced field opens the recurrence picker instead of letting the user type.
		mRepeatAdvancedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRecurrancePickerDialog();
			}

		});

		mStatusAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.statusValues, android.R.layout.simple_spinner_item);
		mStatusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mStatusView.setAdapter(mStatusAdapter);
		mStatusView.setSelection(0);
	}

	private void showRecurrancePickerDialog() {

		RecurrencePickerDialog recurrencePickerDialog = new RecurrencePickerDialog();
		Bundle bundle = new Bundle();

		if (mRecurrenceRule != null && mRecurrenceRule.length() > 0) {
			bundle.putString("bundle_event_rrule", mRecurrenceRule);
		}
		if (mDueDate != null) {
			bundle.putLong("bundle_event_start_time",
					mDueDate.getTimeInMillis());
		}

		bundle.putBoolean("bundle_end_selection_disabled", true);

		recurrencePickerDialog.setArguments(bundle);
		recurrencePickerDialog
				.setOnRecurrenceSetListener(new RecurrencePickerDialog.OnRecurrenceSetListener() {
					@Override
					public void onRecurrenceSet(String rrule) {
						mRecurrenceRule = rrule;
						mRepeatAdvancedView
								.setText(ToodledoTodoToday
										.getRepeatDisplayString(
												getActivity(),
														rrule,
														mDueDate != null ? mDueDate.getTime() : null));
					}
				});
		recurrencePickerDialog.show(getActivity().getSupportFragmentManager(),
				"recurrencePicker");
	}

	@Override
	protected void onLoadTaskData(String id) {

		Uri taskUri = new UriHelper(getActivity()).getContentIdUri("tasks", id);

		String[] taskProjection = new String[] { "_id", "task_id", "parent_id",
				"account_name", "task_title", "star", "priority",
				"start_date", "start_time", "due_date", "due_time",
				"due_date_mod", "repeat", "repeat_from", "folder_id",
				"context_id", "goal_id", "location_id", "status", "length",
				"tags", "note" };

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				taskProjection, null, null, null);
		if (cursor.moveToFirst()) {

			mTaskId = cursor.getString(cursor.getColumnIndex("task_id"));
			mParentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
			mSelectedAccountId = cursor.getString(cursor
					.getColumnIndex("account_name"));
			String modifiedTaskName = cursor.getString(cursor
					.getColumnIndex("task_title"));
			// Only a stored value of 1 counts as starred.
			mStarredState = (cursor.getInt(cursor.getColumnIndex("star")) == 1);
			int priority = cursor.getInt(cursor.getColumnIndex("priority"));

			long startDate = cursor
					.getLong(cursor.getColumnIndex("start_date"));
			long startTime = cursor
					.getLong(cursor.getColumnIndex("start_time"));
			long dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
			long dueTime = cursor.getLong(cursor.getColumnIndex("due_time"));
			int dueDateMod = cursor
					.getInt(cursor.getColumnIndex("due_date_mod"));
			String repeat = cursor.getString(cursor.getColumnIndex("repeat"));

			int repeatFrom = cursor
					.getInt(cursor.getColumnIndex("repeat_from"));

			mSelectedFolderId = cursor.getString(cursor
					.getColumnIndex("folder_id"));
			mSelectedContextId = cursor.getString(cursor
					.getColumnIndex("context_id"));
			mSelectedGoalId = cursor.getString(cursor.getColumnIndex("goal_id"));
			mSelectedLocationId = cursor.getString(cursor
					.getColumnIndex("location_id"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int length = cursor.getInt(cursor.getColumnIndex("length"));
			String tags = cursor.getString(cursor.getColumnIndex("tags"));
			String notes = cursor.getString(cursor.getColumnIndex("note"));

			setSpinnerSelection(mAccountView, mSelectedAccountId);
			mTaskNameView.setText(modifiedTaskName);

			mStarredView
					.setImageDrawable(getResources().getDrawable(
							mStarredState ? android.R.drawable.btn_star_big_on
									: android.R.drawable.btn_star_big_off));

			// Inverts the mapping in onSaveTask: priority 0 selects position 3, and priority 3
			// selects position 0.
			mPriorityView.setSelection(4 - (priority + 1));

			// A stored 0 means unset. Each date or time field is then set to null and its view is
			// cleared.
			if (startDate == 0) {
				mStartDate = null;
				mStartDateView.setText("");
			} else {

				mStartDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				mStartDate.setTimeInMillis(startDate);
				mStartDateView.setText(formatDate(mStartDate
						.getTimeInMillis()));
			}

			if (startTime == 0) {
				mStartTime = null;
				mStartTimeView.setText("");
			} else {
				mStartTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				mStartTime.setTimeInMillis(startTime);
				mStartTimeView.setText(formatTime(mStartTime
						.getTimeInMillis()));
			}

			mDueDateModView.setSelection(dueDateMod);

			if (dueDate == 0) {
				mDueDate = null;
				mDueDateView.setText("");
			} else {
				mDueDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				mDueDate.setTimeInMillis(dueDate);

				mDueDateView.setText(formatDate(mDueDate
						.getTimeInMillis()));
			}

			if (dueTime == 0) {
				mDueTime = null;
				mDueTimeView.setText("");
			} else {
				mDueTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				mDueTime.setTimeInMillis(dueTime);
				mDueTimeView.setText(formatTime(mDueTime
						.getTimeInMillis()));
			}

			// The repeat adapter is rebuilt here because mParentId has just been read, and the
			// with-parent labels apply only to tasks with a parent.
			mRepeatAdapter = ArrayAdapter.createFromResource(getActivity(),
					mParentId == 0 ? R.array.repeatValues
					: R.array.repeatValuesWithParent, android.R.layout.simple_spinner_item);
			mRepeatAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mRepeatView.setAdapter(mRepeatAdapter);

			if (TextUtils.isEmpty(repeat)) {
				mRepeatView.setSelection(0);
			} else {

				// A value that mentions the parent, either by the PARENT token or by the localized
				// with_parent label, selects that label. Nothing is selected when the current
				// array has no such label.
				if (repeat.contains("PARENT")
						|| repeat.contains(getString(R.string.with_parent))) {
					int position = mRepeatAdapter
							.getPosition(getString(R.string.with_parent));
					if (position >= 0) {
						mRepeatView.setSelection(position);
					}
				} else {
					int position = mRepeatAdapter.getPosition(repeat);
					if (position >= 0) {

						mRepeatView.setSelection(position);
					} else {
						// A stored value that matches no label is treated as a custom rule: the
						// advanced entry is selected and the rule's display text is shown. The rule is
						// kept without ";FROMCOMP" for the recurrence picker.
						mRecurrenceRule = repeat.replace(";FROMCOMP", "");
						mRepeatView.setSelection(9);

						mRepeatAdvancedView
								.setText(ToodledoTodoToday
										.getRepeatDisplayString(
												getActivity(),
														mRecurrenceRule,
														mDueDate != null ? mDueDate.getTime() : null));
					}
				}
			}

			// Repeat-from and status are stored as spinner positions and are restored directly as
			// positions.
			mRepeatFromView.setSelection(repeatFrom);
			mStatusView.setSelection(status);
			// Length is read as an integer, so a null column shows as 0.
			mLengthView.setText(String.valueOf(length));
			mTagsView.setText(tags);
			mNotesView.setText(notes);

		}

		cursor.close();

	}

	/**
	 * Only folders of the given account that are not archived are listed. The same holds for goals
	 * in populateGoalSpinner.
	 */
	private void populateFolderSpinner(String account) {

		populateSpinner(mFolderView, mFolderIdMap, "folder_name", "folders",
				new String[] { "_id", "folder_id", "folder_name" },
				"account_name = ? and archived = 0", new String[] { account },
				null);
	}

	/**
	 * All of the account's contexts are listed, with no archived filter. Locations are listed the
	 * same way in populateLocationSpinner.
	 */
	private void populateContextSpinner(String account) {

		populateSpinner(mContextView, mContextIdMap, "context_name",
				"contexts",
				new String[] { "_id", "context_id", "context_name" },
				"account_name = ? ", new String[] { account }, null);
	}

	private void populateGoalSpinner(String account) {

		populateSpinner(mGoalView, mGoalIdMap, "goal_name", "goals",
				new String[] { "_id", "goal_id", "goal_name" },
				"account_name = ? and archived = 0",
				new String[] { account }, null);
	}

	private void populateLocationSpinner(String account) {

		populateSpinner(mLocationView, mLocationIdMap, "location_name",
				"locations", new String[] { "_id", "location_id",
						"location_name" }, "account_name = ? ",
				new String[] { account }, null);
	}

	/**
	 * Lists every account, with no selection filter, using account_name and alias from each row.
	 */
	private void populateAccountSpinner() {
		populateSpinner2(mAccountView, mAccountIdMap, "account_name",
				"alias", "accounts", new String[] { "_id",
						"account_name", "alias" }, null, null, null);
	}

	@Override
	protected String formatDate(long filetimeStamp) {
		return Toodledo.getLongDateFormat(getActivity(), filetimeStamp);
	}

	@Override
	protected String formatTime(long timestamp) {
		return Toodledo.getTimeFormat(getActivity(), timestamp);
	}

	/**
	 * Sets the star flag and swaps the star icon in one step.
	 */
	private void setStarredViewState(boolean starred) {
		mStarredState = starred;
		mStarredView
				.setImageDrawable(getResources()
						.getDrawable(
								mStarredState ? android.R.drawable.btn_star_big_on
								: android.R.drawable.btn_star_big_off));
	}

}
