/*
 * Adapter for a navigation spinner. The closed spinner shows one or two text lines, and the
 * dropdown rows also show a count. Each view method reuses the recycled row when given one, fills
 * it from the same list the superclass holds, and sets visibility again each time, because
 * recycled rows keep earlier state.
 */
package miroza.todo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import miroza.todo.R;

import java.util.List;

public class NavigationItemAdapter extends ArrayAdapter<NavigationItemAdapter.NavigationItem> {
	/**
	 * Same list reference handed to the super constructor. getItemAtPosition and both view methods
	 * read entries from it.
	 */
	private List<NavigationItem> mNavigationItems;

	public NavigationItemAdapter(Context context, int resource, int textViewResourceId,
			List<NavigationItem> items) {
		super(context, resource, textViewResourceId, items);
		mNavigationItems = items;
	}

	public NavigationItem getItemAtPosition(int position)
	{
		return mNavigationItems.get(position);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            // A null root means the layout's root attributes are not applied against a parent.
            v = vi.inflate(R.layout.navigation_spinner_item, null);
        }
        NavigationItem item = mNavigationItems.get(position);
        // A null entry leaves the row as inflated or recycled, so a reused row keeps its previous
        // texts.
        if (item != null) {
            TextView item1 = (TextView) v.findViewById(R.id.item1);
            TextView item2 = (TextView) v.findViewById(R.id.item2);
            
            if (item1 != null) {
                      item1.setText(item.item1Name);
                      // GONE collapses an absent line, letting the other line take the row.
                      item1.setVisibility((item.item1Name == null) ? View.GONE : View.VISIBLE);
            }
            if (item2 != null) {
                item2.setText(item.item2Name);
                item2.setVisibility((item.item2Name == null) ? View.GONE : View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.navigation_spinner_dropdown_item, null);
        }
        NavigationItem item = mNavigationItems.get(position);
        if (item != null) {
            TextView item1 = (TextView) v.findViewById(R.id.item1);
            TextView item2 = (TextView) v.findViewById(R.id.item2);
            TextView count = (TextView) v.findViewById(R.id.count);
            
            if (item1 != null) {
                      item1.setText(item.item1Name);
                      item1.setVisibility((item.item1Name == null) ? View.GONE : View.VISIBLE);
            }
            if (item2 != null) {
                item2.setText(item.item2Name);
                item2.setVisibility((item.item2Name == null) ? View.GONE : View.VISIBLE);
            }
            if ( count != null ) {
            	if ( item.count != null )
            		count.setText(item.count.toString());
            	// INVISIBLE, unlike GONE, keeps the count's space when there is no count, so names
            	// line up across rows.
            	count.setVisibility((item.count == null) ? View.INVISIBLE : View.VISIBLE);
            }
        }

        return v;
    }
        
    /**
     * Plain holder for one entry. The adapter never reads extras; they carry data for whoever
     * handles the selection.
     */
    public static class NavigationItem
    {
    	public String item1Name;
    	public String item2Name;
    	public Integer count;
    	public Bundle extras;
    }
}
