/*
 * Base fragment for a bar where the user types a new task. Text goes to the subclass's
 * submitNewTask when the editor action fires or the return button is pressed, and the field is
 * then cleared and unfocused. Voice recognition results, picker choices and picked dates are
 * appended to the field as space-separated tokens. Each onResume enables entry only when an
 * account of the app's type exists.
 */
package miroza.todo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import miroza.todo.R;
import miroza.todo.TodoToday;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class NewTaskBarFragmentBase extends Fragment implements View.OnTouchListener {
	
	protected EditText mNewTaskView;
	protected ImageView mReturnButtonView;
	protected ImageView mSpeakButtonView;
	protected View mNewTaskHelperView;
	
	protected static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";
	/**
	 * Matched in onActivityResult to pick out the speech recognizer's reply.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	public NewTaskBarFragmentBase() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.newtaskbar, container, false);
		mNewTaskView = (EditText)view.findViewById(R.id.newtask);
		mReturnButtonView = (ImageView)view.findViewById(R.id.return_button);
		mSpeakButtonView = (ImageView)view.findViewById(R.id.btn_speak_task);
		
		mNewTaskView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus shows the return button and helper row. On blur the button becomes
				// INVISIBLE and keeps its space, while the helper row becomes GONE and collapses.
				mReturnButtonView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				mNewTaskHelperView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
		mNewTaskView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Reacts only to a key-down reported with action id 0. It then clears the field
				// and drops focus even when nothing was submitted.
				if ( (actionId == KeyEvent.KEYCODE_UNKNOWN) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					String taskStr = mNewTaskView.getText().toString();
					if ( !TextUtils.isEmpty(taskStr) )
						submitNewTask(taskStr);
					mNewTaskView.setText("");
					clearNewTaskEntryFocus();
					handled = true;
				}
				return handled;
			}
		});
		mReturnButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String taskStr = mNewTaskView.getText().toString();
				// The keyboard is hidden only after a real submission, but empty input still
				// clears the field and drops focus.
				if ( !TextUtils.isEmpty(taskStr) ) {
					submitNewTask(taskStr);
					TodoToday.hideSoftKeyboard(getActivity(), mNewTaskView);
				}
				mNewTaskView.setText("");
				clearNewTaskEntryFocus();
			}
		});
        if ( isSpeechRecognitionActivityPresented(getActivity()) ) {
			mSpeakButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					speakNewTask();
				}
			});
        }
        else {
        	// no speech recognizer available: hide the button and pad the entry instead
        	mSpeakButtonView.setVisibility(View.GONE);
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 8dp to pixels with rounding. Density 2.0 gives 16.5 truncated to 16, and
            // density 1.5 gives 12.5, which becomes 12.
            int pad8dp = (int) (8 * scale + 0.5f);
        	mNewTaskView.setPadding(pad8dp, 0, 0, 0);
        }
		// Assigned after the focus listener is registered, but that listener only runs on a later
		// focus change, so it sees this value.
		mNewTaskHelperView = view.findViewById(R.id.newtaskhelper);
		mNewTaskHelperView.setVisibility(View.GONE);
		return view;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch ( requestCode ) {
        case VOICE_RECOGNITION_REQUEST_CODE:
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // A separating space is added only if the existing text does not already end in
                // one. For example, "buy" plus a match "milk" becomes "buy milk ".
                if ( mNewTaskView.getText().length() > 0 ) {
                	if ( mNewTaskView.getText().charAt(mNewTaskView.length() - 1) != ' ' )
                		mNewTaskView.append(" ");
                }
                // Only the first match is used, and the request asks for a single result anyway.
                mNewTaskView.append(matches.get(0));
                mNewTaskView.append(" ");
                mNewTaskView.requestFocus();
            }
            break;
        }
        // Every request code is passed on to the superclass, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
		
	}

	private void speakNewTask() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_task));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	protected abstract void submitNewTask(String taskStr);

	/**
	 * Clears the focus from the new task entry.
	 */
	protected void clearNewTaskEntryFocus() {
		mNewTaskView.clearFocus();
	}
	
	//
	// OnTouchListener methods
	//
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// hide the soft keyboard
		TodoToday.hideSoftKeyboard(getActivity(), v);
		// give up any focus we may have acquired
		clearNewTaskEntryFocus();
		// default - don't consume touch
		return false;
	}	
	
	public String getTaskText() {
		// Null before onCreateView has built the entry field.
		return (mNewTaskView != null) ? mNewTaskView.getText().toString() : null;
	}
	
	public void clearTaskText() {
		if ( mNewTaskView != null )
			mNewTaskView.setText("");
	}
	
	public void onResume() {
		super.onResume();
		// Checked on every resume, so adding or removing accounts while away takes effect on
		// return. The return button is not affected.
		AccountManager am = AccountManager.get(getActivity());
		Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
		boolean enableUI = (accounts.length > 0);
		mNewTaskView.setEnabled(enableUI);
		mSpeakButtonView.setEnabled(enableUI);
	}
	
	protected void showNewTaskHelperSelection(CharSequence title, CharSequence items[],
			CharSequence values[], final String prefix, final String postfix) {
		// create selection dialog...
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        if ( mNewTaskView.getText().length() > 0 ) {
		        	if ( ' ' != mNewTaskView.getText().toString().charAt(mNewTaskView.length() - 1) )
		        		mNewTaskView.append(" ");
		        }
	            mNewTaskView.append(prefix);
            	mNewTaskView.append(values[item].toString().replace(' ', '_'));
            	mNewTaskView.append(postfix);
            	mNewTaskView.append(" ");
		    }
		});
		builder.setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void showNewTaskHelperSelection(CharSequence title, CharSequence items[],
			final String prefix) {
		// Labels double as the inserted values, and no postfix is used.
		showNewTaskHelperSelection(title, items, items, prefix, "");
	}

	protected void showNewTaskHelperSelection(CharSequence title, CharSequence items[], CharSequence[] values) {
		showNewTaskHelperSelection(title, items, values, "", "");
	}
	
	protected void showDateHelperSelection(final String prefix)
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// The picker opens on the current date.
		final Calendar date = Calendar.getInstance();
		DatePickerDialog dp = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
				// Month arrives zero-based, so it gets +1, and nothing is zero-padded: monthOfYear
				// 2 and day 5 give "-3-5". Spaces are added on both sides regardless of the
				// existing text.
				mNewTaskView.append(" " + prefix + year +"-"+ (monthOfYear+1) +"-"+ dayOfMonth +" ");
			}
		}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), false);
		TodoToday.setFirstDayOfWeek(getActivity(), dp);
		dp.show(ft, "dialog");
	}
	
	private static boolean isSpeechRecognitionActivityPresented(Activity callerActivity) {
	    try {
	        PackageManager pm = callerActivity.getPackageManager();
	        List<ResolveInfo> activities = pm.queryIntentActivities(
	                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        // True when at least one activity handles the speech intent. Any exception from the
	        // package query counts as none.
	        if (activities.size() == 0) 
	            return false;  
	        else
	            return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * If {@code value} is null, return {@code defaultValue}, else
	 * return {@code value}.
	 *
	 * @param value The value to test
	 * @param defaultValue The value to return if {@code value} is null.  This value can be null.
	 * @return {@code value} if non-null, {@code defaultValue} if {@code value} is.
	 */
	public static <T> T nvl(T value, T defaultValue) {
	    return (value != null) ? value : defaultValue;
	}
	
}
