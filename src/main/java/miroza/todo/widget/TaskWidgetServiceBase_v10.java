/*
 * An IntentService base that, for each intent it handles, lets the subclass build the widget views
 * and pushes them to every instance of the widget provider. The priority helpers map a priority to
 * a color resource and apply it to an indicator view.
 */
package miroza.todo.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import miroza.todo.R;
import miroza.todo.TodoToday;

abstract public class TaskWidgetServiceBase_v10 extends IntentService {

	public TaskWidgetServiceBase_v10(String name) {
		super(name);
	}
	
    @Override
	public void onHandleIntent(Intent intent) {
    ComponentName thisWidget = new ComponentName(this, TodoToday.getTaskWidgetProviderClass(this));

    AppWidgetManager manager = AppWidgetManager.getInstance(this);
    
    
	manager.updateAppWidget(thisWidget, buildUpdate(this, intent));
    }
    

    
	/**
     * Build the widget views to be pushed to the widget.
     */
	abstract protected RemoteViews buildUpdate(Context context, Intent intent);


	/**
	 * Priorities 0 to 6 each get their own color; any other value, negatives included, falls back
	 * to widget_background.
	 */
	protected int getBgColor(int priority) {
		switch (priority) {
		case 0:
						return R.color.color_priority_0;
			
		case 1:
						return R.color.color_priority_1;
			
		case 2:
						return R.color.color_priority_2;

		case 3:
						return R.color.color_priority_3;
			
		case 4:
						return R.color.color_priority_4;
			
		case 5:
						return R.color.color_priority_5;
			
		case 6:
						return R.color.color_priority_6;
						
			default:
				return R.color.widget_background;
		}
		
	}
	
    
	protected void setTaskPriorityIndicatorColor(RemoteViews views, int resId, int priority) {

		views.setViewVisibility(resId, View.VISIBLE);
		// On API 8 and above, setBackgroundResource is called by name. Below that, no color is
		// applied, and only the visibility changes.
		if(Build.VERSION.SDK_INT >= 8)
			views.setInt(resId, "setBackgroundResource", getBgColor(priority));
		else {
			// Hide the indicator when it would only show the default background
			if(getBgColor(priority) == R.color.widget_background) {
				views.setViewVisibility(resId, View.INVISIBLE);
			}
		}
	}
}
