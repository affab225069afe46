package miroza.todo.toodledo.activity.notes;

import android.support.v4.app.Fragment;

import miroza.todo.activity.TaskDetailsActivityBase;
import miroza.todo.activity.TaskEditFragmentBase;

/**
 * Note details screen that views and edits with the Toodledo note fragments.
 */
public class ToodledoNoteDetailsActivity extends TaskDetailsActivityBase {

	@Override
	protected TaskEditFragmentBase getTaskEditFragment() {
		return new ToodledoNoteEditFragment();
	}

	@Override
	protected Fragment getTaskViewFragment() {
		return new ToodledoNoteViewFragment();
	}

}
