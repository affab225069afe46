/*
 * Static helpers used across the app. They resolve activity, fragment, widget and service classes
 * from class names stored in string resources, hide the soft keyboard, and apply the week-start
 * preference to a date picker. They also turn an instant into a wall-clock Calendar, and copy the
 * database file between the app's database directory and the external storage root. The class
 * lookups return null instead of throwing when a name does not resolve, so callers must check the
 * result.
 */
package miroza.todo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.TimeZone;

public class TodoToday {
	
	/**
	 * The class name is read from a string resource and loaded at runtime. A name with no matching
	 * class is swallowed and yields null.
	 */
	public static Class<?> getTaskWidgetProviderClass(Context context)
	{
        Class<?> cls = null;
        try {
            cls = Class.forName(context.getString(R.string.TASK_LIST_WIDGET_PROVIDER));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}
	
	public static Class<?> getTaskDetailsActivityClass(Context context)
	{
        Class<?> cls = null;
        try {
            cls = Class.forName(context.getString(R.string.TASK_DETAILS_ACTIVITY));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}
	
	public static Class<?> getTaskWidgetServiceClass(Context context)
	{
        Class<?> cls = null;
        try {
            // SDK 11 and later resolve one service name and older releases the V10 name. A missing
            // class in either branch gives null.
            cls = (Build.VERSION.SDK_INT >= 11) ? Class.forName(context.getString(R.string.TASK_LIST_WIDGET_SERVICE)) :
                Class.forName(context.getString(R.string.TASK_LIST_WIDGET_SERVICE_V10));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}
	
	public static Class<?> getTaskListActivityClass(Context context)
	{
        Class<?> cls = null;
        try {
            cls = Class.forName(context.getString(R.string.TASK_LIST_ACTIVITY));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}

	public static Class<?> getTaskViewFragmentClass(Context context)
	{
        Class<?> cls = null;
        try {
            cls = Class.forName(context.getString(R.string.TASK_VIEW_FRAGMENT));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}
	
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> getAuthenticateActivityClass(Context context)
	{
        Class<? extends Activity> cls = null;
        try {
            // The cast is unchecked under erasure, so a resolved class that is not an Activity is
            // not rejected here.
            cls = (Class<? extends Activity>)Class.forName(context.getString(R.string.AUTHENTICATE_ACTIVITY));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}
	
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> getAccountSettingsActivityClass(Context context)
	{
        Class<? extends Activity> cls = null;
        try {
            cls = (Class<? extends Activity>)Class.forName(context.getString(R.string.ACCOUNT_SETTINGS_ACTIVITY));
        } catch (ClassNotFoundException e) {
        }
        return cls;
	}
	
	public static void hideSoftKeyboard(Context context, View v) 
	{
		// A null view makes getWindowToken throw, and the catch turns the call into a no-op. Flag
		// 0 asks for no special hide behaviour.
		try {
			 InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			 if ( imm != null )
				 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	     }
		 catch ( NullPointerException e ) {}
	}
	
	/** Opens a date picker on the first day of the week picked in Settings; -1 keeps the locale's. */
	public static void setFirstDayOfWeek(Context context, DatePickerDialog picker)
	{
		// The preference is stored as a string and parsed here. A stored value that is not an
		// integer makes parseInt throw NumberFormatException out of this method.
		int day = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_week_starts_on", "-1"));
		// Zero and negative values leave the picker's default untouched. Positive values are
		// passed on as a Calendar day constant, where 1 is Sunday.
		if ( day > 0 )
			picker.setFirstDayOfWeek(day);
	}

	/**
	 * Reads year, month, day, hour and minute as seen in the given timezone and sets those same
	 * fields on a default-zone Calendar. For example, 23:30 in UTC with a device zone of UTC+2
	 * gives 23:30 local on the same date, not 01:30 the next day. With withTime false the result
	 * is local midnight of that date.
	 */
	public static Calendar getLocalDate(long timeInMillis, TimeZone timezone, boolean withTime) 
	{
		Calendar gmtDate = Calendar.getInstance(timezone);
		gmtDate.setTimeInMillis(timeInMillis);
        Calendar localDate = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, which the set call below does not touch.
        localDate.clear();
        if ( withTime )
        	localDate.set(gmtDate.get(Calendar.YEAR), gmtDate.get(Calendar.MONTH), gmtDate.get(Calendar.DAY_OF_MONTH),
                gmtDate.get(Calendar.HOUR_OF_DAY), gmtDate.get(Calendar.MINUTE));
        else
        	localDate.set(gmtDate.get(Calendar.YEAR), gmtDate.get(Calendar.MONTH), gmtDate.get(Calendar.DAY_OF_MONTH),
            		0, 0);
        return localDate;
	}

    public static void exportDB(Context context)
    {

        try {
            File sd = Environment.getExternalStorageDirectory();

            // Without write access nothing is copied and no message is shown.
            if (sd.canWrite()) {
                String backupDBPath  = "/todotoday.db";
                File currentDB = context.getDatabasePath("todotoday.db");
                File backupDB = new File(sd, backupDBPath);

                // Try-with-resources closes both channels before the toast. Opening the output
                // stream truncates any earlier backup at that path.
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    // Asks for the whole source, from position 0 for src.size() bytes, in a single
                    // transfer.
                    dst.transferFrom(src, 0, src.size());
                }
                Toast.makeText(context, backupDB.toString(), Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            // Any failure, such as a missing source file, is shown as a toast with the exception
            // text instead of being thrown.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Runs the export in reverse: the external-storage copy overwrites the app's database file.
     * Here backupDB is the destination inside the app, and the toast names that path.
     */
    public static void importDB(Context context) {

        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String backupDBPath  = "/todotoday.db";
                File backupDB = context.getDatabasePath("todotoday.db");
                File currentDB = new File(sd, backupDBPath);

                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                Toast.makeText(context, backupDB.toString(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
