package miroza.todo.toodledo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import miroza.todo.provider.UriHelper;

import org.robolectric.RuntimeEnvironment;

/** Puts accounts and rows where the app keeps them, and reads what a screen shows. */
public class TestData {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** An Android account of the app's type and its row in the provider. */
	public static Account addAccount(String name) {
		Account account = new Account(name, context().getString(R.string.ACCOUNT_TYPE));
		shadowOf(AccountManager.get(context())).addAccount(account);
		ContentValues values = new ContentValues();
		values.put("account_name", name);
		values.put("user_id", 1);
		context().getContentResolver().insert(new UriHelper(context()).getContentIdUriBase("accounts"), values);
		return account;
	}

	public static Uri insert(String table, Object... namesAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
		}
		return context().getContentResolver().insert(new UriHelper(context()).getContentIdUriBase(table), values);
	}

	/** A due date as the app stores it: noon GMT of the local day this many days from today. */
	public static long noonGmt(int daysFromToday) {
		Calendar local = Calendar.getInstance();
		local.add(Calendar.DAY_OF_MONTH, daysFromToday);
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.clear();
		gmt.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH), 12, 0);
		return gmt.getTimeInMillis();
	}

	/** Sets a default time zone in which it is now 14:xx, so that rules are tried after midday; returns the old one. */
	public static TimeZone useAfternoonTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - hour)));
		return zone;
	}

	/** Runs the main looper until the condition holds, giving background loaders time to finish. */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
