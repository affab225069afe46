/*
 * Listens for the system broadcast sent when device accounts change and asks the base class to
 * resync Toodledo accounts against the "accounts" table. Account removal is delegated to
 * Toodledo.removeAccount.
 */
package miroza.todo.toodledo.sync;

import android.content.Context;
import android.content.Intent;

import miroza.todo.sync.AccountManagerReceiverBase;
import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;

public class ToodledoAccountManagerReceiver extends AccountManagerReceiverBase {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action is ignored. equals is called on the action itself, so an intent with a null
    // action would throw NullPointerException here.
    if (intent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {    
        resyncAccounts(context, 
          context.getString(R.string.CONTENT_AUTHORITY), 
          context.getString(R.string.ACCOUNT_TYPE),
          "accounts", 
          new String[]{"_id", "account_name"});
    }     
  }
  
  @Override
  protected void removeAccount(Context context, String accountName) {
      Toodledo.removeAccount(context, accountName);
  }  
}
