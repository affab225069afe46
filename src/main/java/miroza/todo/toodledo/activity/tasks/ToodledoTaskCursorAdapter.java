/*
 * Binds task rows from a cursor into list item views. On the first bind of each view it caches
 * child views and column indexes in a ViewHolder stored as the view's tag. On every bind it then
 * wires the row click, long click and expander, and fills a summary line and a details section.
 * renderTaskSummary sets the title, which is bold when renderDueDate reports the task due soon,
 * plus folder, context, priority colour, status and indicator icons, and decides whether the
 * expander appears. renderTaskDetails fills each detail row and hides those whose value is zero or
 * empty. Because column indexes are cached per view, every cursor bound to a view must keep the
 * same column layout.
 */
package miroza.todo.toodledo.activity.tasks;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import miroza.todo.activity.TaskCursorAdapterBase;
import miroza.todo.activity.TaskListFragmentBase;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.ToodledoTodoToday;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.Date;

public class ToodledoTaskCursorAdapter extends TaskCursorAdapterBase {

	/**
	 * Passes the context, cursor and flags straight to the base adapter.
	 */
	public ToodledoTaskCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		// The base bind runs first, before the Toodledo-specific fields are filled.
		super.bindView(view, context, cursor);
		ViewHolder mViewHolder = (ViewHolder) view.getTag();
		// A freshly inflated view has no tag yet. getColumnIndexOrThrow throws
		// IllegalArgumentException if any named column is missing from the cursor.
		if (mViewHolder == null) {
			mViewHolder = new ViewHolder();
			mViewHolder.taskNameView = (TextView) view.findViewById(R.id.task_name);
			mViewHolder.folderNameView = (TextView) view.findViewById(R.id.folder_name);
			mViewHolder.contextNameView = (TextView) view.findViewById(R.id.context_name);
			mViewHolder.dueDateView = (TextView) view.findViewById(R.id.task_due_date);
			mViewHolder.hasLocationView = (ImageView) view.findViewById(R.id.task_location);
			mViewHolder.isStarredView = (ImageView) view.findViewById(R.id.task_star);
			mViewHolder.isRepeatView = (ImageView) view.findViewById(R.id.task_repeat);
			mViewHolder.isMineView = (ImageView) view.findViewById(R.id.task_is_mine);
			mViewHolder.isGroupView = (ImageView) view.findViewById(R.id.task_is_group);
			mViewHolder.hasNotesView = (ImageView) view.findViewById(R.id.task_has_notes);
			mViewHolder.isChildView = (ImageView) view.findViewById(R.id.task_child);
			mViewHolder.isParentView = (ImageView) view.findViewById(R.id.task_parent);
			mViewHolder.priorityBarView = (ImageView) view.findViewById(R.id.task_priority);
			mViewHolder.expandedView = view.findViewById(R.id.expander);
			mViewHolder.statusView = (TextView) view.findViewById(R.id.task_status);
			mViewHolder.detailsLocationView = (TextView) view.findViewById(R.id.detail_location);
			mViewHolder.detailsTagsView = (TextView) view.findViewById(R.id.detail_tags);
			mViewHolder.detailsDueDateView = (TextView) view.findViewById(R.id.detail_due);
			mViewHolder.detailsStartDateView = (TextView) view.findViewById(R.id.detail_start);
			mViewHolder.detailsRepeatView = (TextView) view.findViewById(R.id.detail_repeat);
			mViewHolder.detailsEffortView = (TextView) view.findViewById(R.id.detail_effort);
			mViewHolder.detailsGoalView = (TextView) view.findViewById(R.id.detail_goal);
			mViewHolder.detailsParentView = (TextView) view.findViewById(R.id.detail_parent);
			mViewHolder.detailsChildView = (TextView) view.findViewById(R.id.detail_child);
			mViewHolder.detailsOwnerView = (TextView) view.findViewById(R.id.detail_owner);
			mViewHolder.summaryLayoutView = view.findViewById(R.id.summary_layout);
			mViewHolder.detailsLayoutView = view.findViewById(R.id.details_layout);
			mViewHolder.iconsLayoutView = view.findViewById(R.id.icons_layout);
			mViewHolder.notesLayoutView = (LinearLayout) view.findViewById(R.id.notes_layout);
			mViewHolder.notesView = (TextView) view.findViewById(R.id.detail_note_content);
			mViewHolder._idCol = cursor.getColumnIndexOrThrow("_id");
			mViewHolder.taskIdCol = cursor.getColumnIndexOrThrow("task_id");
			mViewHolder.priorityCol = cursor.getColumnIndexOrThrow("priority");
			mViewHolder.taskNameCol = cursor.getColumnIndexOrThrow("task_title");
			mViewHolder.folderIdCol = cursor.getColumnIndexOrThrow("folder_id");
			mViewHolder.folderNameCol = cursor.getColumnIndexOrThrow("folder_name");
			mViewHolder.starCol = cursor.getColumnIndexOrThrow("star");
			mViewHolder.contextIdCol = cursor.getColumnIndexOrThrow("context_id");
			mViewHolder.contextNameCol = cursor.getColumnIndexOrThrow("context_name");
			mViewHolder.statusCol = cursor.getColumnIndexOrThrow("status");
			mViewHolder.locationIdCol = cursor.getColumnIndexOrThrow("location_id");
			mViewHolder.locationNameCol = cursor.getColumnIndexOrThrow("location_name");
			mViewHolder.tagsCol = cursor.getColumnIndexOrThrow("tags");
			mViewHolder.startDateCol = cursor.getColumnIndexOrThrow("start_date");
			mViewHolder.startTimeCol = cursor.getColumnIndexOrThrow("start_time");
			mViewHolder.dueDateCol = cursor.getColumnIndexOrThrow("due_date");
			mViewHolder.dueDateModCol = cursor.getColumnIndexOrThrow("due_date_mod");
			mViewHolder.dueTimeCol = cursor.getColumnIndexOrThrow("due_time");
			mViewHolder.repeatCol = cursor.getColumnIndexOrThrow("repeat");
			mViewHolder.effortCol = cursor.getColumnIndexOrThrow("length");
			mViewHolder.goalIdCol = cursor.getColumnIndexOrThrow("goal_id");
			mViewHolder.goalNameCol = cursor.getColumnIndexOrThrow("goal_name");
			mViewHolder.noteCol = cursor.getColumnIndexOrThrow("note");
			mViewHolder.parentIdCol = cursor.getColumnIndexOrThrow("parent_id");
			mViewHolder.parentNameCol = cursor.getColumnIndexOrThrow("parent_title");
			mViewHolder.childCountCol = cursor.getColumnIndexOrThrow("children_count");
			mViewHolder.accountNameCol = cursor.getColumnIndexOrThrow("account_name");

			view.setTag(mViewHolder);
		}
		// The id is read from the tag at click time, so a recycled row reports the task it
		// currently shows; the position is the row's at this bind. The context must implement
		// OnTaskSelectedListener.
		final int position = cursor.getPosition();
		// New listeners are attached on every bind, replacing those a recycled view carried from
		// its previous row.
		view.findViewById(R.id.taskrow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TaskListFragmentBase.OnTaskSelectedListener listener = (TaskListFragmentBase.OnTaskSelectedListener) context;
				listener.onTaskSelected(position, ((ViewHolder)view.getTag())._id);
			}
		});

		// Returning false leaves the long click unconsumed, so the row adds no long-click action
		// of its own.
		view.findViewById(R.id.taskrow).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return false;
			}
		});

		// toggleViewDetails from the base adapter receives the expander view that was clicked.
		mViewHolder.expandedView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleViewDetails(v);
			}
		});
		// _id is updated before rendering and before any click can read it from the tag, so the
		// row reports the task it now shows.
		mViewHolder._id=cursor.getInt(mViewHolder._idCol);
		renderTaskSummary(view, context, mViewHolder, cursor);
		renderTaskDetails(view, mViewHolder, cursor);
	}

	private void renderTaskSummary(View view, Context c, ViewHolder mViewHolder, Cursor cursor) {
		long startDate = cursor.getLong(mViewHolder.startDateCol);
		long dueDate = cursor.getLong(mViewHolder.dueDateCol);
		long dueTime = cursor.getLong(mViewHolder.dueTimeCol);

		// renderDueDate writes the due date into the summary view and returns true when the task
		// counts as due soon; only then is the title shown in bold.
		boolean isDueSoon = renderDueDate(c, mViewHolder.dueDateView, startDate, dueDate, dueTime, true);
		if (isDueSoon) {
			// The title is HTML-encoded before being wrapped in <b>, so characters such as < or &
			// display literally; "a<b" becomes "a&lt;b".
			mViewHolder.taskNameView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(cursor.getString(mViewHolder.taskNameCol)) + "</b>"));
		} else {
			mViewHolder.taskNameView.setText(cursor.getString(mViewHolder.taskNameCol));
		}

		long folder_id = cursor.getLong(mViewHolder.folderIdCol);
		// Folder id 0 hides the label, although its text is still set.
		mViewHolder.folderNameView.setVisibility(folder_id == 0 ? View.GONE : View.VISIBLE);
		mViewHolder.folderNameView.setText(cursor.getString(mViewHolder.folderNameCol));

		long context_id = cursor.getLong(mViewHolder.contextIdCol);
		mViewHolder.contextNameView.setVisibility(context_id == 0 ? View.GONE : View.VISIBLE);
		mViewHolder.contextNameView.setText(cursor.getString(mViewHolder.contextNameCol));

		int priority = cursor.getInt(mViewHolder.priorityCol);

		// Priority 3 is red, 2 light brown and 1 dark brown; 0, -1 and any other value all fall
		// back to color_priority_0.
		switch (priority) {
		case 3:
			mViewHolder.priorityBarView.setBackgroundColor(c.getResources().getColor(R.color.toodledo_red));
			break;
		case 2:
			mViewHolder.priorityBarView.setBackgroundColor(c.getResources().getColor(R.color.toodledo_lightbrown));
			break;
		case 1:
			mViewHolder.priorityBarView.setBackgroundColor(c.getResources().getColor(R.color.toodledo_darkbrown));
			break;
		case 0:
		case -1:
			mViewHolder.priorityBarView.setBackgroundColor(c.getResources().getColor(R.color.color_priority_0));
			break;
		default:
			mViewHolder.priorityBarView.setBackgroundColor(c.getResources().getColor(R.color.color_priority_0));
			break;
		}
		int status = cursor.getInt(mViewHolder.statusCol);

		mViewHolder.statusView.setText(Toodledo.getStatusDetails(mContext, status));
		// Status 0 hides the status label; any other value shows the text from getStatusDetails.
		mViewHolder.statusView.setVisibility(status == 0 ? View.GONE : View.VISIBLE);

		boolean hasRepeat = !TextUtils.isEmpty(cursor.getString(mViewHolder.repeatCol));
		mViewHolder.isRepeatView.setVisibility(hasRepeat ? View.VISIBLE : View.GONE);

		// Location, tags and goal are read here to drive the expander; only location has an icon
		// shown in the summary.
		boolean hasLocation = cursor.getInt(mViewHolder.locationIdCol) != 0;
		boolean hasTags = !TextUtils.isEmpty(cursor.getString(mViewHolder.tagsCol));
		boolean hasGoal = cursor.getInt(mViewHolder.goalIdCol) != 0;
		mViewHolder.hasLocationView.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
		boolean hasNotes = !TextUtils.isEmpty(cursor.getString(mViewHolder.noteCol));
		mViewHolder.hasNotesView.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
		
		mViewHolder.isStarredView.setVisibility(cursor.getInt(mViewHolder.starCol) == 0 ? View.GONE : View.VISIBLE);
		boolean isChild = cursor.getInt(mViewHolder.parentIdCol) != 0;
		mViewHolder.isChildView.setVisibility(isChild ? View.VISIBLE : View.GONE);
		boolean hasSubtasks = cursor.getInt(mViewHolder.childCountCol) > 0;
		mViewHolder.isParentView.setVisibility(hasSubtasks ? View.VISIBLE : View.GONE);
		// Ownership and group icons are always hidden for these rows.
		mViewHolder.isMineView.setVisibility(View.GONE);
		mViewHolder.isGroupView.setVisibility(View.GONE);
		// The expander appears if any detail exists; for example, a task whose only extra is a tag
		// still shows it, though no tag icon is visible.
		boolean showExpander = hasRepeat || hasNotes || hasLocation || isChild || hasSubtasks || hasTags || hasGoal;
		mViewHolder.expandedView.setVisibility(showExpander ? View.VISIBLE : View.GONE);
	}

	private void renderTaskDetails(View view, ViewHolder mViewHolder, Cursor cursor) {
		// The base adapter's detail rendering runs first, then this method fills the Toodledo
		// detail rows.
		super.renderTaskDetails(view, mViewHolder, cursor);

		mViewHolder.detailsLocationView.setVisibility(cursor.getLong(mViewHolder.locationIdCol) == 0 ? View.GONE : View.VISIBLE);
		mViewHolder.detailsLocationView.setText(cursor.getString(mViewHolder.locationNameCol));

		String tags = cursor.getString(mViewHolder.tagsCol);
		mViewHolder.detailsTagsView.setVisibility(TextUtils.isEmpty(tags) ? View.GONE : View.VISIBLE);
		mViewHolder.detailsTagsView.setText(tags);

		long start_date = cursor.getLong(mViewHolder.startDateCol);
		long start_time = cursor.getLong(mViewHolder.startTimeCol);
		// The label is "started" only when the start date is non-zero and earlier than now,
		// comparing start_date alone without start_time; a zero start date gets "starts".
		String startLabel = start_date != 0 && start_date < System.currentTimeMillis() ? mContext.getString(R.string.started) : mContext.getString(R.string.starts);
		renderDateDetails(mContext, mViewHolder.detailsStartDateView, start_date, start_time, startLabel, true);

		long due_date = cursor.getLong(mViewHolder.dueDateCol);
		long due_time = cursor.getLong(mViewHolder.dueTimeCol);
		int due_date_mod = cursor.getInt(mViewHolder.dueDateModCol);
		// The due row's label comes from due_date_mod through the Toodledo helper rather than a
		// fixed string.
		renderDateDetails(mContext, mViewHolder.detailsDueDateView, due_date, due_time, Toodledo.getDueDateModDetails(mContext, due_date_mod), true);

		String repeat = cursor.getString(mViewHolder.repeatCol);
		mViewHolder.detailsRepeatView.setVisibility(TextUtils.isEmpty(repeat) ? View.GONE : View.VISIBLE);
		// The repeat text receives the due date as a Date only when due_date is positive,
		// otherwise null.
		mViewHolder.detailsRepeatView.setText(ToodledoTodoToday.getRepeatDisplayString(mContext, repeat, due_date > 0 ? new Date(due_date) : null));

		int effort = cursor.getInt(mViewHolder.effortCol);
		boolean hasEffort = effort > 0;
		mViewHolder.detailsEffortView.setVisibility(hasEffort ? View.VISIBLE : View.GONE);
		// Effort text is built only for positive values; zero or negative effort hides the row
		// with empty text.
		mViewHolder.detailsEffortView.setText(hasEffort ? Toodledo.getEffortDetails(mContext, effort) : "");

		mViewHolder.detailsGoalView.setVisibility(cursor.getLong(mViewHolder.goalIdCol) == 0 ? View.GONE : View.VISIBLE);
		mViewHolder.detailsGoalView.setText(cursor.getString(mViewHolder.goalNameCol));

		long parent_id = cursor.getLong(mViewHolder.parentIdCol);
		mViewHolder.detailsParentView.setVisibility(parent_id == 0 ? View.GONE : View.VISIBLE);
		mViewHolder.detailsParentView.setText(cursor.getString(mViewHolder.parentNameCol));

		int children_count = cursor.getInt(mViewHolder.childCountCol);
		mViewHolder.detailsChildView.setVisibility(children_count == 0 ? View.GONE : View.VISIBLE);
		// The child row reads as the count, a space and the subtasks string, for example "3 "
		// followed by that string.
		mViewHolder.detailsChildView.setText(String.valueOf(children_count) + " " + mContext.getString(R.string.subtasks));

		mViewHolder.detailsOwnerView.setVisibility(View.GONE);

		String note = cursor.getString(mViewHolder.noteCol);
		// The movement method makes links clickable. Linkify runs after setText because it scans
		// the text currently in the view, covering web, email, phone and map matches.
		mViewHolder.notesView.setMovementMethod(LinkMovementMethod.getInstance());
		mViewHolder.notesView.setText(note);
		Linkify.addLinks(mViewHolder.notesView, Linkify.ALL);
		mViewHolder.notesLayoutView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
	}

	/**
	 * One holder is kept per row view through its tag. It holds that view's children, the column
	 * indexes found on its first bind, and the current task _id inherited from the base holder.
	 */
	static class ViewHolder extends TaskCursorAdapterBase.ViewHolderBase {
		TextView taskNameView;
		TextView folderNameView;
		TextView contextNameView;
		TextView detailsLocationView;
		TextView detailsTagsView;
		TextView detailsDueDateView;
		TextView detailsStartDateView;
		TextView detailsRepeatView;
		TextView detailsEffortView;
		TextView detailsGoalView;
		TextView detailsParentView;
		TextView detailsChildView;
		TextView detailsOwnerView;
		TextView statusView;
		TextView notesView;
		ImageView hasLocationView;
		ImageView hasTagsView;
		ImageView hasNotesView;
		ImageView hasGoalView;
		ImageView hasStatusView;
		ImageView isRepeatView;
		ImageView isMineView;
		ImageView isGroupView;
		ImageView isStarredView;
		ImageView isChildView;
		ImageView isParentView;
		ImageView priorityBarView;
		LinearLayout notesLayoutView;

		TextView dueDateView;//task summary view
		
		int taskIdCol;
		int priorityCol;
		int taskNameCol;
		int folderIdCol;
		int folderNameCol;
		int contextIdCol;
		int contextNameCol;
		int locationIdCol;
		int locationNameCol;
		int tagsCol;
		int startDateCol;
		int startTimeCol;
		int dueDateCol;
		int dueDateModCol;
		int dueTimeCol;
		int noteCol;
		int parentIdCol;
		int parentNameCol;
		int childCountCol;
		int accountNameCol;
		int statusCol;
		int ownerCol;
		int repeatCol;
		int effortCol;
		int goalIdCol;
		int goalNameCol;
		int starCol;

	}
}
