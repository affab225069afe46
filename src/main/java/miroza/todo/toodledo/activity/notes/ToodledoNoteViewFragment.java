/*
 * Shows one stored note. Its account, title, folder and dates go into text views, and its text
 * goes into a WebView as HTML. onCreateView inflates the layout, caches the views and takes the id
 * from the arguments. onLoadTaskData reads the note row, stores the text in mNoteText and fills
 * the views. It then builds the share intent, which reads the title view and mNoteText, so sharing
 * reflects whatever the last load put there. Of the task actions, only delete and edit do anything
 * here.
 */
package miroza.todo.toodledo.activity.notes;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import miroza.todo.activity.TaskDetailsActivityBase;
import miroza.todo.activity.TaskViewFragmentBase;
import miroza.todo.provider.UriHelper;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;

public class ToodledoNoteViewFragment extends TaskViewFragmentBase {
	/**
	 * onLoadTaskData looks these columns up by name, so their order is free, but every name it
	 * reads must appear here or getColumnIndex returns -1.
	 */
	static final String[] NOTE_DETAILS_PROJECTION = new String[] { "_id", "account_name", "note_id", "note_title", "note_text", "folder_name", "is_private", "modified_date", "added_date" };

	private TextView mAccountView;
	private TextView mNoteTitleView;
	private WebView mNoteWebView;
	private TextView mModifiedDateView;
	private TextView mAddedDateView;
	private TextView mFolderNameView;

	/**
	 * Starts as an empty string so setShareIntent and Html.fromHtml never receive null, even
	 * before a row loads; a null note_text column is also stored as "".
	 */
	private String mNoteText = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_note_view, container, false);
		onFindViews(v);
		// The fragment must be created with an arguments bundle holding "_id" as a string; without
		// arguments getArguments() returns null and this line throws.
		_id=getArguments().getString("_id");
		return v;
	}

	@Override
	protected View onFindViews(View v) {
		mAccountView = (TextView) v.findViewById(R.id.account);
		mNoteTitleView = (TextView) v.findViewById(R.id.title);
		mNoteWebView = (WebView) v.findViewById(R.id.webtext);
		mModifiedDateView = (TextView) v.findViewById(R.id.modified_date);
		mAddedDateView = (TextView) v.findViewById(R.id.added_date);
		mFolderNameView = (TextView) v.findViewById(R.id.folder_name);

		return v;
	}

	@Override
	protected void onLoadTaskData(String taskId) {
		Context c = getActivity();
		// getActivity() is null while the fragment is detached, and then nothing is queried or
		// shown.
		if (c != null) {
			UriHelper uriHelper = new UriHelper(c);
			Uri noteUri = uriHelper.getContentIdUri("notes", taskId);

			ContentResolver resolver = c.getContentResolver();
			Cursor noteCursor = resolver.query(noteUri, NOTE_DETAILS_PROJECTION, null, null, null);
			// When no row matches, the views keep their earlier contents and no share intent is
			// built, but the cursor is still closed below.
			if (noteCursor.moveToFirst()) {
				int noteIdCol = noteCursor.getColumnIndex("note_id");
				int noteTitleCol = noteCursor.getColumnIndex("note_title");
				int noteTextCol = noteCursor.getColumnIndex("note_text");
				int modifiedDateCol = noteCursor.getColumnIndex("modified_date");
				int addedDateCol = noteCursor.getColumnIndex("added_date");
				int accountCol = noteCursor.getColumnIndex("account_name");
				int folderCol = noteCursor.getColumnIndex("folder_name");

				noteCursor.getInt(noteIdCol);
				String accountName = noteCursor.getString(accountCol);
				String noteTitle = noteCursor.getString(noteTitleCol);
				mNoteText = noteCursor.isNull(noteTextCol) ? "" : noteCursor.getString(noteTextCol);
				String folderName = noteCursor.getString(folderCol);
				long addedDate = noteCursor.getLong(addedDateCol);
				long modifiedDate = noteCursor.getLong(modifiedDateCol);

				mAccountView.setText(accountName);
				mNoteTitleView.setText(noteTitle);
				mFolderNameView.setText(folderName);
				// The text is loaded as HTML, so newlines would collapse unless turned into tags;
				// for example "a\nb" is loaded as "a<br/>b".
				mNoteWebView.loadDataWithBaseURL(null, mNoteText.replace("\n", "<br/>"), "text/html", "utf-8", null);
				mNoteWebView.setBackgroundResource(0);
				WebSettings settings = mNoteWebView.getSettings();
				settings.setSerifFontFamily("sans-serif-light");
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				settings.setStandardFontFamily("sans-serif-light");
				settings.setSerifFontFamily("sans-serif-light");
				settings.setJavaScriptEnabled(false);
				settings.setGeolocationEnabled(false);
				mAddedDateView.setText(Toodledo.getMediumDateFormat(c, addedDate) + " " + Toodledo.getTimeFormat(c, addedDate));
				mModifiedDateView.setText(Toodledo.getMediumDateFormat(c, modifiedDate) + " " + Toodledo.getTimeFormat(c, modifiedDate));

				// Runs only after the title view and mNoteText hold the loaded note, because
				// setShareIntent reads both.
				setShareIntent();
			}
			noteCursor.close();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void setShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mNoteTitleView.getText());
		// EXTRA_TEXT gets plain text converted from the note's markup, while the raw markup goes
		// in EXTRA_HTML_TEXT only on API 16 and later, where that extra exists.
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mNoteText));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, mNoteText);
		}

		setShareIntent(shareIntent);
	}
	/**
	 * Notes have no completion, due date, postponing or separate note saving, so these task
	 * actions are left empty.
	 */
	@Override
	protected void completeTask(String task_id) {

	}

	@Override
	protected void setTaskDueToday(String task_id) {

	}

	@Override
	protected void postponeTask(String task_id, int i) {

	}
	@Override
	protected void deleteTask(String task_id){
		// Deletion is handed to the Toodledo helper with the id the base class passes in.
		Toodledo.deleteNote(getActivity(), task_id, true);
	}

	/**
	 * Passes the same arguments bundle, which still holds "_id", to the host activity so it can
	 * switch fragments; the cast throws if the host is not a TaskDetailsActivityBase.
	 */
	@Override
	protected void editTask(String task_id) {
		((TaskDetailsActivityBase)getActivity()).switchFragment(getArguments());
	}

	@Override
	protected void saveTaskNote(String note) {

	}
}
