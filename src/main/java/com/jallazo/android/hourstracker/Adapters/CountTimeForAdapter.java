/*
 * Shows a fixed list of two-line rows, pairing a title from one string-array resource with an
 * example text from a second array at the same index. Both arrays are loaded once in the
 * constructor. The row count follows the titles array, so the examples array needs at least as
 * many entries or getView throws. Recycled rows reuse a cached holder instead of looking up their
 * views again.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallazo.android.hourstracker.R;

public class CountTimeForAdapter extends BaseAdapter {
	
	private String [] countTimeForOptionsArray;
	private String [] countTimeForExampleArray;

	private LayoutInflater inflater;
	
	public CountTimeForAdapter(Context context) {
		
		countTimeForOptionsArray = context.getResources().getStringArray(R.array.count_time_for_array);
		countTimeForExampleArray = context.getResources().getStringArray(R.array.count_time_for_examples_array);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return countTimeForOptionsArray.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the title string, so callers must index the
		// resource arrays themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		
		// A null convertView means no row is free for reuse, so a row is inflated and its two
		// TextViews are cached in the tag for later passes.
		if (convertView == null){
			view = inflater.inflate(R.layout.elapsed_time_list_item, null);
			holder = new ViewHolder();
			holder.titleView = view.findViewById(R.id.myTitle);
			holder.descriptionView = view.findViewById(R.id.myDescr);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both arrays are read at the same index, so a title at position 2 is shown with the
		// example at position 2.
		holder.titleView.setText(countTimeForOptionsArray[position]);
		holder.descriptionView.setText(countTimeForExampleArray[position]);
			
		return view;
	}
	
	private final class ViewHolder {
		TextView titleView;
		TextView descriptionView;
	}

}
