// Small working replacement of the recurrence picker library, which no registry serves,
// with only the members the app calls.
// Lets the user pick a frequency, an interval and, for weekly rules, the days of the week, and
// hands back the RRULE text. It opens with the rule given as "bundle_event_rrule"; the other
// argument keys the app passes (start time, end selection disabled) need nothing here, since
// no end selection is offered.
package be.talnoto.calendar.recurrencepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public class RecurrencePickerDialog extends DialogFragment {

	public interface OnRecurrenceSetListener {
		void onRecurrenceSet(String rrule);
	}

	private static final String BUNDLE_RRULE = "bundle_event_rrule";

	private OnRecurrenceSetListener mListener;
	private EventRecurrence mRecurrence;
	private Spinner mFreqView;
	private EditText mIntervalView;
	private LinearLayout mDaysLayout;
	private final CheckBox[] mDayViews = new CheckBox[7];

	public void setOnRecurrenceSetListener(OnRecurrenceSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		mRecurrence = new EventRecurrence();
		String rrule = getArguments() == null ? null : getArguments().getString(BUNDLE_RRULE);
		if (rrule != null) {
			try {
				mRecurrence.parse(rrule);
			} catch (EventRecurrence.InvalidFormatException e) {
				// An unreadable rule opens the picker at its defaults.
				mRecurrence = new EventRecurrence();
			}
		}
		if (mRecurrence.mFreq < 0) {
			mRecurrence.mFreq = EventRecurrence.DAILY;
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		mFreqView = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, EventRecurrenceFormatter.SINGLE);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFreqView.setAdapter(adapter);
		mFreqView.setSelection(mRecurrence.mFreq);
		layout.addView(mFreqView);

		TextView intervalLabel = new TextView(context);
		intervalLabel.setText("Every (interval)");
		layout.addView(intervalLabel);
		mIntervalView = new EditText(context);
		mIntervalView.setInputType(InputType.TYPE_CLASS_NUMBER);
		mIntervalView.setText(String.valueOf(mRecurrence.mInterval));
		layout.addView(mIntervalView);

		mDaysLayout = new LinearLayout(context);
		mDaysLayout.setOrientation(LinearLayout.VERTICAL);
		for (int day = 0; day < mDayViews.length; day++) {
			mDayViews[day] = new CheckBox(context);
			mDayViews[day].setText(EventRecurrenceFormatter.DAY_NAMES[day]);
			mDaysLayout.addView(mDayViews[day]);
		}
		if (mRecurrence.mFreq == EventRecurrence.WEEKLY) {
			for (int day : mRecurrence.mByDay) {
				mDayViews[day].setChecked(true);
			}
		}
		layout.addView(mDaysLayout);
		mFreqView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mDaysLayout.setVisibility(position == EventRecurrence.WEEKLY ? View.VISIBLE
						: View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mDaysLayout.setVisibility(mRecurrence.mFreq == EventRecurrence.WEEKLY ? View.VISIBLE
				: View.GONE);

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);

		return new AlertDialog.Builder(context).setTitle("Repeat").setView(scrollView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onOk();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

	private void onOk() {
		int freq = mFreqView.getSelectedItemPosition();
		// Day parts only carry over while the frequency stays the same.
		if (freq != mRecurrence.mFreq) {
			mRecurrence.mByDay = new int[0];
			mRecurrence.mByDayNum = new int[0];
			mRecurrence.mByMonthDay = new int[0];
		}
		mRecurrence.mFreq = freq;
		try {
			mRecurrence.mInterval = Math.max(1,
					Integer.parseInt(mIntervalView.getText().toString()));
		} catch (NumberFormatException e) {
			mRecurrence.mInterval = 1;
		}
		if (freq == EventRecurrence.WEEKLY) {
			int count = 0;
			for (CheckBox dayView : mDayViews) {
				count += dayView.isChecked() ? 1 : 0;
			}
			mRecurrence.mByDay = new int[count];
			mRecurrence.mByDayNum = new int[count];
			count = 0;
			for (int day = 0; day < mDayViews.length; day++) {
				if (mDayViews[day].isChecked()) {
					mRecurrence.mByDay[count++] = day;
				}
			}
		}
		if (mListener != null) {
			mListener.onRecurrenceSet(mRecurrence.toString());
		}
	}
}
