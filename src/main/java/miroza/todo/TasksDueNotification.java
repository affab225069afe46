package miroza.todo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public abstract class TasksDueNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pref = prefs.getString("pref_notification_due_today", "update");
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// "off" posts nothing, and clears what was posted before.
		if ("off".equals(pref)) {
			mNotificationManager.cancel(getNotificationType());
			return;
		}

		// query for tasks due today or earlier
		Cursor dueTasks = getDueTasksQuery(context);
		Cursor allTasks = getAllTasksQuery(context);
		
		// The title counts due tasks, while content info shows the total from the all-tasks query.
		// That cursor is needed only for its count and is closed at once.
		int numDueTasks = dueTasks.getCount();
		int numTasks = allTasks.getCount();
		allTasks.close();
		
		if (numDueTasks > 0){
		    // Sets an ID for the notification, so it can be updated
			int mNotificationId = getNotificationType();
			
			String contentText = context.getString(R.string.app_name);
			String contentTitle = (numDueTasks + " tasks due today");
			String contentInfo = String.valueOf(numTasks);
			
			// Bitmap stuff
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_todotoday);

			// "update" lets a tap dismiss the notification, and "always" makes it ongoing so it
			// cannot be swiped away.
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.ic_stat_todotoday)
			        .setLargeIcon(largeIcon)
			        .setContentTitle(contentTitle)
			        .setContentText(contentText)
			        .setContentInfo(contentInfo)
		    		.setWhen(System.currentTimeMillis())
			        .setAutoCancel("update".equals(pref))
				    .setOngoing("always".equals(pref));
			
			// The expanded inbox view is only built from Jelly Bean on, where big styles are
			// shown. This loop is the only reader of dueTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    NotificationCompat.InboxStyle inboxStyle =
			            new NotificationCompat.InboxStyle();
				while (dueTasks.moveToNext()) {
					inboxStyle.addLine(getTaskLine(context, dueTasks));
				}	
				// Moves events into the big view
				inboxStyle.setSummaryText(contentText);
				mBuilder.setStyle(inboxStyle);
			}	
			
			// Creates an explicit intent and task stack for an Activity in your application
			Intent resultIntent = new Intent(context, TodoToday.getTaskListActivityClass(context));
			// Brings an existing task list to the front instead of stacking a new copy.
			resultIntent.addFlags(
			        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
			        | Intent.FLAG_ACTIVITY_SINGLE_TOP);		
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            mNotificationId,
			            PendingIntent.FLAG_UPDATE_CURRENT
			        );
			mBuilder.setContentIntent(resultPendingIntent);
			
			// Builds the notification and issues it.
			mNotificationManager.notify(mNotificationId, mBuilder.build());
		} else {
			// No due tasks: clears any earlier notification posted under the same id.
			mNotificationManager.cancel(getNotificationType());
		}
		// Closed on both branches, after the inbox lines have been read.
		dueTasks.close();
	}

	/**
	 * Notification id used for this notification type
	 */
	protected abstract int getNotificationType();

	/**
	 * Get all tasks
	 * @param context App context
	 */
	protected abstract Cursor getAllTasksQuery(Context context);
	
	/**
	 * Return a separate query for each notification type
	 * @param todoActivity App context
	 */
	protected abstract Cursor getDueTasksQuery(Context todoActivity);	
	
	/**
	 * Returns a task line for every row in the task query
	 * @param context The application context
	 * @param dueTasks The loaded task query
	 * @return A task line 
	 */
	protected abstract CharSequence getTaskLine(Context context,
			Cursor dueTasks);

}
