package miroza.todo.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import miroza.todo.R;
import miroza.todo.TodoToday;
import miroza.todo.provider.SyncProviderBase;

/**
 * Base for sync services. It reports sync failures as one notification and clears it again.
 */
public abstract class SyncAdapterServiceBase extends Service {

	protected void onSyncError(Exception e, String accountName) {
		// Log error
		Log.e(getClass().getName(), String.valueOf(e.getMessage()));

		// Show error messages (if desired)
		if (isNetworkAvailable()) {
			String longMessage = e.getMessage();
			String shortMessage = getResources().getString(R.string.app_name);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_alert)
					.setContentTitle(shortMessage).setContentText(longMessage).setTicker(longMessage).setContentInfo(accountName)
					.setWhen(System.currentTimeMillis());
			// BigTextStyle lets long error messages expand. It is only applied from API 16.
			if (Build.VERSION.SDK_INT >= 16) {
				// Use big text style on jellybean
				NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
				notiStyle.bigText(longMessage);
				mBuilder.setStyle(notiStyle);
			}
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, TodoToday.getTaskListActivityClass(this));

			// This ensures that navigating backward from the Activity leads out of
			// your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);

			// FLAG_UPDATE_CURRENT reuses an existing pending intent and refreshes its extras.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotificationManager.notify(SyncProviderBase.NOTIFY_ERROR, mBuilder.build());
		}
	}

	protected void clearSyncError() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SyncProviderBase.NOTIFY_ERROR);
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network.
		if (netInfo == null || !netInfo.isConnected()) {
			return false;
		}
		return true;
	}
}
