package miroza.todo.toodledo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miroza.todo.toodledo.sync.ToodledoSyncAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The part of Android's sync manager that Robolectric lacks: the sync status listeners and pending state and, once a
 * test or the start has called runSyncs(true), running a requested sync through the app's sync adapter service.
 * Named in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncManagerShadow extends ShadowContentResolver {

	static final List<SyncStatusObserver> sObservers = new CopyOnWriteArrayList<SyncStatusObserver>();
	static final List<Account> sActive = new CopyOnWriteArrayList<Account>();
	static boolean sRunSyncs;

	/**
	 * On: a requested sync runs the sync adapter. Off (the default): it is only recorded. As a new process would, it
	 * forgets the listeners and the adapter that the sync service keeps from an earlier test (Robolectric keeps static
	 * fields from test to test).
	 */
	public static void runSyncs(boolean on) throws ReflectiveOperationException {
		sRunSyncs = on;
		sObservers.clear();
		Field adapter = ToodledoSyncAdapterService.class.getDeclaredField("sSyncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
	}

	/** Runs the main looper until no sync runs (30 s at most). */
	public static void waitForSyncs() throws InterruptedException {
		for (int i = 0; i < 3000 && !sActive.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!sActive.isEmpty()) {
			throw new AssertionError("sync still running");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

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
	protected static boolean isSyncActive(Account account, String authority) {
		if (!sRunSyncs) {
			return ShadowContentResolver.isSyncActive(account, authority);
		}
		return sActive.contains(account);
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		sObservers.remove(handle);
	}

	/** As Android's sync manager: binds the sync adapter service and starts its adapter as the system. */
	@Implementation
	protected static void requestSync(final Account account, String authority, Bundle extras) {
		ShadowContentResolver.requestSync(account, authority, extras);
		if (!sRunSyncs) {
			return;
		}
		Intent intent = new Intent("android.content.SyncAdapter");
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				Robolectric.buildService(ToodledoSyncAdapterService.class, intent).create().get().onBind(intent));
		setActive(account, true);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			adapter.startSync(new ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(SyncResult result) {
					setActive(account, false);
				}
			}, authority, account, extras);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		} finally {
			ShadowBinder.reset();
		}
	}

	private static void setActive(Account account, boolean active) {
		if (active) {
			sActive.add(account);
		} else {
			sActive.remove(account);
		}
		for (SyncStatusObserver observer : sObservers) {
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
		}
	}
}
