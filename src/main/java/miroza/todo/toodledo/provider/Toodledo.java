/*
 * Static helpers for a task and note provider: nested contract classes give the table, view, MIME
 * type and column names, and static methods edit single task or note rows, build task sort orders,
 * query open tasks and format values for display. Each task edit builds a row URI with UriHelper
 * and sends one ContentValues update through the ContentResolver. getTaskList builds its
 * selection, adds the user's filter, then takes its ORDER BY from getSortOrder, which reads the
 * "sort" preference and may embed getSmartDateSortQuery. removeAccount deletes an account's rows
 * from eight tables and then clears its last-sync keys through resetLastSync.
 */
package miroza.todo.toodledo.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.format.DateFormat;

import miroza.todo.TodoToday;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.activity.tasks.ToodledoTasklistFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Only static members are reachable; the private constructor keeps the outer class from being
 * instantiated.
 */
public final class Toodledo extends SyncProviderBase {
	
	/**
	 * Name of the private SharedPreferences file that holds per-account sync markers. Each key is
	 * the account name followed by one of the suffixes below, so the account "work" gets
	 * "work_last_task_sync" for tasks.
	 */
	private static final String SYNC_PREFERENCES = "sync";
	private static final String KEY_LAST_ACCOUNT_SYNC = "_last_account_sync";
	private static final String KEY_LAST_TASKS_SYNC = "_last_task_sync";
	private static final String KEY_LAST_NOTES_SYNC = "_last_note_sync";
	
	/**
	 * Values of the int preference "sort", read by getSortOrder; 0 is the default when the
	 * preference is unset, and a value outside 0 to 5 matches no case.
	 */
	private static final int SMART_SORT = 0;
	private static final int SORT_BY_PRIORITY = 1;
	private static final int SORT_BY_START_DATE = 2;
	private static final int SORT_BY_DUE_DATE = 3;
	private static final int SORT_BY_TITLE = 4;
	private static final int SORT_BY_MODIFIED_DATE = 5;

    private Toodledo() {
    }

    /**
     * Column contract for per-account settings and sync bookkeeping, read and written through the
     * content provider by these names.
     */
    public static final class Accounts implements BaseColumns {

        // This class cannot be instantiated
        private Accounts() {
        }

        /**
         * Table and view share one name here, unlike the lookup tables, which read through
         * separate "v_" views.
         */
        public static final String TABLE_NAME = "accounts";
        public static final String VIEW_NAME = "accounts";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.account";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.account";

        public static final int ACCOUNT_ID_PATH_POSITION = 1;
        public static final String DEFAULT_SORT_ORDER = "";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_ALIAS = "alias";

	    public static final String COLUMN_PRO = "pro";
        public static final String COLUMN_USER_ID = "user_id";
	    public static final String COLUMN_TIMEZONE = "timezone";
	    public static final String COLUMN_HIDEMONTHS = "hidemonths";
	    public static final String COLUMN_LAST_EDIT_LIST = "lastedit_list";
	    public static final String COLUMN_LAST_EDIT_TASK = "lastedit_task";
	    public static final String COLUMN_LAST_EDIT_FOLDER = "lastedit_folder";
	    public static final String COLUMN_LAST_EDIT_CONTEXT = "lastedit_context";
	    public static final String COLUMN_LAST_EDIT_GOAL = "lastedit_goal";
	    public static final String COLUMN_LAST_EDIT_LOCATION = "lastedit_location";
	    public static final String COLUMN_LAST_EDIT_NOTEBOOK = "lastedit_notebook";
	    public static final String COLUMN_LAST_EDIT_OUTLINE = "lastedit_outline";
	    public static final String COLUMN_LAST_DELETE_TASK = "lastdelete_task";
	    public static final String COLUMN_LAST_DELETE_NOTEBOOK = "lastdelete_notebook";
	    public static final String COLUMN_DATEFORMAT = "date_format";
	    
	    public static final String COLUMN_HOTLIST_PRIORITY = "hotlist_priority";
	    public static final String COLUMN_HOTLIST_DUEDATE = "hotlist_duedate";
	    public static final String COLUMN_HOTLIST_STAR = "hotlist_star ";
	    public static final String COLUMN_HOTLIST_STATUS = "hotlist_status ";
    }

    /**
     * Contract for task contexts; the view name differs from the table name, so reads and writes
     * may go through different names.
     */
    public static final class Contexts implements BaseColumns {

        // This class cannot be instantiated
        private Contexts() {
        }

        public static final String TABLE_NAME = "contexts";
        public static final String VIEW_NAME = "v_contexts";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.context";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.context";

        public static final int CONTEXT_ID_PATH_POSITION = 1;
        /**
         * Puts the row whose context_id is 0 first and then sorts by name, e.g. ids 0 "None", 5
         * "Work", 3 "Home" come out as None, Home, Work.
         */
        public static final String DEFAULT_SORT_ORDER =
                "case when context_id = 0 then 0 else 1 end ASC, context_name ASC";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_CONTEXT_NAME= "context_name";
        public static final String COLUMN_CONTEXT_ID= "context_id";
        public static final String COLUMN_TASKS_COUNT = "tasks_count";
    }

    /**
     * Folder contract; besides task and note counts it carries archive, private and manual
     * sort-order columns.
     */
    public static final class Folders implements BaseColumns {

        // This class cannot be instantiated
        private Folders() {
        }

        public static final String TABLE_NAME = "folders";
        public static final String VIEW_NAME = "v_folders";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.folder";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.folder";

        public static final int FOLDER_ID_PATH_POSITION = 1;
        /**
         * Same pattern as contexts: folder_id 0 comes first, the rest alphabetical.
         */
        public static final String DEFAULT_SORT_ORDER =
                "case when folder_id = 0 then 0 else 1 end ASC, folder_name ASC";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_FOLDER_NAME= "folder_name";
        public static final String COLUMN_FOLDER_ID= "folder_id";
        public static final String COLUMN_TASKS_COUNT = "tasks_count";
        public static final String COLUMN_NOTES_COUNT = "notes_count";
        public static final String COLUMN_ARCHIVED = "archived";
        public static final String COLUMN_PRIVATE = "private";
        public static final String COLUMN_ORDER = "sort_order";
    }

    /**
     * Goal contract, with level, contributes and note columns in addition to the shared account
     * and sync columns.
     */
    public static final class Goals implements BaseColumns {

        // This class cannot be instantiated
        private Goals() {
        }

        public static final String TABLE_NAME = "goals";
        public static final String VIEW_NAME = "v_goals";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.goal";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.goal";

        public static final int GOAL_ID_PATH_POSITION = 1;
        public static final String DEFAULT_SORT_ORDER =
                "case when goal_id = 0 then 0 else 1 end ASC, goal_name ASC";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_GOAL_NAME= "goal_name";
        public static final String COLUMN_GOAL_ID= "goal_id";
        public static final String COLUMN_TASKS_COUNT = "tasks_count";
        public static final String COLUMN_ARCHIVED = "archived";
        public static final String COLUMN_LEVEL = "level";
        public static final String COLUMN_CONTRIBUTES = "contributes";
        public static final String COLUMN_NOTE = "note";
    }

    /**
     * Location contract; lat and lon hold coordinates beside the name and description.
     */
    public static final class Locations implements BaseColumns {

        // This class cannot be instantiated
        private Locations() {
        }

        public static final String TABLE_NAME = "locations";
        public static final String VIEW_NAME = "v_locations";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.location";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.location";

        public static final int LOCATION_ID_PATH_POSITION = 1;
        public static final String DEFAULT_SORT_ORDER =
                "case when location_id = 0 then 0 else 1 end ASC, location_name ASC";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_LOCATION_NAME= "location_name";
        public static final String COLUMN_LOCATION_ID= "location_id";
        public static final String COLUMN_TASKS_COUNT = "tasks_count";
        public static final String COLUMN_LAT = "lat";
        public static final String COLUMN_LON = "lon";
        public static final String COLUMN_DESCRIPTION = "description";
    }

    /**
     * Priority lookup contract; it has no account_name column, so removeAccount leaves this table
     * untouched.
     */
    public static final class Priority implements BaseColumns {

        // This class cannot be instantiated
        private Priority() {
        }

        public static final String TABLE_NAME = "priority";
        public static final String VIEW_NAME = "v_priority";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.priority";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.priority";

        public static final int PRIORITY_ID_PATH_POSITION = 1;
        /**
         * Highest priority_id first, matching the Tasks.PRIORITY_* values where 3 is top and -1
         * negative.
         */
        public static final String DEFAULT_SORT_ORDER =
                "priority_id DESC";

        public static final String COLUMN_PRIORITY_ID= "priority_id";
        public static final String COLUMN_PRIORITY_NAME= "priority_name";
        public static final String COLUMN_TASKS_COUNT = "tasks_count";
    }

    /**
     * Status lookup contract; like Priority it has no account columns and is not cleared by
     * removeAccount.
     */
    public static final class Status implements BaseColumns {

        // This class cannot be instantiated
        private Status() {
        }

        public static final String TABLE_NAME = "status";
        public static final String VIEW_NAME = "v_status";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.status";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.status";

        public static final int STATUS_ID_PATH_POSITION = 1;
        public static final String DEFAULT_SORT_ORDER =
                "status_id ASC";

        public static final String COLUMN_STATUS_ID= "status_id";
        public static final String COLUMN_STATUS_NAME= "status_name";
        public static final String COLUMN_TASKS_COUNT = "tasks_count";
    }

    /**
     * Collaborator contract; reads and writes use the same name because VIEW_NAME is the table
     * name.
     */
    public static final class Collaborators implements BaseColumns {

        // This class cannot be instantiated
        private Collaborators() {
        }

        public static final String TABLE_NAME = "collaborators";
        public static final String VIEW_NAME = TABLE_NAME;
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.collaborator";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.collaborator";

        public static final String DEFAULT_SORT_ORDER = "collaborator_name ASC";
        public static final int COLLABORATOR_ID_PATH_POSITION = 1;

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_COLLABORATOR_ID= "collaborator_id";
        public static final String COLUMN_COLLABORATOR_NAME= "collaborator_name";
        public static final String COLUMN_SHARABLE = "sharable";
        public static final String COLUMN_REASSIGNABLE= "reassignable";
    }

    /**
     * Note contract; besides the id position it defines a second path position for filtered note
     * URIs.
     */
    public static final class Notes implements BaseColumns {

        // This class cannot be instantiated
        private Notes() {
        }

        public static final String TABLE_NAME = "notes";
        public static final String VIEW_NAME = "v_notes";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.note";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.note";

        public static final int NOTE_ID_PATH_POSITION = 1;
        public static final int NOTE_FILTER_PATH_POSITION = 2;
        /**
         * Newest-modified notes first.
         */
        public static final String DEFAULT_SORT_ORDER = "modified_date DESC";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";
        public static final String COLUMN_NOTE_ID = "note_id";
        public static final String COLUMN_NOTE_TITLE= "note_title";
        public static final String COLUMN_NOTE_TEXT= "note_text";
        public static final String COLUMN_IS_PRIVATE= "is_private";
        public static final String COLUMN_ADDED_DATE = "added_date";
        public static final String COLUMN_MODIFIED_DATE = "modified_date";
        public static final String COLUMN_FOLDER_NAME= "folder_name";
        public static final String COLUMN_FOLDER_ID= "folder_id";
        public static final String COLUMN_FOLDER_ORDER= "folder_order";
    }

    /**
     * Task contract; the view exposes joined names (goal, context, folder, parent, location) next
     * to their ids.
     */
    public static final class Tasks implements BaseColumns {

        // This class cannot be instantiated
        private Tasks() {
        }

        public static final String TABLE_NAME = "tasks";
        public static final String VIEW_NAME = "v_tasks";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/miroza.todo.toodledo.task";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/miroza.todo.toodledo.task";

        public static final int TASK_ID_PATH_POSITION = 1;
        public static final int TASK_FILTER_PATH_POSITION = 2;
        /**
         * Fallback order: earliest due date, then earliest due time.
         */
        public static final String DEFAULT_SORT_ORDER = "due_date ASC, due_time ASC";

        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_SYNC_STATE = "sync_state";
        public static final String COLUMN_SYNC_TIME = "sync_time";

        public static final String COLUMN_TASK_TITLE = "task_title";
        public static final String COLUMN_TASK_ID = "task_id";
        public static final String COLUMN_GOAL_NAME = "goal_name";
        public static final String COLUMN_GOAL_ID = "goal_id";
        public static final String COLUMN_LOCATION_NAME="location_name";
        public static final String COLUMN_LOCATION_ID="location_id";
        public static final String COLUMN_CONTEXT_NAME="context_name";
        public static final String COLUMN_CONTEXT_ID="context_id";
        public static final String COLUMN_PARENT_NAME="parent_title";
        public static final String COLUMN_PARENT_ID="parent_id";
        public static final String COLUMN_FOLDER_NAME="folder_name";
        public static final String COLUMN_FOLDER_ID="folder_id";
        public static final String COLUMN_ADDED_BY_NAME="addedby_name";
        public static final String COLUMN_ADDED_BY_ID="addedby_id";
        public static final String COLUMN_COMPETED_DATE="completed_date";
        public static final String COLUMN_STAR="star";
        public static final String COLUMN_TAGS="tags";
        public static final String COLUMN_NOTE="note";
        public static final String COLUMN_REPEAT="repeat";
        public static final String COLUMN_REPEAT_FROM="repeat_from";
        public static final String COLUMN_ACCOUNT_ID= "user_id";
        public static final String COLUMN_ACCOUNT_PRO = "pro";
        public static final String COLUMN_FOLDER_ORDER= "folder_order";
        public static final String COLUMN_IS_SHARED="is_shared";
        public static final String COLUMN_TIMER_ON="timer_on";
        public static final String COLUMN_CHILDREN_COUNT="children_count";
        public static final String COLUMN_REMINDER="reminder";
        public static final String COLUMN_TIMER="timer";
        public static final String COLUMN_DUE_DATE="due_date";
        public static final String COLUMN_DUE_TIME="due_time";
        public static final String COLUMN_START_DATE="start_date";
        public static final String COLUMN_START_TIME="start_time";
        public static final String COLUMN_MODIFIED_DATE="modified_date";
        public static final String COLUMN_ADDED_DATE="added_date";
        public static final String COLUMN_DUE_DATE_MOD="due_date_mod";
        public static final String COLUMN_LENGTH="length";
        public static final String COLUMN_LOCATION_LAT="location_lat";
        public static final String COLUMN_LOCATION_LON="location_lon";
        public static final String COLUMN_STATUS="status";
        public static final String COLUMN_ORDER="sort_order";
        public static final String COLUMN_PRIORITY="priority";
        public static final String COLUMN_SHARED_WITH_IDS="shared_with_ids";
        public static final String COLUMN_SHARED_OWNER_NAME="shared_owner_name";
        public static final String COLUMN_SHARED_OWNER_ID="shared_owner_id";

        /**
         * Priority scale stored in the priority column; every task sort orders it DESC, so a task
         * at 3 lists before one at 0 and -1 ends last.
         */
        public static final int	PRIORITY_NEGATIVE = -1;
        public static final int	PRIORITY_LOW = 0;
        public static final int	PRIORITY_MEDIUM = 1;
        public static final int	PRIORITY_HIGH = 2;
        public static final int	PRIORITY_TOP = 3;
    }
    
    /**
     * Marks one task complete by writing its completion date and a fresh modified time to the row
     * given by rowId.
     */
    public static void completeTask(Context context, 
            String rowId) {
    	
    	// UriHelper appends the row id to the tasks content URI, so the update below touches only
    	// that row and passes no selection.
    	Uri entryUri = new UriHelper(context).getContentIdUri(Tasks.TABLE_NAME, rowId);

        // Completion date is stored in seconds, at noon GMT of the local day
        Calendar currentTime = Calendar.getInstance();
        // The local calendar supplies the year, month and day, and the GMT calendar pins that date
        // to 12:00 GMT. For a local date of 2 March the stored value is the epoch second at noon
        // GMT on 2 March.
        Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        serverTime.set(currentTime.get(Calendar.YEAR), 
        		currentTime.get(Calendar.MONTH), 
        		currentTime.get(Calendar.DAY_OF_MONTH), 12, 0);
        // getTimeInMillis gives milliseconds; integer division by 1000 turns them into whole
        // seconds.
        long dateInSecs = serverTime.getTimeInMillis();
        dateInSecs = dateInSecs / 1000;
        
        ContentValues values = new ContentValues();
        values.put(Tasks.COLUMN_COMPETED_DATE, Long.toString(dateInSecs));
        // Modified date is written in milliseconds, unlike the completion date in seconds, so code
        // that compares the two has to convert one of them.
        values.put(Tasks.COLUMN_MODIFIED_DATE, System.currentTimeMillis());
        context.getContentResolver().update(entryUri, values, null, null);
    }
    
    /**
     * Sets one task's due date to the current local date at 12:00 GMT; unlike completeTask it
     * writes milliseconds and leaves the modified date unchanged.
     */
    public static void setTaskDueToday(Context context, 
            String rowId) {

    	Uri entryUri = new UriHelper(context).getContentIdUri(Tasks.TABLE_NAME, 
    			rowId);
        
        // Only the year, month and day of this calendar matter, because the next statement
        // overwrites them with the local current date.
        Calendar today = TodoToday.getLocalDate(System.currentTimeMillis(), 
                TimeZone.getTimeZone("GMT"), false);
        Calendar currentTime = Calendar.getInstance();
        currentTime.clear(Calendar.HOUR_OF_DAY);
        currentTime.clear(Calendar.HOUR);
        currentTime.clear(Calendar.MINUTE);
        currentTime.clear(Calendar.SECOND);
        currentTime.clear(Calendar.MILLISECOND);
        
        // Copies the device's local date into today; the clear calls above touch only time-of-day
        // fields, so the date is unchanged.
        today.set(currentTime.get(Calendar.YEAR), 
        		currentTime.get(Calendar.MONTH), 
        		currentTime.get(Calendar.DAY_OF_MONTH));
        
        Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Clearing first zeroes seconds and milliseconds, so the stored value is exactly noon GMT,
        // e.g. 12:00:00.000 GMT on the local day.
        serverTime.clear();
        serverTime.set(today.get(Calendar.YEAR), 
        		today.get(Calendar.MONTH), 
        		today.get(Calendar.DAY_OF_MONTH), 12, 0);
        ContentValues values = new ContentValues();
        // Stored in milliseconds, not divided down to seconds.
        values.put(Tasks.COLUMN_DUE_DATE, serverTime.getTimeInMillis());
        context.getContentResolver().update(entryUri, values, null, null);
    }
    
    /**
     * Moves a task forward by duration days, choosing which dates to shift from where the start
     * and due dates fall relative to today; it always refreshes the modified date of a found row.
     */
    public static void postponeTask(Context context, 
            String rowId, int duration) {

    	Uri entryUri = new UriHelper(context).getContentIdUri(Tasks.TABLE_NAME, 
    			rowId);
    	// The id is given both in the URI and as an _id selection argument. Column 0 is start_date
    	// and column 1 is due_date, matching the getLong indexes below.
    	Cursor cursor = context.getContentResolver().query(entryUri, 
    			new String[] {Tasks.COLUMN_START_DATE, Tasks.COLUMN_DUE_DATE}, 
    			Tasks._ID+" = ?", 
    			new String[] {rowId}, null);
    	
    	// With no matching row nothing is written; the cursor is still closed below.
    	if (cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		ContentValues values = new ContentValues();
    		long startDateInSecs = cursor.getLong(0);
    		long dueDateInSecs = cursor.getLong(1);
    		Calendar dueDate = TodoToday.getLocalDate(dueDateInSecs, 
    				TimeZone.getTimeZone("GMT"), false);
    		Calendar startDate = TodoToday.getLocalDate(startDateInSecs, 
    				TimeZone.getTimeZone("GMT"), false);
    		// Clearing every time-of-day field leaves today standing for the start of the local
    		// day, so before, equals and after compare calendar days.
    		Calendar today = Calendar.getInstance();
    		today.clear(Calendar.HOUR_OF_DAY);
    		today.clear(Calendar.HOUR);
    		today.clear(Calendar.AM_PM);
    		today.clear(Calendar.MINUTE);
    		today.clear(Calendar.SECOND);
    		today.clear(Calendar.MILLISECOND);
    		
    		// Counting starts from today, not from the old due date: today the 10th, due the 8th,
    		// duration 3 gives a new due date of the 13th at noon GMT.
    		if (dueDate.before(today)) {
    			// Overdue: postpone counting from today
    			dueDate.set(today.get(Calendar.YEAR), 
    					today.get(Calendar.MONTH), 
    					today.get(Calendar.DAY_OF_MONTH));
                // Adds one day per pass, so a duration of 0 or below leaves the date as it was;
                // Calendar carries day overflow into the next month or year.
                for (int i = 0; i < duration; i++) {
                    dueDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                serverTime.clear();
                serverTime.set(dueDate.get(Calendar.YEAR), 
                		dueDate.get(Calendar.MONTH), 
                		dueDate.get(Calendar.DAY_OF_MONTH), 12, 0);
                values.put(Tasks.COLUMN_DUE_DATE, serverTime.getTimeInMillis());
    		} else if (startDate.before(today) 
    				&& (dueDate.equals(today) || dueDate.after(today))) {
                // Task already started and not yet overdue: only the due date moves, counted from
                // its old value, so due the 12th plus 2 becomes the 14th.
                for (int i = 0; i < duration; i++) {
                    dueDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                serverTime.clear();
                serverTime.set(dueDate.get(Calendar.YEAR), 
                		dueDate.get(Calendar.MONTH), 
                		dueDate.get(Calendar.DAY_OF_MONTH), 12, 0);
                values.put(Tasks.COLUMN_DUE_DATE, serverTime.getTimeInMillis());
    		} else if ((dueDate.equals(today) || dueDate.after(today)) 
    				&& (startDate.equals(today) || startDate.after(today))) {
    			// Both dates lie ahead: shift start and due date together
                for (int i = 0; i < duration; i++) {
                    dueDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                serverTime.clear();
                serverTime.set(dueDate.get(Calendar.YEAR), 
                		dueDate.get(Calendar.MONTH), 
                		dueDate.get(Calendar.DAY_OF_MONTH), 12, 0);
                values.put(Tasks.COLUMN_DUE_DATE, serverTime.getTimeInMillis());
                
                // When neither date has passed, the start date moves by the same number of days as
                // the due date, keeping the gap between them. A task starting the 11th and due the
                // 15th, postponed 3 days, starts the 14th and is due the 18th.
                for (int i = 0; i < duration; i++) {
                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                serverTime.clear();
                serverTime.set(startDate.get(Calendar.YEAR), 
                		startDate.get(Calendar.MONTH), 
                		startDate.get(Calendar.DAY_OF_MONTH), 12, 0);
                values.put(Tasks.COLUMN_START_DATE, serverTime.getTimeInMillis());
    		}
    		// Reached for every found row; if no branch matched, for example a due date of today
    		// with a start date after today, only the modified date is written.
    		values.put(Tasks.COLUMN_MODIFIED_DATE, System.currentTimeMillis());
    		context.getContentResolver().update(entryUri, values, null, null);
    	}
    	// Closed on both paths, whether or not a row was found.
    	cursor.close();
    }
    
    /**
     * Replaces a task's note text and stamps the modified date in milliseconds; a null note is
     * passed straight into the ContentValues.
     */
    public static void updateNote(Context context, 
            String rowId, String note) {

    	Uri entryUri = new UriHelper(context).getContentIdUri(Tasks.TABLE_NAME, 
    			rowId);
        
        ContentValues values = new ContentValues();
        values.put(Tasks.COLUMN_NOTE, note);
        values.put(Tasks.COLUMN_MODIFIED_DATE, System.currentTimeMillis());
        context.getContentResolver().update(entryUri, values, null, null);
    }
    
    /**
     * Turns a number of minutes into localized text with singular or plural hour and minute words.
     */
    public static String getEffortDetails(Context context, 
            int effort) {
        // Integer division splits the value: 125 gives 2 hours and 5 minutes, so "2 hours 5
        // minutes" with the localized words. 60 gives "1 hour " with a trailing space, and 0 or
        // any negative value gives an empty string because neither part is above 0.
        int numHours = effort/60;
        int numMinutes = effort - (numHours * 60);
        
        StringBuffer buffer = new StringBuffer();
        
        if (numHours > 0) {
        	buffer.append(numHours).append(" ");
        	if (numHours == 1) {
        		buffer.append(context.getString(R.string.hour)).append(" ");
        	} else {
        		buffer.append(context.getString(R.string.hours)).append(" ");
        	}
        }
        if (numMinutes > 0) {
        	buffer.append(numMinutes).append(" ");
        	if (numMinutes == 1) {
        		buffer.append(context.getString(R.string.minute));
        	} else {
        		buffer.append(context.getString(R.string.minutes));
        	}
        }
        return buffer.toString();
    }
    
    /**
     * Looks up a status label by position; status must be a valid index into the statusValues
     * array, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public static String getStatusDetails(Context context, 
            int status) {
    	String[] statusLabels = context.getResources().getStringArray(R.array.statusValues);
        return statusLabels[status];
    }
    
    /**
     * Same lookup for the due-date modifier label; dueDateMod must lie within dueDateModValues.
     */
    public static String getDueDateModDetails(Context context, 
            int dueDateMod) {
    	String[] prefixLabels = context.getResources().getStringArray(R.array.dueDateModValues);
        return prefixLabels[dueDateMod];
    }
    
    /**
     * Builds the ORDER BY clause for task queries from the "sort" preference; dueSoonThreshold, in
     * milliseconds, is passed through to the smart date grouping.
     */
    public static String getSortOrder(Context context, 
            long dueSoonThreshold) {
        String followupSortOrder = null;
        
        long now = System.currentTimeMillis();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is read on every call, so a changed sort choice applies to the next query
        // without a restart.
        switch (prefs.getInt("sort", 
        		Toodledo.SMART_SORT)) {
        	// The smart date clause ends with a comma, so the priority, star, folder order and
        	// manual order terms must follow it.
        	case SMART_SORT:
                String dateSort = getSmartDateSortQuery(now, dueSoonThreshold);
                followupSortOrder = dateSort
                   + " "+Tasks.COLUMN_PRIORITY+" DESC,"
                   + " "+Tasks.COLUMN_STAR+" DESC,"
                   + " "+Tasks.COLUMN_FOLDER_ORDER+" ASC,"
                   + " "+Tasks.COLUMN_ORDER+" ASC";
        		break;
        	// Same terms as the smart sort, but priority is the first key, so a top-priority task
        	// due next month lists before a low-priority overdue task.
        	case SORT_BY_PRIORITY:
                followupSortOrder = " "+Tasks.COLUMN_PRIORITY+" DESC,"
                   + getSmartDateSortQuery(now, dueSoonThreshold)
                   + " "+Tasks.COLUMN_STAR+" DESC,"
                   + " "+Tasks.COLUMN_FOLDER_ORDER+" ASC,"
                   + " "+Tasks.COLUMN_ORDER+" ASC";
        		break;
        	// Rows with no start date are pushed after dated ones, then ordering runs by start and
        	// due date, with priority as a tie-breaker between them.
        	case SORT_BY_START_DATE:
        		followupSortOrder = 
                    " case when (start_date = 0) then 1 "
                   +"     else 0 "
                   +"     end ASC,"
                   +" start_date ASC,"
                   +" start_time ASC,"
                   + " "+Tasks.COLUMN_PRIORITY+" DESC,"
                   +" case when (due_date = 0) then 1 "
                   +"     else 0 "
                   +"     end ASC,"
                   +" due_date ASC,"
                   +" due_time ASC, "
                   + " "+Tasks.COLUMN_PRIORITY+" DESC,"
                   + " "+Tasks.COLUMN_STAR+" DESC,"
                   + " "+Tasks.COLUMN_FOLDER_ORDER+" ASC,"
                   + " "+Tasks.COLUMN_ORDER+" ASC";
        		break;
        	// Rows without a due date sort after dated rows.
        	case SORT_BY_DUE_DATE:
        		followupSortOrder = 
                    " case when (due_date = 0) then 1 "
                   +"     else 0 "
                   +"     end ASC,"
                   +" due_date ASC,"
                   +" due_time ASC,"
                   + " "+Tasks.COLUMN_PRIORITY+" DESC,"
                   + " "+Tasks.COLUMN_STAR+" DESC,"
                   + " "+Tasks.COLUMN_FOLDER_ORDER+" ASC,"
                   + " "+Tasks.COLUMN_ORDER+" ASC";
        		break;
        	// Title and modified-date sorts use a single key each, with no tie-breakers.
        	case SORT_BY_TITLE:
        		followupSortOrder = Tasks.COLUMN_TASK_TITLE+" ASC";
        		break;
        	case SORT_BY_MODIFIED_DATE:
        		followupSortOrder = Tasks.COLUMN_MODIFIED_DATE+" DESC";
        }
        // Returns null when the stored preference matches none of the six cases.
        return followupSortOrder;
    }

    /**
     * Returns a partial ORDER BY list ending in a comma, so callers must append at least one more
     * sort term. The current time is written into the SQL as a literal, so the string has to be
     * rebuilt for each query and the date columns must use the same unit as
     * System.currentTimeMillis.
     */
    public static String getSmartDateSortQuery(long now, 
            long dueSoonThreshold) {
        // Groups: overdue, started without due date, due or starting soon,
        // started with due date, undated, then everything else by date
        String query
        		= " case when (due_date != 0 and due_date < "+(now)
        		+") then 1 "
        		+"     when (due_date = 0 and start_date != 0 and start_date < "+(now)
        		+") then 2 "
                +"     when (due_date != 0 and due_date < "+(now + dueSoonThreshold)
                +") then 3 "
                +"     when (start_date != 0 and start_date < "+(now + dueSoonThreshold)
                +") then 3 "
                +"     when (due_date != 0 and start_date != 0 and start_date < "+(now)
                +") then 4 "                
                +"     when (due_date = 0 and start_date = 0) then 5 "
        		+"     else (case when due_date = 0 then start_date "
        		+"                 when start_date = 0 then due_date "
        		+"                else min(start_date, due_date) end) "
        		+"     end ASC,"
                + " "+Tasks.COLUMN_PRIORITY+" DESC,"
                + " "+Tasks.COLUMN_STAR+" DESC,"
                +" case when due_date != 0 then 0 else 1 end ASC,"
                + " "+Tasks.COLUMN_DUE_DATE+" ASC, "
                +" case when due_time != 0 then 0 else 1 end ASC, due_date_mod ASC,"
                + " "+Tasks.COLUMN_DUE_TIME+" ASC,"
                +" case when start_date != 0 then 0 else 1 end ASC,"
                + " "+Tasks.COLUMN_START_DATE+" ASC, "
                +" case when start_time != 0 then 0 else 1 end ASC,"
                + " "+Tasks.COLUMN_START_TIME+" ASC,";
        // The first matching WHEN wins: a task due before now that also started before now falls
        // in group 1, never group 4. Rows that match no group sort by their earlier non-zero date,
        // a timestamp far above 5, so they follow groups 1 to 5. With threshold T, a task due at
        // now + T/2 falls in group 3.
        return query;
    }

    /**
     * Deletes every row for the account from the accounts, contexts, goals, folders, locations,
     * tasks, collaborators and notes tables, using the URIs returned by getContentUriNosync
     * instead of the ones getContentUri returns.
     */
    public static void removeAccount(Context context, String accountName) {

    	UriHelper uriHelper = new UriHelper(context);
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Accounts.TABLE_NAME),
    			Accounts.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Contexts.TABLE_NAME),
    			Contexts.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Goals.TABLE_NAME),
    			Goals.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Folders.TABLE_NAME),
    			Folders.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Locations.TABLE_NAME),
    			Locations.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Tasks.TABLE_NAME),
    			Tasks.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Collaborators.TABLE_NAME),
    			Collaborators.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	context.getContentResolver().delete(
    			uriHelper.getContentUriNosync(Notes.TABLE_NAME),
    			Notes.COLUMN_ACCOUNT_NAME+" = ?", new String[] {accountName});
    	// Cleared last so the account's stored sync markers are removed after its rows.
    	resetLastSync(context, accountName);
    }
    
    /**
     * Drops the three last-sync markers for one account; other accounts' keys in the same file are
     * kept because each key starts with its account name.
     */
    public static void resetLastSync(Context context, String accountName) {
    	
		SharedPreferences syncPreferences = context.getSharedPreferences(SYNC_PREFERENCES, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = syncPreferences.edit();
		editor.remove(accountName+KEY_LAST_ACCOUNT_SYNC);
		editor.remove(accountName+KEY_LAST_TASKS_SYNC);
		editor.remove(accountName+KEY_LAST_NOTES_SYNC);
		// commit writes to storage synchronously before returning, so the removed markers are gone
		// by the time the method ends.
		editor.commit();
    }
    
    /**
     * Queries open, non-deleted tasks for the list screen, with the user's filter and sort
     * applied; the caller owns the returned cursor and must close it.
     */
    public static Cursor getTaskList(Context context, 
            long dueSoonThreshold) {
        Uri url = new UriHelper(context).getContentUri(Tasks.TABLE_NAME);
        String[] projection = {Tasks._ID, 
                               Tasks.COLUMN_TASK_TITLE,
                               Tasks.COLUMN_DUE_DATE,
                               Tasks.COLUMN_START_DATE,
                               Tasks.COLUMN_TASK_ID,
                               Tasks.COLUMN_PRIORITY};

        StringBuffer queryBuffer = new StringBuffer();
        ArrayList<String> argsList = new ArrayList<String>();
        
        // Open tasks only, skipping rows marked as deleted (sync state 4)
        queryBuffer.append(Tasks.COLUMN_COMPETED_DATE+" = 0");
        // Passing the deleted state as a bound argument keeps it out of the SQL text.
        queryBuffer.append(" and "+Tasks.COLUMN_SYNC_STATE+" != ?");
        argsList.add(String.valueOf(SYNC_STATE_DELETED));

        // The filter appends further conditions and their arguments to the same buffer and list,
        // so the placeholders and the argument order stay in step.
        ToodledoTasklistFilter.appendFilter(context, queryBuffer, argsList);
        
        // May be null when the sort preference holds an unknown value.
        String sortOrder = getSortOrder(context, dueSoonThreshold);
        
        Cursor c = context.getContentResolver().query(url, projection,
                queryBuffer.toString(), argsList.toArray(new String[0]), sortOrder);
    	
    	return c;
    }

    /**
     * Shorthand that asks for confirmation but leaves the calling screen open after the delete.
     */
    public static void deleteNote(final Context context, final String noteRowId) {
    	deleteNote(context, noteRowId, false);
    }
    
	/**
	 * Shows a confirmation dialog; the context has to be able to host a dialog, and nothing is
	 * changed unless OK is pressed.
	 */
	public static void deleteNote(final Context context,
			final String noteRowId,
			final boolean finishOnDone) {
        new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.delete_note))
        .setPositiveButton(android.R.string.ok, 
        		new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
            	Uri entryUri = new UriHelper(context).getContentIdUri(
            			Notes.TABLE_NAME, noteRowId);

            	// Mark as deleted; the row is removed on the next sync
            	ContentValues values = new ContentValues();
                // The row stays in the table with its sync state set to the deleted marker, which
                // getTaskList also filters out for tasks.
                values.put(Notes.COLUMN_SYNC_STATE, SYNC_STATE_DELETED);
                context.getContentResolver().update(entryUri, values, null, null);
                
                // Closes the screen only when asked to and when the context really is an Activity;
                // with any other context the flag has no effect.
                if (finishOnDone && context instanceof Activity) {
                	((Activity)context).finish();
                }
    		}
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create().show();
 	}
    
    public static String getLongDateFormat(Context context, long dueDateInSecs) {
    	Calendar dateCalendar = TodoToday.getLocalDate(dueDateInSecs, 
    			TimeZone.getTimeZone("GMT"), false);
    	return DateFormat.getLongDateFormat(context).format(dateCalendar.getTime());
    }
    
    /**
     * Same conversion as the long format, rendered in the device's medium date style.
     */
    public static String getMediumDateFormat(Context context, long dueDateInSecs) {
    	Calendar dateCalendar = TodoToday.getLocalDate(dueDateInSecs, 
    			TimeZone.getTimeZone("GMT"), false);
    	return DateFormat.getMediumDateFormat(context).format(dateCalendar.getTime());
    }
    
    /**
     * Calls getLocalDate with its last argument true, unlike the two date helpers, and formats the
     * result with the device's 12- or 24-hour time setting.
     */
    public static String getTimeFormat(Context context, long timerInSecs) {
    	Calendar timerCalendar = TodoToday.getLocalDate(timerInSecs, 
    			TimeZone.getTimeZone("GMT"), true);
    	return DateFormat.getTimeFormat(context).format(timerCalendar.getTime());
    }
}
