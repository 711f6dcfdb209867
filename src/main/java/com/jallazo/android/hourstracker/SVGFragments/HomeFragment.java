/*
 * Shows the user's non-deleted jobs in two list sections, "On the clock" and "Off the clock", and
 * refreshes them once a minute while the fragment is resumed. onActivityCreated wires the add
 * button, the item click and long-press handlers and the delete action mode, then calls
 * fetchAllJobs. fetchAllJobs rebuilds onClockArray, offClockArray and activeEntriesDict from the
 * database, recalculating each ongoing entry's elapsed time and earning, and refills the adapter.
 * onResume starts a minute-aligned timer that reruns fetchAllJobs on the UI thread, and onPause
 * cancels it. Deletion is staged through mActionPosition, which the long-press handler sets before
 * the action mode reads it.
 */
package com.jallazo.android.hourstracker.SVGFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallazo.android.hourstracker.Adapters.HomeListAdapter;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.Dashboard;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddJobFragment;
import com.jallazo.android.hourstracker.SVGFragments.InnerFragments.JobDetailsFragment;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.grandcentrix.tray.AppPreferences;

public class HomeFragment extends BaseContainerFragment implements View.OnClickListener{

    private HomeListAdapter mAdapter;
    /**
     * Rebuilt from scratch on every fetchAllJobs; onClick adds their two sizes together to get the
     * job count for the free-tier limit.
     */
    private ArrayList<HashMap<String, String>> onClockArray, offClockArray;
    /**
     * Maps a job ID to its ongoing entry's display data: entry ID, raw start string, display start
     * time, net duration and formatted earning. The same map instance is handed to the adapter
     * after each rebuild.
     */
    private HashMap<String, HashMap<String, String>> activeEntriesDict;
    /**
     * Replaced by a new Timer in startClockTimer after stopClockTimer cancels and nulls it,
     * because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer clockTimer = new Timer();
    /**
     * Non-null only while the delete action mode is showing; the long-press handler checks it so
     * that only one mode is open at a time.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;
    /**
     * Adapter position of the long-pressed row. It is set before the action mode starts and is
     * reset to OPERARION_NONE when the mode is destroyed.
     */
    private int mActionPosition = Constants.OPERARION_NONE;

    public HomeFragment(){
        //Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists are created only once per fragment instance, so a recreated view reuses them;
        // fetchAllJobs clears them before every refill.
        if (onClockArray==null) {
            onClockArray = new ArrayList<HashMap<String, String>>();
            offClockArray = new ArrayList<HashMap<String, String>>();
            activeEntriesDict = new HashMap<String, HashMap<String, String>>();
        }

        // Kept final so the anonymous listeners below can use it; the action mode callbacks cast
        // it to Dashboard for the overlay.
        final Activity activity = getActivity();
        if(activity != null) {
            FloatingActionButton addJobButton = activity.findViewById(R.id.add_job_button);
            addJobButton.setOnClickListener(this);
            mAdapter = new HomeListAdapter(activity);

            ListView listView = activity.findViewById(R.id.jobsListView);
            // The placeholder view is shown whenever the adapter has no rows, for example when
            // every job is deleted.
            listView.setEmptyView(activity.findViewById(R.id.empty_job_list_item));
            listView.setAdapter(mAdapter);

            mActionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.job_detail_entry_list_menu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // mActionPosition is already set by the long-press handler before
                    // startActionMode, so this reads the pressed row. Returning false reports that
                    // the menu was not changed.
                    mode.setTitle("Delete "+mAdapter.getItem(mActionPosition).get(DatabaseFields.JOB_TITLE)+"?");
                    ((Dashboard) activity).applyOverlay();
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if(item.getItemId()==R.id.action_delete){
                        try {
                            // The row and job ID are captured now because mode.finish() below
                            // resets mActionPosition before the dialog is answered; the positive
                            // button uses only the captured jobID.
                            final HashMap<String, String> rowData = mAdapter.getItem(mActionPosition);
                            final String jobID = rowData.get(DatabaseFields.JOB_ID);

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Delete "+rowData.get(DatabaseFields.JOB_TITLE) +"?");
                            builder.setMessage("All entries associated with this job will also be deleted. This action can not be undone.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("DELETE ALL ENTRIES",
                                    new DialogInterface.OnClickListener() {
                                        // Only this button deletes the job, and then reloads the
                                        // list so that the removed row disappears.
                                        public void onClick(DialogInterface dialog, int id) {
                                            HoursLib.deleteJobWithID(activity, jobID);
                                            fetchAllJobs();
                                            dialog.cancel();
                                        }
                                    });
                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // The mode closes for any item and right after the dialog opens, which
                    // triggers onDestroyActionMode to reset the position and remove the overlay.
                    mode.finish();
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clearing both values allows the next long press to start a fresh mode.
                    mActionPosition = Constants.OPERARION_NONE;
                    mActionMode = null;
                    ((Dashboard) activity).removeOverlay();
                }
            };

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only view type 0 can start deletion, and only when no mode is already open
                    // and the job is off the clock. A missing status counts as on the clock, so
                    // such a row cannot be deleted.
                    if(mAdapter.getItemViewType(position)==0) {
                        HashMap<String, String> rowData = mAdapter.getItem(position);
                        int status = Constants.JOB_STATUS_ON_CLOCK;
                        if(rowData.get(DatabaseFields.JOB_STATUS)!=null) {
                            status = Integer.parseInt(rowData.get(DatabaseFields.JOB_STATUS));
                        }
                        if((mActionMode==null) && (status==Constants.JOB_STATUS_OFF_CLOCK)) {
                            mActionPosition = position;
                            mActionMode = activity.startActionMode(mActionModeCallback);
                            // Returning true consumes the long press, so the item click handler
                            // does not also open the details screen.
                            return true;
                        }
                    }
                    return false;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int type = mAdapter.getItemViewType(position);
                    // Rows of type 0 or 2 open the job details screen; a row of any other view
                    // type is ignored.
                    if((type==0)||(type==2)) {
                        HashMap<String, String> rowData = mAdapter.getItem(position);
                        String jobID = rowData.get(DatabaseFields.JOB_ID);
                        String jobTitle = rowData.get(DatabaseFields.JOB_TITLE);
                        //load job detail fragment
                        Bundle bundle = new Bundle();
                        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_JOB_DETAILS);
                        JobDetailsFragment fragment = new JobDetailsFragment();
                        // The ID and title are passed through fields on the new fragment; the
                        // bundle carries only the tag name.
                        fragment.jobID = jobID;
                        fragment.jobTitle = jobTitle;
                        fragment.setArguments(bundle);
                        ((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, true, true);
                    }
                }
            });

            fetchAllJobs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if(activity!=null) {
            // The action bar title is set on every resume so that it is restored after returning
            // from an inner screen.
            String fragmentTitle = activity.getResources().getString(R.string.tab_home);
            AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = parentActivity.getSupportActionBar();
            if(actionBar!=null){
                actionBar.setTitle(fragmentTitle);
            }
            // Paired with stopClockTimer in onPause, so the list refreshes only between resume and
            // pause.
            startClockTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopClockTimer();
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.add_job_button:
                Activity activity = getActivity();
                if(activity==null){
                    return;
                }
                // Adding a job is allowed when the stored subscription status equals
                // SUBSCRIPTION_ACTIVE; a failed preference read leaves it false. Otherwise the job
                // count must be under MAX_FREE_ALLOWED_JOBS_COUNT; if that limit were 3, two jobs
                // would open the add screen and three would show the subscription prompt.
                boolean isAllowed = false;
                AppPreferences prefs = new AppPreferences(activity);
                try {
                    int subscriptionStatus = prefs.getInt(Constants.KEY_SUB_PREF);
                    if (subscriptionStatus == Constants.SUBSCRIPTION_ACTIVE) {
                        isAllowed = true;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(!isAllowed) {
                    if ((onClockArray.size() + offClockArray.size()) < Constants.MAX_FREE_ALLOWED_JOBS_COUNT) {
                        isAllowed = true;
                    }
                }
                if(isAllowed){
                    // A null job ID opens the add screen for a new job rather than for an existing
                    // one.
                    loadAddJobFragment(null);
                } else {
                    CommonLib.showSubscriptionPrompt(this);
                }
                break;
        }
    }

    /**
     * Rebuilds all list data from the database and repopulates the adapter. It is called on first
     * load, after a delete, and on every timer tick.
     */
    private void fetchAllJobs(){
        Activity activity = getActivity();
        if(activity==null){
            return;
        }
        onClockArray.clear();
        offClockArray.clear();
        // Clearing first stops repeated minute refreshes from appending duplicate rows.
        mAdapter.resetAdapter();

        ExternalDbOpenHelper helper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        //fetch all jobs which are not deleted
        String query = "SELECT "+ DatabaseFields.JOB_ID+","
                +DatabaseFields.JOB_TITLE+","
                +DatabaseFields.JOB_HOURLY_RATE+","
                +DatabaseFields.JOB_STATUS+
                " FROM "+DatabaseFields.TABLE_JOBS+
                " WHERE "+DatabaseFields.JOB_STATUS+"!=?";
        // Deleted jobs are excluded by binding JOB_STATUS_DELETED as a query argument.
        Cursor cursor = helper.database.rawQuery
                (query, new String[] { Integer.toString(Constants.JOB_STATUS_DELETED) });
        if (cursor!=null){
            try{
                while(cursor.moveToNext()){
                    String jobID = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_ID));
                    String jobTitle = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TITLE));
                    String jobHourlyRate = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_HOURLY_RATE));
                    int jobStatus = cursor.getInt(cursor.getColumnIndex(DatabaseFields.JOB_STATUS));

                    HashMap<String, String> item = new HashMap<String,String>();
                    item.put(DatabaseFields.JOB_ID, jobID);
                    item.put(DatabaseFields.JOB_TITLE, jobTitle);
                    item.put(DatabaseFields.JOB_HOURLY_RATE, jobHourlyRate);
                    item.put(DatabaseFields.JOB_STATUS, Integer.toString(jobStatus));

                    // Any non-deleted status other than on-the-clock places the job in the
                    // off-the-clock section.
                    if(jobStatus==Constants.JOB_STATUS_ON_CLOCK){
                        onClockArray.add(item);
                    } else {
                        offClockArray.add(item);
                    }
                }
            }
            finally{
                cursor.close();
            }
        }
        // Entry data is needed only for jobs on the clock, so the entry queries are skipped when
        // there are none.
        if(onClockArray.size()>0){
            //fetch active entries dict
            String ongoingEntriesQuery =
                    "SELECT "
                    + DatabaseFields.ENTRY_ID+","
                    + DatabaseFields.ENTRY_JOB_ID+","
                    + DatabaseFields.ENTRY_TOTAL_EARNING+","
                    + DatabaseFields.ENTRY_HOURLY_RATE+","
                    + DatabaseFields.ENTRY_CLOCK_IN
                    +" FROM "+DatabaseFields.TABLE_ENTRIES
                    +" WHERE "+DatabaseFields.ENTRY_STATUS +"=?"
                    +" ORDER BY "+ DatabaseFields.ENTRY_CLOCK_IN+" ASC";
            Cursor entryCursor = helper.database.rawQuery
                    (ongoingEntriesQuery, new String[] {
                            Integer.toString(Constants.ENTRY_STATUS_ONGOING) } );
            try {
                // Rows arrive oldest clock-in first and are stored by job ID, so if a job has two
                // ongoing entries, the later clock-in overwrites the earlier one.
                while(entryCursor.moveToNext()){
                    String entryID = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_ID));
                    String jobID = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_JOB_ID));
                    String hourlyRateStr = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE));
                    // A null stored rate is treated as 0.0.
                    double hourlyRate = 0.0;
                    if(hourlyRateStr!=null) {
                        hourlyRate = Double.parseDouble(hourlyRateStr);
                    }
                    String startTimeStr = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                    // A parse or query failure skips only this entry; its job then has no active
                    // entry and gets an empty start time below.
                    try {
                        Date startTime = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(startTimeStr);
                        // Seconds are zeroed so that the minute count matches the minute-aligned
                        // timer ticks.
                        Date currentTime = DateLib.zeroSeconds(new Date());

                        //update the total entry time
                        int totalEntryDuration =
                                DateLib.minutesInBetweenDate(currentTime, startTime, false);
                        // Break minutes are subtracted for display only. For example, a clock-in
                        // at 9:00, a current time of 10:30 and 15 minutes of breaks give 90
                        // minutes gross and 75 minutes shown.
                        int totalBreakDurationForEntry =
                                HoursLib.fetchTotalBreakDurationForEntry(entryID, getActivity());


                        String displayStartTime = DateLib.fetchFormattedTime(startTime);
                        String displayDuration =
                                HoursLib.formatMinutesToString(totalEntryDuration
                                        - totalBreakDurationForEntry);

                        // Runs before the earning query below, so the amount read back reflects
                        // any change this call makes to the stored entry.
                        CalcLib.addUpdateEntry(
                                activity,
                                startTime,
                                currentTime,
                                totalEntryDuration,
                                totalBreakDurationForEntry,
                                hourlyRate,
                                "",
                                jobID,
                                jobID,
                                entryID);

                        HashMap<String, String> dataDict = new HashMap<String, String>();
                        dataDict.put(DatabaseFields.ENTRY_ID, entryID);
                        // The raw database start string is kept for sorting, and the formatted
                        // time goes under ENTRY_CLOCK_IN for display.
                        dataDict.put(Keys.KEY_LAST_START_TIME, startTimeStr);
                        dataDict.put(DatabaseFields.ENTRY_CLOCK_IN, displayStartTime);
                        dataDict.put(DatabaseFields.ENTRY_DURATION, displayDuration);

                        Cursor earningCursor = null;
                        String earningQuery =
                                "SELECT "
                                + DatabaseFields.ENTRY_TOTAL_EARNING +" FROM "
                                + DatabaseFields.TABLE_ENTRIES + " WHERE "
                                + DatabaseFields.ENTRY_ID + "=?";
                        earningCursor = helper.database.rawQuery
                                (earningQuery, new String[] { entryID } );
                        if(earningCursor!=null) {
                            try {
                                // The query matches by entry ID; if several rows came back, the
                                // last one's formatted amount would be kept.
                                while (earningCursor.moveToNext()) {
                                    String amount = earningCursor.getString(earningCursor.getColumnIndex(DatabaseFields.ENTRY_TOTAL_EARNING));
                                    String formattedAmount = CommonLib.formatAmountFromString(amount);
                                    dataDict.put(DatabaseFields.ENTRY_TOTAL_EARNING, formattedAmount);
                                }
                            } finally {
                                earningCursor.close();
                            }
                        }
                        activeEntriesDict.put(jobID, dataDict);

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
            } finally {
                entryCursor.close();
            }

            //update entries in on clock array
            for(int i=0; i<onClockArray.size(); i++){
                HashMap<String, String> job = onClockArray.get(i);
                String jobID = job.get(DatabaseFields.JOB_ID);
                // A job on the clock without a readable ongoing entry sorts first.
                HashMap<String, String> activeEntry = activeEntriesDict.get(jobID);
                // The raw start string is copied into each job row so that the comparator below
                // can read it from the job map itself.
                String startTime = activeEntry != null ? activeEntry.get(Keys.KEY_LAST_START_TIME) : "";
                job.put(Keys.KEY_LAST_START_TIME, startTime);
                onClockArray.set(i, job);
            }

            //sort jobs with start times ascending
            Collections.sort(onClockArray, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get(Keys.KEY_LAST_START_TIME).compareTo(o2.get(Keys.KEY_LAST_START_TIME));
                }
            });
        }

        //populate listview
        if(onClockArray.size()>0){
            //display onclock jobs
            HashMap<String, String> header = new HashMap<>();
            // Each section gets a header only when it has at least one job; when both lists are
            // empty, the adapter stays empty and the empty view shows.
            header.put("title", "On the clock");
            mAdapter.addSectionHeaderItem(header);

            for(int i=0; i<onClockArray.size(); i++){
                mAdapter.addItem(onClockArray.get(i));
            }
        }
        if(offClockArray.size()>0){
            //display off the clock jobs
            HashMap<String, String> header = new HashMap<>();
            header.put("title", "Off the clock");
            mAdapter.addSectionHeaderItem(header);
            for(int i=0; i<offClockArray.size(); i++){
                mAdapter.addItem(offClockArray.get(i));
            }
        }
        // The adapter reads each on-clock row's start time, duration and earning from this map by
        // job ID.
        mAdapter.activeEntriesDict = activeEntriesDict;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the add-job screen through the parent container. A null jobID is the only value passed
     * here, from the add button.
     */
    private void loadAddJobFragment(String jobID){
        //load  fragment
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_JOB);
        AddJobFragment fragment = new AddJobFragment();
        fragment.jobID = jobID;
        fragment.setArguments(bundle);
        ((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, true, true);
    }

    private void startClockTimer(){
        // stopClockTimer leaves this null, so each resume builds a fresh timer.
        if(clockTimer==null) {
            clockTimer = new Timer();
        }
        // The first refresh is delayed to the next minute boundary, then repeats every 60 seconds.
        // If this returns 18, the first run comes after 18 000 ms and each later run after 60 000
        // ms.
        int secondsBeforeNextMinute = DateLib.fetchSecondsBeforeNextMinute();
        // refresh the list at the start of each minute
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, and fetchAllJobs changes the
                // adapter, so the work is posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchAllJobs();
                    }
                });
            }
        }, secondsBeforeNextMinute * 1000, 60 * 1000);
    }

    /**
     * Cancelling stops further ticks. Nulling the field lets startClockTimer create a new timer on
     * the next resume.
     */
    private void stopClockTimer(){
        if(clockTimer!=null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }
}
