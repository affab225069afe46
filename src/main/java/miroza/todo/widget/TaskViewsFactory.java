package miroza.todo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import miroza.todo.R;
import miroza.todo.TodoToday;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 
 * Provides common implementations for Widget ListView services in Android 3.0+
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
abstract public class TaskViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	static final String TAG = "TaskViewsFactory";
	protected Cursor mCursor;
	protected Context mContext = null;

	/**
	 * Default of 6 days in milliseconds (6*24*60*60*1000 = 518,400,000); onDataSetChanged replaces
	 * it from the "pref_days_at_top" setting.
	 */
	protected long mDaysAtTop = 6 * 24 * 60 * 60 * 1000L;

	/**
	 * Loads the tasks for the widget list view
	 * @return The cursor that needs to be closed when the factory is destroyed or refreshed. 
	 */
	abstract protected Cursor getTaskList();
	
	public TaskViewsFactory(Context context, Intent intent) {
		mContext = context;
	}


    /**
     * Fills one list row. The date labels are chosen in a fixed order: overdue, then due today,
     * then due within mDaysAtTop, then started, then a plain due date.
     */
    protected void populateRowValues(RemoteViews row, 
    		String _id,
			String taskName, 
			long startDate, 
			long dueDate,
			int priority,
			boolean asGMT
			) {
		
		boolean overdue = false;
		boolean due = false;
		boolean started = false;

		row.setTextViewText(R.id.task_name, taskName);

		String dueDateStr = "";

		CharSequence shortDateString = null;
		// When both dates are 0, both date texts stay empty.
		if (dueDate != 0 || startDate != 0) {
			Calendar dt;
			Calendar dd;
			
			if ( asGMT ) {
				dt = TodoToday.getLocalDate(startDate, TimeZone.getTimeZone("GMT"), false);
				dd = TodoToday.getLocalDate(dueDate, TimeZone.getTimeZone("GMT"), false);				
			}
			else {
				dt = Calendar.getInstance(); 
				dt.setTimeInMillis(startDate);
				dd = Calendar.getInstance();
				dd.setTimeInMillis(dueDate);				
			}
			
			// "Calendar today" is used to get Overdue/due dates
			// It needs truncated hours, minutes, seconds
			Calendar today = Calendar.getInstance(); 
			// Clear both hour fields and AM_PM, since any could still carry the current hour into
			// the recomputed time.
			today.clear(Calendar.HOUR_OF_DAY);
			today.clear(Calendar.HOUR);
			today.clear(Calendar.AM_PM);
			today.clear(Calendar.MINUTE); 
			today.clear(Calendar.SECOND); 
			today.clear(Calendar.MILLISECOND);

            // Set tomorrow for due date comparison
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.clear(Calendar.HOUR_OF_DAY);
            tomorrow.clear(Calendar.HOUR);
            tomorrow.clear(Calendar.AM_PM);
            tomorrow.clear(Calendar.MINUTE); 
            tomorrow.clear(Calendar.SECOND); 
            tomorrow.clear(Calendar.MILLISECOND);
            // Start of the next day, so before(tomorrow) means on or before today.
            tomorrow.add(Calendar.DAY_OF_YEAR, 1); 

			started = true && startDate != 0 && dt.before(tomorrow); // Started today or before today
			due = true && dueDate != 0 && dd.before(tomorrow);
			// Overdue means due strictly before the start of today. It is tested first, so an
			// overdue task never shows the "today" label.
			overdue = true && dueDate != 0 && dd.before(today);

							if (overdue ) {
								dueDateStr =  (String) DateFormat.format("d MMM", dd);
								SpannableString ss = new SpannableString(mContext.getString( R.string.overdue));
								ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
								shortDateString = ss;
							} else if (due) {
								dueDateStr =  (String) DateFormat.format("d MMM", dd);
								SpannableString ss = new SpannableString(mContext.getString(R.string.today));
								ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
								shortDateString = ss;
							} else if ( dueDate != 0 && dd.getTimeInMillis() < (today.getTimeInMillis() +  mDaysAtTop) ) {
								// Due within the next days: show the weekday
								dueDateStr = (String) DateFormat.format("d MMM", dd);
								// Short weekday name, e.g. with the 6-day default, a task due four
								// days from now shows its weekday instead of a label.
								shortDateString = new SpannableString (DateFormat.format("E", dd));
							} else if (started  && dueDate != 0) {
								dueDateStr =  (String) DateFormat.format("d MMM", dd);
							} else	if (started ) {
								dueDateStr = mContext.getString(R.string.started); 
							} else if ( dueDate != 0  ) {
								dueDateStr =  (String) DateFormat.format("d MMM", dd);
							}

		}

		// Use an empty string when no short label applies.
		row.setTextViewText(R.id.task_due_day, shortDateString==null?"":shortDateString);
		row.setTextViewText(R.id.task_due, dueDateStr);

		// The priority value is passed straight to setBackgroundResource, so callers must supply a
		// resource id, not a rank.
		row.setInt(R.id.task_priority, "setBackgroundResource", priority);

		// Next, set a template to be used to fill in the pending intents for
		// each item in the
		// collection, each running a separate task.

		// This is the intent to be filled in
		Intent fillInIntent = new Intent();

		Bundle extras = new Bundle();
		// Merged into the provider's pending intent template, so a click opens the details screen
		// for this row's task.
		extras.putString("_id", _id);

		fillInIntent.putExtras(extras);

		row.setOnClickFillInIntent(R.id.summary_layout, fillInIntent);
	}



	
 	@Override
	public void onCreate() {
		mCursor = getTaskList();
	}

	@Override
	public void onDestroy() {
		// Assumes getTaskList returned a non-null cursor.
		mCursor.close();
	}

	@Override
	public int getCount() {

		return mCursor.getCount();
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {

		// Refresh the cursor
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The setting is stored as a string; a non-numeric value throws NumberFormatException. It
		// is used as a count of days, e.g. "3" gives 259,200,000 ms.
		int nDays = Integer.valueOf(sharedPrefs.getString("pref_days_at_top", "6"));

		mDaysAtTop =  nDays *24*60*60*1000l; 
		
		// Close the previous cursor before loading a new one; the check avoids closing it twice.
		if(!mCursor.isClosed())
			mCursor.close();
		
		mCursor = getTaskList();
	}
	
	
}
