package miroza.todo.provider;

import android.content.Context;
import android.net.Uri;

public class UriHelper {
	private static String sAuthority = null;
	
	public UriHelper(Context context) {
		// The authority is taken from the first context seen and shared by all instances. It is
		// assumed to equal the package name.
		if (sAuthority == null)
			sAuthority = context.getApplicationInfo().packageName;
	}

	/** Get the content Uri for the specified {@code type} */
	public Uri getContentUri(String type) {
		return Uri.parse("content://" + sAuthority + "/" + type);
	}

    /** Get the content Uri for the specified {@code type}. Used for updating without network sync  */
    public Uri getContentUriNosync(String type) {
        // Its "/nosync" suffix matches the routes registered in ContentProviderBase.addURI.
        return Uri.parse("content://" + sAuthority + "/" + type + "/nosync");
    }

	/** Get the base content Uri for the specified {@code type}, to which an id can be appended */
	public Uri getContentIdUriBase(String type) {
		return Uri.parse("content://" + sAuthority + "/" + type + "/");
	}

	/** Get the content Uri with id for the specified {@code type} */
	public Uri getContentIdUri(String type, String _id) {
		return Uri.parse("content://" + sAuthority + "/" + type + "/" + _id);
	}
	
	/** Get the content Uri with string filter for the specified {@code type} */
	public Uri getContentFilterUri(String type, String filter) {
		return Uri.parse("content://" + sAuthority + "/" + type + "/filter/" + filter);
	}

}
