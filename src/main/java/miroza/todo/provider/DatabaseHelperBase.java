package miroza.todo.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper that keeps its context so subclasses can read string resources.
 */
public abstract class DatabaseHelperBase extends SQLiteOpenHelper {

	private Context mContext;

	public DatabaseHelperBase(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	protected String getString(int resId) {
		return mContext.getString(resId);
	}
}
