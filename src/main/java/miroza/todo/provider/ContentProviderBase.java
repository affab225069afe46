package miroza.todo.provider;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import miroza.todo.R;
import miroza.todo.TodoToday;

import java.util.ArrayList;

public abstract class ContentProviderBase extends ContentProvider {

    protected static final String TAG = "ContentProviderBase";

    //Defining matches
    protected static final int TASKS = 1;
    protected static final int TASK_ID = 2;
    protected static final int TASKLISTS = 3;
    protected static final int TASKLIST_ID = 4;
    protected static final int PROJECTS = 5;
    protected static final int PROJECT_ID = 6;
    protected static final int ACCOUNTS = 14;
    protected static final int ACCOUNT_ID = 15;
    /**
     * Filter codes must be nonzero, because addURI treats 0 as "no filter route".
     */
    protected static final int TASKS_FILTER = 13;

    protected static final int USERS = 9;
    protected static final int USER_ID = 10;

    protected static final int TASKNOTES = 16;
    protected static final int TASKNOTE_ID = 17;

    protected static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    protected static UriMatcher sUriMatcherNoSync = new UriMatcher(UriMatcher.NO_MATCH);



    /**
     * Both plain and "/nosync" forms map to the same code in sUriMatcher, so callers switch on one
     * code. sUriMatcherNoSync matches only the "/nosync" forms, which is how such a URI is told
     * apart. "#" matches a numeric segment and "*" any single segment. Pass 0 as stringFilterId
     * for no filter route.
     */
    protected final static void addURI(String authority, String base, int manyId, int singleId, int stringFilterId) {
        sUriMatcher.addURI(authority, base, manyId);
        sUriMatcher.addURI(authority, base + "/#", singleId);
        sUriMatcher.addURI(authority, base + "/nosync", manyId);
        sUriMatcher.addURI(authority, base + "/#/nosync", singleId);

        sUriMatcherNoSync.addURI(authority, base + "/nosync", manyId);
        sUriMatcherNoSync.addURI(authority, base + "/#/nosync", singleId);

        if (stringFilterId != 0)
            sUriMatcher.addURI(authority, base + "/filter/*", stringFilterId);
    }


    /**
     * Check if the selectionArgs do not contain null values.
     */
    private boolean selectArgsNotNull(String[] selectionArgs) {
        for (String arg : selectionArgs)
            if (arg == null)
                return false;
        return true;
    }

    /**
     * Method for inserting or updating. Does the update first, after which it checks the number of rows updated.
     * When it is 0, it does the insert. After an update, the method finds the updated row's ID by means of
     * the selection and -Args.
     */
    protected long upsert(SQLiteDatabase db, String table, String selection, String[] selectionArgs, ContentValues initialValues) {
        int ru = 0;
        long rowid = -1;

        try {
            if (this.selectArgsNotNull(selectionArgs))
                ru = db.update(table, initialValues, selection, selectionArgs);
        } catch (SQLiteException exception) {
            Log.w(TAG, "upsert/update to " + table + "\n" + exception.getMessage());
        }


        // ru stays 0 when selectionArgs holds a null or the update throws, so either case falls
        // through to a plain insert.
        if (ru < 1) {
            try {
                // insert reports failure as -1, so callers treat rowid <= 0 as "nothing written".
                rowid = db.insert(table, null, initialValues);
            } catch (SQLiteException exception) {
                Log.w(TAG, "upsert/insert to " + table + "\n" + exception.getMessage());
            }
        } else {
            // Reached only after at least one row was updated. If the selection matches several
            // rows, the first row's _ID is returned.
            Cursor c = db.query(table, new String[]{BaseColumns._ID}, selection, selectionArgs, null, null, null);
            c.moveToFirst();
            rowid = c.getLong(0);
            c.close();
        }

        return rowid;
    }

    /**
     * Notify that a certain uri was changed. If networkSync == false, then the change will not be synced
     * to the network
     */
    protected Uri notifyChangeUri(String table, long rowid, boolean networkSync) {
        UriHelper helper = new UriHelper(this.getContext());
        Uri uri = ContentUris.withAppendedId(helper.getContentIdUriBase(table), rowid);
        return this.notifyChange(uri, networkSync);

    }

    /**
     * Notify that a certain sourceUri was changed. Works for all tables. This method must
     * be called upon insert, update and delete operations on a db.
     * Sending sourceUri to the widget is done in a different manner for android < 3.0 and android >= 3.0.
     * Therefore we need two different helper functions notifyChange_v11 and notifyChange_v10.
     */
    protected Uri notifyChange(Uri sourceUri, boolean networkSync) {
        //Are we looking at tasks?
        switch (sUriMatcher.match(sourceUri)) {
            case TASKS:
            case TASK_ID:
                Context context = this.getContext();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName componentName = new ComponentName(context,
                        TodoToday.getTaskWidgetProviderClass(context));

                if (Build.VERSION.SDK_INT >= 11) {
                    notifyChange_v11(appWidgetManager, componentName);
                } else {
                    notifyChange_v10(context, appWidgetManager, componentName);
                }

                break;
        }

        this.getContext().getContentResolver().notifyChange(sourceUri, null, networkSync);
        return sourceUri;
    }


    @TargetApi(11)
    //Use android 3 style to send update to widget
    private void notifyChange_v11(AppWidgetManager appWidgetManager, ComponentName componentName) {
        // Makes each widget's RemoteViews factory reload the R.id.tasks collection.
        appWidgetManager.
                notifyAppWidgetViewDataChanged(appWidgetManager
                        .getAppWidgetIds(componentName), R.id.tasks);
    }

    @TargetApi(10)
    //Use android 2 style to send update to widget
    private void notifyChange_v10(Context context, AppWidgetManager appWidgetManager, ComponentName componentName) {
        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(componentName);

        for (int appWidgetId : appWidgetIds) {
            //Create intent to start the service responsible for getting a list view model
            Intent intent = new Intent(context,
                    TodoToday.getTaskWidgetServiceClass(context));

            //we just want to refresh
            intent.setAction(REFRESH);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id is put in the data URI so each widget gets a distinct intent.
            Uri data = Uri.withAppendedPath(Uri.parse(WIDGET_BASE_URI + REFRESH +
                    appWidgetId), String.valueOf(appWidgetId));
            intent.setData(data);

            //Update widget
            this.getContext().startService(intent);
        }
    }

    private static final String WIDGET_BASE_URI = "basicwidget://widget/id/#";
    private static final String REFRESH = "refresh";

    /**
     * Insert a row when all 4 primary keys are known. The init values are checked to see if the row already exists.
     * If it does, then the init values will be used to update. If not, they will be used to insert.
     */
    protected Uri smartInsert(SQLiteDatabase db, String table, String pk1Col, String pk2Col, String pk3Col, String pk4Col, ContentValues initialValues, boolean networkSync) {
        String selection = pk1Col + " = ? and " +
                pk2Col + " = ? and " +
                pk3Col + " = ? and " +
                pk4Col + " = ? ";
        // getAsString returns null for a missing key. upsert then skips the update and only
        // inserts.
        String[] selectionArgs = new String[]{
                initialValues.getAsString(pk1Col),
                initialValues.getAsString(pk2Col),
                initialValues.getAsString(pk3Col),
                initialValues.getAsString(pk4Col)};
        long rowid = upsert(db, table, selection, selectionArgs, initialValues);

        // Stays null when the row could not be written. The URI is returned only after a
        // successful upsert.
        Uri inserted = null;
        if (rowid > 0)
            inserted = this.notifyChangeUri(table, rowid, networkSync);
        return inserted;
    }

    /**
     * Insert a row when all 3 primary keys are known. The init values are checked to see if the row already exists.
     * If it does, then the init values will be used to update. If not, they will be used to insert.
     */
    protected Uri smartInsert(SQLiteDatabase db, String table, String pk1Col, String pk2Col, String pk3Col, ContentValues initialValues, boolean networkSync) {
        String selection = pk1Col + " = ? and " +
                pk2Col + " = ? and " +
                pk3Col + " = ? ";
        String[] selectionArgs = new String[]{
                initialValues.getAsString(pk1Col),
                initialValues.getAsString(pk2Col),
                initialValues.getAsString(pk3Col)};
        long rowid = upsert(db, table, selection, selectionArgs, initialValues);

        Uri inserted = null;
        if (rowid > 0)
            inserted = this.notifyChangeUri(table, rowid, networkSync);
        return inserted;
    }

    /**
     * Insert a row when all 2 primary keys are known. The init values are checked to see if the row already exists.
     * If it does, then the init values will be used to update. If not, they will be used to insert.
     */
    protected Uri smartInsert(SQLiteDatabase db, String table, String pk1Col, String pk2Col, ContentValues initialValues, boolean networkSync) {
        String selection = pk1Col + " = ? and " +
                pk2Col + " = ? ";
        String[] selectionArgs = new String[]{
                initialValues.getAsString(pk1Col),
                initialValues.getAsString(pk2Col)};
        long rowid = upsert(db, table, selection, selectionArgs, initialValues);

        Uri inserted = null;
        if (rowid > 0)
            inserted = this.notifyChangeUri(table, rowid, networkSync);
        return inserted;
    }

    /**
     * Insert a row when all 1 primary key is known. The init values are checked to see if the row already exists.
     * If it does, then the init values will be used to update. If not, they will be used to insert.
     */
    protected Uri smartInsert(SQLiteDatabase db, String table, String pk1Col, ContentValues initialValues, boolean networkSync) {
        String selection = pk1Col + " = ? ";
        String[] selectionArgs = new String[]{
                initialValues.getAsString(pk1Col)};
        long rowid = upsert(db, table, selection, selectionArgs, initialValues);

        Uri inserted = null;
        if (rowid > 0)
            inserted = this.notifyChangeUri(table, rowid, networkSync);
        return inserted;
    }

    /**
     * Method for smart insert when using a bulk insert.
     */
    protected int smartBulkInsert(SQLiteDatabase db, String table, String[] pks, ContentValues[] initialValuesList, boolean isSyncOp) {
        int rowsAdded = 0;
        try {
            db.beginTransaction();
            for (ContentValues initialValues : initialValuesList) {
                StringBuilder selection = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList<String>();
                for (String pk : pks) {
                    selection.append(pk).append(" = ? and ");
                    selectionArgs.add(initialValues.getAsString(pk));
                }
                // Drops the trailing "and ". For pks {"a", "b"}, "a = ? and b = ? and " becomes "a
                // = ? and b = ? ". pks must not be empty, or setLength gets a negative length and
                // throws.
                selection.setLength(selection.length() - 4);
                long rowid = upsert(db, table, selection.toString(), selectionArgs.toArray(new String[0]), initialValues);

                // Only rows that got a positive id are counted.
                if (rowid > 0) {
                    // isSyncOp is passed on as the networkSync flag of the change notification.
                    this.notifyChangeUri(table, rowid, isSyncOp);
                    rowsAdded++;
                }
            }
            // Without this call, endTransaction rolls back every upsert in the batch. That is what
            // happens after a SQLException.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.e(TAG, "There was a problem with the bulk insert: " + ex.getMessage());
        } finally {
            db.endTransaction();
        }
        return rowsAdded;
    }


    /**
     * Checks if the notification with the specified requestCode is visible.
     */
    protected boolean isNotificationVisible(Context context, int requestCode) {
        Intent notificationIntent = new Intent(context, TodoToday.getTaskListActivityClass(context));
        // FLAG_NO_CREATE never creates a PendingIntent. The result is non-null only if one with
        // this request code and an equal intent still exists.
        PendingIntent test = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        return test != null;
    }

    /**
     * Check whether there are updates to the list of tasks due today and notify accordingly.
     */
    protected void updateTasksDueNotification(Uri sourceUri, String dateColumn, Class notificationClass) {
        // The setting is "off", "update" (the default) or any other value. Any value but "off"
        // schedules a refresh.
        String pref = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("pref_notification_due_today", "update");

        if (! "off".equals(pref)) {
            //If a single task was updated and the notification is not visible, only schedule it
            //when there are tasks due
            if (sUriMatcher.match(sourceUri) == ContentProviderBase.TASK_ID
                    && "update".equals(pref)
                    && !isNotificationVisible(this.getContext(), SyncProviderBase.NOTIFY_TASKS_DUE)) {
                // Counts the task only if its date is set (> 0), already past and the task is not
                // marked deleted. A count of 0 means this edit cannot change what is due.
                Cursor cursor = this.query(sourceUri, new String[]{dateColumn},
                        dateColumn + " < ? and " + dateColumn + " > 0 and " + SyncProviderBase.COLUMN_SYNC_STATE + " != " + SyncProviderBase.SYNC_STATE_DELETED,
                        new String[]{String.valueOf(System.currentTimeMillis())}, null);
                int count = cursor.getCount();
                cursor.close();
                if (count == 0) {
                    //updated task will not influence update
                    return;
                }
            }

            Intent intent = new Intent(this.getContext(), notificationClass);
            // Its own request code keeps this alarm apart from the list activity's daily one (code
            // 0); FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces the pending
            // refresh instead of adding another.
            PendingIntent sender = PendingIntent.getBroadcast(this.getContext(), SyncProviderBase.NOTIFY_TASKS_DUE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
            // RTC at the current time fires almost at once but does not wake a sleeping device.
            am.set(AlarmManager.RTC, System.currentTimeMillis(), sender);
        }

    }


}
