/*
 * Backs a settings ListView with one list of strings; a position is a header exactly when its
 * index is in the header set. getItemViewType reads that set, and getView, isEnabled and the
 * two-type count all rely on it. That way the inflated layout, the click behaviour and view
 * recycling agree for every row.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallazo.android.hourstracker.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Settings menu rows with section headers. Like HomeListAdapter, header positions are recorded by
 * index when added, so rows must be added in display order. Headers cannot be clicked.
 */
public class SettingsListAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Indexes into mData, recorded at append time; the TreeSet keeps them unique and sorted.
     * Nothing removes or inserts into mData, so these indexes stay valid.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private LayoutInflater mInflater;

    public SettingsListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final String item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String item) {
        mData.add(item);
        // The new row's index is size - 1. For example, after a header at 0 and an item at 1, the
        // next header is recorded as 2.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns. This gives the
        // ListView separate recycle pools, so a header view is never handed to an item row.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; rows are only appended, so a row's id does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled convertView comes from the same view type as this row, so its holder already
        // points at the matching TextView.
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == TYPE_SEPARATOR) {
                // Inflated without a parent, so the layout params on the row XML's root are not
                // applied.
                convertView = mInflater.inflate(R.layout.job_list_section_item, null);
                holder.textView = convertView.findViewById(R.id.jobListTextSeparator);
            } else {
                convertView = mInflater.inflate(R.layout.settings_list_item_1, null);
                holder.textView = convertView.findViewById(R.id.text);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(mData.get(position));
        return convertView;
    }

    public static class ViewHolder {
        TextView textView;
    }
}
