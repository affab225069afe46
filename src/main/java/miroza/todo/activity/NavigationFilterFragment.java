/*
 * Contract for fragments that filter their content by navigation mode and id.
 */
package miroza.todo.activity;

public interface NavigationFilterFragment {
	void setNavigationFilter(TaskListActivityBase.NavigationMode mode, String id);
}
