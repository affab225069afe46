package miroza.todo.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import miroza.todo.R;

public class NavigationDrawerMenuListAdapter extends
	BaseAdapter {
	
	private final Context mContext;
	private LayoutInflater mInflater;
	private final String[] mTitles;
	private final int[] mTypes;
	
	public NavigationDrawerMenuListAdapter(Context context, String[] titles, int[] types) {
	      mContext = context;
	      mTitles = titles;
	      mTypes = types;
	}

	@Override
	public int getCount() {
		// return the number of records
		return mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		// return the object at the specified position
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		// return the id of the object at the specified position
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		  int layout_id = R.layout.navigationdrawer_menu_item;
		  if (mTypes[position] == 1) {
		       layout_id =   R.layout.navigationdrawer_menu_title;
		  }
		  // Inflate the custom view
		  mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View listViewItem = mInflater.inflate(layout_id, parent, false);
		  // Disable any headers in our list.
		  listViewItem.setEnabled(mTypes[position] != 1);
		  listViewItem.setClickable(mTypes[position] == 1);

		  // Set the text to display
		  TextView txtTitle = (TextView) listViewItem.findViewById(R.id.title);
		  txtTitle.setText(mTitles[position]);

		  return listViewItem;
		}
}
