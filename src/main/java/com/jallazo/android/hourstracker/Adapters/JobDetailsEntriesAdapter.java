/*
 * Feeds a list with rows built from string maps, mixing a summary header row with ordinary
 * time-entry rows. getItemViewType picks the header type when a row's map holds a non-null
 * KEY_IS_HEADER_STATS value. getView then inflates the matching layout only when no recycled view
 * is given, and caches its labels in a ViewHolder stored as the view's tag. It fills the labels
 * from the map on every call. entriesArray must be assigned before the list asks for its size, and
 * showJobTitle decides whether entry rows show the job title.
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
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class JobDetailsEntriesAdapter extends BaseAdapter {

    /**
     * The two type ids must stay within 0 to getViewTypeCount() - 1 so the list keeps a separate
     * pool of recycled views for each type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    /**
     * Each map is one row: the keys are DatabaseFields names with string values, and a non-null
     * KEY_IS_HEADER_STATS value marks the header row.
     */
    public ArrayList<HashMap<String, String>> entriesArray;
    /**
     * Read on every getView call for entry rows, so changing it takes effect the next time rows
     * are drawn.
     */
    public boolean showJobTitle = false;
    private LayoutInflater mInflater;

    // Constructor.
    public JobDetailsEntriesAdapter(Context context) {
        // The inflater is looked up once here and reused for every row this adapter creates.
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return entriesArray.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The value 2 matches TYPE_ITEM and TYPE_HEADER, so a convertView handed back for a
        // position always comes from a layout of that position's type, and its tag holds the
        // holder fields that type needs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        HashMap<String, String> currentItem = entriesArray.get(position);
        // Only the key's presence is tested, not its value, so a map whose value for this key is
        // "0" still counts as a header.
        if (currentItem.get(Keys.KEY_IS_HEADER_STATS) != null) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }

    }

    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, String> dataItem = entriesArray.get(position);

        ViewHolder holder;
        int rowType = this.getItemViewType(position);

        // Views are inflated only when nothing is recycled, and a holder built for one row type
        // leaves the other type's fields null; they are never read because recycling keeps to the
        // same type.
        if (convertView == null) {

            if (rowType == TYPE_HEADER) {
                convertView = mInflater.inflate(R.layout.entry_list_header_item, null);

                holder = new ViewHolder();
                holder.headerTotalEarningLabel = convertView.findViewById(R.id.entryTotalEarningLabel);
                holder.headerStraightEarningLabel = convertView.findViewById(R.id.entryStraightEarningLabel);
                holder.headerOTEarningLabel = convertView.findViewById(R.id.entryOvertimeEarningLabel);

                holder.headerTotalDurationLabel = convertView.findViewById(R.id.entryTotalDurationLabel);
                holder.headerStraightDurationLabel = convertView.findViewById(R.id.entryStraightDurationLabel);
                holder.headerOTDurationLabel = convertView.findViewById(R.id.entryOvertimeDurationLabel);

                holder.netLabelHolder = convertView.findViewById(R.id.netLabelsHolder);
                holder.earningsLabelHolder = convertView.findViewById(R.id.earningsLabelHolder);

                // The earnings holder gets wrap-content size and margins of 10, 10, 30 and 10
                // pixels, replacing the layout params it had from the XML.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 10, 30, 10);
                holder.earningsLabelHolder.setLayoutParams(params);

            } else {

                convertView = mInflater.inflate(
                        R.layout.job_detail_entry_list_item, null);

                holder = new ViewHolder();
                holder.titleLabel = convertView.findViewById(R.id.jobTitleLabel);
                holder.dayNameLabel = convertView.findViewById(R.id.dayNameLabel);
                holder.dateLabel = convertView.findViewById(R.id.dateLabel);
                holder.clockInTimeLabel = (TextView) convertView
                        .findViewById(R.id.clockInTimeLabel);
                holder.clockOutTimeLabel = (TextView) convertView
                        .findViewById(R.id.clockOutTimeLabel);
                holder.earningsLabel = convertView.findViewById(R.id.earningLabel);
                holder.durationLabel = convertView.findViewById(R.id.durationLabel);

            }

            // Storing the holder as the tag lets later calls with a recycled view skip the
            // findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Header labels show the map's strings exactly as stored, with none of the date, amount or
        // duration formatting applied to entry rows.
        if (rowType == TYPE_HEADER) {

            holder.headerTotalEarningLabel.setText(dataItem.get(DatabaseFields.ENTRY_TOTAL_EARNING));
            holder.headerStraightEarningLabel.setText(dataItem.get(DatabaseFields.ENTRY_STRAIGHT_EARNING));
            holder.headerOTEarningLabel.setText(dataItem.get(DatabaseFields.ENTRY_OVERTIME_EARNING));

            holder.headerTotalDurationLabel.setText(dataItem.get(DatabaseFields.ENTRY_DURATION));
            holder.headerStraightDurationLabel.setText(dataItem.get(DatabaseFields.ENTRY_STRAIGHT_TIME));
            holder.headerOTDurationLabel.setText(dataItem.get(DatabaseFields.ENTRY_OVERTIME));

            holder.netLabelHolder.setVisibility(View.GONE);

        } else {

            //Job Name
            if (showJobTitle) {
                //Show job details
                String jobTitle = dataItem.get(DatabaseFields.JOB_TITLE);
                holder.titleLabel.setText(jobTitle);
                holder.titleLabel.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a recycled row never keeps an earlier
                // job title.
                holder.titleLabel.setText("");
                holder.titleLabel.setVisibility(View.GONE);
            }

            //Date
            String entryDateString = dataItem.get(DatabaseFields.ENTRY_DATE);
            // The stored date is parsed with the database formatter and then formatted twice, once
            // for the display date and once for the day name. If the key is absent or parsing
            // throws, both labels are left as they were.
            if (entryDateString != null) {
                try {
                    Date entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(entryDateString);

                    String dateString = SharedSettings.getInstance().displayDateFormatter.format(entryDate);
                    String day = SharedSettings.getInstance().onlyDayFormatter.format(entryDate);

                    holder.dateLabel.setText(dateString);
                    holder.dayNameLabel.setText(day);

                } catch (Exception pe) {
                    pe.printStackTrace();
                }

            }

            //Timings
            String clockInTime = dataItem.get(DatabaseFields.ENTRY_CLOCK_IN);
            String clockOutTime = dataItem.get(DatabaseFields.ENTRY_CLOCK_OUT);

            // Both times are needed, and the labels are written only if both parse. Each time is
            // read with the database date-and-time formatter and turned into display text by
            // CommonLib.
            if (clockInTime != null && clockOutTime != null) {

                try {

                    Date clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockInTime);
                    Date clockOutDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockOutTime);

                    String clockInTimeForDisplay = CommonLib.fetch12or24HourTimeFromDate(clockInDate);
                    String clockOutTimeForDisplay = CommonLib.fetch12or24HourTimeFromDate(clockOutDate);

                    holder.clockInTimeLabel.setText(clockInTimeForDisplay);
                    holder.clockOutTimeLabel.setText(clockOutTimeForDisplay);

                } catch(Exception ex) {
                    ex.printStackTrace();
                }

            }

            //Total Earnings
            String totalEarning = dataItem.get(DatabaseFields.ENTRY_TOTAL_EARNING);
            // The stored amount string is turned into display text by CommonLib before it is
            // shown.
            if (totalEarning != null) {
                String totalEarningForDisplay = CommonLib.formatAmountFromString(totalEarning);
                holder.earningsLabel.setText(totalEarningForDisplay);
            }

            //Duration
            String duration = dataItem.get(DatabaseFields.ENTRY_DURATION);
            // The duration string is parsed as an int and passed to HoursLib as a minute count. A
            // non-integer string makes parseInt throw, and unlike the date and time blocks nothing
            // catches it here.
            if (duration != null) {
                int iDuration = Integer.parseInt(duration);
                String strDuration = HoursLib.formatMinutesToString(iDuration);
                holder.durationLabel.setText(strDuration);
            }

            String entryOT = dataItem.get(DatabaseFields.ENTRY_IS_OT);
            // An entry whose flag equals Constants.OT_ENTRY_ON gets red earnings text and any
            // other value gets green. If the flag is absent, the label keeps whatever color it
            // already had.
            if(entryOT != null) {
                int iEntryOT = Integer.parseInt(entryOT);
                if (iEntryOT == Constants.OT_ENTRY_ON) {
                    holder.earningsLabel.setTextColor(convertView.getResources().getColor(R.color.amountRedColor));

                } else {
                    holder.earningsLabel.setTextColor(convertView.getResources().getColor(R.color.amountGreenColor));
                }
            }

        }

        return convertView;

    }

    /**
     * Holds the label lookups for either layout; only the fields of the row type it was created
     * for are set.
     */
    private final class ViewHolder {

        // Header stats
        TextView headerTotalEarningLabel;
        TextView headerStraightEarningLabel;
        TextView headerOTEarningLabel;

        TextView headerTotalDurationLabel;
        TextView headerStraightDurationLabel;
        TextView headerOTDurationLabel;

        LinearLayout netLabelHolder;
        LinearLayout earningsLabelHolder;

        //Normal entry
        TextView titleLabel;
        TextView clockInTimeLabel;
        TextView clockOutTimeLabel;
        TextView earningsLabel;
        TextView durationLabel;
        TextView dateLabel;
        TextView dayNameLabel;
    }

}
