package miroza.todo.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.widget.RemoteViews;

import miroza.todo.R;
import miroza.todo.TodoToday;
import miroza.todo.provider.UriHelper;

/**
 * On API 14+ the list is filled through a remote adapter service; older devices instead refresh
 * the widgets every 30 minutes from an alarm.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TaskWidgetProvider extends AppWidgetProvider {

	private static HandlerThread sWorkerThread;
	private static Handler sWorkerQueue;



	// DataChangedNotification
	static ContentObserver sContentObserver;
	private static final String REFRESH_ACTION = "refresh";

	
	/**
	 * The first instance starts the worker thread; later instances, one per broadcast, share it
	 * through the static fields.
	 */
	public TaskWidgetProvider() {
		// Start the worker thread
		if (sWorkerThread == null) {
			sWorkerThread = new HandlerThread("TaskWidgetProvider worker");
			sWorkerThread.start();
			sWorkerQueue = new Handler(sWorkerThread.getLooper());
		}
	}


	// Handle refresh calls here; everything else goes to the default handling
	@Override
	public void onReceive(Context context, Intent intent) {
		if(REFRESH_ACTION.equals(intent.getAction())) {	
		    // Update the widgets via the service
			context.startService(new Intent(context, TodoToday.getTaskWidgetServiceClass(context))
			);
		}
		else {
		    super.onReceive(context, intent);
		}
	}
		


    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

      // Update every widget instance
       for (int i = 0; i < appWidgetIds.length; i++) {
        	RemoteViews rv1;
            rv1 = new RemoteViews(context.getPackageName(), R.layout.widget);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	Intent svcIntent;
            	
				svcIntent = new Intent(context, TodoToday.getTaskWidgetServiceClass(context));
				
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

			// Putting the intent's own URI into its data makes each widget's intent distinct.
			// Intent equality ignores extras, so without this the widget ids could share one
			// adapter.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

			rv1.setRemoteAdapter(R.id.tasks, svcIntent);

			// Here we setup the a pending intent template. Individuals items of a collection
            // cannot setup their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique before on an item to item basis.
            Intent detailsIntent = new Intent(context, TodoToday.getTaskDetailsActivityClass(context));
            // Request code 0 with FLAG_CANCEL_CURRENT: each update replaces the template used by
            // every widget.
            PendingIntent detailsPendingIntent = PendingIntent.getActivity(context, 0, detailsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv1.setPendingIntentTemplate(R.id.tasks, detailsPendingIntent);
        	}
        	else {
        		// Add an "update" alarm to refresh the widgets via the service
        		PendingIntent pending = 
        		  createUpdatePendingIntent(context, REFRESH_ACTION, appWidgetIds[i]);
           	    AlarmManager alarms = (AlarmManager) 
           	    		  context.getSystemService(Context.ALARM_SERVICE);
           	    // Fires immediately, then every 1,800,000 ms (30 min). ELAPSED_REALTIME does not
           	    // wake the device.
           	    alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, 
           	    		SystemClock.elapsedRealtime(), 30*60*1000, pending);

            // This will fire when the user clicks the task list
            Intent intentUpdate = new Intent(context, TodoToday.getTaskListActivityClass(context));
            PendingIntent pendingUpdate = PendingIntent.getActivity(context, 0, intentUpdate, 0);

            rv1.setOnClickPendingIntent(R.id.widget_tasklist, pendingUpdate);
        	}


            // This will fire when the user clicks the widget header
            Intent intentCreate = new Intent(context, TodoToday.getTaskListActivityClass(context));
            PendingIntent pendingCreate = PendingIntent.getActivity(context, 0, intentCreate, 0);

            rv1.setOnClickPendingIntent(R.id.title, pendingCreate);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv1);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }



	// Register an observer that updates the widget lists when the tasks change
	@Override
	public void onEnabled(Context context) {
	    ContentResolver cr = context.getContentResolver();

	    // Registered once per process; the static field keeps later calls from adding a second
	    // observer.
	    if (sContentObserver == null) {
	        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	        final ComponentName cn = new ComponentName(context, TodoToday.getTaskWidgetProviderClass(context));
	        // onChange runs on the worker thread and tells every widget of this provider to reload
	        // its list.
	        sContentObserver = new ContentObserver(sWorkerQueue) {
	            @Override
	            public void onChange(boolean selfChange) {
	                super.onChange(selfChange);
		    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	                mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.tasks);
	            }
	        };
	        // The true flag means changes to any URI under the tasks URI also notify.
	        cr.registerContentObserver(new UriHelper(context).getContentUri("tasks"),
	                true, sContentObserver);
	    }
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// Remove alarms
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Rebuilding an equal intent (same component, action and data) yields the same
			// PendingIntent, which is what lets cancel find the alarm.
			PendingIntent newPending = createUpdatePendingIntent(context,
					REFRESH_ACTION, appWidgetIds[i]);

			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);

		} 
	}

	/**
	 * Called when the last widget instance is removed, so stop the widget
	 * service and the task observer, which aren't needed anymore
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		context.stopService(new Intent(context, TodoToday.getTaskWidgetServiceClass(context)));
		if (sContentObserver != null) {
			context.getContentResolver().unregisterContentObserver(sContentObserver);
			sContentObserver = null;
		}
	}

	/**
	 * Create a pending intent that starts the widget service with the
	 * given command to cause the widget to refresh
	 */
	private static PendingIntent createUpdatePendingIntent(Context context,
			String command, int nWidgetId) {

		Intent active = new Intent(context, TodoToday.getTaskWidgetServiceClass(context));
		active.setAction(command);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetId);

		// The data holds the command and widget id, so each widget gets its own PendingIntent even
		// though all share request code 0.
		Uri data = Uri.withAppendedPath(
				Uri.parse("basicwidget://widget/id/#" + command + nWidgetId),
				String.valueOf(nWidgetId));
		active.setData(data);

		PendingIntent pi = PendingIntent.getService(context, 0 /* no requestCode */, active,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}

}
