/*
 * Turns the user's task-list filter choices, kept as booleans in the default SharedPreferences,
 * into SQL selection text, and lets the user edit those choices. appendFilter reads each flag and
 * appends AND-ed clauses to a caller's selection, adding one argument for every "?" it writes.
 * showFilterSelectionDialog shows the same flags as a multi-choice list and saves each toggle at
 * once. The index constants tie dialog rows to preference keys, and each saved toggle notifies the
 * tasks content URI so anything watching it can reload.
 */
package miroza.todo.toodledo.activity.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;

import java.util.ArrayList;
import java.util.Date;

public class ToodledoTasklistFilter {

	/**
	 * Row positions in R.array.filterArray. The dialog's "which" is one of these, so they must
	 * follow that array's order. The array needs at least 19 entries, or writing filterState by
	 * index runs past its end.
	 */
	private static final int FILTER_DUE_TASKS            =  0;
	private static final int FILTER_DATED_TASKS          =  1;
	private static final int FILTER_UNDATED_TASKS        =  2;
	private static final int FILTER_ONLY_STARTED_TASKS  =  3;
	private static final int FILTER_ONLY_STARRED_TASKS   =  4;
	private static final int FILTER_HIDE_NOT_STARTED_TASKS          =  5;
	private static final int FILTER_HIDE_DUE_ON_TASKS            =  6;
	private static final int FILTER_HIDE_DUE_AFTER_TASKS         =  7;
	private static final int FILTER_HIDE_NEGATIVE_PRIORITY        =  8;
	private static final int FILTER_HIDE_PARENT_TASKS       =  9;
	private static final int FILTER_HIDE_CHILD_TASKS    = 10;
	private static final int FILTER_HIDE_STATUS_PLANNING     = 11;
	private static final int FILTER_HIDE_STATUS_DELEGATED    = 12;
	private static final int FILTER_HIDE_STATUS_WAITING      = 13;
	private static final int FILTER_HIDE_STATUS_HOLD         = 14;
	private static final int FILTER_HIDE_STATUS_POSTPONED    = 15;
	private static final int FILTER_HIDE_STATUS_SOMEDAY      = 16;
	private static final int FILTER_HIDE_STATUS_CANCELED     = 17;
	private static final int FILTER_HIDE_STATUS_REFERENCE    = 18;
	
	
	/**
	 * Preference keys used by both methods. Each must be read with the same default in both places
	 * (true for the three due-date groups, false for the rest), or the dialog's check marks would
	 * not match the query.
	 */
	private static final String PREF_FILTER_DUE_TASKS = "filter_due_tasks";
	private static final String PREF_FILTER_DATED_TASKS = "filter_dated_tasks";
	private static final String PREF_FILTER_UNDATED_TASKS = "filter_undated_tasks";
	private static final String PREF_FILTER_ONLY_STARTED_TASKS = "filter_started_tasks";
	private static final String PREF_FILTER_ONLY_STARRED_TASKS = "filter_only_starred_tasks";
	private static final String PREF_FILTER_HIDE_NOT_STARTED_TASKS = "filter_hide_not_starred_tasks";
	private static final String PREF_FILTER_HIDE_DUE_ON_TASKS      = "filter_hide_due_on_tasks";
	private static final String PREF_FILTER_HIDE_DUE_AFTER_TASKS   = "filter_hide_due_after_tasks";
	private static final String PREF_FILTER_HIDE_NEGATIVE_PRIORITY  = "filter_hide_negative_priority";
	private static final String PREF_FILTER_HIDE_PARENT_TASKS = "filter_hide_parent_tasks";
	private static final String PREF_FILTER_HIDE_CHILD_TASKS  = "filter_hide_child_tasks";
	private static final String PREF_FILTER_HIDE_STATUS_PLANNING  = "filter_hide_status_planning";
	private static final String PREF_FILTER_HIDE_STATUS_DELEGATED = "filter_hide_status_delegated";
	private static final String PREF_FILTER_HIDE_STATUS_WAITING   = "filter_hide_status_waiting";
	private static final String PREF_FILTER_HIDE_STATUS_HOLD      = "filter_hide_status_hold";
	private static final String PREF_FILTER_HIDE_STATUS_POSTPONED = "filter_hide_status_postponed";
	private static final String PREF_FILTER_HIDE_STATUS_SOMEDAY   = "filter_hide_status_someday";
	private static final String PREF_FILTER_HIDE_STATUS_CANCELED  = "filter_hide_status_canceled";
	private static final String PREF_FILTER_HIDE_STATUS_REFERENCE = "filter_hide_status_reference";
	
	/**
	 * Appends clauses to selection and their values to selectionArgs in the same order, because
	 * "?" placeholders are bound by position. Every clause starts with "and", so selection must
	 * already hold a condition. A flag that is off appends nothing.
	 */
	public static void appendFilter( Context context, StringBuffer selection, ArrayList<String> selectionArgs ){

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		boolean showDue = preferences.getBoolean(PREF_FILTER_DUE_TASKS, true);
		boolean showDated = preferences.getBoolean(PREF_FILTER_DATED_TASKS, true);
		boolean showUndated = preferences.getBoolean(PREF_FILTER_UNDATED_TASKS, true);
		boolean onlyStarted = preferences.getBoolean(PREF_FILTER_ONLY_STARTED_TASKS, false);
		boolean onlyStarred = preferences.getBoolean(PREF_FILTER_ONLY_STARRED_TASKS, false);
		boolean hideNotStarted = preferences.getBoolean(PREF_FILTER_HIDE_NOT_STARTED_TASKS, false);
		boolean hideDueOn = preferences.getBoolean(PREF_FILTER_HIDE_DUE_ON_TASKS,      false);
		boolean hideDueAfter = preferences.getBoolean(PREF_FILTER_HIDE_DUE_AFTER_TASKS,   false);
		boolean hideParentTasks = preferences.getBoolean(PREF_FILTER_HIDE_PARENT_TASKS, false);
		boolean hideChildTasks = preferences.getBoolean(PREF_FILTER_HIDE_CHILD_TASKS,  false);
		boolean hideStatusPlanning = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_PLANNING,  false);
		boolean hideStatusDelegated = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_DELEGATED, false);
		boolean hideStatusWaiting = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_WAITING,   false);
		boolean hideStatusHold = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_HOLD,      false);
		boolean hideStatusPostponed = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_POSTPONED, false);
		boolean hideStatusSomeday = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_SOMEDAY,   false);
		boolean hideStatusCanceled = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_CANCELED,  false);
		boolean hideStatusReference = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_REFERENCE, false);
		boolean hideNegative = preferences.getBoolean(PREF_FILTER_HIDE_NEGATIVE_PRIORITY,  false);
		
		Date today = new Date();
		// Local midnight at the start of tomorrow, in milliseconds, is the cut between "due by
		// today" and "dated later". The deprecated Date constructor carries overflow forward, so
		// on January 31 getDate()+1 gives 32, which rolls to February 1 at 00:00.
		long tomorrow = new Date( today.getYear(), today.getMonth(), today.getDate()+1, 0,0,0 ).getTime(); // midnight
		
		// The three due-date groups are OR-ed inside one pair of parentheses. When all three are
		// off, no date clause is added, so every task passes rather than none. Example: due and
		// undated on, dated off gives "and ((due_date > 0 and due_date < ?) or due_date == 0)"
		// with one argument.
		if( showDue || showDated || showUndated ){
			selection.append("and (" );
			if( showDue ){
				// A due_date of 0 marks an undated task (see the undated clause), so "> 0" leaves
				// those out; the range covers anything due before tomorrow, overdue included.
				selection.append("(due_date > 0 and due_date < ?)");
				selectionArgs.add(String.valueOf(tomorrow));
			}
			if( showDated ){
				// " or" is written only when an earlier group was written, so the parentheses
				// never open with an operator.
				selection.append( ( showDue ? " or" : "" ) + " due_date >= ?" );
				selectionArgs.add(String.valueOf(tomorrow));
			}
			if( showUndated ){
				// This clause has no placeholder, so no argument is added.
				selection.append( ( showDue || showDated ? " or" : "" ) + " due_date == 0" );
			}
			selection.append(")" );
		}

		if( onlyStarted ){
			// Keeps only tasks whose start date is set and falls before tomorrow; a start_date of
			// 0 fails "> 0".
			selection.append(" and start_date > 0 and start_date < ?");
			selectionArgs.add(String.valueOf(tomorrow));
		}

		if( onlyStarred ){
			selection.append(" and star = 1");
		}

		if( hideNotStarted ){
			// Unlike onlyStarted, this keeps tasks with start_date 0 and hides only those whose
			// start date is tomorrow or later.
			selection.append(" and start_date < ?");
			selectionArgs.add(String.valueOf(tomorrow));
		}

		if( hideDueOn ){
			// Removes only rows where due_date_mod is 1 and the nonzero due date is on or after
			// tomorrow; the same row with a due date before tomorrow still shows.
			selection.append(" and not (due_date_mod = 1 and due_date != 0 and due_date >= ?)");
			selectionArgs.add(String.valueOf(tomorrow));
		}

		if( hideDueAfter ){
			// Same shape as the clause above, but for due_date_mod 2.
			selection.append(" and not (due_date_mod = 2 and due_date != 0 and due_date >= ?)");
			selectionArgs.add(String.valueOf(tomorrow));
		}

		if( hideNegative ){
			selection.append(" and priority >= 0");
		}

		// children_count = 0 keeps tasks with no subtasks, and parent_id = 0 below keeps top-level
		// tasks; with both on, only tasks that are neither parent nor child remain.
		if( hideParentTasks ){
			selection.append(" and children_count = 0");
		}
		if( hideChildTasks ){
			selection.append(" and parent_id = 0");
		}
		

		// Each hidden status adds its own "!=" test. With several on they are all AND-ed, so a row
		// stays only if its status matches none of them.
		if( hideStatusPlanning  ){
			selection.append(" and status != 3");
		}
		if( hideStatusDelegated ){
			selection.append(" and status != 4");
		}
		if( hideStatusWaiting   ){
			selection.append(" and status != 5");
		}
		if( hideStatusHold      ){
			selection.append(" and status != 6");
		}
		if( hideStatusPostponed ){
			selection.append(" and status != 7");
		}
		if( hideStatusSomeday   ){
			selection.append(" and status != 8");
		}
		if( hideStatusCanceled  ){
			selection.append(" and status != 9");
		}
		if( hideStatusReference ){
			selection.append(" and status != 10");
		}
		
	}


	/**
	 * Builds a checkbox dialog from R.array.filterArray, checked according to the saved
	 * preferences. No buttons are set, so each change is written the moment it is clicked rather
	 * than on confirm.
	 */
	public static void showFilterSelectionDialog( final Context context ){

		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( context.getString(R.string.show_hide) );

		String[] filterArray = context.getResources().getStringArray(R.array.filterArray);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Sized from the resource array; any entries past the 19 known indices start unchecked.
		boolean[] filterState = new boolean[filterArray.length];

		filterState[ FILTER_DUE_TASKS ]            = preferences.getBoolean(PREF_FILTER_DUE_TASKS, true);
		filterState[ FILTER_DATED_TASKS ]          = preferences.getBoolean(PREF_FILTER_DATED_TASKS, true);
		filterState[ FILTER_UNDATED_TASKS ]        = preferences.getBoolean(PREF_FILTER_UNDATED_TASKS, true);
		filterState[ FILTER_ONLY_STARTED_TASKS ]  = preferences.getBoolean(PREF_FILTER_ONLY_STARTED_TASKS, false);
		filterState[ FILTER_ONLY_STARRED_TASKS ]   = preferences.getBoolean(PREF_FILTER_ONLY_STARRED_TASKS, false);
		filterState[ FILTER_HIDE_NOT_STARTED_TASKS ]        = preferences.getBoolean(PREF_FILTER_HIDE_NOT_STARTED_TASKS, false);
		filterState[ FILTER_HIDE_DUE_ON_TASKS ]          = preferences.getBoolean(PREF_FILTER_HIDE_DUE_ON_TASKS,      false);
		filterState[ FILTER_HIDE_DUE_AFTER_TASKS ]       = preferences.getBoolean(PREF_FILTER_HIDE_DUE_AFTER_TASKS,   false);
		filterState[ FILTER_HIDE_PARENT_TASKS ]  = preferences.getBoolean(PREF_FILTER_HIDE_PARENT_TASKS, false);
		filterState[ FILTER_HIDE_CHILD_TASKS ]    = preferences.getBoolean(PREF_FILTER_HIDE_CHILD_TASKS,  false);
		filterState[ FILTER_HIDE_STATUS_PLANNING ]     = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_PLANNING,  false);
		filterState[ FILTER_HIDE_STATUS_DELEGATED ]    = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_DELEGATED, false);
		filterState[ FILTER_HIDE_STATUS_WAITING ]      = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_WAITING,   false);
		filterState[ FILTER_HIDE_STATUS_HOLD ]         = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_HOLD,      false);
		filterState[ FILTER_HIDE_STATUS_POSTPONED ]    = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_POSTPONED, false);
		filterState[ FILTER_HIDE_STATUS_SOMEDAY ]      = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_SOMEDAY,   false);
		filterState[ FILTER_HIDE_STATUS_CANCELED ]     = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_CANCELED,  false);
		filterState[ FILTER_HIDE_STATUS_REFERENCE ]    = preferences.getBoolean(PREF_FILTER_HIDE_STATUS_REFERENCE, false);
		filterState[ FILTER_HIDE_NEGATIVE_PRIORITY ]  = preferences.getBoolean(PREF_FILTER_HIDE_NEGATIVE_PRIORITY,  false);

		builder.setMultiChoiceItems(filterArray, filterState, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				
				// A fresh editor per click stores only the one toggled key.
				SharedPreferences.Editor editor = preferences.edit();
				
				// which is the clicked row's position, matched against the index constants. A
				// position with no case writes nothing, but the code still applies and notifies.
				switch( which ){ 

				case FILTER_DUE_TASKS:          editor.putBoolean(PREF_FILTER_DUE_TASKS, isChecked);		break;
				case FILTER_DATED_TASKS:        editor.putBoolean(PREF_FILTER_DATED_TASKS, isChecked);		break;
				case FILTER_UNDATED_TASKS:      editor.putBoolean(PREF_FILTER_UNDATED_TASKS, isChecked);	break;
				case FILTER_ONLY_STARTED_TASKS:  editor.putBoolean(PREF_FILTER_ONLY_STARTED_TASKS, isChecked);		break;
				case FILTER_ONLY_STARRED_TASKS:   editor.putBoolean(PREF_FILTER_ONLY_STARRED_TASKS, isChecked);break;
				case FILTER_HIDE_NOT_STARTED_TASKS:    editor.putBoolean(PREF_FILTER_HIDE_NOT_STARTED_TASKS, isChecked);		break;
				case FILTER_HIDE_DUE_ON_TASKS:        editor.putBoolean(PREF_FILTER_HIDE_DUE_ON_TASKS, isChecked);			break;
				case FILTER_HIDE_DUE_AFTER_TASKS:     editor.putBoolean(PREF_FILTER_HIDE_DUE_AFTER_TASKS, isChecked);			break;
				case FILTER_HIDE_NEGATIVE_PRIORITY:            editor.putBoolean(PREF_FILTER_HIDE_NEGATIVE_PRIORITY, isChecked);	break;
				case FILTER_HIDE_PARENT_TASKS: editor.putBoolean(PREF_FILTER_HIDE_PARENT_TASKS, isChecked);	break;
				case FILTER_HIDE_CHILD_TASKS : editor.putBoolean(PREF_FILTER_HIDE_CHILD_TASKS,  isChecked);	break;
				case FILTER_HIDE_STATUS_PLANNING : editor.putBoolean(PREF_FILTER_HIDE_STATUS_PLANNING, isChecked);	break;
				case FILTER_HIDE_STATUS_DELEGATED : editor.putBoolean(PREF_FILTER_HIDE_STATUS_DELEGATED, isChecked);	break;
				case FILTER_HIDE_STATUS_WAITING  : editor.putBoolean(PREF_FILTER_HIDE_STATUS_WAITING,  isChecked);		break;
				case FILTER_HIDE_STATUS_HOLD     : editor.putBoolean(PREF_FILTER_HIDE_STATUS_HOLD,    isChecked);		break;
				case FILTER_HIDE_STATUS_POSTPONED: editor.putBoolean(PREF_FILTER_HIDE_STATUS_POSTPONED, isChecked);break;
				case FILTER_HIDE_STATUS_SOMEDAY  : editor.putBoolean(PREF_FILTER_HIDE_STATUS_SOMEDAY,  isChecked);	break;
				case FILTER_HIDE_STATUS_CANCELED : editor.putBoolean(PREF_FILTER_HIDE_STATUS_CANCELED,  isChecked);	break;
				case FILTER_HIDE_STATUS_REFERENCE: editor.putBoolean(PREF_FILTER_HIDE_STATUS_REFERENCE, isChecked);	break;
				
				}

				// apply() updates the in-memory preferences at once and writes to disk in the
				// background, so a re-query set off by the notification below already reads the
				// new value.
				editor.apply();
				
				
				// Notifying the tasks content URI with no specific observer tells every registered
				// observer that the data changed, so task lists can run their query again with the
				// new filter.
				context.getContentResolver().notifyChange( 
						new UriHelper(context).getContentUri( "tasks" )
						, null );
			}
			
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
}
