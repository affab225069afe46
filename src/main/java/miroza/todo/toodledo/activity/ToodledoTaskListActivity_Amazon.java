/*
 * Shows ads on the task list screen: the ad manager is built in onCreate after the base layout
 * exists so ad_view can be found, and it follows the activity's resume and pause.
 */
package miroza.todo.toodledo.activity;

import android.os.Bundle;

import miroza.todo.ads.ActivityAdManager;
import miroza.todo.toodledo.R;

public class ToodledoTaskListActivity_Amazon extends ToodledoTaskListActivity {
	ActivityAdManager mAdManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdManager = new ActivityAdManager(this, findViewById(R.id.ad_view), getString(R.string.amazon_key),
				getString(R.string.mobfox_id));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAdManager.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mAdManager.onPause();
	}
}
