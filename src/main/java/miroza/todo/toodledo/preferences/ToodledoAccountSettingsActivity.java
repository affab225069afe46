/*
 * Hooks account removal in the settings screen: the account name goes to Toodledo.removeAccount
 * before the inherited removal runs.
 */
package miroza.todo.toodledo.preferences;

import android.accounts.Account;

import miroza.todo.preferences.AccountSettingsActivity;
import miroza.todo.toodledo.provider.Toodledo;

public class ToodledoAccountSettingsActivity extends AccountSettingsActivity {

	@Override
	protected void onRemoveAccount(Account account) {
		Toodledo.removeAccount(this, account.name);
		super.onRemoveAccount(account);
	}
	
}
