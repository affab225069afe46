/*
 * Shows a list of tasks from a cursor that a subclass supplies, and reloads it through loader 0
 * whenever the search filter, the account filter, the sort choice or the resumed state changes.
 * The subclass provides the adapter through getTaskCursorAdapter, and, because this class is
 * abstract and does not define onCreateLoader, it also builds the loader that reads
 * mCurSearchFilter, mCurAccountFilter and mDaysAtTop. While the fragment is resumed, a sync status
 * listener tracks whether any account of the app's type is syncing. That state decides whether the
 * refresh item shows a spinner and whether an empty list stays hidden. Task clicks are forwarded
 * to the hosting activity through OnTaskSelectedListener.
 */
package miroza.todo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import miroza.todo.R;
import miroza.todo.TodoToday;
import miroza.todo.provider.UriHelper;

public abstract class TaskListFragmentBase extends SherlockListFragment implements
        SyncStatusObserver,
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener,
        NavigationFilterFragment {
    /**
     * Bundle key under which the search filter is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_SEARCH_FILTER = "search_filter";
    /**
     * Preference key holding the number of days as a string, which onResume parses with
     * Integer.valueOf.
     */
    private static final String KEY_PREFERENCE_DAYS_AT_TOP = "pref_days_at_top";
    /**
     * Preference key that stores the index of the item picked in the sort dialog.
     */
    private static final String KEY_PREFERENCE_SORT = "sort";
    private static final String KEY_ACCOUNT_FILTER = "account_filter";
    private MenuItem mSearchMenu;
    private MenuItem mRefreshMenu;
    protected Class<?> getTaskDetailsActivityClass() {
        return TodoToday.getTaskDetailsActivityClass(getActivity());
    }

    /**
     * Row count of the last cursor delivered to onLoadFinished, which updateSyncProgress reads to
     * decide whether to hide an empty list.
     */
    private int mTaskCount = 0;
    /**
     * Set only on the UI thread inside updateSyncProgress, and read by onLoadFinished when
     * deciding list visibility.
     */
    private boolean mSyncActive = false;

    protected String mCurSearchFilter;
    protected String mCurAccountFilter;
    /**
     * Held in milliseconds, not days, and recomputed from preferences on every onResume.
     */
    protected long mDaysAtTop;
    /**
     * Handle returned by addStatusChangeListener in onResume, needed to unregister the same
     * listener in onPause.
     */
    private Object mContentProviderHandle;
    CursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // containsKey is checked because a null value is saved when no filter was active, and a
        // missing key also means no filter.
        if (savedInstanceState != null) {
            mCurSearchFilter = savedInstanceState.containsKey(KEY_SEARCH_FILTER) ? savedInstanceState.getString(KEY_SEARCH_FILTER) : null;
            mCurAccountFilter = savedInstanceState.containsKey(KEY_ACCOUNT_FILTER) ? savedInstanceState.getString(KEY_ACCOUNT_FILTER) : null;
        }

        // The adapter is created once per fragment creation, before any loader runs, so
        // onLoadFinished and onLoaderReset can always swap into it.
        mAdapter = getTaskCursorAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        registerForContextMenu(getListView());

        // The loader is restarted here, and the list stays hidden with a progress view until
        // onLoadFinished decides what to show.
        refreshList();
        setListShown(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // OnTaskSelectedListener.
        mTaskSelectedListener = (OnTaskSelectedListener) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so sync callbacks stop while the fragment is
        // not in the foreground.
        ContentResolver.removeStatusChangeListener(mContentProviderHandle);

    }

    @Override
    public void onResume() {

        super.onResume();

        // A non-numeric preference value makes Integer.valueOf throw NumberFormatException, and
        // the default "6" is used when the key is absent.
        int tmpDaysAtTop = Integer.valueOf(PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString(
                        KEY_PREFERENCE_DAYS_AT_TOP, "6"));

        // The day count is turned into milliseconds, for example 6 days gives 6 × 86,400,000 =
        // 518,400,000 ms.
        mDaysAtTop = tmpDaysAtTop * 24 * 60 * 60 * 1000L;

        mContentProviderHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);

        // The spinner and list state are synced right away, because the listener only fires on
        // later changes.
        updateSyncProgress(isSyncActive());
        refreshList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.tasks_fragment_context_menu, menu);

        // Each action is dropped when its resource flag is false, so builds can turn features off
        // without editing the menu file.
        if (!getResources().getBoolean(R.bool.supports_postpone))
            menu.removeItem(R.id.menu_postpone_one_day);
        if (!getResources().getBoolean(R.bool.supports_postpone))
            menu.removeItem(R.id.menu_postpone_one_week);

        if (!getResources().getBoolean(R.bool.supports_postpone))
            menu.removeItem(R.id.menu_make_due_today);

        if (!getResources().getBoolean(R.bool.supports_delete))
            menu.removeItem(R.id.menu_delete_task);

        if (!getResources().getBoolean(R.bool.supports_edittask))
            menu.removeItem(R.id.menu_edit_task);

        // A row whose due-date text is empty has no due date, so the one-day and one-week postpone
        // items are disabled for it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TextView tv = (TextView) info.targetView.findViewById(R.id.task_due_date);
        if (tv != null) {
            if (TextUtils.isEmpty(tv.getText())) {
                menu.findItem(R.id.menu_postpone_one_day).setEnabled(false);
                menu.findItem(R.id.menu_postpone_one_week).setEnabled(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items from any earlier inflation are removed first, so repeated calls to
        // onCreateOptionsMenu do not add duplicate entries.
        menu.removeItem(R.id.search);
        menu.removeItem(R.id.menu_refresh);
        menu.removeItem(R.id.menu_add_task);
        menu.removeItem(R.id.menu_sort);
        menu.removeItem(R.id.menu_filter);
        menu.removeItem(R.id.menu_settings);
        inflater.inflate(R.menu.search, menu);

        mSearchMenu = menu.findItem(R.id.search);
        SearchView sv = (SearchView) menu.findItem(R.id.search).getActionView();
        sv.setOnQueryTextListener(this);

        // Make sure we clear the filter text when we collapse the search bar
        mSearchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            // Collapsing clears the filter and reloads through onQueryTextChange(null), which also
            // turns an empty query into null.
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mCurSearchFilter = null;
                onQueryTextChange(null);
                return true;
            }
        });

        // A query passed in the arguments is applied once: the search bar opens, the query is
        // submitted, and the key is removed so a later menu rebuild does not apply it again.
        if (getArguments() != null && getArguments().containsKey(SearchManager.QUERY)) {
            mSearchMenu.expandActionView();
            mCurSearchFilter = getArguments().getString(SearchManager.QUERY);
            sv.setQuery(mCurSearchFilter, true);
            getArguments().remove(SearchManager.QUERY);
        }

        inflater.inflate(R.menu.tasks_fragment_options_menu, menu);
        mRefreshMenu = menu.findItem(R.id.menu_refresh);
        // The filter and sort items stay in the menu but are hidden when their resource flags are
        // false.
        menu.findItem(R.id.menu_filter).setVisible(
                getResources().getBoolean(R.bool.supports_filter));

        menu.findItem(R.id.menu_sort).setVisible(
                getResources().getBoolean(R.bool.supports_sort));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // An expedited manual sync is requested for each account of the app's type, so nothing is
        // requested when no such account exists.
        if (item.getItemId() == R.id.menu_refresh) {
            Bundle b = new Bundle();
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            b.putBoolean("full", true);
            String authority = getActivity().getString(R.string.CONTENT_AUTHORITY);
            AccountManager mAccountManager = AccountManager.get(getActivity());
            Account[] accounts = mAccountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
            for (Account account : accounts) {
                ContentResolver.requestSync(account, authority, b);
            }
        } else if (item.getItemId() == R.id.menu_sort) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.sort_by));
            // The sort choice is stored as the position of the clicked entry in sortByArray, and a
            // notifyChange on the tasks URI tells observers of that URI that the data changed.
            builder.setItems(R.array.sortByArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(KEY_PREFERENCE_SORT, which);
                    editor.apply();
                    Context context = TaskListFragmentBase.this.getActivity();
                    context.getContentResolver().notifyChange(new UriHelper(context).getContentUri("tasks"), null);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        if (null != mTaskSelectedListener) {
            mTaskSelectedListener.onTaskSelected(position, id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both filters are saved even when null and are restored in onCreate.
        outState.putString(KEY_SEARCH_FILTER, mCurSearchFilter);
        outState.putString(KEY_ACCOUNT_FILTER, mCurAccountFilter);
    }

    /**
     * We need to make sure we implement onLoaderReset so that the adapter is
     * informed if the underlining contents has changed.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Hands the new cursor to the adapter and then decides visibility, so an empty result stays
     * hidden while a sync may still bring tasks.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        mTaskCount = data.getCount();

        // With zero tasks the empty text is set, and the list is shown only if no sync is running.
        if (mTaskCount == 0) {
            setEmptyText(getString(R.string.no_tasks_to_display));
            setListShown(!mSyncActive);
        }

        // The list should now be shown, unless it is empty while a sync runs.
        if (isResumed()) {
            // For example, a count of 0 with a sync active gives false, which keeps the progress
            // view, and any positive count shows the list.
            setListShown(mTaskCount > 0 || !mSyncActive);
        } else {
            setListShownNoAnimation(mTaskCount > 0 || !mSyncActive);
        }
    }

    /**
     * Returns true if at least one account of the app's type has an active sync for the content
     * authority, and false when no such account exists.
     */
    private boolean isSyncActive() {
        boolean syncActive = false;
        boolean syncPending = false;

        AccountManager accountManager = AccountManager.get(getActivity());
        Account[] accounts = accountManager.getAccountsByType(getActivity().getString(R.string.ACCOUNT_TYPE));
        String providerName = getActivity().getString(R.string.CONTENT_AUTHORITY);

        for (Account account : accounts) {
            // Once one account reports an active sync the flag stays true for the remaining
            // accounts.
            if (syncActive || ContentResolver.isSyncActive(account, providerName)) {
                syncActive = true;
            }
            if (syncPending || ContentResolver.isSyncPending(account, providerName)) {
                syncPending = true;
            }
        }

        return syncActive;
    }

    public void onStatusChanged(int which) {
        // Re-checks every account rather than reading the which argument.
        updateSyncProgress(isSyncActive());
    }

    /**
     * The work is posted with runOnUiThread, so it does not matter which thread the status
     * callback arrives on.
     */
    private void updateSyncProgress(final boolean isSyncing) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSyncActive = isSyncing;
                if (isSyncing) {
                    // mRefreshMenu is null until onCreateOptionsMenu has run, so the spinner is
                    // skipped before the menu exists.
                    if (mRefreshMenu != null) {
                        mRefreshMenu.setActionView(R.layout.actionbar_indeterminate_progress);
                    }

                    // An empty list is hidden while syncing so the progress view shows instead of
                    // the empty text.
                    if (mTaskCount == 0) {
                        setListShownNoAnimation(false);
                    }
                } else {
                    if (mRefreshMenu != null) {
                        mRefreshMenu.setActionView(null);
                    }
                    // When the sync ends the list is always shown, either with tasks or with the
                    // empty text.
                    setListShownNoAnimation(true);
                }
            }

        });
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Search View OnQueryTextListener callback methods
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query is stored as null, so a blank search and no search give the same filter.
        mCurSearchFilter = TextUtils.isEmpty(newText) ? null : newText;
        refreshList();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, because filtering already happens on every text change.
        return true;
    }

    private void setSearchViewText(SearchView sv, String newText) {
        // Looks up the SearchView's inner text field by the framework resource name.
        int searchTextViewId = sv.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        TextView searchEditText = (TextView) sv
                .findViewById(searchTextViewId);
        searchEditText.setText(newText);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // NavigationFilterFragment Interface
    // ///////////////////////////////////////////////////////////////////////////

    public void setAccountFilter(String accountName) {
        // Sets the account filter and reloads right away.
        mCurAccountFilter = accountName;
        refreshList();
    }

    public void clearFilters() {
        // Clears the account filter without reloading, so the change takes effect on the next
        // refreshList.
        mCurAccountFilter = null;
    }

    public void refreshList() {
        // restartLoader discards the current loader 0 and calls onCreateLoader again, so the
        // current filters are read.
        getLoaderManager().restartLoader(0, null, this);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Class level interfaces, constants, and members
    // ///////////////////////////////////////////////////////////////////////////

    // Container Activity must implement this interface
    public interface OnTaskSelectedListener {
        /**
         * Receives the list position and row id passed from onListItemClick.
         */
        public void onTaskSelected(int position, long id);
    }

    /**
     * Set from onAttach or setOnTaskSelectedListener, and checked for null before use in
     * onListItemClick.
     */
    OnTaskSelectedListener mTaskSelectedListener = null;

    public void setOnTaskSelectedListener(OnTaskSelectedListener listener) {
        mTaskSelectedListener = listener;
    }

    /**
     * Called once in onCreate, and the returned adapter backs the list for the fragment's
     * lifetime.
     */
    protected abstract CursorAdapter getTaskCursorAdapter(Context context);

}
