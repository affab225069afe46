/*
 * Shows ads alongside the task view. Once the parent fragment has built its view, it creates an
 * ActivityAdManager over the activity's ad_view using two resource keys, then passes its resume
 * and pause calls on to that manager.
 */
package miroza.todo.toodledo.activity.tasks;

import android.os.Bundle;
import android.view.View;

import miroza.todo.ads.ActivityAdManager;
import miroza.todo.toodledo.R;

public class ToodledoTaskViewFragment_Amazon extends ToodledoTaskViewFragment {

	private static final String TAG = "ToodledoTaskViewFragment_Amazon";
	
	ActivityAdManager mAdManager;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdManager = new ActivityAdManager( getActivity(), getActivity().findViewById(R.id.ad_view), getString(R.string.amazon_key), getString(R.string.mobfox_id) );
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// mAdManager is set in onViewCreated, which the fragment lifecycle runs before onResume,
		// so it is already present here.
		mAdManager.onResume();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		mAdManager.onPause();
	}
	
}
