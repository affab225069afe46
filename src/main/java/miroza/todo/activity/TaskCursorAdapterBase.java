package miroza.todo.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import miroza.todo.R;
import miroza.todo.TodoToday;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public abstract class TaskCursorAdapterBase extends CursorAdapter {
	
	/**
	 * A HashSet used to remember which tasks were expanded during app lifetime
	 */
	
	private static Set<Integer> sExpandedTaskIds = new HashSet<Integer>();
	private final LayoutInflater mInflater;
	
	public TaskCursorAdapterBase(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// The inflater is taken once from the construction context and reused by every newView
		// call.
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false for attachToRoot lets parent supply only the layout params, because the
		// list attaches the row itself.
		View v = mInflater.inflate(R.layout.taskrow, parent, false);
		return v;
	}
	
	/**
	 * Visibility is looked up by holder._id in the shared set, so a recycled row shows the state
	 * of the task it now holds, not the state of the task it showed before.
	 */
	protected void renderTaskDetails(View parent, final ViewHolderBase holder, final Cursor cursor) {
	    if (sExpandedTaskIds.contains(holder._id)) {
            holder.detailsLayoutView.setVisibility(View.VISIBLE);
        } else {
            holder.detailsLayoutView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {	
        // A new listener is set on every bind and replaces the old one, so the captured position
        // always matches this row's latest bind.
        final int position = cursor.getPosition();
        view.findViewById(R.id.taskrow).setOnClickListener(new View.OnClickListener() {
			
			// The id is read from the row's tag at click time, because a recycled row later shows
			// another task; the position is the row's at this bind. The context must implement
			// OnTaskSelectedListener, or the click throws ClassCastException.
			@Override
			public void onClick(View v) {
				((TaskListFragmentBase.OnTaskSelectedListener)context).onTaskSelected(position, ((ViewHolderBase)view.getTag())._id);
			}
		});
        
        view.findViewById(R.id.taskrow).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed, so other long-press handling
				// for the view can still run.
				return false;
			}
		});
	}
	
	/**
	 * v may be any view nested in a row. The method climbs to the enclosing taskrow, whose tag
	 * must be a ViewHolderBase, and records the new state in the shared set so later binds repeat
	 * it. On screens where supports_details is false it does nothing.
	 */
	protected void toggleViewDetails(View v) {
		// don't toggle for large screens
	    if (!v.getResources().getBoolean(R.bool.supports_details)) return;
		
	    View parentView = findParentTaskRowView(v);
	    
	    int _id = ((ViewHolderBase)parentView.getTag())._id;
	    
		View detailsView = parentView.findViewById(R.id.details_layout);
		
		// isShown is also false when an ancestor is hidden, so in that case this branch expands
		// the details.
		if (detailsView.isShown()) {
		    // collapse
		    sExpandedTaskIds.remove(_id);
		    detailsView.setVisibility(View.GONE);
        } else {
            // expand
            sExpandedTaskIds.add(_id);
            detailsView.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Only ancestors are checked, never v itself, and the climb recurses through getParent until
	 * it reaches the view with id taskrow. v must therefore sit inside such a view.
	 */
	protected View findParentTaskRowView(View v) {
	    View parentView = (View)v.getParent();
	    if (parentView.getId() != R.id.taskrow) {
	        parentView = findParentTaskRowView(parentView);
	    }
	    return parentView;
	}
	
	/**
	 * The view is visible only for a positive date. The text is prefix, a space and the long date,
	 * then a space and the time when time is positive. For example, prefix "Due" with both values
	 * set gives "Due <long date> <time>".
	 */
	protected static void renderDateDetails(Context context, TextView dateView, long date, long time, String prefix, boolean asGMT) {
	    dateView.setVisibility(date>0 ? View.VISIBLE : View.GONE);
	    
	    if (date != 0) {
	        StringBuffer sb = new StringBuffer();
	        sb.append(prefix).append(" ");
	        // With asGMT the stored value is read as GMT and turned into a local Calendar before
	        // formatting. Otherwise the raw milliseconds are formatted in the device time zone.
	        if (asGMT) {
                Calendar localDate = TodoToday.getLocalDate(date, TimeZone.getTimeZone("GMT"), false);
                sb.append(DateFormat.getLongDateFormat(context).format(localDate.getTime()));
            } else {
                sb.append(DateFormat.getLongDateFormat(context).format(date));
            }
            
            
            if (time>0) {
                sb.append(" ");
                if (asGMT) {
                    Calendar localTime = TodoToday.getLocalDate(time, TimeZone.getTimeZone("GMT"), true);
                    sb.append(DateFormat.getTimeFormat(context).format(localTime.getTime()));
                } else {
                    sb.append(DateFormat.getTimeFormat(context).format(time));
                }
            }
	        
            dateView.setText(sb.toString());
	    }
	}
	
	/**
	 * Chooses one label, in this priority: overdue; today, plus the time if one is set; the due
	 * date for a started task; the started string; a future start; the due date alone. With no
	 * start and no due date the text is empty. The return value is isDue, which the caller can
	 * use, and it is also true for overdue tasks.
	 */
	protected static boolean renderDueDate(Context context, TextView dueDateView, long startDate, long dueDate, long dueTime, boolean asGMT) {
	    String dueDateStr = "";
	    
	    Calendar localStartDate;
	    Calendar localDueDate;
	    Calendar localDueTime;
	    if (asGMT) {
	        localStartDate = TodoToday.getLocalDate(startDate, TimeZone.getTimeZone("GMT"), false);
            localDueDate = TodoToday.getLocalDate(dueDate, TimeZone.getTimeZone("GMT"), false);
            localDueTime = TodoToday.getLocalDate(dueTime, TimeZone.getTimeZone("GMT"), true);
	    } else {
	        localStartDate = Calendar.getInstance();
	        localStartDate.setTimeInMillis(startDate);
	        localDueDate = Calendar.getInstance();
	        localDueDate.setTimeInMillis(dueDate);
	        localDueTime = Calendar.getInstance();
            localDueTime.setTimeInMillis(dueTime);
	    }
	    
	    // The hour is held both in HOUR_OF_DAY and in HOUR with AM_PM, so all three are cleared
	    // along with minutes, seconds and milliseconds. This leaves the start of the current local
	    // day.
	    Calendar today = Calendar.getInstance();
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.HOUR);
        today.clear(Calendar.AM_PM);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.clear(Calendar.HOUR_OF_DAY);
        tomorrow.clear(Calendar.HOUR);
        tomorrow.clear(Calendar.AM_PM);
        tomorrow.clear(Calendar.MINUTE);
        tomorrow.clear(Calendar.SECOND);
        tomorrow.clear(Calendar.MILLISECOND);
        // Tomorrow is the start of the next local day, so before(tomorrow) means on or before
        // today.
        tomorrow.add (Calendar.DAY_OF_YEAR, 1);
	    
	    // Example: a due date of yesterday is before today, so it is overdue. A due date of today
	    // at 15:00 is not before today's midnight but is before tomorrow, so it is due, and with a
	    // due time it shows the today string and the time. A start of yesterday with a due date
	    // next week is started, so it shows the medium due date.
	    boolean isStarted = startDate!=0 && localStartDate.before(tomorrow);
        boolean isDue = dueDate!=0 && localDueDate.before(tomorrow);
        boolean isOverdue = dueDate!=0 && localDueDate.before(today);
        boolean hasDueTime = dueTime != 0;
        
        if (isOverdue) {
            dueDateStr = context.getString(R.string.overdue);
        } else if (isDue) {
            dueDateStr = context.getString(R.string.today);
            if (hasDueTime) {
                dueDateStr += " " + DateFormat.getTimeFormat(context).format(localDueTime.getTime());
            }
        } else if (isStarted && dueDate!=0) {
            dueDateStr = DateFormat.getMediumDateFormat(context).format(localDueDate.getTime());
        } else if (isStarted) {
            dueDateStr = context.getString(R.string.started);
        } else if (startDate != 0) {
            // Reached only for a start date after today. If a due date exists and the raw start
            // value is on or after it, only the due date is shown, with no prefix. Otherwise the
            // text is the starts string, a space and the start date.
            dueDateStr = (dueDate != 0 && startDate>=dueDate?"":context.getString(R.string.starts)+" ") + DateFormat.getMediumDateFormat(context).format((dueDate != 0 && startDate>=dueDate?localDueDate.getTime():localStartDate.getTime()));
        } else if (dueDate != 0) {
            dueDateStr = DateFormat.getMediumDateFormat(context).format(localDueDate.getTime());
        }
        
        // Due and overdue labels are wrapped in HTML bold. All other labels are set as plain text.
        if (isDue) {
            dueDateView.setText(Html.fromHtml("<b>" + dueDateStr + "</b>"));
        } else {
            dueDateView.setText(dueDateStr);
        }
        
        // isOverdue implies isDue, since any time before today is also before tomorrow.
        return isDue;
	}
	
	/**
	 * Build a new layout rendering a note comment
	 * @param context
	 * @param noteBody - The note comment text
	 * @param dateTime - The time note was added
	 * @param addedByName - The name of the user who created the note
	 * @param asGMT - Interpret dateTime field as GMT and display it converted to local time zone
	 * @return - Linear layout which contains a note icon and text views: added by name, coment text and date time
	 */
	protected LinearLayout renderCommentLayout(Context context, String noteBody, long dateTime, String addedByName, boolean asGMT) {
        Calendar localDateTime;
        if (asGMT) {
            // The time is converted the same way as in the date helpers, so asGMT values appear in
            // local time.
            localDateTime = TodoToday.getLocalDate(dateTime, TimeZone.getTimeZone("GMT"), true);
        } else {
            localDateTime = Calendar.getInstance();
            localDateTime.setTimeInMillis(dateTime);
        }
        String noteDate = DateFormat.getMediumDateFormat(context).format(localDateTime.getTime());
        String noteTime = DateFormat.getTimeFormat(context).format(localDateTime.getTime());
        
        // Converts the 4dp and 8dp paddings to pixels, truncating toward zero. At density 1.5 this
        // gives 6px and 12px.
        float density = context.getResources().getDisplayMetrics()
                .density;
        int paddingTopBottomPx = (int) (4 * density);
        int paddingLeftRightPx = (int) (8 * density);
        
        LinearLayout noteItemLayout = new LinearLayout(context); 
        noteItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        noteItemLayout.setGravity(Gravity.TOP);
        
        ImageView noteIcon = new ImageView(context);
        noteIcon.setImageDrawable(context.getResources()
                .getDrawable(R.drawable.ic_indicator_note));
        // The icon's top padding is half the vertical padding, for example 3px at density 1.5.
        noteIcon.setPadding(0, paddingTopBottomPx/2, 0, 0);
        noteItemLayout.addView(noteIcon);
        
        LinearLayout noteDetailsLayout = new LinearLayout(context);
        noteDetailsLayout.setOrientation(LinearLayout.VERTICAL);
        // With weight 1, the details column takes the width that remains beside the icon.
        noteDetailsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        noteDetailsLayout.setPadding(paddingLeftRightPx, 0, paddingLeftRightPx, paddingTopBottomPx);
        LinearLayout.LayoutParams lp;
        
        /**
         * Render note body text view
         */
        TextView noteTextView = renderNoteBodyDetails(context, noteBody);
        
        /**
         * Note footer shols who added the note and when
         */
        LinearLayout noteFooterLayout = new LinearLayout(context);
        noteFooterLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The owner and date views each have weight 1, so they share the footer width. The owner
        // is aligned left and the date right.
        noteFooterLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1));
        
        TextView noteDateView = new TextView(context);
        noteDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        noteDateView.setText(noteDate + " " + noteTime);
        noteDateView.setGravity(Gravity.RIGHT);
        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        noteDateView.setLayoutParams(lp);

        TextView noteOwner = new TextView(context);
        noteOwner.setText(addedByName);
        noteOwner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        noteOwner.setGravity(Gravity.LEFT);
        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        noteOwner.setLayoutParams(lp);

        // Assembly order: the body sits above the footer in the vertical details layout, and that
        // layout sits to the right of the icon.
        noteDetailsLayout.addView(noteTextView);
        noteFooterLayout.addView(noteOwner);
        noteFooterLayout.addView(noteDateView);
        noteDetailsLayout.addView(noteFooterLayout);
        noteItemLayout.addView(noteDetailsLayout);
        
        return noteItemLayout;
	}
	
	protected TextView renderNoteBodyDetails(Context context, String noteBody) {
	    /**
         * Render note body text view
         */
        TextView noteTextView = new TextView(context);
        // LinkMovementMethod makes link spans in the text respond to taps. Without it, spans would
        // be drawn but not clickable.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The inner fromHtml decodes entities in the stored body, so escaped markup such as
        // &lt;a&gt; becomes real tags. toString then drops any spans, and the outer call parses
        // those tags.
        noteTextView.setText(Html.fromHtml(Html.fromHtml(noteBody).toString()));
        noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // linkify to make link clickable
        Linkify.addLinks(noteTextView, Linkify.ALL);
        
        return noteTextView;
	}

	/**
	 * One holder is stored as each row view's tag. The click handler and toggleViewDetails read
	 * _id from it, and subclasses fill the view fields.
	 */
	protected static class ViewHolderBase {
		public int _idCol;

		public int _id;
		
		public View expandedView;

        public View summaryLayoutView;

        public View iconsLayoutView;

        public View detailsLayoutView;
	}
}
