/*
 * Holds shared constants and static helpers for task sync: notification request codes, the
 * sync-state codes stored in the sync_state column, and day counts named for postponing. Deleting
 * a task is a soft delete. After the user confirms a dialog, the task's row is updated through the
 * content resolver to SYNC_STATE_DELETED, and queries such as the due-today check skip that state.
 * getFutureDueDate computes shifted due dates, and getDefaultAccountName finds the sync account
 * and caches it in the default shared preferences.
 */
package miroza.todo.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import miroza.todo.R;

import java.util.Date;

public class SyncProviderBase {

	public static final int NOTIFY_ERROR = 1;
	/**
	 * Used as the request code for the due-today alarm's PendingIntent and as the code checked to
	 * see whether the due notification is visible.
	 */
	public static final int NOTIFY_TASKS_DUE = 2;
	protected static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";
    protected static final String KEY_SORT = "sort";

    public static final String TABLE_TASKS = "tasks";
    public final static String COLUMN_SYNC_STATE = "sync_state";

    public final static int SYNC_STATE_NEW = 1;
    public final static int SYNC_STATE_REFRESHED = 2;
    public final static int SYNC_STATE_UPDATED = 3;
    public final static int SYNC_STATE_DELETED = 4;
    public final static int SYNC_STATE_NEW_SYNCING = 5;
    public final static int SYNC_STATE_UPDATED_SYNCING = 6;

    public final static int SYNC_ENABLED = 1;
    public final static int SYNC_DISABLED = 0;

    public final static int POSTPONE_1DAY = 1;
    public final static int POSTPONE_1WEEK = 7;


    /**
     * Shorthand that leaves the calling screen open after the delete.
     */
    public static void deleteTask(final Context context, String _id) {
        deleteTask(context, _id, false);
    }

    public static void deleteTask(final Context context, final String _id,
                                  final boolean finishOnDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete_task))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int whichButton) {
                                Uri deleteUri = new UriHelper(context).getContentIdUri(
                                        TABLE_TASKS, _id);
                                //we do not remove the task from the db yet!
                                ContentValues values = new ContentValues();
                                values.put(SyncProviderBase.COLUMN_SYNC_STATE,
                                        SyncProviderBase.SYNC_STATE_DELETED);
                                context.getContentResolver().update(deleteUri,
                                        values, null, null);
                                // Only an Activity context can be finished; with any other context
                                // the row is still marked deleted.
                                if (finishOnDone && context instanceof Activity)
                                    ((Activity) context).finish();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

	/**
	 * The base is today at midnight (seconds zeroed, milliseconds kept) unless timeInMillis is
	 * already in the future, in which case that moment is used. For example, a past due date with
	 * days=1 gives today 00:00 plus 86,400,000 ms, so tomorrow at midnight.
	 */
	protected static long getFutureDueDate(long timeInMillis, int days) {
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        if (timeInMillis > System.currentTimeMillis())
            date = new Date(timeInMillis);

        // The 24L makes the product long, so large day counts do not overflow int.
        return date.getTime() + (days * 24L * 60 * 60 * 1000);
    }


    /**
     * Get the name of the default account which is used to do the background sync. After being retrieved,
     * the name is stored in the shared preferences.
     */
    public static String getDefaultAccountName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accountName = prefs.getString(KEY_DEFAULT_ACCOUNT, null);
        // Only the first lookup queries AccountManager; later calls return the stored name even if
        // the accounts change. When no account of the app's type exists, this returns null and
        // nothing is stored.
        if (accountName == null) {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
            if (accounts.length != 0) {
                // With several accounts, the first one returned is chosen.
                Account account = accounts[0];
                accountName = account.name;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_DEFAULT_ACCOUNT, accountName);
                editor.commit();
            }
        }

        return accountName;
    }
}
