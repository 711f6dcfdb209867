/*
 * Backs a job list that mixes section headers with job rows, where jobs that are on the clock show
 * live figures for their current entry. Callers append rows in display order with addItem and
 * addSectionHeaderItem. Header positions are recorded by index at insertion, so rows may only be
 * appended or cleared with resetAdapter for those indexes to stay aligned. activeEntriesDict maps
 * a job id to that entry's earning, duration and clock-in strings, and getView reads it for
 * on-clock rows. Row type comes first from header membership, then from the row's JOB_STATUS
 * value.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class HomeListAdapter extends BaseAdapter {
	
	private static final int TYPE_ITEM_OFF_CLOCK = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_ITEM_ON_CLOCK = 2;
	
	private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the mData indexes that are headers; getItemViewType checks these before looking at a
     * row's status.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    
    /**
     * Keyed by the JOB_ID string of the row. It is public and filled by callers, and changing it
     * does not notify the list, so rows show new values only after the list refreshes.
     */
    public HashMap<String, HashMap<String, String>> activeEntriesDict = new HashMap<String, HashMap<String, String>>(); 

    private LayoutInflater mInflater;

    public HomeListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final HashMap<String, String> item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final HashMap<String, String> item) {
        mData.add(item);
        // The new header's index is size - 1 after the append, so the first header added to an
        // empty list is position 0.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
    
    public void resetAdapter() {
    	mData.clear();
    	// Both are cleared together; stale header indexes left behind would turn later job rows at
    	// those positions into headers.
    	sectionHeader.clear();
    	notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        
    	if(sectionHeader.contains(position)){
        	return TYPE_SEPARATOR;
        } else {
        	HashMap<String, String> dict = mData.get(position);
        	int status = Constants.JOB_STATUS_OFF_CLOCK;
        	String statusString = dict.get(DatabaseFields.JOB_STATUS);
        	// A missing status counts as off the clock; a non-numeric status makes parseInt throw
        	// NumberFormatException.
        	if(statusString!=null) status = Integer.parseInt(statusString);
    		
    		if(status == Constants.JOB_STATUS_ON_CLOCK){
    			return TYPE_ITEM_ON_CLOCK;
    		}
    		else {
    			return TYPE_ITEM_OFF_CLOCK;
    		}
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three row constants so each layout gets its own recycle pool.
        return 3;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        HashMap<String, String> myItem = mData.get(position);
        
    	int rowType = getItemViewType(position);
    	
    	int status = Constants.JOB_STATUS_OFF_CLOCK;
    	String statusString = myItem.get(DatabaseFields.JOB_STATUS);
    	if(statusString != null)
    		status = Integer.parseInt(statusString);
        
    	ViewHolder holder;
        // Only new rows inflate a layout, and each layout fills just the holder fields that its
        // row type reads below.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM_OFF_CLOCK:
                	{
                		View offClockView = mInflater.inflate(R.layout.settings_list_item_1, null);
                		holder.jobTitleTextView = offClockView.findViewById(R.id.text);
                		convertView = offClockView;
                	}
                    break;
                case TYPE_ITEM_ON_CLOCK:
                	{
                		View onClockView = mInflater.inflate(R.layout.job_list_on_clock_item, null);
                		holder.jobTitleTextView = onClockView.findViewById(R.id.text);
                		holder.clockedInTimeTextView = onClockView.findViewById(R.id.clockInTimeLabel);
                		holder.earningTextView = onClockView.findViewById(R.id.earningLabel);
                		holder.durationTextView = onClockView.findViewById(R.id.durationLabel);
                		convertView =  onClockView;
                	}
                    break;
                case TYPE_SEPARATOR:
                	{
                		View separatorView = mInflater.inflate(R.layout.job_list_section_item, null);
                    	holder.jobTitleTextView = separatorView.findViewById(R.id.jobListTextSeparator);
                    	convertView = separatorView;
                	}  
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Off-clock rows show only the job title.
        if (rowType == TYPE_ITEM_OFF_CLOCK) {
        	holder.jobTitleTextView.setText(myItem.get(DatabaseFields.JOB_TITLE));
        }
        else if (rowType == TYPE_ITEM_ON_CLOCK){
        	holder.jobTitleTextView.setText(myItem.get(DatabaseFields.JOB_TITLE));
        	String jobIDKey = myItem.get(DatabaseFields.JOB_ID);
        	// The entry figures are filled only when the row has a job id with an entry in
        	// activeEntriesDict; otherwise these labels are left as they were.
        	if(jobIDKey != null){
        		HashMap<String, String> activeEntry = activeEntriesDict.get(jobIDKey);
        		if(activeEntry != null){
        			String earning = activeEntry.get(DatabaseFields.ENTRY_TOTAL_EARNING);
        			String duration = activeEntry.get(DatabaseFields.ENTRY_DURATION);
        			String clockedIn = activeEntry.get(DatabaseFields.ENTRY_CLOCK_IN);
        			holder.earningTextView.setText(earning);
        			holder.durationTextView.setText(duration);
        			// The clock-in string is shown as stored, after a fixed prefix.
        			clockedIn = "Clocked in at " + clockedIn;
        			holder.clockedInTimeTextView.setText(clockedIn);
        		}
        	}
        }
        else {
        	// Header rows read their text from the literal "title" key, not from JOB_TITLE.
        	holder.jobTitleTextView.setText(myItem.get("title"));
        }
        
        return convertView;
    }
    
    /**
     * Caches a row's TextViews in its tag. Separator and off-clock rows set only jobTitleTextView,
     * so the other fields are null for them.
     */
    public static class ViewHolder {
    	TextView jobTitleTextView;
    	TextView clockedInTimeTextView;
    	TextView earningTextView;
    	TextView durationTextView;
    }
}
