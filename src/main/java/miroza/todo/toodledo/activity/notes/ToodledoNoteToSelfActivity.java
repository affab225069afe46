/*
 * Saves a shared item straight into the notes provider as a new note for the default account, with
 * no form. The subject becomes the title and the text becomes the body. folder_id is set to 0,
 * both dates get the same current time, and sync_state is set to SYNC_STATE_NEW.
 */
package miroza.todo.toodledo.activity.notes;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import miroza.todo.activity.NoteToSelfActivityBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.provider.Toodledo;

public class ToodledoNoteToSelfActivity extends NoteToSelfActivityBase {

  @Override
  protected void submitNewTask(Bundle extras) {
    UriHelper uriHelper = new UriHelper(this);
    String accountName = Toodledo.getDefaultAccountName(this);

    ContentValues values = new ContentValues();

    values.put("account_name", accountName);
    values.put("note_title", extras.getString(Intent.EXTRA_SUBJECT));
    values.put("note_text", extras.getString(Intent.EXTRA_TEXT));
    values.put("folder_id", 0);

    Uri uri = uriHelper.getContentIdUriBase("notes");
    long now = System.currentTimeMillis();
    values.put("added_date", now);
    values.put("modified_date", now);
    values.put("sync_state", SyncProviderBase.SYNC_STATE_NEW);

    getContentResolver().insert(uri, values);
  }

}
