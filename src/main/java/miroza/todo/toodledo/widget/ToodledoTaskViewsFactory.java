/*
 * Builds each row of the home-screen task list widget. getTaskList supplies the rows through
 * Toodledo.getTaskList, using the base class's mDaysAtTop. Each row is filled by the base class's
 * populateRowValues with a colour chosen from the task's priority.
 */
package miroza.todo.toodledo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;
import miroza.todo.widget.TaskViewsFactory;

/**
 * This Class is the implementation of the Factory used to build the Views added
 * to the AppWidgetHost by the RemoteViewsService
 * 
 */
public class ToodledoTaskViewsFactory extends TaskViewsFactory {

    public ToodledoTaskViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }
    
	@Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_taskrow);

        // The row's id is taken as a string from the first column; the other fields are found by
        // column name.
        mCursor.moveToPosition(position);
        String _id=mCursor.getString(0);
        String taskName=mCursor.getString(mCursor.getColumnIndex("task_title"));
        Long dueDate=mCursor.getLong(mCursor.getColumnIndex("due_date"));
        Long startDate=mCursor.getLong(mCursor.getColumnIndex("start_date"));
        int priorityColor;
        int priority=mCursor.getInt(mCursor.getColumnIndex("priority"));
        // Priorities 1, 2 and 3 map to dark brown, light brown and red. Any other value, including
        // 0 or a negative one, falls back to the default priority colour.
        switch (priority) {
        	case 1:
        		priorityColor=R.color.toodledo_darkbrown;
        		break;
        	case 2:
        		priorityColor=R.color.toodledo_lightbrown;
        		break;
        	case 3:
        		priorityColor=R.color.toodledo_red;
        		break;
			default:
				priorityColor=R.color.color_priority_0;
        }
       	populateRowValues(row, _id, taskName, startDate, dueDate,priorityColor,true);
        return row;
    }

	@Override
	protected Cursor getTaskList() {
		return Toodledo.getTaskList(mContext, mDaysAtTop);
	}
}
