package miroza.todo.toodledo.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;
import miroza.todo.widget.TaskWidgetServiceBase_v10;

public class ToodledoTaskWidgetService_v10 extends TaskWidgetServiceBase_v10 {

	private final static String TAG=ToodledoTaskWidgetService_v10.class.getSimpleName();
	
    public ToodledoTaskWidgetService_v10() {
        super("ToodledoTaskWidgetService_v10");
    }

	@Override
	protected RemoteViews buildUpdate(Context context,Intent intent) {
		RemoteViews widget = new RemoteViews(context.getPackageName(),
                R.layout.widget);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int daysAtTop=Integer.valueOf(settings.getString("pref_days_at_top", "6"));
		long dueSoonThreshold = daysAtTop * 24 * 60 * 60 * 1000L; // days at top in ms

		Cursor cursor = Toodledo.getTaskList(context,dueSoonThreshold);
		if (cursor.moveToFirst()) {
			// this wil set the name of the first task on the list
			widget.setTextViewText(R.id.taskname1,
					cursor.getString(cursor.getColumnIndex("task_title")));
					setTaskPriorityIndicatorColor(widget,R.id.taskpriority1,cursor.getInt(cursor.getColumnIndex("priority")));
		}
		if (cursor.moveToNext()) {
			// this wil set the name of the second task on the list
			widget.setTextViewText(R.id.taskname2,
					cursor.getString(cursor.getColumnIndex("task_title")));
					setTaskPriorityIndicatorColor(widget,R.id.taskpriority2,cursor.getInt(cursor.getColumnIndex("priority")));
		}
		if (cursor.moveToNext()) {
			// this wil set the name of the third task on the list
			widget.setTextViewText(R.id.taskname3,
					cursor.getString(cursor.getColumnIndex("task_title")));
					setTaskPriorityIndicatorColor(widget,R.id.taskpriority3,cursor.getInt(cursor.getColumnIndex("priority")));
		}
		if (cursor.moveToNext()) {
			// this wil set the name of the Forth task on the list
			widget.setTextViewText(R.id.taskname4,
					cursor.getString(cursor.getColumnIndex("task_title")));
					setTaskPriorityIndicatorColor(widget,R.id.taskpriority4,cursor.getInt(cursor.getColumnIndex("priority")));
		}
		cursor.close();
		return widget;
	}
}
