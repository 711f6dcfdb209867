/*
 * Lists the elapsed-time choices as two-line rows, each pairing an option string with an example
 * string taken from two string-array resources at the same index. The constructor loads both
 * arrays once and keeps an inflater. getCount follows the options array, so the examples array
 * must be at least as long. Recycled rows skip the view lookups by reading their cached holder
 * from the tag.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallazo.android.hourstracker.R;

public class ElapsedTimeAdapter extends BaseAdapter {
	
	private String [] elapsedTimeArray;
	private String [] elapsedTimeExampleArray;

	private LayoutInflater inflater;
	
	public ElapsedTimeAdapter(Context context) {
		
		elapsedTimeArray = context.getResources().getStringArray(R.array.elapsed_time_array);
		elapsedTimeExampleArray = context.getResources().getStringArray(R.array.elapsed_time_examples_array);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return elapsedTimeArray.length;
	}

	@Override
	public Object getItem(int position) {
		// Hands back the index, not the option text; the selected text is found by indexing the
		// resource array with it.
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
		
		// New rows inflate the shared list-item layout and store their TextView references in the
		// tag; reused rows read them back.
		if (convertView == null){
			view = inflater.inflate(R.layout.elapsed_time_list_item, null);
			holder = new ViewHolder();
			holder.titleView = view.findViewById(R.id.myTitle);
			holder.descriptionView = view.findViewById(R.id.myDescr);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.titleView.setText(elapsedTimeArray[position]);
		// The example comes from the same index as the title, so the two arrays must stay in
		// matching order.
		holder.descriptionView.setText(elapsedTimeExampleArray[position]);
			
		return view;
	}
	
	private final class ViewHolder {
		TextView titleView;
		TextView descriptionView;
	}

}
