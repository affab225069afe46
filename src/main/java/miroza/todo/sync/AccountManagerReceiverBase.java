/*
 * Reconciles the accounts stored in a content provider table with the system accounts of one type.
 * resyncAccounts reads name-to-id rows from the provider and the current system account names,
 * then compares the two sets. It calls the subclass's removeAccount for each name found only in
 * the provider, and requests an immediate sync for each system account the provider lacks.
 * Accounts present in both get no action. Callers must pass a projection with the id first and the
 * name second.
 */
package miroza.todo.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import miroza.todo.provider.UriHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AccountManagerReceiverBase extends BroadcastReceiver {

	// ================================================================================
	// Overridables
	// ================================================================================

	protected abstract void removeAccount(Context context, String accountName);

	// ================================================================================
	// Internal methods
	// ================================================================================

	protected void resyncAccounts(Context context, String authority, String accountType, String accountTable, String[] projection) {
		Set<String> currentAccounts = new HashSet<String>();
		Set<String> toBeDeleted = new HashSet<String>();
		Set<String> needsSync = new HashSet<String>();

		// First get the current content provider accounts
		Map<String, String> contentProviderAccounts = new HashMap<String, String>();
		UriHelper uriHelper = new UriHelper(context);
		Uri providerUri = uriHelper.getContentUri(accountTable);
		Cursor accountsCursor = context.getContentResolver().query(providerUri, projection, null, null, null);
		// An empty cursor makes moveToFirst return false, so the body never runs. If two rows
		// share a name, the later row's id replaces the earlier one in the map.
		for (boolean notNull = accountsCursor.moveToFirst(); notNull; notNull = accountsCursor.moveToNext())
			// Account name is always in the 2nd column, and Id in the first (see
			// projection from caller)
			contentProviderAccounts.put(accountsCursor.getString(1), accountsCursor.getString(0));
		accountsCursor.close();

		// Get current system accounts
		AccountManager accountManager = AccountManager.get(context);
		Account[] systemAccounts = accountManager.getAccountsByType(accountType);
		for (Account account : systemAccounts)
			currentAccounts.add(account.name);

		// Find accounts to be deleted
		toBeDeleted.addAll(contentProviderAccounts.keySet());
		// Example: provider names {a, b} and system names {b, c} give toBeDeleted {a} and, below,
		// needsSync {c}.
		toBeDeleted.removeAll(currentAccounts);

		// Find accounts to be added
		needsSync.addAll(currentAccounts);
		needsSync.removeAll(contentProviderAccounts.keySet());

		// Delete accounts
		for (String accountToBeDeleted : toBeDeleted)
			removeAccount(context, accountToBeDeleted);

		// Add/sync accounts
		for (final Account account : systemAccounts) {
			// Loops over systemAccounts rather than needsSync because requestSync needs the
			// Account object, not just its name.
			if (needsSync.contains(account.name)) {
				// Schedule new accounts for sync
				final Bundle bundle = new Bundle();
				// MANUAL makes the sync framework ignore the auto-sync setting, and EXPEDITED puts
				// this sync ahead of other pending ones.
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				ContentResolver.requestSync(account, authority, bundle);
			}
		}

	}
}
