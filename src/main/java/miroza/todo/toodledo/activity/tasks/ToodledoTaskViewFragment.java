/*
 * Shows the details of one task row read from the tasks content provider, and wires the screen's
 * controls to write changes back or move to other screens. onLoadTaskData depends on the view
 * fields that onFindViews fills in. It runs one query for the task, fills each view, and then runs
 * more queries to build rows for the parent task and for open subtasks. Clicking the star writes
 * the new value to the row. Clicking a parent or subtask row replaces the content with another
 * view fragment, and the subtask button opens the edit fragment. mNoteText is set during loading
 * and is later read by setShareIntent and the note dialog handlers. Complete, postpone, delete and
 * note saving are passed to static helpers on Toodledo.
 */
package miroza.todo.toodledo.activity.tasks;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import miroza.todo.TodoToday;
import miroza.todo.activity.TaskViewFragmentBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.ToodledoTodoToday;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.Date;

/**
 * Fills the shared task-view layout with the fields of a Toodledo task. The actions that change
 * the task are passed on to Toodledo helper methods, which receive the row _id from the base
 * class.
 */
public class ToodledoTaskViewFragment extends TaskViewFragmentBase {

    /**
     * Log tag used by the onResume and onPause trace lines.
     */
    private static final String TAG = "ToodledoTaskViewFragment";

    /**
     * Account of the loaded task. It limits the parent and subtask queries to one account and is
     * passed as user_id when a new subtask is created.
     */
    protected String mAccountName;
    protected long mFolderId;
    /**
     * The task_id column from the provider, which is separate from the row _id. Subtasks are
     * matched on it through parent_id. Zero hides the add-subtask control.
     */
    protected long mTaskId;

    protected TextView mAccountView;
    protected TextView mTaskNameView;
    protected TextView mDueDateView;
    protected ImageView mStarView;
    protected TextView mRepeatView;
    protected TextView mFolderView;
    protected TextView mContextView;
    protected TextView mTagsView;
    protected TextView mGoalView;
    protected TextView mStartDateView;
    protected TextView mEndDateView;
    protected ProgressBar mDurationProgressView;
    protected TextView mStatusView;
    protected TextView mEffortView;
    protected TextView mLocationView;
    protected View mPriorityView;
    protected View mLocationLayout;
    protected View mAddSubtaskView;
    protected View mAddNoteView;
    protected TextView mNoteView;
    protected LinearLayout mSubtaskLayout;
    protected LinearLayout mParentLayout;
    protected LinearLayout mCollaborationLayout;

    /**
     * Current star state. The click handler flips this field before it writes to the database, so
     * the stored value and the icon stay in step with each other.
     */
    private boolean mStar;

    protected Handler handler = new Handler();

    /**
     * Note text of the loaded task. It starts as "" and can become null if the column is NULL.
     * Every reader checks it with TextUtils.isEmpty, which treats null and "" the same way.
     */
    private String mNoteText = "";


    @Override
    protected View onFindViews(View view) {
        // find common views
        mAccountView = (TextView) view.findViewById(R.id.account);
        // The title layout, not a separate widget. Its background colour is set from the task
        // priority in onLoadTaskData.
        mPriorityView = view.findViewById(R.id.layout_title);
        mTaskNameView = (TextView) view.findViewById(R.id.task_name);
        mDueDateView = (TextView) view.findViewById(R.id.due_date);
        mStarView = (ImageView) view.findViewById(R.id.star);
        mRepeatView = (TextView) view.findViewById(R.id.repeat);
        mFolderView = (TextView) view.findViewById(R.id.folder);
        mContextView = (TextView) view.findViewById(R.id.context);
        mTagsView = (TextView) view.findViewById(R.id.tags);
        mGoalView = (TextView) view.findViewById(R.id.goal);
        mStatusView = (TextView) view.findViewById(R.id.status);
        mStartDateView = (TextView) view.findViewById(R.id.start_date);
        mEndDateView = (TextView) view.findViewById(R.id.end_date);
        mDurationProgressView = (ProgressBar) view.findViewById(R.id.progressBar1);
        mEffortView = (TextView) view.findViewById(R.id.effort);
        mLocationView = (TextView) view.findViewById(R.id.location);
        mLocationLayout = view.findViewById(R.id.layout_location);
        mParentLayout = (LinearLayout) view.findViewById(R.id.layout_parent);
        mSubtaskLayout = (LinearLayout) view.findViewById(R.id.layout_subtasks);
        mAddSubtaskView = view.findViewById(R.id.add_subtask);
        mCollaborationLayout = (LinearLayout) view.findViewById(R.id.layout_collaboration);
        mAddNoteView = view.findViewById(R.id.add_tasknote);
        mNoteView = (TextView) view.findViewById(R.id.note);

        // Returns the view it was given, unchanged, after caching the child views in fields.
        return view;
    }

    @Override
    protected void onLoadTaskData(String id) {
        // getActivity returns null when the fragment is not attached. In that case the method does
        // nothing, with no query and no view updates.
        Context context = getActivity();
        if (context != null) {
            UriHelper helper = new UriHelper(context);
            // Content URI for the single task row whose _id equals the given id.
            Uri uri = helper.getContentIdUri("tasks", id);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Cursor c = context.getContentResolver().query(uri, new String[] { 
                                                        "_id"
                                                        , "_id"
                                                        , "task_id"
                                                        , "account_name"
                                                        , "pro"
                                                        , "task_title" 
                                                        , "priority"
                                                        , "star"
                                                        , "folder_id"
                                                        , "folder_name"
                                                        , "start_date"
                                                        , "start_time"
                                                        , "due_date"
                                                        , "due_date_mod"
                                                        , "due_time"
                                                        , "repeat"
                                                        , "context_id"
                                                        , "context_name"
                                                        , "goal_id"
                                                        , "goal_name"
                                                        , "tags"
                                                        , "status"
                                                        , "length"
                                                        , "location_id"
                                                        , "location_name"
                                                        , "location_lat"
                                                        , "location_lon"
                                                        , "note"
                                                        , "parent_id"
                                                        , "children_count"
                                                        }, null, null, null);
            // If the id matches no row, no view is touched, but the cursor is still closed after
            // this block.
            if (c.moveToFirst()) {
                mTaskId = c.getInt(c.getColumnIndex("task_id"));
                mAccountName = c.getString(c.getColumnIndex("account_name"));
                final boolean isPro = c.getInt(c.getColumnIndex("pro")) > 0;
                // title
                final String taskTitle = c.getString(c.getColumnIndex("task_title"));
                final int priority = c.getInt(c.getColumnIndex("priority"));
                mStar = c.getInt(c.getColumnIndex("star")) == 1;
                final long folderId = c.getLong(c.getColumnIndex("folder_id"));
                final String folderName = c.getString(c.getColumnIndex("folder_name"));
                final long startDate = c.getLong(c.getColumnIndex("start_date"));
                final long startTime = c.getLong(c.getColumnIndex("start_time"));
                final long dueDate = c.getLong(c.getColumnIndex("due_date"));
                final long dueTime = c.getLong(c.getColumnIndex("due_time"));
                final int dueDateMod = c.getInt(c.getColumnIndex("due_date_mod"));
                final String repeat = c.getString(c.getColumnIndex("repeat"));
                final long contextId = c.getLong(c.getColumnIndex("context_id"));
                final String contextName = c.getString(c.getColumnIndex("context_name"));
                final long goalId = c.getLong(c.getColumnIndex("goal_id"));
                final String goalName = c.getString(c.getColumnIndex("goal_name"));
                final String tags = c.getString(c.getColumnIndex("tags"));
                final int status = c.getInt(c.getColumnIndex("status"));
                final int effort = c.getInt(c.getColumnIndex("length"));
                final long locationId = c.getLong(c.getColumnIndex("location_id"));
                final String locationName = c.getString(c.getColumnIndex("location_name"));
                final float locationLat = c.getFloat(c.getColumnIndex("location_lat"));
                final float locationLon = c.getFloat(c.getColumnIndex("location_lon"));
                // Must be assigned before the setShareIntent call below, because that method reads
                // this field to build the share text.
                mNoteText = c.getString(c.getColumnIndex("note"));
                final long parentId = c.getLong(c.getColumnIndex("parent_id"));
                final boolean hasChildren = c.getInt(c.getColumnIndex("children_count")) > 0;

                mTaskNameView.setText(taskTitle);
                // Runs after the title is set, because setShareIntent reads the subject from
                // mTaskNameView.
                setShareIntent();

                // The prefShowStar preference only hides the icon. The click handler below is
                // attached either way.
                mStarView.setVisibility(prefs.getBoolean("prefShowStar", true) ? View.VISIBLE : View.GONE);
                mStarView.setImageDrawable(getResources().getDrawable(mStar ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off));
                mStarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // update star on database
                        mStar = !mStar;
                        ContentValues values = new ContentValues();
                        // Updates the row by the base class _id, not by mTaskId, so the same row
                        // that was loaded is the one changed.
                        Uri uri = new UriHelper(context).getContentIdUri("tasks", ToodledoTaskViewFragment.this._id);
                        values.put("star", mStar);
                        values.put("modified_date", System.currentTimeMillis());
                        // Along with a fresh modified_date, flags the row with SYNC_STATE_UPDATED
                        // so the change is marked as a local update.
                        values.put("sync_state", SyncProviderBase.SYNC_STATE_UPDATED);
                        context.getContentResolver().update(uri, values, null, null);
                        // toggle icon
                        mStarView.setImageDrawable(getResources().getDrawable(mStar ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off));
                    }
                });

                // All four strings are formatted even for zero values. The checks below decide
                // whether they are shown.
                final String startDateString = formatDate(startDate);
                final String startTimeString = formatTime(startTime);
                final String dueDateString = formatDate(dueDate);
                final String dueTimeString = formatTime(dueTime);

                // The due line appears only when a due date exists and prefShowDueDate is on. It
                // is built as an optional due-date-mod label plus a space, then the date, then a
                // space and the time if due_time is nonzero.
                if ((dueDate > 0) && prefs.getBoolean("prefShowDueDate", true)) {
                    mDueDateView.setVisibility(View.VISIBLE);
                    mDueDateView.setText(
                            new StringBuilder(dueDateMod > 0 ? Toodledo.getDueDateModDetails(context, dueDateMod) + " " : "")
                                .append(dueDateString)
                                .append(dueTime != 0 ? " " + dueTimeString : "")
                                .toString()
                    );
                }
                else {
                    mDueDateView.setVisibility(View.GONE);
                }
                // Visibility depends on whether repeat is empty, but the text is always set. A due
                // date is passed to the repeat formatter as a Date, or as null when dueDate is 0.
                mRepeatView.setVisibility(TextUtils.isEmpty(repeat) ? View.GONE : View.VISIBLE);
                mRepeatView.setText(ToodledoTodoToday.getRepeatDisplayString(getActivity(), repeat, dueDate > 0 ? new Date(dueDate) : null));
                // For folder, context, goal and status, zero means the task has none, so the view
                // is hidden.
                mFolderView.setVisibility(folderId != 0 ? View.VISIBLE : View.GONE);
                mFolderView.setText(folderName);
                mContextView.setVisibility(contextId != 0 ? View.VISIBLE : View.GONE);
                mContextView.setText(contextName);
                mGoalView.setVisibility(goalId != 0 ? View.VISIBLE : View.GONE);
                mGoalView.setText(goalName);
                mStatusView.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
                mStatusView.setText(Toodledo.getStatusDetails(context, status));
                mTagsView.setVisibility(TextUtils.isEmpty(tags) ? View.GONE : View.VISIBLE);
                mTagsView.setText(tags);

                // The start/end range and progress bar appear only when start and due differ. When
                // they are equal, including when both are 0, all three views are hidden.
                if (startDate != dueDate) {
                    mStartDateView.setText(new StringBuilder(startDateString).append((startTime == 0) ? "" : "\n" + startTimeString).toString());
                    mStartDateView.setVisibility((startDate == 0) ? View.INVISIBLE : View.VISIBLE);
                    // A missing due date shows as "∞". Times go on a second line only when they
                    // are nonzero.
                    mEndDateView.setText((dueDate == 0) ? "∞" : new StringBuilder(dueDateString).append((dueTime == 0) ? "" : "\n" + dueTimeString).toString());
                    mEndDateView.setVisibility(View.VISIBLE);
                    // 86400000 ms = one day
                    final long overall = (dueDate - startDate) / 86400000L;
                    final long now = System.currentTimeMillis();
                    // Days elapsed since the start, or 0 before the start. For example, 3.5 days
                    // after the start gives 3, so the bar shows 3 of 10.
                    final int progress = (int) ((now > startDate) ? (now - startDate) / 86400000L : 0);
                    mDurationProgressView.setMax((int) overall);
                    mDurationProgressView.setProgress(progress);
                    mDurationProgressView.setEnabled(false);
                    // Without a start date there is nothing to count from, so the bar keeps its
                    // space like the start slot but is not shown.
                    mDurationProgressView.setVisibility((startDate == 0) ? View.INVISIBLE : View.VISIBLE);
                }
                else {
                    mStartDateView.setVisibility(View.GONE);
                    mEndDateView.setVisibility(View.GONE);
                    mDurationProgressView.setVisibility(View.GONE);
                }

                // An effort of zero hides the effort line, but its text is still set.
                mEffortView.setVisibility((effort > 0) ? View.VISIBLE : View.GONE);
                mEffortView.setText(Toodledo.getEffortDetails(context, effort));

                // These defaults also apply to any priority outside -1 to 3. Priorities -1 and 0
                // share the base colours, and 1 to 3 share text colour 1 with different
                // backgrounds.
                int color = R.color.color_priority_0;
                int textColor = R.color.color_priority_text_0;
                switch (priority) {
                case -1:
                    color = R.color.color_priority_0;
                    textColor = R.color.color_priority_text_0;
                    break;
                case 0:
                    color = R.color.color_priority_0;
                    textColor = R.color.color_priority_text_0;
                    break;
                case 1:
                    color = R.color.toodledo_darkbrown;
                    textColor = R.color.color_priority_text_1;
                    break;
                case 2:
                    color = R.color.toodledo_lightbrown;
                    textColor = R.color.color_priority_text_1;
                    break;
                case 3:
                    color = R.color.toodledo_red;
                    textColor = R.color.color_priority_text_1;
                    break;
                }
                // The title background shows the priority, and both the title and the due date use
                // the matching text colour.
                mPriorityView.setBackgroundColor(getResources().getColor(color));
                mTaskNameView.setTextColor(getResources().getColor(textColor));
                mDueDateView.setTextColor(getResources().getColor(textColor));

                // The layout is hidden when location_id is 0. The click listener below is attached
                // in both cases.
                mLocationLayout.setVisibility((locationId == 0) ? View.GONE : View.VISIBLE);
                mLocationView.setText(locationName);
                mLocationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder uriBegin = new StringBuilder();
                        uriBegin.append("geo:").append(locationLat).append(",").append(locationLon);
                        // This builds a geo URI of the form
                        // "geo:35.5,139.7?q=35.5,139.7(Name)&z=17". The point is repeated in q
                        // with the encoded name as its label, and z=17 sets the map zoom.
                        uriBegin.append("?q=").append(locationLat).append(",").append(locationLon).append("(").append(Uri.encode(locationName)).append(")").append("&z=" + 17);
                        String uriString = uriBegin.toString();
                        // Sends an ACTION_VIEW intent for the geo URI, so any installed app that
                        // handles geo URIs can open it.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uriString));
                        startActivity(intent);
                    }
                });

                // With no note, only the add-note control is shown, and it opens the note dialog
                // with empty text. Otherwise the note is shown and a click or long click opens the
                // dialog filled with the current text.
                if (TextUtils.isEmpty(mNoteText)) {
                    mNoteView.setVisibility(View.GONE);
                    mAddNoteView.setVisibility(View.VISIBLE);
                    mAddNoteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddTaskNotesDialog("");
                        }
                    });
                }
                else {
                    mAddNoteView.setVisibility(View.GONE);
                    mNoteView.setVisibility(View.VISIBLE);
                    // The LinkMovementMethod makes the link spans from Linkify respond to taps.
                    // Linkify runs after setText because it scans the text that is already in the
                    // view.
                    mNoteView.setMovementMethod(LinkMovementMethod.getInstance());
                    mNoteView.setText(mNoteText);
                    Linkify.addLinks(mNoteView, Linkify.ALL);
                    mNoteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddTaskNotesDialog(mNoteText);
                        }
                    });
                    mNoteView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showAddTaskNotesDialog(mNoteText);
                            // Returning true consumes the long click, so no other long-click
                            // handling runs after the dialog opens.
                            return true;
                        }
                    });
                }

                // The parent section appears only for subtasks, meaning a nonzero parent_id.
                mParentLayout.setVisibility((parentId == 0) ? View.GONE : View.VISIBLE);
                if (parentId != 0) {
                    // remove child views except layout_title
                    if (mParentLayout.getChildCount() > 1) {
                        mParentLayout.removeViews(1, mParentLayout.getChildCount() - 1);
                    }
                    // put parent view
                    Uri parentUri = helper.getContentUri("tasks");
                    // Finds the parent by its task_id in the same account, skipping completed rows
                    // and rows whose sync_state is 4.
                    Cursor cc = context.getContentResolver().query(parentUri
                            , new String[] { 
                                "_id"
                                , "task_id"
                                , "task_title"
                                , "priority"
                                , "due_date"
                            }
                            , "account_name = ? and task_id = ? and completed_date = 0 and sync_state != 4"
                            , new String[] { mAccountName, String.valueOf(parentId) }
                            , null);
                    for (boolean ccExists = cc.moveToFirst(); ccExists; ccExists = cc.moveToNext()) {
                        // inflate parent
                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        // The inflate call passes attachToRoot as true, so the row is added to
                        // mParentLayout while it is being inflated.
                        View parentView = layoutInflater.inflate(R.layout.taskrow_simple, mParentLayout, true);
                        // parent title
                        final String taskTitle_ = cc.getString(cc.getColumnIndex("task_title"));
                        ((TextView) parentView.findViewById(R.id.task_name)).setText(taskTitle_);
                        // parent priority
                        final int priority_ = cc.getInt(cc.getColumnIndex("priority"));
                        int priorityColor = getPriorityColor(priority_);
                        parentView.findViewById(R.id.task_priority).setBackgroundColor(getResources().getColor(priorityColor));
                        // parent due date
                        final long dueDate_ = cc.getLong(cc.getColumnIndex("due_date"));
                        // A due date of 0 shows as blank text instead of a formatted date.
                        String dueDateString_ = (dueDate_ > 0) ?  formatDate(dueDate_) : "";
                        ((TextView) parentView.findViewById(R.id.task_due_date)).setText(dueDateString_);
                        // set click listener
                        final String _id_ = cc.getString(cc.getColumnIndex("_id"));
                        parentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                        android.R.anim.fade_in, android.R.anim.fade_out);

                                Fragment fragment;
                                try {
                                    fragment = (Fragment) TodoToday.getTaskViewFragmentClass(getActivity()).newInstance();
                                    Bundle args = new Bundle();
                                    args.putString("_id", _id_);
                                    // データを引き継いで受け渡す
                                    fragment.setArguments(args);
                                    ft.replace(android.R.id.content, fragment);
                                    ft.addToBackStack(taskTitle);
                                    ft.commit();
                                } catch (java.lang.InstantiationException
                                        | IllegalAccessException e) {
                                }
                            }
                        });
                    }
                    cc.close();
                }

                // The subtask section appears when the task has children, or when the account is
                // pro and the task is top level. For example, pro with parentId 0 and no children
                // shows an empty section, while a subtask with no children hides it.
                final boolean showSubtasks = hasChildren || (isPro && (parentId == 0));
                mSubtaskLayout.setVisibility(showSubtasks ? View.VISIBLE : View.GONE);
                if (hasChildren) {
                    // remove previously added rows, keeping the first and last child views
                    if (mSubtaskLayout.getChildCount() > 1) {
                        // Removes count minus 2 views starting at index 1. For example, 5 children
                        // (the first, 3 old rows, the last) leaves 2. With only 2 children nothing
                        // is removed.
                        mSubtaskLayout.removeViews(1, mSubtaskLayout.getChildCount() - 2);
                    }
                    Uri subtasksUri = helper.getContentUri("tasks");
                    // Open subtasks of this task, matched by parent_id equal to mTaskId (not the
                    // row _id) and listed in ascending sort_order. Completed rows and rows with
                    // sync_state 4 are left out.
                    Cursor cc = context.getContentResolver().query(subtasksUri
                            , new String[] { 
                                "_id"
                                , "task_id"
                                , "task_title"
                                , "priority"
                                , "due_date"
                            }
                            , "account_name = ? and parent_id = ? and completed_date = 0 and sync_state != 4"
                            , new String[] { mAccountName, String.valueOf(mTaskId) }
                            , "sort_order ASC");
                    for (boolean ccExists = cc.moveToFirst(); ccExists; ccExists = cc.moveToNext()) {
                        // inflate subtask row
                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        // The inflate call passes attachToRoot as false, so the row itself is
                        // returned and placed at a chosen index below.
                        View subtaskView = layoutInflater.inflate(R.layout.taskrow_simple, mSubtaskLayout, false);
                        // subtask title
                        final String taskTitle_ = cc.getString(cc.getColumnIndex("task_title"));
                        ((TextView) subtaskView.findViewById(R.id.task_name)).setText(taskTitle_);
                        // subtask priority
                        final int priority_ = cc.getInt(cc.getColumnIndex("priority"));
                        int priorityColor = getPriorityColor(priority_);
                        subtaskView.findViewById(R.id.task_priority).setBackgroundColor(getResources().getColor(priorityColor));
                        // subtask due date
                        final long dueDate_ = cc.getLong(cc.getColumnIndex("due_date"));
                        String dueDateString_ = (dueDate_ > 0) ?  formatDate(dueDate_) : "";
                        ((TextView) subtaskView.findViewById(R.id.task_due_date)).setText(dueDateString_);
                        // set click listener
                        final String _id_ = cc.getString(cc.getColumnIndex("_id"));
                        subtaskView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                        android.R.anim.fade_in, android.R.anim.fade_out);

                                Fragment fragment;
                                try {
                                    fragment = (Fragment) TodoToday.getTaskViewFragmentClass(getActivity()).newInstance();
                                    Bundle args = new Bundle();
                                    args.putString("_id", _id_);
                                    // データを引き継いで受け渡す
                                    fragment.setArguments(args);
                                    ft.replace(android.R.id.content, fragment);
                                    ft.addToBackStack(taskTitle);
                                    ft.commit();
                                } catch (java.lang.InstantiationException
                                        | IllegalAccessException e) {
                                }
                            }
                        });
                        // directly add
                        mSubtaskLayout.addView(subtaskView, mSubtaskLayout.getChildCount() - 1);
                    }
                    cc.close();
                }
                // Opens the edit fragment for a new subtask. The account goes in as user_id,
                // folder and goal go in as strings, and parent_id is this task's task_id, so the
                // new task inherits them.
                mAddSubtaskView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();

                        ToodledoTaskEditFragment fragment = new ToodledoTaskEditFragment();
                        Bundle args = new Bundle();
                        args.putString("user_id", mAccountName);
                        args.putString("folder_id", String.valueOf(folderId));
                        args.putString("goal_id", String.valueOf(goalId));
                        args.putLong("parent_id", mTaskId);
                        fragment.setArguments(args);
                        ft.replace(android.R.id.content, fragment);
                        ft.addToBackStack(taskTitle);
                        ft.commit();
                    }
                });

                // With a task_id of 0 the add-subtask control is hidden, because there is no id a
                // subtask could point to as its parent.
                mAddSubtaskView.setVisibility((mTaskId != 0) ? View.VISIBLE : View.GONE);

                mCollaborationLayout.setVisibility(View.GONE);

                mAccountView.setText(mAccountName);
                // The postpone controls may be absent, hence the null checks. They are disabled
                // when the task has no due date to move.
                if (mPostponeOneDayView != null) {
                    mPostponeOneDayView.setEnabled(dueDate != 0);
                }
                if (mPostponeOneWeekView != null) {
                    mPostponeOneWeekView.setEnabled(dueDate != 0);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // Closed in both cases, whether or not a row was found.
            c.close();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setShareIntent() {
        // Builds a plain-text send intent from the displayed title and mNoteText, then gives it to
        // the base class.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // On Jelly Bean and later, when a note exists, the title becomes the subject and the raw
        // note is sent as both plain and HTML text. The TargetApi annotation covers
        // EXTRA_HTML_TEXT, which only this guarded branch uses.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && !TextUtils.isEmpty(mNoteText)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mTaskNameView.getText());
            sendIntent.putExtra(Intent.EXTRA_TEXT, mNoteText);
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, mNoteText);
        }
        else {
            // Otherwise everything goes into one text body: the title, then a blank line and the
            // note if there is one.
            final StringBuilder builder = new StringBuilder();
            builder.append(mTaskNameView.getText());
            if (!TextUtils.isEmpty(mNoteText)) {
                    // Html.fromHtml turns the note's markup into a styled span, and appending it
                    // to the StringBuilder keeps only its plain text. For example, title "Buy
                    // milk" with note "<b>2L</b>" becomes "Buy milk\n\n2L".
                    final CharSequence html = Html.fromHtml(mNoteText);
                    builder.append("\n\n").append(html);
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        }
        // Hands the finished intent to the base class's setShareIntent(Intent).
        setShareIntent(sendIntent);
    }

    @Override
    protected void completeTask(String _id) {
        // Completion is passed to Toodledo with the hosting activity as the context.
        Toodledo.completeTask(getActivity(), _id);
    }

    @Override
    protected void setTaskDueToday(String _id) {
        // Passes the row _id on to Toodledo.setTaskDueToday, which receives the activity as its
        // context.
        Toodledo.setTaskDueToday(getActivity(), _id);
    }

    @Override
    protected void postponeTask(String _id, final int days) {
        // Passes the row _id and the day count on to Toodledo.postponeTask.
        Toodledo.postponeTask(getActivity(), _id, days);
    }

    /**
     * Ignores _id and passes this fragment's own arguments to the host activity's switchFragment.
     * The cast throws ClassCastException if the host is not a ToodledoTaskDetailsActivity.
     */
    @Override
    protected void editTask(String _id) {
        ((ToodledoTaskDetailsActivity) getActivity()).switchFragment(getArguments());
    }

    @Override
    protected void deleteTask(String _id) {
        // Passes the row _id on to Toodledo.deleteTask with the flag set to true.
        Toodledo.deleteTask(getActivity(), _id, true);
    }

    @Override
    protected void saveTaskNote(String text) {
        // Saves the note against the base class _id field instead of taking an id parameter like
        // the other actions.
        Toodledo.updateNote(getActivity(), _id, text);
    }

    @Override
    public void onResume() {
        // Logs the lifecycle call before passing it on to the base class.
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        // Logs the pause before passing it on to the base class.
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Same background mapping as the header switch in onLoadTaskData, without the text colour, for
     * use on parent and subtask rows. Priority 2 gives toodledo_lightbrown, and any value outside
     * -1 to 3 gives color_priority_0.
     */
    private int getPriorityColor(int priority) {
        int color = R.color.color_priority_0;
        switch (priority) {
        case -1:
            color = R.color.color_priority_0;
            break;
        case 0:
            color = R.color.color_priority_0;
            break;
        case 1:
            color = R.color.toodledo_darkbrown;
            break;
        case 2:
            color = R.color.toodledo_lightbrown;
            break;
        case 3:
            color = R.color.toodledo_red;
            break;
        }
        return color;
    }

    protected String formatDate(long timeInMillis) {
        // Medium-length date formatting is done by Toodledo using the activity context. It is used
        // for the header, the range views and the parent and subtask rows.
        return Toodledo.getMediumDateFormat(getActivity(), timeInMillis);
    }

    protected String formatTime(long timeInMillis) {
        // Time formatting is done by Toodledo using the activity context. It is used for the due
        // time and the start time.
        return Toodledo.getTimeFormat(getActivity(), timeInMillis);
    }

}
