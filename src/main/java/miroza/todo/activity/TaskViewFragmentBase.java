/*
 * Shows one task, identified by the "_id" argument, and passes its actions to abstract methods
 * that subclasses implement. onCreateView inflates the layout, lets the subclass find its views
 * and wires any action buttons found. While the fragment is resumed, a content observer on the
 * tasks URI calls onLoadTaskData on each change. A change is also dispatched on every resume, so
 * the data loads when the fragment first appears. Complete, postpone and due-today actions finish
 * the hosting activity after running, while edit and delete leave it open. Helper methods build
 * the note-editing dialog and the views for a single note.
 */
package miroza.todo.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import miroza.todo.R;
import miroza.todo.provider.UriHelper;

/**
 * Four buttons may be displayed: postpone by one day, one week, make due
 * today and complete. The same four functions can be accessed from the
 * action bar. Each button is only wired up if it is present in the layout.
 */

public abstract class TaskViewFragmentBase extends SherlockFragment {

    /**
     * Created on the first onResume and reused, then registered in onResume and unregistered in
     * onPause.
     */
    protected ContentObserver mTaskChangedObserver;
    /**
     * Read at click time by the listeners and menu handlers, so it is already set when they run
     * even though onCreateView assigns it after wiring them.
     */
    protected String _id = null;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setShareIntent(Intent) checks it.
     */
    protected ShareActionProvider mShareActionProvider;

    protected abstract void onLoadTaskData(String taskId);

    protected abstract void editTask(String taskId);

    protected abstract void deleteTask(String taskId);

    protected abstract View onFindViews(View view);

    protected abstract void setTaskDueToday(String taskId);

    /**
     * The int is a day count: buttons and menu items pass 1 or 7.
     */
    protected abstract void postponeTask(String taskId, int i);

    protected abstract void completeTask(String taskId);

    protected abstract void saveTaskNote(String note);

    /**
     * Called at the end of onCreateOptionsMenu after the provider is stored, so an implementation
     * can pass its intent to setShareIntent(Intent).
     */
    protected abstract void setShareIntent();

    /**
     * Each button is null when the layout has no view with its id.
     */
    protected Button mCompleteView;
    protected Button mPostponeOneDayView;
    protected Button mPostponeOneWeekView;
    protected Button mMakeDueTodayView;

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(
                mTaskChangedObserver);
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onResume() {
        if (mTaskChangedObserver == null) {
            // A Handler created on the main thread in onResume posts onChange to the UI thread, so
            // onLoadTaskData can update views.
            mTaskChangedObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onLoadTaskData(_id);
                    super.onChange(selfChange);
                }
            };
        }

        // Passing true for notifyForDescendants also reports changes to URIs under the tasks URI.
        Uri uri = new UriHelper(getActivity()).getContentUri("tasks");
        getActivity()
                .getContentResolver()
                .registerContentObserver(uri, true,
                        mTaskChangedObserver);

        // The two-argument dispatchChange exists only from Jelly Bean on. Either call runs
        // onChange, which loads the task on each resume, including changes made while paused.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mTaskChangedObserver.dispatchChange(true, uri);
        } else {
            mTaskChangedObserver.dispatchChange(true);
        }

        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here, because the fragment manager adds the returned view to
        // the container.
        View view = inflater.inflate(R.layout.fragment_task_view, container, false);
        mCompleteView = (Button) view.findViewById(R.id.menu_complete);
        mPostponeOneDayView = (Button) view.findViewById(R.id.postpone_one_day);
        mPostponeOneWeekView = (Button) view.findViewById(R.id.postpone_one_week);
        mMakeDueTodayView = (Button) view.findViewById(R.id.make_due_today);

        // Subclass views are found before the listeners are wired, and _id is read from the
        // arguments last.
        onFindViews(view);
        onInitializeViews();
        _id = getArguments().getString("_id");
        return view;

    }

    /**
     * Each click listener runs the action for the current _id and then finishes the hosting
     * activity.
     */
    protected void onInitializeViews() {
        if (mCompleteView != null) {
            mCompleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeTask(_id);
                    getActivity().finish();
                }
            });
        }

        if (mPostponeOneDayView != null) {
            mPostponeOneDayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postponeTask(_id, 1);
                    getActivity().finish();
                }
            });
        }

        if (mPostponeOneWeekView != null) {
            mPostponeOneWeekView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postponeTask(_id, 7);
                    getActivity().finish();
                }
            });
        }

        if (mMakeDueTodayView != null) {
            mMakeDueTodayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTaskDueToday(_id);
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu must contain menu_share, because its action provider is fetched next
        // without a null check on the item.
        inflater.inflate(R.menu.menu_edit_delete, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        setShareIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids return false so other handlers can process them, and edit and delete do
        // not close the activity.
        boolean result = true;
        if (item.getItemId() == R.id.menu_complete) {
            completeTask(_id);
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_make_due_today) {
            setTaskDueToday(_id);
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_postpone_one_day) {
            postponeTask(_id, 1);
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_postpone_one_week) {
            postponeTask(_id, 7);
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_edit) {
            editTask(_id);
        } else if (item.getItemId() == R.id.menu_delete) {
            deleteTask(_id);
        } else {
            result = false;
        }

        return result;
    }

    protected void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * The dialog's text field is prefilled with the given text. Save passes the edited text to
     * saveTaskNote and dismisses the dialog, while cancel closes it without saving.
     */
    protected void showAddTaskNotesDialog(String text) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.comment_dialog);
        dialog.setTitle(getString(R.string.add_note));

        final TextView commentView = (TextView) dialog
                .findViewById(R.id.comment);
        commentView.setText(text);
        Button saveBtn = (Button) dialog.findViewById(R.id.okay);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);

        // if button is clicked, close the custom dialog
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTaskNote(commentView.getText().toString());
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

    }

    /**
     * Builds one note row: an icon on the left and, beside it, a column with the note body above a
     * line that shows the name on the left and the date and time on the right.
     */
    protected LinearLayout renderCommentLayout(Context context,
                                               String addNote, long addedDate, String name) {
        // The date and time use the device's locale formats, joined with a space.
        String dateString = DateFormat.getMediumDateFormat(context).format(
                addedDate);
        String timeString = DateFormat.getTimeFormat(context).format(addedDate);

        // Padding is converted from dp to pixels, for example a density of 2.0 gives 8 px vertical
        // and 16 px horizontal.
        float scale = context.getResources().getDisplayMetrics().density;
        int verticalPadding = (int) (4.0f * scale * 1);
        int horizPadding = (int) (8.0f * scale * 1);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.TOP);

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(context.getResources().getDrawable(
                R.drawable.ic_indicator_note));
        icon.setPadding(0, verticalPadding, 0, 0);
        mainLayout.addView(icon);

        LinearLayout outerLayout = new LinearLayout(context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        // A weight of 1 lets the text column take the width left over after the icon.
        outerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        outerLayout
                .setPadding(horizPadding, 0, horizPadding, verticalPadding);

        TextView noteTextView = renderNoteBodyDetails(context, addNote);

        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));

        TextView dateNoteTextView = new TextView(context);
        dateNoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        dateNoteTextView.setText(dateString + " " + timeString);
        dateNoteTextView.setGravity(Gravity.RIGHT);
        dateNoteTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

        TextView nameNoteTextView = new TextView(context);
        nameNoteTextView.setText(name);
        nameNoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        nameNoteTextView.setGravity(Gravity.LEFT);
        nameNoteTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

        outerLayout.addView(noteTextView);

        bottomLayout.addView(nameNoteTextView);
        bottomLayout.addView(dateNoteTextView);
        outerLayout.addView(bottomLayout);

        mainLayout.addView(outerLayout);

        return mainLayout;
    }

    protected TextView renderNoteBodyDetails(Context context, String noteDetails) {
        TextView noteTextView = new TextView(context);
        // LinkLinkMovementMethod makes the spans added by fromHtml and Linkify respond to taps.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The note is parsed twice. The first pass turns entities into characters, and the second
        // renders the result as markup, so "&lt;b&gt;hi&lt;/b&gt;" shows a bold "hi".
        noteTextView.setText(Html.fromHtml(Html.fromHtml(noteDetails).toString()));

        noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses found
        // in the note text.
        Linkify.addLinks(noteTextView, Linkify.ALL);
        return noteTextView;
    }
}
