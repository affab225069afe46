package miroza.todo.toodledo;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The part of Android's sync manager that Robolectric lacks: the sync status listeners and pending state. Named in
 * robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncManagerShadow extends ShadowContentResolver {

	static final List<SyncStatusObserver> sObservers = new ArrayList<SyncStatusObserver>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		sObservers.add(callback);
		return callback;
	}

	@Implementation
	protected static boolean isSyncPending(Account account, String authority) {
		return false;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		sObservers.remove(handle);
	}
}
