/*
 * Backs a RecyclerView with the same entry-row layout, sized by the list handed to the
 * constructor. onCreateViewHolder inflates one row and looks up its seven labels once, storing
 * them in the holder so they need not be found again when a holder is bound. getItemCount follows
 * the list's current size.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallazo.android.hourstracker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class JobDetailsEntriesRecycleAdapter extends RecyclerView.Adapter<JobDetailsEntriesRecycleAdapter.ViewHolder>{

    /**
     * The field keeps the caller's list by reference, so items the caller adds or removes change
     * getItemCount.
     */
    public ArrayList<HashMap<String, Object>> entriesArray;

    public JobDetailsEntriesRecycleAdapter(ArrayList<HashMap<String, Object>> entriesArray) {
        this.entriesArray = entriesArray;
    }

    @Override
    public JobDetailsEntriesRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false resolves the row's layout params against the RecyclerView
        // without adding the row; the RecyclerView attaches it itself.
        View listItem= LayoutInflater.from(parent.getContext()).inflate(R.layout.job_detail_entry_list_item, parent, false);

        TextView titleLabel = listItem.findViewById(R.id.jobTitleLabel);
        TextView dayNameLabel = listItem.findViewById(R.id.dayNameLabel);
        TextView dateLabel = listItem.findViewById(R.id.dateLabel);
        TextView clockInTimeLabel = listItem.findViewById(R.id.clockInTimeLabel);
        TextView clockOutTimeLabel = listItem.findViewById(R.id.clockOutTimeLabel);
        TextView earningsLabel = listItem.findViewById(R.id.earningLabel);
        TextView durationLabel = listItem.findViewById(R.id.durationLabel);

        // Labels are assigned after construction because the holder's constructor only passes the
        // row view to the superclass.
        ViewHolder viewHolder = new ViewHolder(listItem);
        viewHolder.titleLabel = titleLabel;
        viewHolder.dayNameLabel = dayNameLabel;
        viewHolder.dateLabel = dateLabel;
        viewHolder.clockInTimeLabel = clockInTimeLabel;
        viewHolder.clockOutTimeLabel = clockOutTimeLabel;
        viewHolder.earningsLabel = earningsLabel;
        viewHolder.durationLabel = durationLabel;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(JobDetailsEntriesRecycleAdapter.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return entriesArray.size();
    }

    /**
     * The fields are package-private so the enclosing adapter can fill them directly.
     */
    final class ViewHolder extends RecyclerView.ViewHolder{

        TextView clockInTimeLabel;
        TextView clockOutTimeLabel;
        TextView earningsLabel;
        TextView durationLabel;
        TextView dateLabel, dayNameLabel, titleLabel;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
