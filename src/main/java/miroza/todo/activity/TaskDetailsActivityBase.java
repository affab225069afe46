/*
 * Hosts a single task fragment in the activity's content area, chosen from the launching intent.
 * An "_id" extra with "edit" selects the edit fragment under the edit title, and "_id" alone
 * selects the view fragment with an empty title. A send action with text/plain, or any other
 * intent, selects the edit fragment for a new task. The up button returns to the task list
 * activity. switchFragment replaces the current fragment with the edit fragment on the back stack.
 */
package miroza.todo.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.R;
import miroza.todo.TodoToday;

public abstract class TaskDetailsActivityBase extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Fragment tasksFragment = getTaskEditFragment();
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (intent.hasExtra("_id")) {
			if (getIntent().hasExtra("edit")) {
				getSupportActionBar().setTitle(getString(R.string.edit_task));
			} else {
				getSupportActionBar().setTitle("");
				tasksFragment = getTaskViewFragment();
			}
			tasksFragment.setArguments(getIntent().getExtras());
		} else if ((Intent.ACTION_SEND.equals(action) | "com.google.android.gm.action.AUTO_SEND".equals(action)) && type != null) {
			if ("text/plain".equals(type)) {
				tasksFragment.setArguments(getIntent().getExtras());
				getSupportActionBar().setTitle(getString(R.string.add_task));
			}
		} else {
			tasksFragment.setArguments(getIntent().getExtras());
			getSupportActionBar().setTitle(getString(R.string.add_task));
		}

		// On recreation the fragment manager restores the earlier fragment, so the one built above
		// is added only on a first launch.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, tasksFragment).commit();
		}

	}
	
	@Override
	@TargetApi(14)
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			// home control
			Intent intent = new Intent(this, TodoToday.getTaskListActivityClass(this));
			// CLEAR_TOP finishes any activities above an existing list activity in the task,
			// instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	protected abstract TaskEditFragmentBase getTaskEditFragment();
	
	protected Fragment getTaskViewFragment() {
        Fragment fragment;
        try {
            @SuppressWarnings("unchecked")
            Class<Fragment> theClass = (Class<Fragment>) TodoToday.getTaskViewFragmentClass(this);
            fragment = theClass.newInstance();
        } catch (InstantiationException e) {
            fragment = null;
        } catch (IllegalAccessException e) {
            fragment = null;
        }
        return fragment;
    }
	
	/**
	 * Because this transaction is on the back stack, Back or the edit fragment's save or discard,
	 * which pop the stack when it is non-empty, return to the view fragment.
	 */
	public void switchFragment(Bundle bundle) {
	    FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment editFragment = getTaskEditFragment();
        editFragment.setArguments(bundle);
        transaction.replace(android.R.id.content, editFragment);
        transaction.addToBackStack(null);
        transaction.commit();
	}
}
