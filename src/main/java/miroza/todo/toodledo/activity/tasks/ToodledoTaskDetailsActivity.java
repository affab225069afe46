/*
 * Task details screen whose edit fragment is a new ToodledoTaskEditFragment on each request.
 */
package miroza.todo.toodledo.activity.tasks;

import miroza.todo.activity.TaskDetailsActivityBase;
import miroza.todo.activity.TaskEditFragmentBase;

public class ToodledoTaskDetailsActivity extends TaskDetailsActivityBase {

	@Override
	protected TaskEditFragmentBase getTaskEditFragment() {
		return new ToodledoTaskEditFragment();
	}

}
