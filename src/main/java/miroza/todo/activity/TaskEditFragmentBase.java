/*
 * Base for the task edit screen. onCreateView inflates the layout and calls subclass hooks in a
 * fixed order: onCreateViews, onInitializeViews, then onLoadTaskData if the arguments carry "_id",
 * otherwise onInitializeNewTaskData. Save runs onSaveTask, then save and discard both close the
 * fragment, by popping the back stack when it has entries or else by finishing the activity.
 * Helpers fill spinners from content provider queries, select spinner entries, format dates and
 * choose the default account from preferences and AccountManager.
 */
package miroza.todo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.R;
import miroza.todo.provider.UriHelper;

import java.util.Map;

public abstract class TaskEditFragmentBase extends SherlockFragment {
	private static String TAG = "TaskEditFragmentBase";
	protected static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";

	
	protected String _id = null;
	
	protected Handler handler = new Handler();

	protected String mTaskId = null;
	protected boolean mEditMode = false;
	
	protected EditText mTaskNameView;
	protected Spinner mAccountView;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_task_edit, container, false);

		onCreateViews(view);

		// This is set after onCreateViews has run, so only onInitializeViews and the later hooks
		// see the value for these arguments.
		mEditMode = getArguments() != null && getArguments().containsKey("_id");
		
		//inflate the main elements
		onInitializeViews();
		
		if (mEditMode) {
			_id = getArguments().getString("_id");
		
			//load the data of the task with this record id
			onLoadTaskData(_id);
		} else {
			onInitializeNewTaskData();
		}
		// onInitializeNewTaskData has already run, so a name it filled in counts here and the
		// keyboard stays hidden.
		if (mEditMode || (mTaskNameView != null && mTaskNameView.getText().length() > 0)) {
		    // keep the keyboard hidden on load
		    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Enabling the options menu makes onCreateOptionsMenu add the save and discard items.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save_discard, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (item.getItemId() == R.id.menu_save) {
			onSaveTask();
			
			// Pops the fragment when switchFragment pushed it onto the back stack; otherwise this
			// fragment is the activity's own, so the activity is finished.
			if (fm.getBackStackEntryCount()>0) {
            	fm.popBackStack();
            } else {
            	getActivity().finish();
            }
			
			result = true;
		} else if (item.getItemId() == R.id.menu_discard) {
			if (fm.getBackStackEntryCount()>0) {
            	fm.popBackStack();
            } else {
            	getActivity().finish();
            }
	        
            result = true;
        } else {
            // home or others
            result = super.onOptionsItemSelected(item);
        }
		return result;
	}
	
	protected abstract void onCreateViews(View view);
	
	protected abstract void onInitializeViews();
	
	protected abstract void onInitializeNewTaskData();
	
	protected abstract void onLoadTaskData(String _id);
	
	protected abstract void onSaveTask();

	protected void populateSpinner(Spinner view, Map<Long, String> idMap, String objectNameColumn, String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		UriHelper uriHelper = new UriHelper(getActivity());
		
		//Release the cursor of the previous adapter
		if (view.getAdapter() != null) {
			((CursorAdapter)view.getAdapter()).getCursor().close();
		}
		// The query must return the id in column 0 and the name in column 1, and must include an
		// _id column, which CursorAdapter requires. idMap is only added to, never cleared. The
		// adapter keeps this cursor open until a later call or the subclass's onDestroy closes it.
		Cursor cursor = getActivity().getContentResolver().query(uriHelper.getContentUri(table), columns, selection, selectionArgs, sortOrder);

		// Rows are stored as id from column 0 to name from column 1. A repeated id overwrites the
		// earlier entry.
		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			idMap.put(cursor.getLong(0), cursor.getString(1));
		}
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, cursor, new String[] { objectNameColumn }, new int[] { android.R.id.text1 }, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
	}
	
	/**
	 * Same steps as populateSpinner, but each item uses a two-line layout that shows two columns.
	 * idMap still maps column 0 to column 1.
	 */
	protected void populateSpinner2(Spinner view, Map<Long, String> idMap, String objectNameColumn1, String objectNameColumn2, String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		UriHelper uriHelper = new UriHelper(getActivity());
		
		//Release the cursor of the previous adapter
		if (view.getAdapter() != null) {
			((CursorAdapter)view.getAdapter()).getCursor().close();
		}
		Cursor cursor = getActivity().getContentResolver().query(uriHelper.getContentUri(table), columns, selection, selectionArgs, sortOrder);

		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
			idMap.put(cursor.getLong(0), cursor.getString(1));
		}
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.account_spinner_item2, cursor, new String[] { objectNameColumn1, objectNameColumn2 }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		adapter.setDropDownViewResource(R.layout.account_spinner_item2);
		view.setAdapter(adapter);
	}
	
	/**
	 * objectId is compared with column 1, the value populateSpinner stores as the name. The loop
	 * does not stop at a match, so the last matching row wins. With no match, index stays -1 and
	 * is passed to setSelection unchanged.
	 */
	protected void setSpinnerSelection(Spinner view, String objectId) {
		if (view != null && view.getAdapter() != null) {
			Cursor cursor = ((CursorAdapter) view.getAdapter()).getCursor();
			
			int index = -1;
			for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
				if (cursor.getString(1).equals(objectId)) {
					index = cursor.getPosition();
				}
			}
			
			view.setSelection(index, true);
		} else {
			Log.w(TAG, "Spinner not initialized yet");
		}
	}
	
	protected String formatDate(long timeInMillis) {
        // Uses the activity's date format settings, so the result depends on the device locale.
        return DateFormat.getLongDateFormat(getActivity()).format(
        		timeInMillis);
    }
	
	protected String formatTime(long timeInMillis) {
        // getTimeFormat follows the user's 12-hour or 24-hour setting.
        return DateFormat.getTimeFormat(getActivity()).format(
        		timeInMillis);
    }
	
	/**
	 * Returns an account name. It keeps the saved name if an account of the app's type still has
	 * it. Otherwise it saves the first such account as the new default and returns that name, so
	 * saved "a" with accounts "b" and "c" stores and returns "b". With no accounts it finishes the
	 * activity and returns null, so callers must handle null.
	 */
	protected String getDefaultAccountId() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String defaultAccountName = settings.getString(KEY_DEFAULT_ACCOUNT, null);
		
		AccountManager am = AccountManager.get(getActivity());
		
		Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE)); 
		boolean hasAccounts = accounts.length > 0;
		
		for (Account account : accounts) {
			// When no default is saved, defaultAccountName is null, no name matches, and the loop
			// falls through to pick the first account.
			if (account.name.equals(defaultAccountName)) {
				return defaultAccountName;
			}
		}
		if (hasAccounts) {
			//Set default account in settings if not set to one of the existing accounts
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putString(KEY_DEFAULT_ACCOUNT, accounts[0].name);
			// commit writes the preference synchronously before the name is returned.
			settingsEditor.commit();
			
			defaultAccountName = accounts[0].name;
		} else {
			getActivity().finish();
			defaultAccountName = null;
		}
		
		return defaultAccountName;
	}
}
