/*
 * Checked exception for task API failures that can carry its own message, a cause and a task id.
 * getMessage returns the stored message, else the cause's message, else a fixed fallback text.
 */
package miroza.todo.sync;

public class TaskApiException extends Exception {

	private static final long serialVersionUID = 1L;
	protected String errStr = null;
	private String taskId = null;

	public TaskApiException() {
		super();
	}
	
	public TaskApiException(String err) {
		super();
		printStackTrace();
		errStr = err;
	}

	public TaskApiException(Throwable cause) {
		super();
		initCause(cause);
		printStackTrace();
	}

	@Override
	public String getMessage() {		
		return (errStr != null ? errStr : (getCause() != null ? getCause().getMessage() : "Unknown Error"));
	}
	
	public void setTaskId(String id) {
		taskId = id;
	}
	
	public String getTaskId() {
		return taskId;
	}
}
