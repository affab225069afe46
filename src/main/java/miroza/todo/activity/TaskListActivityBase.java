/*
 * Hosts the task list screen: a drawer chooses how tasks are grouped (the navigation mode), and an
 * action-bar spinner lists the groups of that mode with their task counts, narrowing the list
 * through the subclass's filterTaskList. The mode, drawer position and spinner position are
 * restored from saved state on recreation, and otherwise read from default preferences, where
 * selectItem stores the mode and drawer position. onCreate also schedules a daily due-tasks alarm,
 * settles a default sync account and starts a full sync when no tasks are stored. Subclasses
 * supply the fragments, the drawer-to-mode mapping and the cursor of groups, which
 * getNavigationItemsArrayAdapter turns into spinner items. A content observer rebuilds the spinner
 * when groups or tasks change.
 */
package miroza.todo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import miroza.todo.R;
import miroza.todo.TodoToday;
import miroza.todo.preferences.SettingsActivity;
import miroza.todo.provider.UriHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Task clicks from the list fragment arrive through onTaskSelected and open the details activity
 * with the row id.
 */
public abstract class TaskListActivityBase extends SherlockFragmentActivity implements TaskListFragmentBase.OnTaskSelectedListener {
  protected static final String KEY_NAVIGATION_MODE = "navigation_mode";

  protected static final String KEY_NAVIGATION_ITEM_POSITION = "navigation_item_position";

  private static final String KEY_TASKLIST_FILTER = "tasklist_filter";

  /**
   * Preference key holding the account name that checkForActiveAccount keeps pointed at an account
   * with automatic sync enabled.
   */
  private static final String KEY_DEFAULT_ACCOUNT = "defaultAccount";
  private static final String TAG = "TaskListActivityBase";

  protected DrawerLayout mDrawerLayout;
  protected ListView mDrawerList;
  protected ActionBarDrawerToggle mDrawerToggle;

  public static enum NavigationMode {
    FOLDERS, CONTEXTS, DATE, PRIORITY, STATUS, LOCATIONS, GOALS, NOTES, NEXT_ACTIONS, INBOX, PROJECTS, FILES, TASKLISTS, ASSIGNEES, MILESTONES
  }

  /**
   * Index into getNavigationDrawerItems() and getNavigationDrawerItemsModes() for the current
   * mode; it also supplies the second label of every spinner item.
   */
  protected int mNavigationDrawerItemPosition = 0;
  /**
   * Spinner index, where 0 is always the synthetic all-items entry and cursor rows start at 1; it
   * is only carried in the instance state bundle, so a fresh launch starts at 0.
   */
  protected int mSelectedNavigationItemPos = 0;
  protected NavigationMode mNavigationMode;
  protected ContentObserver mNavigationItemChangedObserver;
  protected NavigationItemAdapter mNavigationItemsAdapter;
  protected TaskListFragmentBase mTaskListFragment;
  protected NewTaskBarFragmentBase mNewTaskBarFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved instance state wins over preferences, so a rotation keeps the spinner selection as
    // well as the mode.
    if (savedInstanceState != null) {
      mSelectedNavigationItemPos = savedInstanceState.containsKey(KEY_TASKLIST_FILTER) ? savedInstanceState.getInt(KEY_TASKLIST_FILTER) : mSelectedNavigationItemPos;
      mNavigationMode = (NavigationMode) (savedInstanceState.containsKey(KEY_NAVIGATION_MODE) ? savedInstanceState.getSerializable(KEY_NAVIGATION_MODE)
          : NavigationMode.FOLDERS);
      mNavigationDrawerItemPosition = savedInstanceState.containsKey(KEY_NAVIGATION_ITEM_POSITION) ? savedInstanceState.getInt(KEY_NAVIGATION_ITEM_POSITION)
          : mNavigationDrawerItemPosition;
    } else {
      SharedPreferences sharedPrefereneces = PreferenceManager.getDefaultSharedPreferences(this);
      // The mode is stored as its ordinal (written in selectItem), so an enum constant's position
      // must stay fixed; a stored 1, for example, reads back as CONTEXTS.
      mNavigationMode = NavigationMode.values()[sharedPrefereneces.getInt(KEY_NAVIGATION_MODE, getDefaultNavigationMode().ordinal())];
      mNavigationDrawerItemPosition = sharedPrefereneces.getInt(KEY_NAVIGATION_ITEM_POSITION, mNavigationDrawerItemPosition);
    }

    setContentView(R.layout.activity_root);

    FragmentManager fragmentManager = getSupportFragmentManager();
    // Only a fresh start adds the list fragment; after recreation the fragment manager has already
    // restored it, and adding it again would stack a second copy.
    if (savedInstanceState == null) {
      mTaskListFragment = getTaskListFragment();
      fragmentManager.beginTransaction().add(R.id.tasklist_fragment, mTaskListFragment).commit();
    } else {
      this.mTaskListFragment = (TaskListFragmentBase) fragmentManager.findFragmentById(R.id.tasklist_fragment);
    }
    // The new-task bar comes from the layout rather than a transaction, so it is found in both
    // branches.
    mNewTaskBarFragment = (NewTaskBarFragmentBase) fragmentManager.findFragmentById(R.id.newtaskbar_fragment);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.app_name);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    mDrawerList = (ListView) findViewById(R.id.left_drawer);
    mDrawerList.setAdapter(new NavigationDrawerMenuListAdapter(this, getNavigationDrawerItems(), getNavigationDrawerItemTypes()));
    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    final TaskListActivityBase base = this;
    // ActionBarDrawerToggle ties together the the proper interactions between
    // the sliding drawer and the action bar app icon
    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

      @Override
      public void onDrawerClosed(View view) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActivityCompat.invalidateOptionsMenu(base);
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ActivityCompat.invalidateOptionsMenu(base);
      }
    };
    mDrawerLayout.setDrawerListener(mDrawerToggle);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String notificationPrefs = prefs.getString("pref_notification_due_today", "update");
    // Any value other than "off", including the "update" default, keeps the due-today notification
    // scheduled.
    if (!"off".equals(notificationPrefs)) {
      Intent intent = new Intent(getApplicationContext(), getTasksDueNotificationClass());
      // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every launch, and
      // setRepeating with an equal PendingIntent replaces the earlier alarm, so repeated onCreate
      // calls keep one alarm.
      PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

      // Set the alarm to start at 00:01 of the next day
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.MINUTE, 1);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      // The time fields are zeroed before the day is added, so a launch at 14:30 gives 00:01
      // tomorrow, and even a launch at 00:00:30 still lands on tomorrow, never a moment already
      // past.
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.add(Calendar.DATE, 1);

      am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }

    checkForActiveAccount();
    checkForExistingTasks();

    // if intent has google search action, pass its extras on to the task list; a restored list
    // keeps the arguments it was given
    if (savedInstanceState == null && getIntent() != null && "com.google.android.gms.actions.SEARCH_ACTION".equals(getIntent().getAction())) {
      mTaskListFragment.setArguments(getIntent().getExtras());
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Task actions are hidden while the drawer covers the list.
    boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
    menu.findItem(R.id.search).setVisible(!drawerOpen);
    menu.findItem(R.id.menu_refresh).setVisible(!drawerOpen);
    menu.findItem(R.id.menu_sort).setVisible(!drawerOpen);
    menu.findItem(R.id.menu_filter).setVisible(!drawerOpen);
    menu.findItem(R.id.menu_add_task).setVisible(!drawerOpen);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    ListView listview = (ListView) findViewById(android.R.id.list);
    // Touches on the list go to the new-task bar fragment, which acts as the touch listener;
    // selectItem reattaches it whenever the list fragment is replaced.
    listview.setOnTouchListener(mNewTaskBarFragment);

    // Sync the toggle state after onRestoreInstanceState has occurred.
    this.mDrawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   * Rebuilds the spinner adapter for the current mode; it is called when the mode changes and from
   * the content observer.
   */
  protected void onPopulateNavigationList(ActionBar actionBar) {
    final Context themedContext = actionBar.getThemedContext();

    mNavigationItemsAdapter = getNavigationItemsArrayAdapter(themedContext);

    actionBar.setListNavigationCallbacks(mNavigationItemsAdapter, new ActionBar.OnNavigationListener() {
      @Override
      public boolean onNavigationItemSelected(int position, long itemId) {
        mSelectedNavigationItemPos = position;
        filterTaskList(position);

        return true;
      }
    });

    // The saved selection is only applied in list mode; while the drawer is open the bar is in
    // standard mode and the selection is left untouched.
    if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
      actionBar.setSelectedNavigationItem(mSelectedNavigationItemPos);
    }
  }

  protected abstract void filterTaskList(int position);

  protected abstract NavigationMode getDefaultNavigationMode();

  /**
   * Notes mode labels the synthetic first entry as all notes; every other mode uses all tasks.
   */
  protected String getNavigationAllItemsLabel() {
    String label;
    switch (mNavigationMode) {
      case NOTES:
        label = getString(R.string.all_notes);
        break;
      default:
        label = getString(R.string.all_tasks);
        break;
    }
    return label;
  }

  protected Class<?> getTaskDetailsActivityClass() {
    return TodoToday.getTaskDetailsActivityClass(this);
  }

  protected String[] getNavigationDrawerItems() {
    return getResources().getStringArray(R.array.navigationDrawerArray);
  }

  protected abstract NavigationMode[] getNavigationDrawerItemsModes();

  protected abstract int[] getNavigationDrawerItemTypes();

  /**
   * The synthetic all-items entry takes index 0 and cursor rows follow, so cursor row k becomes
   * spinner index k+1; for example, a cursor with two folders gives three entries. The cursor is
   * closed here after being copied into the list.
   */
  protected NavigationItemAdapter getNavigationItemsArrayAdapter(Context themedContext) {
    Cursor cursor = getNavigationItems(themedContext, mNavigationMode);

    ArrayList<NavigationItemAdapter.NavigationItem> navigationItems = new ArrayList<NavigationItemAdapter.NavigationItem>();

    // All items
    NavigationItemAdapter.NavigationItem any = new NavigationItemAdapter.NavigationItem();
    any.item1Name = getNavigationAllItemsLabel();
    any.item2Name = getNavigationDrawerItems()[mNavigationDrawerItemPosition];
    navigationItems.add(any);

    int position = 0;

    // position counts cursor rows from 0 and is what getNavigationItem receives, one less than the
    // spinner index the item ends up at.
    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext(), position++) {
      navigationItems.add(getNavigationItem(cursor, position));
    }
    cursor.close();

    NavigationItemAdapter arrayAdapter = new NavigationItemAdapter(themedContext, R.layout.navigation_spinner_item, R.id.item1, navigationItems);
    arrayAdapter.setDropDownViewResource(R.layout.navigation_spinner_dropdown_item);
    return arrayAdapter;
  }

  protected abstract Cursor getNavigationItems(Context themedContext, NavigationMode navigationMode);

  /**
   * Reads the name from column 1 and the count from column 2, matching the projection order of the
   * getNavigataionList and getDistinctNavigataionList queries (id, name, count).
   */
  protected NavigationItemAdapter.NavigationItem getNavigationItem(Cursor cursor, int position) {
    String navItemName = cursor.getString(1);
    Integer tasksCount = cursor.getInt(2);

    NavigationItemAdapter.NavigationItem item = new NavigationItemAdapter.NavigationItem();
    item.item1Name = navItemName;
    item.item2Name = getNavigationDrawerItems()[mNavigationDrawerItemPosition];
    item.count = tasksCount;
    return item;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // These three keys are exactly what onCreate reads back from the bundle.
    outState.putInt(KEY_TASKLIST_FILTER, mSelectedNavigationItemPos);
    outState.putSerializable(KEY_NAVIGATION_MODE, mNavigationMode);
    outState.putInt(KEY_NAVIGATION_ITEM_POSITION, mNavigationDrawerItemPosition);

    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.tasks_activity_options_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_export_db) {
      TodoToday.exportDB(this);
    } else if (item.getItemId() == R.id.menu_import_db) {
      TodoToday.importDB(this);
    } else if (item.getItemId() == android.R.id.home) {
      // The home button toggles the drawer instead of navigating up.
      if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
      } else {
        mDrawerLayout.openDrawer(Gravity.LEFT);
      }
    } else if (item.getItemId() == R.id.menu_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (item.getItemId() == R.id.menu_add_task) {
      // A new task starts in the details activity with no _id extra, unlike onTaskSelected.
      Intent intent = new Intent(this, getTaskDetailsActivityClass());
      setAddTaskExtras(intent);
      startActivity(intent);
    } else
      return super.onOptionsItemSelected(item);

    return true;
  }

  /**
   * Moves any text typed in the new-task bar into EXTRA_TEXT and clears the bar, then copies the
   * selected spinner item's extras (such as a group the new task should belong to) so the task is
   * created inside the current filter.
   */
  public void setAddTaskExtras(Intent intent) {
    if (!TextUtils.isEmpty(mNewTaskBarFragment.getTaskText())) {
      intent.putExtra(Intent.EXTRA_TEXT, mNewTaskBarFragment.getTaskText());
      mNewTaskBarFragment.clearTaskText();
    }

    int pos = getSupportActionBar().getSelectedNavigationIndex();
    NavigationItemAdapter.NavigationItem item = mNavigationItemsAdapter.getItemAtPosition(pos);
    if (item != null && item.extras != null)
      intent.putExtras(item.extras);
  }

  /**
   * With no account of the app's type, the authenticate activity is launched. A missing
   * default-account key marks the first launch, which turns on automatic sync for every such
   * account before the check below.
   */
  private void checkForActiveAccount() {
    try {
      AccountManager am = AccountManager.get(this);
      Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));

      if (accounts.length >= 1) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean isFirstLaunch = !prefs.contains(KEY_DEFAULT_ACCOUNT);
        List<String> accountNames = new ArrayList<String>();

        // Only accounts with automatic sync on are candidates; with accounts A (sync off) and B
        // (sync on) and a stored default of A, the default becomes B.
        for (Account account : accounts) {
          if (isFirstLaunch) {
            ContentResolver.setSyncAutomatically(account, getString(R.string.CONTENT_AUTHORITY), true);
          }
          if (ContentResolver.getSyncAutomatically(account, getString(R.string.CONTENT_AUTHORITY))) {
            accountNames.add(account.name);
          }
        }

        // check if default account is still active
        // otherwise select a new default account
        String currentDefault = prefs.getString(KEY_DEFAULT_ACCOUNT, null);
        if (TextUtils.isEmpty(currentDefault) || !accountNames.contains(currentDefault)) {
          // If no account has automatic sync enabled, the stored default is left as it is.
          if (accountNames.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DEFAULT_ACCOUNT, accountNames.get(0));
            editor.commit();
          }
        }
      } else {
        startAccountManagerActivity();
      }
    } catch (Exception e) {
    }
  }

  /**
   * An empty tasks table triggers an expedited, manual, full sync for every account of the app's
   * type; the extra keyed "full" is read by the sync side.
   */
  private void checkForExistingTasks() {
    Cursor cursor = getContentResolver().query(new UriHelper(this).getContentUri("tasks"), new String[] { "_id" }, null, null, null);
    AccountManager am = AccountManager.get(this);
    Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));

    Bundle extras = new Bundle();
    if (cursor.getCount() == 0) {
      extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      extras.putBoolean("full", true);
      for (Account account : accounts) {
        ContentResolver.requestSync(account, getString(R.string.CONTENT_AUTHORITY), extras);
      }
    }

    cursor.close();
  }

  private void startAccountManagerActivity() {
    Intent intent = new Intent(this, getAuthenticateActivityClass());
    startActivity(intent);
  }

  @Override
  public void onTaskSelected(int position, long _id) {
    Intent intent = new Intent(this, getTaskDetailsActivityClass());
    intent.putExtra("_id", String.valueOf(_id));
    startActivity(intent);
  }

  /**
   * The activity class name comes from a string resource, so it is resolved by reflection; the
   * method returns null if the class cannot be found.
   */
  private Class<?> getAuthenticateActivityClass() {
    Class<?> activityClass = null;
    try {
      activityClass = Class.forName(getString(R.string.AUTHENTICATE_ACTIVITY));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return activityClass;
  }

  @Override
  public void onBackPressed() {
    // While the new-task helper view is shown, Back only drops focus from the entry field and
    // leaves the activity open.
    final View helper = findViewById(R.id.newtaskhelper);
    if (helper != null && helper.isShown()) {
      mNewTaskBarFragment.clearNewTaskEntryFocus();
    } else
      super.onBackPressed();
  }

  /**
   * One observer instance is kept and registered on both URIs, including descendants, so a change
   * to either rebuilds the spinner, and the single unregister call in onPause removes both
   * registrations.
   */
  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  protected void registerNavigationListContentObserver(String navigationTable, String itemTable) {
    if (mNavigationItemChangedObserver == null) {
      mNavigationItemChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
          onPopulateNavigationList(getSupportActionBar());
          super.onChange(selfChange);
        }
      };
    }

    // Watch for item changes
    getContentResolver().registerContentObserver(new UriHelper(this).getContentUri(navigationTable), true, mNavigationItemChangedObserver);
    // Watch for changes to tasks, which affect task counts too
    getContentResolver().registerContentObserver(new UriHelper(this).getContentUri(itemTable), true, mNavigationItemChangedObserver);
    // The change is dispatched right after registration so the spinner is populated immediately
    // rather than waiting for the first data change; the URI-taking overload is only used where
    // the API level provides it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mNavigationItemChangedObserver.dispatchChange(true, new UriHelper(this).getContentUri(navigationTable));
    } else {
      mNavigationItemChangedObserver.dispatchChange(true);
    }
  }

  @Override
  protected void onPause() {
    if (mNavigationItemChangedObserver != null) {
      getContentResolver().unregisterContentObserver(mNavigationItemChangedObserver);
    }
    super.onPause();
  }

  /* The click listener for ListView in the navigation drawer */
  private class DrawerItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      selectItem(position);
    }
  }

  /**
   * A null entry in getNavigationDrawerItemsModes(), or choosing the current mode again, changes
   * nothing except closing the drawer.
   */
  private void selectItem(int position) {
    mDrawerList.setItemChecked(position, true);

    NavigationMode selectedMode = getNavigationDrawerItemsModes()[position];
    NavigationMode oldMode = mNavigationMode;
    if (selectedMode != null) {
      if (selectedMode != mNavigationMode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_NAVIGATION_MODE, selectedMode.ordinal());
        editor.putInt(KEY_NAVIGATION_ITEM_POSITION, position);
        editor.commit();

        // The fields are updated before getTaskListFragment and onPopulateNavigationList run, so
        // both see the new mode; the spinner resets to the all-items entry.
        this.mNavigationMode = selectedMode;
        this.mNavigationDrawerItemPosition = position;
        this.mSelectedNavigationItemPos = 0;

        // The list fragment is only swapped when moving into or out of notes mode; switching, say,
        // from FOLDERS to CONTEXTS keeps the fragment and just repopulates the spinner. The
        // non-short-circuit | evaluates both sides but gives the same result as ||.
        if (selectedMode == NavigationMode.NOTES | oldMode == NavigationMode.NOTES) {
          Fragment newFragment = getTaskListFragment();
          FragmentManager fragmentManager = getSupportFragmentManager();
          fragmentManager.beginTransaction().replace(R.id.tasklist_fragment, newFragment).commit();
          // Running the transaction immediately makes the new fragment's list view exist, so
          // findViewById below finds it to attach the touch listener.
          fragmentManager.executePendingTransactions();
          mTaskListFragment = (TaskListFragmentBase) newFragment;

          ListView listview = (ListView) findViewById(android.R.id.list);
          listview.setOnTouchListener(mNewTaskBarFragment);
        }
        onPopulateNavigationList(getSupportActionBar());
      }
    }

    mDrawerLayout.closeDrawer(mDrawerList);
  }

  protected abstract TaskListFragmentBase getTaskListFragment();

  protected abstract Class<?> getTasksDueNotificationClass();

  public abstract String getNavigationItemType();

  /**
   * Returns id, name, count and account columns, limited to groups whose count column is above
   * zero; the extra cols are not added to this projection.
   */
  public Cursor getNavigataionList(Context themedContext, String table, String idCol, String nameCol, String accountCol, String countCol, String... cols) {
    return getContentResolver().query(new UriHelper(themedContext).getContentUri(table), new String[] { idCol, nameCol, countCol, accountCol },
        countCol + " > 0", null, null);
  }

  public Cursor getNavigataionList(Context themedContext, String table, String idCol, String nameCol, String countCol, String... cols) {
    return getContentResolver().query(new UriHelper(themedContext).getContentUri(table), new String[] { idCol, nameCol, countCol }, countCol + " > 0", null, null);
  }

  /**
   * Columns are id, name and the sum of the count, followed by any extra cols; the selection
   * string carries a group by on idCol next to the count filter, so the sum totals counts per id.
   */
  public Cursor getDistinctNavigataionList(Context themedContext, String table, String idCol, String nameCol, String countCol, String... cols) {
    String[] columns = concat(new String[] { "distinct " + idCol, nameCol, "sum(" + countCol + ")" }, cols);
    return getContentResolver().query(new UriHelper(themedContext).getContentUri(table), columns, countCol + " > 0 ) group by (" + idCol, null, null);
  }

  /**
   * Index 0 returns the all-items entry.
   */
  public NavigationItemAdapter.NavigationItem getSelectedNavigationItem() {
    return mNavigationItemsAdapter.getItemAtPosition(mSelectedNavigationItemPos);
  }

  /**
   * Joins two arrays in order; ["a", "b"] and ["c"] give ["a", "b", "c"], and the result has the
   * first array's runtime type.
   */
  private static <T> T[] concat(T[] first, T[] second) {
    T[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }
}
