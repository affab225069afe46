/*
 * Renders each note row of a list from a cursor: newView inflates the row layout and bindView
 * fills in the title, folder name, added date and modified date. On the first bind of a row view,
 * bindView finds the four text views and the four cursor column indexes, stores them in a
 * ViewHolder and sets it as the view's tag, so later binds of a recycled row skip those lookups.
 * Both dates are read as longs and formatted with Toodledo.getMediumDateFormat.
 */
package miroza.todo.toodledo.activity.notes;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import miroza.todo.toodledo.R;
import miroza.todo.toodledo.provider.Toodledo;

public class ToodledoNoteCursorAdapter extends CursorAdapter {

  protected LayoutInflater mInflater;

  public ToodledoNoteCursorAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
    mInflater = LayoutInflater.from(context);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View v = mInflater.inflate(R.layout.noterow, parent, false);
    return v;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder) view.getTag();
    // The column indexes are cached with the view, not with the cursor, so a recycled row assumes
    // every cursor bound to it has the same column layout. getColumnIndexOrThrow throws
    // IllegalArgumentException if a named column is missing from the projection.
    if (holder == null) {
      holder = new ViewHolder();
      holder.noteTitleView = (TextView) view.findViewById(R.id.title);
      holder.folderNameView = (TextView) view.findViewById(R.id.folder_name);
      holder.addedDateView = (TextView) view.findViewById(R.id.added_date);
      holder.modifiedDateView = (TextView) view.findViewById(R.id.modified_date);
      holder.noteTitleCol = cursor.getColumnIndexOrThrow("note_title");
      holder.folderNameCol = cursor.getColumnIndexOrThrow("folder_name");
      holder.addedDateCol = cursor.getColumnIndexOrThrow("added_date");
      holder.modifiedDateCol = cursor.getColumnIndexOrThrow("modified_date");
    }
    long addedDate = cursor.getLong(holder.addedDateCol);
    long moifiedDate = cursor.getLong(holder.modifiedDateCol);
    holder.noteTitleView.setText(cursor.getString(
        holder.noteTitleCol));
    holder.folderNameView.setText(cursor.getString(
        holder.folderNameCol));
    holder.addedDateView.setText(Toodledo.getMediumDateFormat(context, addedDate));
    holder.modifiedDateView.setText(Toodledo.getMediumDateFormat(context, moifiedDate));
    view.setTag(holder);
  }

  static class ViewHolder {

    TextView noteTitleView;
    TextView folderNameView;
    TextView addedDateView;
    TextView modifiedDateView;

    int noteTitleCol;
    int folderNameCol;
    int addedDateCol;
    int modifiedDateCol;
  }
}
