/*
 * Note list screen built on the shared task list fragment. onCreateLoader builds a CursorLoader
 * over the notes provider, applying the search, account and folder filters and a sort chosen by
 * the user. The folder filter is kept in mCurNotesFolderFilter: navigation sets it, clearFilters
 * resets it, and it is kept in saved state. Task-only menu actions are removed. The sort option
 * stores a preference and notifies a change on the tasks URI, and the context menu deletes a note
 * or opens it for editing.
 */
package miroza.todo.toodledo.activity.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.activity.TaskListActivityBase;
import miroza.todo.activity.TaskListFragmentBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;

import java.util.ArrayList;

public class ToodledoNoteListFragment extends TaskListFragmentBase {

  private String mCurNotesFolderFilter;
  private static final String NOTE_FOLDER_FILTER = "note_folder_filter";
  private static final String KEY_PREFERENCE_NOTE_SORT = "note_sort";

  static final String[] NOTE_SUMMARY_PROJECTION = new String[]{
      "_id",
      "account_name",
      "note_id",
      "note_title",
      "folder_id",
      "folder_name",
      "folder_order",
      "is_private",
      "modified_date",
      "added_date",
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // The containsKey check leaves the filter null when saved state has no entry for it.
      mCurNotesFolderFilter = savedInstanceState.containsKey(NOTE_FOLDER_FILTER) ?
          savedInstanceState.getString(NOTE_FOLDER_FILTER) : null;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Uri baseUri;

    Context context = getActivity();
    UriHelper uriHelper = new UriHelper(context);
    // When a search filter is set, the provider's filter URI is used, with the search text
    // URI-encoded.
    if (mCurSearchFilter != null) {
      baseUri = uriHelper.getContentFilterUri("notes", Uri.encode(mCurSearchFilter));
    } else {
      baseUri = uriHelper.getContentUri("notes");
    }

    // Sort preference values: 0, the default, shows the newest modified first; 1 shows the newest
    // added first; 2 sorts titles ascending. Any other value leaves sort null, so ordering is left
    // to the provider.
    int sortPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getInt(KEY_PREFERENCE_NOTE_SORT, 0);

    String sort = null;
    switch (sortPref) {
      case 0:
        sort = "modified_date DESC";
        break;
      case 1:
        sort = "added_date DESC";
        break;
      case 2:
        sort = "note_title ASC";
    }

    // The selection uses ? placeholders with a parallel list of arguments, so the append order and
    // the add order must match. For example, account "a" and folder "7" give "sync_state != ? and
    // (account_name = ?)  and (folder_id = ?) " with arguments [deleted state, "a", "7"].
    StringBuffer selection = new StringBuffer();
    ArrayList<String> selectionArgs = new ArrayList<String>();
    // Skip notes marked as deleted
    selection.append("sync_state != ?");
    selectionArgs.add(String.valueOf(SyncProviderBase.SYNC_STATE_DELETED));
    if (mCurAccountFilter != null) {
      selection.append(" and (account_name = ?) ");
      selectionArgs.add(mCurAccountFilter);
    }
    if (mCurNotesFolderFilter != null) {
      selection.append(" and (folder_id = ?) ");
      selectionArgs.add(mCurNotesFolderFilter);
    }

    CursorLoader cursorLoader =
        new CursorLoader(getActivity(), baseUri, NOTE_SUMMARY_PROJECTION,
            selection.toString(), selectionArgs.toArray(new String[]{}), sort);
    // Reloads triggered by content changes are spaced at least 2000 ms apart.
    cursorLoader.setUpdateThrottle(2000);

    return cursorLoader;
  }

  @Override
  protected CursorAdapter getTaskCursorAdapter(Context context) {
    // Created without a cursor. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch for content
    // changes on whichever cursor it holds later.
    return new ToodledoNoteCursorAdapter(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
  }

  @Override
  protected Class<?> getTaskDetailsActivityClass() {
    return ToodledoNoteDetailsActivity.class;
  }

  @Override
  public void setNavigationFilter(TaskListActivityBase.NavigationMode mode, String itemId) {
    // Every navigation call clears the filters first, so any mode other than NOTES leaves the
    // folder filter null. refreshList then reloads the list with the new filters.
    clearFilters();
    switch (mode) {
      case NOTES:
        mCurNotesFolderFilter = itemId;
        break;
      default:
        break;
    }

    refreshList();
  }

  @Override
  public void clearFilters() {
    mCurNotesFolderFilter = null;
    super.clearFilters();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(NOTE_FOLDER_FILTER, mCurNotesFolderFilter);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.removeItem(R.id.menu_make_due_today);
    menu.removeItem(R.id.menu_postpone_one_day);
    menu.removeItem(R.id.menu_postpone_one_week);
    menu.removeItem(R.id.menu_complete_task);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu,
      MenuInflater inflater) {
    menu.removeItem(R.id.menu_add_note);
    super.onCreateOptionsMenu(menu, inflater);
    MenuItem mi = menu.findItem(R.id.menu_filter);
    mi.setEnabled(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item.getItemId() == R.id.menu_sort) {
      AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
      d.setTitle(getString(R.string.sort_by));
      d.setItems(R.array.notesSortByArray,
          new DialogInterface.OnClickListener() {

            // which is the tapped index in notesSortByArray and is stored as the sort preference
            // read by onCreateLoader, so the array order must match cases 0, 1 and 2.
            public void onClick(DialogInterface dialog, int which) {

              SharedPreferences preferences =
                  PreferenceManager.getDefaultSharedPreferences(getActivity());

              SharedPreferences.Editor editor = preferences.edit();
              editor.putInt(KEY_PREFERENCE_NOTE_SORT, which);
              editor.apply();
              Context context = getActivity();
              context.getContentResolver().notifyChange(
                  new UriHelper(context).getContentUri("tasks"),
                  null);
            }
          });

      AlertDialog alert = d.create();
      alert.show();
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = true;
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The context-menu row id is the note's _id. It is passed as a string to deleteNote, or to the
    // details activity together with edit=true.
    String _id = String.valueOf(menuInfo.id);

    if (item.getItemId() == R.id.menu_delete_task) {
      Toodledo.deleteNote(getActivity(), _id);
    } else if (item.getItemId() == R.id.menu_edit_task) {
      Intent i = new Intent(getActivity(), getTaskDetailsActivityClass());
      i.putExtra("_id", _id);
      i.putExtra("edit", true);
      this.startActivity(i);
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
}
