/*
 * Edit form for a single note, used both to change an existing note and to create a new one.
 * onCreateView inflates the layout, finds the views, fills the account spinner, and then either
 * loads the note named by the "_id" argument or seeds a new note from arguments such as shared
 * subject and text. The chosen account and folder ids are kept in fields and in saved state.
 * Selecting an account reloads the folder spinner for that account and reselects the stored
 * folder. onSaveTask writes the form to the notes content provider, updating in edit mode and
 * inserting otherwise, and sets a sync state on the row.
 */
package miroza.todo.toodledo.activity.notes;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import miroza.todo.activity.TaskEditFragmentBase;
import miroza.todo.provider.SyncProviderBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;

import java.util.HashMap;
import java.util.Map;

public class ToodledoNoteEditFragment extends TaskEditFragmentBase {

  protected Spinner mFolderView;
  protected EditText mNoteTextView;

  /**
   * Keyed by spinner row id. Each map is handed to a populate helper, and later looked up with the
   * spinner's selected item id to get back the account or folder value.
   */
  private final Map<Long, String> mAccountIdMap = new HashMap<Long, String>();
  private final Map<Long, String> mFolderIdMap = new HashMap<Long, String>();

  /**
   * Saved in onSaveInstanceState and restored in onActivityCreated. That runs after onCreateView,
   * so restored values replace any set while loading or seeding. mSelectedFolderId is reapplied to
   * the folder spinner each time an account is selected.
   */
  private String mSelectedAccountId = "";
  private String mSelectedFolderId = "";

  /**
   * Columns queried by onLoadTaskData; only account_name, note_title, folder_id and note_text are
   * read there.
   */
  static final String[] NOTE_EDIT_PROJECTION = new String[]{
      "_id",
      "account_name",
      "note_id",
      "note_title",
      "note_text",
      "folder_id",
      "is_private",
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null) {
      mSelectedAccountId = savedInstanceState.getString("account_id");
      mSelectedFolderId = savedInstanceState.getString("folder_id");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("account_id", mSelectedAccountId);
    savedInstanceState.putString("folder_id", mSelectedFolderId);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_note_edit, container, false);
    onCreateViews(view);

    // Edit mode depends only on whether an "_id" argument is present. It must be set before
    // onInitializeViews, which enables or disables the account spinner based on it.
    mEditMode = (getArguments() == null) ? false
        : getArguments().containsKey("_id");

    onInitializeViews();

    if (mEditMode) {
      _id = getArguments().getString("_id");
      onLoadTaskData(_id);
    } else {
      onInitializeNewTaskData();
    }

    // Keep the keyboard hidden when there is already a note to show.
    if (mEditMode || mTaskNameView.getText().length() > 0) {
      getActivity().getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    return view;
  }

  @Override
  protected void onCreateViews(View view) {
    mAccountView = (Spinner) view.findViewById(R.id.edit_account);
    mTaskNameView = (EditText) view.findViewById(R.id.note_title);
    mFolderView = (Spinner) view.findViewById(R.id.folder);
    mNoteTextView = (EditText) view.findViewById(R.id.note_text);

  }

  @Override
  protected void onSaveTask() {
    ContentValues values = new ContentValues();
    // The account spinner's selected item is a cursor positioned on the chosen account row, and
    // account_name is read from that row.
    Cursor cursor = (Cursor) mAccountView.getSelectedItem();
    String accountName = cursor.getString(cursor.getColumnIndex("account_name"));

    values.put("account_name", accountName);
    values.put("note_title", mTaskNameView.getText().toString());
    values.put("note_text", mNoteTextView.getText().toString());
    // Looks up the folder spinner's selected row id in mFolderIdMap. If no entry matches, folderId
    // is null and null is stored.
    String folderId = mFolderIdMap.get(mFolderView.getSelectedItemId());
    values.put("folder_id", folderId);
    values.put("is_private", false);

    // An update stamps only modified_date and marks the row SYNC_STATE_UPDATED. An insert stamps
    // added_date and modified_date with the same time value and marks the row SYNC_STATE_NEW.
    if (mEditMode) {
      Uri uri = new UriHelper(getActivity()).getContentIdUri("notes", _id);
      values.put("modified_date", System.currentTimeMillis());
      values.put("sync_state", SyncProviderBase.SYNC_STATE_UPDATED);
      getActivity().getContentResolver().update(uri, values, null, null);
    } else {
      Uri uri = new UriHelper(getActivity()).getContentIdUriBase("notes");
      long now = System.currentTimeMillis();
      values.put("added_date", now);
      values.put("modified_date", now);
      values.put("sync_state", SyncProviderBase.SYNC_STATE_NEW);
      values.put("account_name", accountName);
      getActivity().getContentResolver().insert(uri, values);
    }
  }

  @Override
  protected void onLoadTaskData(String taskId) {
    Uri uri = new UriHelper(getActivity()).getContentIdUri("notes", taskId);

    Cursor cursor = getActivity().getContentResolver().query(uri, NOTE_EDIT_PROJECTION, null, null, null);

    // If no row matches, the form stays empty. The loaded folder id is not applied here; it is
    // applied when the account spinner's selection listener fires and repopulates the folders.
    if (cursor.moveToFirst()) {
      mSelectedAccountId = cursor.getString(cursor.getColumnIndex("account_name"));
      String noteTitle = cursor.getString(cursor.getColumnIndex("note_title"));
      mSelectedFolderId = cursor.getString(cursor.getColumnIndex("folder_id"));
      String noteText = cursor.getString(cursor.getColumnIndex("note_text"));

      setSpinnerSelection(mAccountView, mSelectedAccountId);
      mTaskNameView.setText(noteTitle);
      mNoteTextView.setText(noteText);
    }

    cursor.close();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  protected void onInitializeNewTaskData() {

    // The account comes from the "account_name" argument when present, otherwise from
    // getDefaultAccountId. The folder is taken only from arguments.
    boolean haveAccountId = false;

    if (getArguments() != null) {
      if (getArguments().containsKey("account_name")) {
        mSelectedAccountId = getArguments().getString("account_name");
        setSpinnerSelection(mAccountView, mSelectedAccountId);
        haveAccountId = true;
      }
      if (getArguments().containsKey("folder_id")) {
        mSelectedFolderId = getArguments().getString("folder_id");
      }
    }

    if (!haveAccountId) {
      mSelectedAccountId = getDefaultAccountId();
      setSpinnerSelection(mAccountView, mSelectedAccountId);
    }

    String taskStr = null;
    String noteStr = null;

    // The title prefers EXTRA_SUBJECT over EXTRA_TEXT. The body prefers EXTRA_HTML_TEXT on Jelly
    // Bean and later, otherwise EXTRA_TEXT. A share that carries only EXTRA_TEXT therefore puts
    // the same text in both title and body.
    if (getArguments() != null) {
      if (getArguments().containsKey(Intent.EXTRA_SUBJECT)) {
        taskStr = getArguments().getString(Intent.EXTRA_SUBJECT);
      } else if (getArguments().containsKey(Intent.EXTRA_TEXT)) {
        taskStr = getArguments().getString(Intent.EXTRA_TEXT);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
          getArguments().containsKey(Intent.EXTRA_HTML_TEXT)) {
        noteStr = getArguments().getString(Intent.EXTRA_HTML_TEXT);
      } else if (getArguments().containsKey(Intent.EXTRA_TEXT)) {
        noteStr = getArguments().getString(Intent.EXTRA_TEXT);
      }
    }

    if (taskStr != null) {
      mTaskNameView.setText(taskStr);
    }
    if (noteStr != null) {
      mNoteTextView.setText(noteStr);
    }
  }

  @Override
  public void onDestroy() {
    // The spinners' adapters hold their cursors until here. If the folder spinner has no adapter
    // or cursor, the NullPointerException is swallowed so super.onDestroy still runs.
    try {
      ((CursorAdapter) mAccountView.getAdapter()).getCursor().close();
      ((CursorAdapter) mFolderView.getAdapter()).getCursor().close();
    } catch (NullPointerException e) {
//Empty
    }
    super.onDestroy();
  }

  @Override
  protected void onInitializeViews() {
    populateAccountSpinner();
    // Each account selection reloads the folders for that account and then reselects
    // mSelectedFolderId, so a preset or loaded folder shows only once the account is known.
    mAccountView.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {

          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSelectedAccountId = mAccountIdMap.get(id);
            populateFolderSpinner(mSelectedAccountId);
            if (mSelectedFolderId != null) {
              setSpinnerSelection(mFolderView, mSelectedFolderId);
            }
          }

          public void onNothingSelected(AdapterView<?> arg0) {
//Empty
          }
        }
    );

    // Do not change the account in edit mode...
    mAccountView.setEnabled(!mEditMode);

    // Hide the account view if only one account.
    boolean multiAccounts = (mAccountView.getAdapter().getCount() > 1);
    // With a single account, the spinner is made invisible and its parent's height is set to 0, so
    // the row takes no space. With more than one account, the parent wraps its content.
    mAccountView.setVisibility(multiAccounts ? View.VISIBLE : View.INVISIBLE);
    ((LinearLayout) mAccountView.getParent()).setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            multiAccounts ? LinearLayout.LayoutParams.WRAP_CONTENT : 0));
  }

  /**
   * Fills the folder spinner through populateSpinner from the folders table, restricted to the
   * given account and to archived = 0. It passes mFolderIdMap to be filled and uses folder_name as
   * the label column.
   */
  private void populateFolderSpinner(final String account) {
    populateSpinner(
        mFolderView,
        mFolderIdMap,
        "folder_name",
        "folders",
        new String[]{
            "_id",
            "folder_id",
            "folder_name",
        },
        "account_name = ? and archived = 0",
        new String[]{account},
        null
    );
  }

  /**
   * Fills the account spinner through populateSpinner2 from every row of the accounts table, since
   * no selection is given. It passes account_name, alias and mAccountIdMap.
   */
  private void populateAccountSpinner() {
    populateSpinner2(
        mAccountView,
        mAccountIdMap,
        "account_name",
        "alias",
        "accounts",
        new String[]{
            "_id",
            "account_name",
            "alias",
        },
        null,
        null,
        null
    );
  }
}
