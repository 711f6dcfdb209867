/*
 * Renders a list of HashMap rows in three layouts: a summary header, section stats rows and single
 * entry rows, chosen by which marker key each map holds. Callers set the public dataArray,
 * showNetAmount and MODE_FOR_DISPLAY fields before the list asks for views, and dataArray must be
 * non-null because getCount reads its size. Durations arrive as minute strings and amounts as
 * strings, and both are formatted through HoursLib and CommonLib. Section and item titles are
 * built from dates parsed with the SharedSettings formatters, shaped by the display mode. A parse
 * failure prints its stack trace and leaves that title empty.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class EntriesAdapter extends BaseAdapter  {

	private LayoutInflater mInflater;
	
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_STATS = 2;
    
    /**
     * Each map is one row, and its keys decide the row type; getCount reads this list directly, so
     * it must be assigned before the list is shown.
     */
    public ArrayList<HashMap<String, Object>> dataArray;
    /**
     * When true, header rows show the net labels, entry rows show the net earning, and stats rows
     * show the net pay figure with a " net" suffix instead of the total earning.
     */
    public boolean showNetAmount = false;
    /**
     * Picks how titles are built; it is compared against both the ENTRY_LIST_MODE_* and the
     * PAY_PERIOD_TAB_* constants.
     */
    public int MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_DAYS;
    
    public EntriesAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dataArray.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row map; callers read dataArray by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants so the list keeps a separate recycle pool for
        // each layout and getView never gets a reused view of another layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
    	HashMap<String, Object> dict = dataArray.get(position);
    	// The header check runs first, so a map holding both marker keys is treated as a header.
    	if (dict.containsKey(Keys.KEY_IS_HEADER_STATS)){
    		return TYPE_HEADER;
    	}
    	if (dict.containsKey(Keys.KEY_IS_SECTION_STATS)){
    		return TYPE_STATS;
    	}
        return TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
    	int type = getItemViewType(position);
    	HashMap<String, Object> dict = dataArray.get(position);
        ViewHolder holder;
        // A reused view comes from the pool for this same type, so only the holder fields for that
        // type's layout are filled and read.
        if (view == null) {
            holder = new ViewHolder();
            if (type == TYPE_HEADER){
                view = mInflater.inflate(R.layout.entry_list_header_item, null);
                holder.headerTotalEarningLabel = view.findViewById(R.id.entryTotalEarningLabel);
                holder.headerStraightEarningLabel = view.findViewById(R.id.entryStraightEarningLabel);
                holder.headerOTEarningLabel = view.findViewById(R.id.entryOvertimeEarningLabel);
                holder.headerTotalDurationLabel = view.findViewById(R.id.entryTotalDurationLabel);
                holder.headerStraightDurationLabel = view.findViewById(R.id.entryStraightDurationLabel);
                holder.headerOTDurationLabel = view.findViewById(R.id.entryOvertimeDurationLabel);
                holder.netLabelHolder = view.findViewById(R.id.netLabelsHolder);
                holder.earningsLabelHolder = view.findViewById(R.id.earningsLabelHolder);
                
                // The margins are set only when the header is inflated, so a reused header keeps
                // the right margin chosen at creation: 0 when net is shown, 30 otherwise.
                LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if(showNetAmount){
					margins.setMargins(10, 10, 0, 10);
				}else{
					margins.setMargins(10, 10, 30, 10);
				}
				holder.earningsLabelHolder.setLayoutParams(margins);
        	} else if (type == TYPE_STATS){
                view = mInflater.inflate(R.layout.entry_list_header_section, null);
                holder.sectionTitleLabel = view.findViewById(R.id.sectionTitleLabel);
                holder.sectionEarningLabel = view.findViewById(R.id.sectionEarningLabel);
                holder.sectionDurationLabel = view.findViewById(R.id.sectionDurationLabel);
        	} else {
                view = mInflater.inflate(R.layout.entry_list_item_detail, null);
                holder.entryTitleLabel = view.findViewById(R.id.entryTitleLabel);
                holder.entryDurationLabel = view.findViewById(R.id.entryDurationLabel);
                holder.entryEarningLabel = view.findViewById(R.id.entryEarningLabel);
                holder.entryNetEarningLabel = view.findViewById(R.id.entryNetEarningLabel);
                holder.netLabelNetEarning = view.findViewById(R.id.netLabelNetEarning);
                holder.netLabelMainEarning = view.findViewById(R.id.netLabelMainEarning);	
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        if (type == TYPE_HEADER){
        	// A missing value falls back to "0", so the formatters get zero minutes or a zero
        	// amount instead of null.
        	String duration = "0";
        	if(dict.get(DatabaseFields.ENTRY_DURATION) != null)
        		duration = (String) dict.get(DatabaseFields.ENTRY_DURATION);
        	
        	String earning = "0";
        	if(dict.get(DatabaseFields.ENTRY_TOTAL_EARNING) != null)
        		earning = (String) dict.get(DatabaseFields.ENTRY_TOTAL_EARNING);
        	
        	String straightTime = "0";
        	if(dict.get(DatabaseFields.ENTRY_STRAIGHT_TIME) != null)
        		straightTime = (String) dict.get(DatabaseFields.ENTRY_STRAIGHT_TIME);
        	
        	String straightEarning = "0";
        	if(dict.get(DatabaseFields.ENTRY_STRAIGHT_EARNING) != null)
        		straightEarning = (String) dict.get(DatabaseFields.ENTRY_STRAIGHT_EARNING);
        	
        	String overtime = "0";
        	if(dict.get(DatabaseFields.ENTRY_OVERTIME) != null)
        		overtime = (String) dict.get(DatabaseFields.ENTRY_OVERTIME);
        	
        	String overtimeEarning = "0";
        	if(dict.get(DatabaseFields.ENTRY_OVERTIME_EARNING) != null)
        		overtimeEarning = (String) dict.get(DatabaseFields.ENTRY_OVERTIME_EARNING);
        	
        	holder.headerTotalDurationLabel.setText(HoursLib.formatStringMinutesToString(duration));
        	holder.headerStraightDurationLabel.setText(HoursLib.formatStringMinutesToString(straightTime));
        	holder.headerOTDurationLabel.setText(HoursLib.formatStringMinutesToString(overtime));
        	
        	holder.headerTotalEarningLabel.setText(CommonLib.formatAmountFromString(earning));
        	holder.headerStraightEarningLabel.setText(CommonLib.formatAmountFromString(straightEarning));
        	holder.headerOTEarningLabel.setText(CommonLib.formatAmountFromString(overtimeEarning));
        	
        	if(showNetAmount){
        		holder.netLabelHolder.setVisibility(View.VISIBLE);
        	} else {
        		holder.netLabelHolder.setVisibility(View.GONE);
        	}

        	
            
        }else if (type == TYPE_ITEM) {
        	
        	// The duration is passed to the minute formatter as stored, while the amounts below
        	// fall back to "0" when absent.
        	String sDuration = HoursLib.formatStringMinutesToString((String) dict.get(DatabaseFields.ENTRY_DURATION));
        	String sAmount = "0";
        	if(dict.get(DatabaseFields.ENTRY_TOTAL_EARNING) != null)
        		sAmount = (String) dict.get(DatabaseFields.ENTRY_TOTAL_EARNING);
        	
        	String sNetAmount = "0";
        	if(dict.get(Keys.KEY_NET_PAY_PERIOD) != null)
        		sNetAmount = (String) dict.get(Keys.KEY_NET_PAY_PERIOD);
        	
        	
        	sAmount = CommonLib.formatAmountFromString(sAmount);
        	sNetAmount = CommonLib.formatAmountFromString(sNetAmount);
        	
        	String sTitle = "";
        	
        	// In PAY_PERIOD_TAB_JOBS mode an item is titled with its section date from
        	// KEY_DATE_FOR_SECTION. The label is cleared first so a reused row doesn't keep an old
        	// title if parsing fails.
        	if(MODE_FOR_DISPLAY == Constants.PAY_PERIOD_TAB_JOBS){
        		holder.entryTitleLabel.setText("");
        		String dateString = (String) dict.get(Keys.KEY_DATE_FOR_SECTION);
        		Date dateForSection = null;
        		try {
        			dateForSection = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
        			sTitle = SharedSettings.getInstance().displayDateWithDayFormatter.format(dateForSection);
        			holder.entryTitleLabel.setText(sTitle);
        		} catch (Exception e) {
					e.printStackTrace();
				}
        	} else {
        		sTitle = (String) dict.get(DatabaseFields.JOB_TITLE);
				holder.entryTitleLabel.setText(sTitle);
        	}
        	holder.entryDurationLabel.setText(sDuration);
        	holder.entryEarningLabel.setText(sAmount);
        	holder.entryNetEarningLabel.setText(sNetAmount);
        	
        	// With net shown, the main earning loses its right padding and its caption becomes
        	// INVISIBLE, which keeps its space. Otherwise the padding is 10 and all three net
        	// views are GONE, so they take no space.
        	if(showNetAmount){
        		holder.entryEarningLabel.setPadding(0, 0, 0, 0);
        		holder.entryNetEarningLabel.setVisibility(View.VISIBLE);
        		holder.netLabelNetEarning.setVisibility(View.VISIBLE);
        		holder.netLabelMainEarning.setVisibility(View.INVISIBLE);
        	} else {
        		holder.entryEarningLabel.setPadding(0, 0, 10, 0);
        		holder.entryNetEarningLabel.setVisibility(View.GONE);
        		holder.netLabelNetEarning.setVisibility(View.GONE);
        		holder.netLabelMainEarning.setVisibility(View.GONE);
        	}
        	
        } else if (type == TYPE_STATS) {
        	
        	String sTitle = "";
        	// Day sections parse ENTRY_DATE from the database format and show it with the weekday
        	// formatter.
        	if(MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_DAYS){
        		
        		String dateString = (String) dict.get(DatabaseFields.ENTRY_DATE);
        		Date dateForSection = null;
        		try {
        			dateForSection = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
            		sTitle = SharedSettings.getInstance().displayDateWithDayFormatter.format(dateForSection);
        		} catch (Exception e) {
					e.printStackTrace();
				}
        		
        	} else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_WEEKS){
        		
        		String dateString = (String) dict.get(DatabaseFields.ENTRY_DATE);
        		Date dateForSection = null;
        		try {
        			dateForSection = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
        			// Week sections start at ENTRY_DATE and end 6 days later, so a week starting
        			// on the 3rd is shown as running through the 9th.
        			Date dateMax = DateLib.addDaysToDate(dateForSection, 6);
        			sTitle = CommonLib.formatWeekRange(dateForSection, dateMax);
        		} catch (Exception e) {
					e.printStackTrace();
				}
        		
        	} else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_MONTHS){
        		
        		String dateString = (String) dict.get(DatabaseFields.ENTRY_DATE);
        		Date dateForSection = null;
        		try {
        			dateForSection = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
            		// Month sections use the default-locale long month name, a space, then the
            		// year, giving a title like "March" followed by its year number.
            		Calendar c = Calendar.getInstance();
                	c.setTime(dateForSection);
            		sTitle = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            		sTitle = sTitle.concat(" ");
            		sTitle = sTitle.concat(Integer.toString(c.get(Calendar.YEAR)));
        		} catch (Exception e) {
					e.printStackTrace();
				}
        		
        	} else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_JOBS) {
        		// Job mode uses a fixed heading rather than a value from the row.
        		sTitle = "Jobs";
        	} else if (MODE_FOR_DISPLAY == Constants.PAY_PERIOD_TAB_DATE) {
        		// Unlike the other modes, this key holds a Date object, so it is formatted
        		// directly with no parsing.
        		Date dateForSection = (Date) dict.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
        		sTitle = SharedSettings.getInstance().displayDateWithDayFormatter.format(dateForSection);
        	} else if (MODE_FOR_DISPLAY == Constants.PAY_PERIOD_TAB_JOBS) {
        		sTitle = (String) dict.get(DatabaseFields.JOB_TITLE);
        	}        	
        	
        	holder.sectionTitleLabel.setText(sTitle);
    		
        	String sDuration = HoursLib.formatStringMinutesToString((String) dict.get(DatabaseFields.ENTRY_DURATION));
        	holder.sectionDurationLabel.setText(sDuration);
        	// The stats earning shows the net pay-period amount with " net" appended when net
        	// display is on, and the total earning otherwise.
        	if(showNetAmount){
        		String sAmount = CommonLib.formatAmountFromString((String) dict.get(Keys.KEY_NET_PAY_PERIOD));
            	sAmount = sAmount.concat(" net");
        		holder.sectionEarningLabel.setText(sAmount);
        	} else {
            	String sAmount = CommonLib.formatAmountFromString((String) dict.get(DatabaseFields.ENTRY_TOTAL_EARNING));
            	holder.sectionEarningLabel.setText(sAmount);
        	}
        }
        return view;
    }

    private final class ViewHolder {
    	
    	TextView headerTotalDurationLabel;
    	TextView headerStraightDurationLabel;
    	TextView headerOTDurationLabel;
    	TextView headerTotalEarningLabel;
    	TextView headerStraightEarningLabel;
    	TextView headerOTEarningLabel;
    	LinearLayout netLabelHolder;
    	LinearLayout earningsLabelHolder;
    	
    	TextView entryTitleLabel;
    	TextView entryDurationLabel;
    	TextView entryEarningLabel;
    	TextView entryNetEarningLabel;
    	TextView netLabelNetEarning;
    	TextView netLabelMainEarning;
    	
    	TextView sectionTitleLabel;
    	TextView sectionEarningLabel;
    	TextView sectionDurationLabel;
    }
}
