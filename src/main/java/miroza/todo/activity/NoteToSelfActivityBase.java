package miroza.todo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import miroza.todo.provider.SyncProviderBase;

/**
 * Screenless activity that turns text shared to the app (SEND, text/plain) into a new item, then
 * finishes. Nothing is added when the device has no account.
 */
public abstract class NoteToSelfActivityBase extends Activity {

	/**
	 * Adds the new item from the shared intent's extras.
	 */
	protected abstract void submitNewTask(Bundle extras);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())
				&& extras != null && SyncProviderBase.getDefaultAccountName(this) != null) {
			submitNewTask(extras);
			// The activity label (add task or add note) tells what was done
			Toast.makeText(this, getTitle(), Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
