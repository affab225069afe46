/*
 * Builds and resets the local SQLite schema. It holds an accounts table; per-account tables for
 * folders, contexts, goals, locations, collaborators, tasks and notes; two lookup tables for task
 * status and priority; and read views that add joined names and live counts to those rows.
 * Android's open-helper callbacks drive it. onCreate runs the table, view and index statements in
 * turn and then seeds the lookup tables, and onUpgrade drops everything and calls onCreate again.
 * onOpen turns on foreign-key enforcement for writable connections so that deleting an account
 * cascades. All SQL lives in string constants shared by the create and drop paths.
 */
package miroza.todo.toodledo.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import miroza.todo.provider.DatabaseHelperBase;
import miroza.todo.toodledo.R;

public class ToodledoDatabaseHelper extends DatabaseHelperBase {

	static final String TAG = "ToodledoDatabaseHelper";
	/**
	 * Any change to this number sends an existing database through onUpgrade, which drops every
	 * table and recreates the schema, so all stored accounts, tasks and notes are lost.
	 */
	private static final int DATABASE_VERSION = 26;

	// Tables
	private static final String TABLE_ACCOUNT = "accounts";
	/**
	 * These constants appear only in the drop statements and the foreign-key clauses; the create,
	 * view and index statements spell table names literally, so renaming a table means editing
	 * every literal as well as the constant.
	 */
	private static final String TABLE_FOLDERS = "folders";
	private static final String TABLE_CONTEXTS = "contexts";
	private static final String TABLE_GOALS = "goals";
	private static final String TABLE_LOCATIONS = "locations";
	private static final String TABLE_COLLABORATORS = "collaborators";
	private static final String TABLE_TASKS = "tasks";
	private static final String TABLE_NOTES = "notes";
	private static final String TABLE_STATUS = "status";
	private static final String TABLE_PRIORITY = "priority";

	// Tables creation
	private static final String TABLE_ACCOUNTS_CREATE =
		"create table accounts ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text not null, "
		+ "user_id int not null, "
		+ "alias text, "
		+ "pro int, "
		+ "date_format int, "
		+ "timezone int, "
		+ "hidemonths int, "
		+ "hotlist_priority int, "
		+ "hotlist_duedate int, "
		+ "hotlist_star int, "
		+ "hotlist_status int, "
		+ "lastedit_task int, "
		+ "lastdelete_task int, "
		+ "lastedit_folder int, "
		+ "lastedit_context int, "
		+ "lastedit_goal int, "
		+ "lastedit_location int, "
		+ "lastedit_notebook int, "
		+ "lastdelete_notebook int, "
		+ "lastedit_list int, "
		+ "lastedit_outline int, "
		+ "sync_state int, "
		+ "sync_time int, "
		+ "unique (account_name) "
		+ ");";
    /**
     * The unique constraint on account_name lets every child table name it as a foreign-key
     * parent; with enforcement on, deleting an accounts row removes that account's folders,
     * contexts, goals, locations, collaborators, tasks and notes through their on delete cascade
     * clauses.
     */
    private static final String TABLE_ACCOUNTS_DROP = "drop table if exists " + TABLE_ACCOUNT + ";";

	/**
	 * Status rows are keyed by status_id, not _id: tasks.status holds a status_id and v_status
	 * matches on it. status_id has no unique constraint, so seeding twice would give duplicate
	 * rows, each reporting the same task count.
	 */
	private static final String TABLE_STATUS_CREATE =
		"create table status ("
		+ " _id integer primary key autoincrement, "
		+ " status_id int, "
		+ " status_name text "
		+ ");";
	private static final String TABLE_STATUS_DROP = "drop table if exists " + TABLE_STATUS + ";";

	/**
	 * Same shape as status: priority_id is the value stored in tasks.priority, and with no
	 * account_name column the rows are shared by all accounts.
	 */
	private static final String TABLE_PRIORITY_CREATE =
		"create table priority ("
		+ " _id integer primary key autoincrement, "
		+ " priority_id int, "
		+ " priority_name text "
		+ ");";
	private static final String TABLE_PRIORITY_DROP = "drop table if exists " + TABLE_PRIORITY + ";";

	/**
	 * Each per-account table follows this pattern: account_name and the item id are not null, and
	 * the pair is unique, so an id may repeat across accounts but not within one.
	 */
	private static final String TABLE_FOLDERS_CREATE =
		"create table folders ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text not null, "
		+ "folder_id int not null, "
		+ "folder_name text, "
		+ "private int, "
		+ "archived int, "
		+ "sort_order int, "
		+ "sync_state int, "
		+ "sync_time int, "
		+ "unique (account_name, folder_id) "
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_FOLDERS_DROP = "drop table if exists " + TABLE_FOLDERS + ";";

	private static final String TABLE_CONTEXTS_CREATE =
		"create table contexts ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text not null, "
		+ "context_id int not null, "
		+ "context_name text, "
		+ "sync_state int, "
		+ "sync_time int, "
		+ "unique (account_name, context_id) "
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_CONTEXTS_DROP = "drop table if exists " + TABLE_CONTEXTS + ";";

	private static final String TABLE_GOALS_CREATE =
		"create table goals ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text not null, "
		+ "goal_id int not null, "
		+ "goal_name text, "
		+ "level int, "
		+ "archived int, "
		+ "contributes int, "
		+ "note text, "
		+ "sync_state int, "
		+ "sync_time int, "
		+ "unique (account_name, goal_id) "
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_GOALS_DROP = "drop table if exists " + TABLE_GOALS + ";";
	
	private static final String TABLE_LOCATIONS_CREATE =
		"create table locations ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text not null, "
		+ "location_id int not null, "
		+ "location_name text, "
		+ "description text, "
		+ "lat real, "
		+ "lon real, "
		+ "sync_state int, "
		+ "sync_time int, "
		+ "unique (account_name, location_id) "
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_LOCATIONS_DROP = "drop table if exists " + TABLE_LOCATIONS + ";";

    /**
     * collaborator_id is text, unlike the integer ids elsewhere; v_tasks compares it with the text
     * columns shared_owner_id and addedby_id, so the types line up without conversion.
     */
    private static final String TABLE_COLLABORATORS_CREATE =
		"create table collaborators ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text not null, "
		+ "collaborator_id text not null, "
		+ "collaborator_name text, "
		+ "reassignable int, "
		+ "sharable int, "
		+ "sync_state int, "
		+ "sync_time int, "
		+ "unique (account_name, collaborator_id) "
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_COLLABORATORS_DROP = "drop table if exists " + TABLE_COLLABORATORS + ";";
	
	/**
	 * Here account_name and task_id may be null. SQLite treats nulls as distinct in unique
	 * constraints, so several rows of one account with a null task_id can coexist, while two rows
	 * with the same account and task_id collide. Reference columns default to 0, so a task
	 * inserted without a folder gets folder_id 0 and matches only a folder whose id is 0.
	 */
	private static final String TABLE_TASKS_CREATE =
		"create table tasks ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text, "
		+ "task_id int, "
		+ "task_title text, "
		+ "tags text, "
		+ "folder_id int default 0, "
		+ "context_id int default 0, "
		+ "goal_id int int default 0, "
		+ "location_id int default 0, "
		+ "parent_id int default 0, "
		+ "children_count int default 0, "
		+ "sort_order int default 0, "
		+ "due_date int default 0, "
		+ "due_date_mod int default 0, "
		+ "start_date int default 0, "
		+ "due_time int default 0, "
		+ "start_time int default 0, "
		+ "reminder int default 0, "
		+ "repeat text, "
		+ "repeat_from int default 0, "
		+ "status int default 0, "
		+ "length int default 0, "
		+ "priority int default 0, "
		+ "star int default 0, "
		+ "modified_date int default 0, "
		+ "completed_date int default 0, "
		+ "added_date int default 0, "
		+ "timer int default 0, "
		+ "timer_on int default 0, "
		+ "note text, "
		+ "previous int default 0, "
		+ "attachment int default 0, "
		+ "is_shared int default 0, "
		+ "shared_owner_id text, "
		+ "shared_with_ids text, "
		+ "addedby_id text, "
		+ "sync_state int default 0, "
		+ "sync_time int default 0, "
		+ "unique (account_name, task_id)"
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_TASKS_DROP = "drop table if exists " + TABLE_TASKS + ";";

    /**
     * folder_id has no default, so a note inserted without one stores null; null equals no
     * folder_id, so such a note gets a null folder_name in v_notes and is counted by no folder in
     * v_folders.
     */
    private static final String TABLE_NOTES_CREATE =
		"create table notes ("
		+ "_id integer primary key autoincrement, "
		+ "account_name text, "
		+ "note_id int, "
		+ "note_title text, "
		+ "note_text text, "
		+ "folder_id int, "
		+ "modified_date int default 0, "
		+ "added_date int default 0, "
		+ "is_private int default 0, "
		+ "sync_state int default 0, "
		+ "sync_time int default 0, "
		+ "unique (account_name, note_id) "
		+ "foreign key (account_name) references " + TABLE_ACCOUNT + "(account_name) "
		+ "on delete cascade "
		+ ");";
    private static final String TABLE_NOTES_DROP = "drop table if exists " + TABLE_NOTES + ";";

	// Views
    private static final String VIEW_STATUS_CREATE =
		"create view v_status as "
		+ " select "
		+ " status._id, "
		+ " status.status_id, "
		+ " status.status_name, "
		+ " (select count(*) from tasks where tasks.status = status.status_id and tasks.completed_date = 0 and tasks.sync_state != 4) as tasks_count "
		+ " from status;";
    /**
     * In v_status each count covers tasks of all accounts, since status rows have no account_name
     * to correlate on; a task counts while completed_date is 0 and sync_state is not 4.
     */
    private static final String VIEW_STATUS_DROP = "drop view if exists v_status;";
    
    /**
     * Counts the same way as v_status, grouping open tasks from all accounts by tasks.priority.
     */
    private static final String VIEW_PRIORITY_CREATE =
		"create view v_priority as "
		+ " select "
		+ " priority._id, "
		+ " priority.priority_id, "
		+ " priority.priority_name, "
		+ " (select count(*) from tasks where tasks.priority = priority.priority_id and tasks.completed_date = 0 and tasks.sync_state != 4) as tasks_count "
		+ " from priority;";
    private static final String VIEW_PRIORITY_DROP = "drop view if exists v_priority;";
    
    /**
     * Both counts are correlated subqueries run per folder row, matched on account and folder id.
     * Tasks count only while completed_date is 0; notes have no completion column, so only
     * sync_state 4 excludes them. Example: a folder with three open tasks, one completed task and
     * two notes, none at sync_state 4, shows tasks_count 3 and notes_count 2.
     */
    private static final String VIEW_FOLDERS_CREATE =
    	"create view v_folders as"
    	+ " select "
    	+ " folders._id, "
    	+ " folders.account_name, "
    	+ " folders.folder_id, "
    	+ " folders.folder_name, "
    	+ " folders.private, "
    	+ " folders.archived, "
    	+ " folders.sort_order, "
    	+ " (select count(*) from tasks where tasks.account_name = folders.account_name and tasks.folder_id = folders.folder_id and tasks.completed_date = 0 and tasks.sync_state != 4) as tasks_count, "
    	+ " (select count(*) from notes where notes.account_name = folders.account_name and notes.folder_id = folders.folder_id and notes.sync_state != 4) as notes_count, "
    	+ " folders.sync_state, "
		+ " folders.sync_time "
    	+ " from folders ;";
    private static final String VIEW_FOLDERS_DROP = "drop view if exists v_folders;";

    /**
     * Counts open tasks per context under the same rules as v_folders; a context with no matching
     * tasks shows 0, not null, because count(*) over no rows is 0.
     */
    private static final String VIEW_CONTEXTS_CREATE =
		"create view v_contexts as "
		+ " select "
		+ "  contexts._id,"
		+ " contexts.account_name, "
		+ " contexts.context_id, "
		+ " contexts.context_name, "
		+ " (select count(*) from tasks where tasks.account_name = contexts.account_name and tasks.context_id = contexts.context_id and tasks.completed_date = 0 and tasks.sync_state != 4) as tasks_count, "
		+ " contexts.sync_state, "
		+ " contexts.sync_time "
		+ " from contexts ;";
    private static final String VIEW_CONTEXTS_DROP = "drop view if exists v_contexts;";
    
    private static final String VIEW_LOCATIONS_CREATE =
    	"create view v_locations as "
    	+ " select "
    	+ " locations._id,"
    	+ " locations.account_name, "
    	+ " locations.location_id, "
    	+ " locations.location_name, "
    	+ " locations.lat, "
    	+ " locations.lon, "
    	+ " (select count(*) from tasks where tasks.account_name = locations.account_name and tasks.location_id = locations.location_id and tasks.completed_date = 0 and tasks.sync_state != 4) as tasks_count, "
    	+ " locations.sync_state, "
    	+ " locations.sync_time "
    	+ " from locations ;";
    private static final String VIEW_LOCATIONS_DROP = "drop view if exists v_locations;";

    private static final String VIEW_GOALS_CREATE =
		"create view v_goals as "
		+ " select "
		+ " goals._id,"
		+ " goals.account_name, "
		+ " goals.goal_id, "
		+ " goals.goal_name, "
		+ " goals.level, "
		+ " goals.archived, "
		+ " goals.contributes, "
		+ " goals.note, "
		+ " (select count(*) from tasks where tasks.account_name = goals.account_name and tasks.goal_id = goals.goal_id and tasks.completed_date = 0 and tasks.sync_state != 4) as tasks_count, "
		+ " goals.sync_state, "
		+ " goals.sync_time "
		+ " from goals;";
    private static final String VIEW_GOALS_DROP = "drop view if exists v_goals;";
    
    /**
     * The inner join on accounts leaves out any task whose account_name has no accounts row,
     * including a null one. The other joins are left joins, so a task without a folder, context,
     * goal, location, parent or collaborator still appears, with that name null. Example:
     * parent_id 0 with no task 0 in the account gives parent_title null. Every joined key pair is
     * unique in its table, so each task yields at most one row. children_count counts children
     * whatever their completion or sync_state: task 10 with two rows whose parent_id is 10 shows
     * 2.
     */
    private static final String VIEW_TASKS_CREATE =
		"create view v_tasks as "
		+ " select "
  		+ "  tasks._id,"
  		+ " tasks.account_name, "
  		+ " accounts.pro,"
  		+ " tasks.task_id, "
  		+ " tasks.task_title, "
  		+ " tasks.tags, "
		+ " tasks.folder_id, "
		+ " folders.folder_name, " 
		+ " folders.sort_order as folder_order, "
  		+ " tasks.context_id, "
  		+ " contexts.context_name, "
  		+ " tasks.goal_id, "
		+ " goals.goal_name, "
		+ " tasks.location_id, "
		+ " locations.location_name, "
		+ " locations.lat as location_lat, "
		+ " locations.lon as location_lon, "
		+ " tasks.parent_id, "
		+ " parents.task_title as parent_title, "
		// Child count is computed from the tasks table rather than the stored column
  		+ " (select count(*) from tasks as children where tasks.account_name = children.account_name and children.parent_id = tasks.task_id ) as children_count,"
  		+ " tasks.sort_order, "
		+ " tasks.due_date, "
		+ " tasks.due_date_mod, "
		+ " tasks.start_date, "
		+ " tasks.due_time, "
  		+ " tasks.start_time, "
		+ " tasks.reminder, "
		+ " tasks.repeat, "
		+ " tasks.repeat_from, "
		+ " tasks.status, "
		+ " tasks.length, "
		+ " tasks.priority, "
		+ " tasks.star, "
		+ " tasks.modified_date, "
		+ " tasks.completed_date, "
		+ " tasks.added_date, "
		+ " tasks.timer, "
		+ " tasks.timer_on, "
		+ " tasks.note, "
		+ " tasks.is_shared, "
		+ " tasks.shared_owner_id, "
		+ " owners.collaborator_name as shared_owner_name, "
		+ " tasks.shared_with_ids, "
		+ " tasks.addedby_id, "
		+ " creators.collaborator_name as addedby_name, "
		+ " tasks.sync_state, "
		+ " tasks.sync_time"
		+ " from tasks"
		+ " join accounts on (accounts.account_name = tasks.account_name)"
		+ " left join folders on (folders.account_name = tasks.account_name and folders.folder_id = tasks.folder_id)"
		+ " left join contexts on (contexts.account_name = tasks.account_name and contexts.context_id = tasks.context_id)"
		+ " left join goals on (goals.account_name = tasks.account_name and goals.goal_id = tasks.goal_id)"
		+ " left join locations on (locations.account_name = tasks.account_name and locations.location_id = tasks.location_id)"
		+ " left join tasks as parents on (parents.account_name = tasks.account_name and parents.task_id = tasks.parent_id)"
		+ " left join collaborators as owners on (owners.account_name = tasks.account_name and owners.collaborator_id = tasks.shared_owner_id)"
		+ " left join collaborators as creators on (creators.account_name = tasks.account_name and creators.collaborator_id = tasks.addedby_id);";
    private static final String VIEW_TASKS_DROP = "drop view if exists v_tasks;";
    
    /**
     * As in v_tasks, a note needs an accounts row to appear; the folder join is a left join, so a
     * note outside any folder keeps null folder_name and folder_order.
     */
    private static final String VIEW_NOTES_CREATE =
		"create view v_notes as "
		+ " select "
  		+ "  notes._id,"
  		+ " notes.account_name, "
  		+ " notes.note_id, "
  		+ " notes.note_title, "
  		+ " notes.note_text, "
  		+ " notes.folder_id, "
  		+ " folders.folder_name, "
  		+ " folders.sort_order as folder_order, "
  		+ " notes.is_private, "
  		+ " notes.modified_date, "
  		+ " notes.added_date, "
  		+ " notes.sync_state, "
  		+ " notes.sync_time"
		+ " from notes"
  		+ " join accounts on (accounts.account_name = notes.account_name)"
  		+ " left join folders on (folders.account_name = notes.account_name and folders.folder_id = notes.folder_id);";
    private static final String VIEW_NOTES_DROP = "drop view if exists v_notes;";

	public ToodledoDatabaseHelper(Context context) {
    	super(context, "todotoday.db", null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign-key enforcement in SQLite is per connection and off by default, so it is set on
        // each writable open; without it the on delete cascade clauses do nothing. Read-only
        // connections skip it, as they cannot delete rows.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created before any view statement runs, since the views select from them.
		db.execSQL(TABLE_ACCOUNTS_CREATE);
		db.execSQL(TABLE_STATUS_CREATE);
		db.execSQL(TABLE_PRIORITY_CREATE);
		db.execSQL(TABLE_FOLDERS_CREATE);
		db.execSQL(TABLE_CONTEXTS_CREATE);
		db.execSQL(TABLE_GOALS_CREATE);
		db.execSQL(TABLE_LOCATIONS_CREATE);
		db.execSQL(TABLE_COLLABORATORS_CREATE);
        db.execSQL(TABLE_TASKS_CREATE);
        db.execSQL(TABLE_NOTES_CREATE);
        db.execSQL(VIEW_STATUS_CREATE);
        db.execSQL(VIEW_PRIORITY_CREATE);
        db.execSQL(VIEW_FOLDERS_CREATE);
        db.execSQL(VIEW_CONTEXTS_CREATE);
        db.execSQL(VIEW_LOCATIONS_CREATE);
        db.execSQL(VIEW_GOALS_CREATE);
        db.execSQL(VIEW_TASKS_CREATE);
        db.execSQL(VIEW_NOTES_CREATE);
        // Each unique index covers the same key pair that the table's unique constraint and the
        // view joins use.
        db.execSQL("create unique index accounts_idx on accounts(account_name);");
        db.execSQL("create unique index folders_idx on folders(account_name, folder_id);");
        db.execSQL("create unique index contexts_idx on contexts(account_name, context_id);");
        db.execSQL("create unique index goals_idx on goals(account_name, goal_id);");
        db.execSQL("create unique index locations_idx on locations(account_name, location_id);");
        db.execSQL("create unique index collaborators_idx on collaborators(account_name, collaborator_id);");
        db.execSQL("create unique index tasks_idx on tasks(account_name, task_id);");
        db.execSQL("create unique index notes_idx on notes(account_name, note_id);");
        // Seeding runs last and stores names fetched through getString at this moment, so the
        // lookup rows keep the language active at creation until the schema is rebuilt.
        initializePriorityTable(db);
        initializeStatusTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no per-version migration: an upgrade from 25 to 26 ends the same as one from 1
        // to 26, in an empty schema holding only the status and priority rows.
        dropAllTables(db);
        onCreate(db);
	}
	
    /**
     * Every statement uses if exists, so this can run on a database where some or none of the
     * objects were ever created.
     */
    public void dropAllTables(SQLiteDatabase db) {
        // If foreign keys are on for this connection, dropping accounts first deletes its rows and
        // cascades into the child tables before they are dropped in turn.
        db.execSQL(TABLE_ACCOUNTS_DROP);
        db.execSQL(TABLE_FOLDERS_DROP);
        db.execSQL(TABLE_CONTEXTS_DROP);
        db.execSQL(TABLE_GOALS_DROP);
        db.execSQL(TABLE_TASKS_DROP);
        db.execSQL(TABLE_LOCATIONS_DROP);
        db.execSQL(TABLE_STATUS_DROP);
        db.execSQL(TABLE_PRIORITY_DROP);
        db.execSQL(TABLE_COLLABORATORS_DROP);
        db.execSQL(TABLE_NOTES_DROP);
        // Dropping a table leaves any view built on it in place, so the views are dropped
        // explicitly; otherwise the create view statements in onCreate would fail on the existing
        // names.
        db.execSQL(VIEW_FOLDERS_DROP);
        db.execSQL(VIEW_CONTEXTS_DROP);
        db.execSQL(VIEW_LOCATIONS_DROP);
        db.execSQL(VIEW_GOALS_DROP);
        db.execSQL(VIEW_TASKS_DROP);
        db.execSQL(VIEW_STATUS_DROP);
        db.execSQL(VIEW_PRIORITY_DROP);
        db.execSQL(VIEW_NOTES_DROP);
        db.execSQL("drop index if exists accounts_idx;");
        db.execSQL("drop index if exists folders_idx;");
        db.execSQL("drop index if exists contexts_idx;");
        db.execSQL("drop index if exists goals_idx;");
        db.execSQL("drop index if exists locations_idx;");
        db.execSQL("drop index if exists collaborators_idx;");
        db.execSQL("drop index if exists tasks_idx;");
        db.execSQL("drop index if exists notes_idx;");
    }
    
    /**
     * Inserts eleven fixed statuses with ids 0 through 10; the id is concatenated into the SQL as
     * a literal while the localized name is bound as a parameter, so names containing quotes
     * insert without escaping.
     */
    private void initializeStatusTable(SQLiteDatabase db) {
    	db.execSQL("insert into status (status_id, status_name) values (" + 0 +", ?);", new Object[] { getString(R.string.none) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 1 +", ?);", new Object[] { getString(R.string.next_action) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 2 +", ?);", new Object[] { getString(R.string.active) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 3 +", ?);", new Object[] { getString(R.string.planning) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 4 +", ?);", new Object[] { getString(R.string.delegated) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 5 +", ?);", new Object[] { getString(R.string.waiting) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 6 +", ?);", new Object[] { getString(R.string.hold) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 7 +", ?);", new Object[] { getString(R.string.postponed) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 8 +", ?);", new Object[] { getString(R.string.someday) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 9 +", ?);", new Object[] { getString(R.string.canceled) });
    	db.execSQL("insert into status (status_id, status_name) values (" + 10 +", ?);", new Object[] { getString(R.string.reference) });
    }
    
    /**
     * Inserts five priority rows whose ids come from the Toodledo.Tasks constants, pairing
     * priority_3 with the top constant and stepping down to priority_neg for the negative one.
     */
    private void initializePriorityTable(SQLiteDatabase db) {
    	db.execSQL("insert into priority (priority_id, priority_name) values (" + Toodledo.Tasks.PRIORITY_TOP + ", ?);", new Object[] { getString(R.string.priority_3) });
    	db.execSQL("insert into priority (priority_id, priority_name) values (" + Toodledo.Tasks.PRIORITY_HIGH + ", ?);", new Object[] { getString(R.string.priority_2) });
    	db.execSQL("insert into priority (priority_id, priority_name) values (" + Toodledo.Tasks.PRIORITY_MEDIUM + ", ?);", new Object[] { getString(R.string.priority_1) });
    	db.execSQL("insert into priority (priority_id, priority_name) values (" + Toodledo.Tasks.PRIORITY_LOW + ", ?);", new Object[] { getString(R.string.priority_0) });
    	db.execSQL("insert into priority (priority_id, priority_name) values (" + Toodledo.Tasks.PRIORITY_NEGATIVE + ", ?);", new Object[] { getString(R.string.priority_neg) });
    }
}
