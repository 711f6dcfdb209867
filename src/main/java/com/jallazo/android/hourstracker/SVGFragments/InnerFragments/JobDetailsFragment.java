/*
 * Shows one job's completed time entries under a totals header and runs clocking in, clocking out
 * and breaks for that job against the SQLite entries, breaks and comments tables.
 * onActivityCreated wires the buttons, header and list to this fragment. onResume then rebuilds
 * the list through fetchJobEntries and the clock panel through checkOnGoingEntry, which starts a
 * minute-aligned Timer while an entry is ongoing. The clock-in and break buttons act as toggles:
 * each looks up this job's ongoing entry and either closes it (or its open break) or opens a new
 * one, then calls adjustClockInAndBreakButtons so the panel matches the new state. entriesArray is
 * shared with the list adapter and keeps a header stats row at index 0, so list positions index it
 * directly.
 */
package com.jallazo.android.hourstracker.SVGFragments.InnerFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallazo.android.hourstracker.Adapters.JobDetailsEntriesAdapter;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.Dashboard;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddEntryFragment;
import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddJobFragment;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing View.OnClickListener lets a single onClick handle every button and the job header
 * layout registered in onActivityCreated, told apart by view ID.
 */
public class JobDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Public and set by whoever creates this fragment, before it is attached; jobID is bound into
     * every entries query here, and jobTitle becomes the action bar title and is passed on to the
     * fragments opened from here.
     */
    public String jobID, jobTitle;
    /**
     * Formatted rate with " / hr" appended, built in onActivityCreated; onPause clears the action
     * bar subtitle, and onResume puts this string back, skipping it while it is still null.
     */
    private String hourlyRateForJobString = null;
    /**
     * The list model, whose reference is also handed to mAdapter. Index 0 is always the header
     * stats map marked with Keys.KEY_IS_HEADER_STATS, and completed entries follow from index 1,
     * so a ListView position equals an index in this list.
     */
    private ArrayList<HashMap<String, String> > entriesArray = new ArrayList<>();
    /**
     * Created in onActivityCreated, so fetchJobEntries, which dereferences it, has to run after
     * that; onResume satisfies this because it follows onActivityCreated.
     */
    private JobDetailsEntriesAdapter mAdapter;
    /**
     * Starts as a fresh Timer, but startClockTimer and stopClockTimer replace or null it, because
     * a cancelled Timer cannot take new tasks.
     */
    private Timer clockTimer = new Timer();
    /**
     * Non-null only while the delete context bar is showing; the item listeners read it to block
     * taps and a second long press during that time.
     */
    private ActionMode mActionMode;
    /**
     * Index into entriesArray of the row the context bar acts on. It is set before startActionMode
     * so onPrepareActionMode can read it, and reset to Constants.OPERARION_NONE when the mode is
     * destroyed.
     */
    private int mActionPosition = Constants.OPERARION_NONE;
    /**
     * Built once in onActivityCreated and reused for each long press, so it captures that call's
     * activity.
     */
    private ActionMode.Callback mActionModeCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_details, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // With no activity only the options menu flag is set; no listeners, adapter or labels are
        // wired, so the list and buttons stay inert.
        if (activity == null) {
            setHasOptionsMenu(true);
            return;
        }
        FloatingActionButton addEntryButton = activity.findViewById(R.id.add_entry_button);
        addEntryButton.setOnClickListener(this);

        final Button clockInButton = activity.findViewById(R.id.clock_in_button);
        clockInButton.setOnClickListener(this);

        Button startBreakButton = activity.findViewById(R.id.start_break_button);
        startBreakButton.setOnClickListener(this);

        Button forgotButton = activity.findViewById(R.id.forgot_clock_in_button);
        forgotButton.setOnClickListener(this);

        // Reads the job row by jobID; its title and rate fill the header labels below.
        final HashMap<String, String> jobDetails = HoursLib.fetchJobDetails(activity, jobID);

        final TextView jobTitleLabel = activity.findViewById(R.id.jobTitleLabel);
        final TextView hourlyRateLabel = activity.findViewById(R.id.hourlyRateLabel);

        jobTitleLabel.setText(jobDetails.get(DatabaseFields.JOB_TITLE));
        // The rate is formatted from its stored string, then " / hr" is appended; the result is
        // both shown in the header and cached for the action bar subtitle.
        String hourlyRate = CommonLib.formatAmountFromString(jobDetails.get(DatabaseFields.JOB_HOURLY_RATE));
        hourlyRate = hourlyRate.concat(" / hr");
        hourlyRateLabel.setText(hourlyRate);
        hourlyRateForJobString = hourlyRate;

        LinearLayout detailPickerLayout = activity.findViewById(R.id.jobDetailPickerLayout);
        detailPickerLayout.setOnClickListener(this);

        ListView entriesListView = activity.findViewById(R.id.jobDetailEntriesList);
        mAdapter = new JobDetailsEntriesAdapter(activity);
        // The adapter gets the same list object rather than a copy of its rows, so the clear and
        // add calls in fetchJobEntries reach it once notifyDataSetChanged runs.
        mAdapter.entriesArray = this.entriesArray;
        // Every row belongs to this one job, so the adapter is told not to show a job title per
        // row.
        mAdapter.showJobTitle = false;
        entriesListView.setAdapter(mAdapter);

        // Context bar for deleting one entry: it is created on long press, titled with the entry's
        // date and times, deletes on the delete action, and on destroy clears the shared state and
        // removes the activity overlay.
        this.mActionModeCallback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.job_detail_entry_list_menu, menu);
                return true;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                mode.setTitle("Delete entry?");
                // The get is valid because the long-press listener only starts the mode for
                // positions above 0 and sets mActionPosition before calling startActionMode.
                HashMap<String, String> item = entriesArray.get(mActionPosition);
                String entryDate = item.get(DatabaseFields.ENTRY_DATE);
                String clockIn = item.get(DatabaseFields.ENTRY_CLOCK_IN);
                String clockOut = item.get(DatabaseFields.ENTRY_CLOCK_OUT);
                // A subtitle is only built when the date and both clock times are present;
                // otherwise the bar shows just the title.
                if (entryDate != null && clockIn != null && clockOut != null) {
                    try {
                        Date date = SharedSettings.getInstance().databaseDateFormatter.parse(entryDate);
                        Date clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockIn);
                        Date clockOutDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockOut);
                        String clockInString = CommonLib.fetch12or24HourTimeFromDate(clockInDate);
                        String clockOutString = CommonLib.fetch12or24HourTimeFromDate(clockOutDate);
                        // The subtitle has the shape "<display date> (<clock-in> - <clock-out>)",
                        // with the times in 12- or 24-hour form as CommonLib chooses. A parse
                        // failure is caught below and leaves the subtitle unset, but the overlay
                        // is still applied.
                        String actionContextTitle = SharedSettings.getInstance().displayDateFormatter.format(date).concat(" (")
                                .concat(clockInString).concat(" - ").concat(clockOutString).concat(")");
                        mode.setSubtitle(actionContextTitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ((Dashboard)activity).applyOverlay();
                // Returning false tells the framework the menu was not changed by this call.
                return false;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The stored date is parsed and passed with the entry ID so CalcLib can delete the
                // entry for that day and job; if parsing throws, nothing is deleted and the list
                // is not reloaded.
                if (item.getItemId() == R.id.action_delete) {
                    HashMap<String, String> entryRecord = entriesArray.get(mActionPosition);
                    String entryID = entryRecord.get(DatabaseFields.ENTRY_ID);
                    String dateString = entryRecord.get(DatabaseFields.ENTRY_DATE);
                    try {
                        Date date = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
                        CalcLib.deleteEntryWithID(activity, entryID, date, jobID);
                        fetchJobEntries(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The mode is finished for any item, deleted or not, which triggers
                // onDestroyActionMode and its reset.
                mode.finish();
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing both fields here lets the next long press start a new mode and lets row
                // taps work again.
                mActionPosition = Constants.OPERARION_NONE;
                mActionMode = null;
                ((Dashboard)activity).removeOverlay();
            }
        };

        entriesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header stats row, so it cannot be deleted; the mActionMode
                // check stops a second context bar from opening over the first. Returning true
                // consumes the press so no click follows it.
                if (position > 0 && mActionMode == null) {
                    mActionPosition = position;
                    mActionMode = activity.startActionMode(mActionModeCallback);
                    return true;
                }
                return false;
            }
        });

        entriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the delete bar is open, so choosing a row to delete does
                // not also open its editor.
                if (mActionMode != null) return;

                // Tapping an entry row opens the entry editor with that entry's ID; the header row
                // at position 0 does nothing.
                if (position > 0) {
                    HashMap<String, String> item = entriesArray.get(position);
                    String entryID = item.get(DatabaseFields.ENTRY_ID);
                    loadAddEntryFragment(jobID, entryID);
                }
            }
        });

        // Without this flag onCreateOptionsMenu would not be called, and the edit-job menu item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // The action bar is shared with other screens, so the rate subtitle is removed on pause,
        // and the clock Timer is stopped so no ticks run while this screen is hidden.
        super.onPause();
        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null){
                ab.setSubtitle(null);
            }
        }
        stopClockTimer();
    }

    @Override
    public void onResume() {
        // Restores the title and rate subtitle, reloads completed entries, and rebuilds the clock
        // panel; checkOnGoingEntry restarts the Timer when an entry is still running.
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(this.jobTitle);
                if (hourlyRateForJobString != null) {
                    ab.setSubtitle(hourlyRateForJobString);
                }
            }
        }
        fetchJobEntries(activity);
        checkOnGoingEntry();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu holds the edit-job item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.edit_job_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; false leaves other items to other handlers.
        if (item.getItemId() == R.id.edit_job) {
            loadEditJobFragment();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view's ID against one control; a view matches at most
        // one branch.
        if (v.getId() == R.id.add_entry_button){
            // A new manual entry is only opened when HoursLib allows another entry; otherwise the
            // subscription prompt is shown in its place.
            if (HoursLib.shouldAllowNewEntry(getActivity())) {
                loadAddEntryFragment(jobID, null);
            } else {
                CommonLib.showSubscriptionPrompt(this);
            }
        }
        if (v.getId() == R.id.jobDetailPickerLayout){
            loadEditJobFragment();
        }
        if (v.getId() == R.id.clock_in_button){
            clockInButtonClicked();
        }
        if (v.getId() == R.id.start_break_button){
            startBreakButtonClicked();
        }
        if (v.getId() == R.id.forgot_clock_in_button){
            forgotToClockInButtonClicked();
        }
    }

    private void forgotToClockInButtonClicked() {
        // The tag in the arguments names the new fragment, and the job is passed through its
        // public fields, not the bundle.
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_FORGOT_CLOCK_IN);

        ForgotClockInFragment forgotClockInFragment = new ForgotClockInFragment();
        forgotClockInFragment.jobID = jobID;
        forgotClockInFragment.jobTitle = jobTitle;
        forgotClockInFragment.setArguments(bundle);

        // The parent must be a BaseContainerFragment, since the cast would fail otherwise; it
        // performs the swap to the new screen.
        BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
        parentFragment.replaceFragment(forgotClockInFragment, true, true);
    }

    /**
     * Toggles a break on this job's ongoing entry. For each ongoing entry it first looks for a
     * break with no end time: if one exists it is closed at the current minute, and if none exists
     * a new break row starting now is inserted.
     */
    private void startBreakButtonClicked() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Seconds are zeroed so stored times are whole minutes and compare directly with clock-in
        // times, which are zeroed the same way when an entry starts.
        Date currentTime = DateLib.zeroSeconds(new Date());
        final ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        String rawQuery = "SELECT "+DatabaseFields.ENTRY_ID+", "+DatabaseFields.ENTRY_CLOCK_IN+" FROM "+DatabaseFields.TABLE_ENTRIES
                +" WHERE "+DatabaseFields.ENTRY_STATUS+"=? AND "+DatabaseFields.ENTRY_JOB_ID+"=?";
        Cursor cursor = dbHelper.database.rawQuery(rawQuery, new String[] {Integer.toString(Constants.ENTRY_STATUS_ONGOING), jobID});

        if (cursor != null) {
            boolean onBreak = false;
            try {
                while (cursor.moveToNext()) {
                    String entryID = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_ID));
                    String clockInString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));

                    // If the stored clock-in fails to parse, it falls back to now, which passes
                    // the clock-in check further down because a time equal to now counts as not
                    // later.
                    Date clockInDate = currentTime;
                    try {
                        clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockInString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // An open break is a breaks row for this entry whose end time is NULL;
                        // closed breaks are ignored here.
                        String breakQuery = "SELECT " + DatabaseFields.BREAK_ID + "," + DatabaseFields.BREAK_START_TIME + " FROM " + DatabaseFields.TABLE_BREAKS
                                + " WHERE " + DatabaseFields.BREAK_ENTRY_ID + "=? AND " + DatabaseFields.BREAK_END_TIME + " IS NULL";
                        Cursor cursorBreak = dbHelper.database.rawQuery(breakQuery, new String[] {entryID});
                        if (cursorBreak != null) {
                            while (cursorBreak.moveToNext()) {
                                // onBreak is declared outside the entry loop, so once any open
                                // break is found, every later ongoing entry also skips starting a
                                // new break.
                                onBreak = true;
                                final String breakID = cursorBreak.getString(cursorBreak.getColumnIndex(DatabaseFields.BREAK_ID));
                                String breakStartTimeString = cursorBreak.getString(cursorBreak.getColumnIndex(DatabaseFields.BREAK_START_TIME));
                                Date breakStartDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakStartTimeString);
                                // A break that starts after now (for example one stored at 14:05
                                // when the device clock now reads 14:00) cannot be closed; the
                                // user can drop the break or cancel and leave it open.
                                if (breakStartDate.compareTo(currentTime) > 0) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                    alertDialogBuilder.setTitle("Alert");
                                    alertDialogBuilder.setMessage("Break end time can not be earlier than break start time. This break will be ignored.");
                                    alertDialogBuilder.setCancelable(false).setPositiveButton("Yes, Ignore Break",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            // Dropping the break deletes its row and puts the
                                            // panel back to clocked in and not on break.
                                            dbHelper.database.execSQL("DELETE FROM "+ DatabaseFields.TABLE_BREAKS + " WHERE "+DatabaseFields.BREAK_ID+ "=?", new String[]{breakID});
                                            showHideBreakView(false);
                                            adjustClockInAndBreakButtons(true, false);
                                            dialog.cancel();
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    alertDialogBuilder.create().show();
                                    // Returning here leaves the dialog to decide; the outer
                                    // finally still closes the entries cursor.
                                    cursorBreak.close();
                                    return;
                                } else {
                                    // The break ends at the current minute, and its duration comes
                                    // from DateLib between now and the start; the row is updated,
                                    // and the panel returns to clocked in and not on break.
                                    String endTimeString = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(currentTime);
                                    int breakDuration = DateLib.minutesInBetweenDate(currentTime, breakStartDate, false);
                                    String sql = "UPDATE " + DatabaseFields.TABLE_BREAKS + " SET " + DatabaseFields.BREAK_END_TIME + "=?, " + DatabaseFields.BREAK_DURATION + "=? WHERE " + DatabaseFields.BREAK_ID + "=?";
                                    dbHelper.database.execSQL(sql, new String[]{endTimeString, Integer.toString(breakDuration), breakID});
                                    showHideBreakView(false);
                                    adjustClockInAndBreakButtons(true, false);
                                }
                            }
                            cursorBreak.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An entry that just had its break closed must not open a new one in the same
                    // tap.
                    if (onBreak) continue;

                    // A new break may only start at or after clock-in; the row is inserted with a
                    // start time and no end time, which is how later calls recognise it as open.
                    if (clockInDate.compareTo(currentTime) <= 0) {
                        String startTimeString = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(currentTime);
                        String sql = "INSERT INTO " + DatabaseFields.TABLE_BREAKS + " (" + DatabaseFields.BREAK_ENTRY_ID + "," + DatabaseFields.BREAK_START_TIME + ") VALUES (?,?)";
                        dbHelper.database.execSQL(sql, new String[]{entryID, startTimeString});
                        adjustClockInAndBreakButtons(true, true);
                        showHideBreakView(true);

                        // The label starts at zero minutes; checkOnGoingEntry replaces it with the
                        // running break length on each Timer tick.
                        String initialText = "BREAK\n".concat(HoursLib.formatMinutesToString(0));
                        TextView breakLabel = activity.findViewById(R.id.break_time_elapsed_label);
                        breakLabel.setText(initialText);
                    } else {
                        // A clock-in later than now means the device time is behind, so the user
                        // is warned and the loop stops without starting a break for any further
                        // entry.
                        String mesg = "Can not start break. Break start time must be later than clock-in time. Please check your date/time settings.";
                        CommonLib.showNativeAlert("Alert",mesg, activity);
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Toggles clocking in for this job. If an ongoing entry exists, it is completed at the current
     * minute with its break minutes totalled; if none exists, a new ongoing entry is inserted,
     * subject to the subscription check and the one-job-at-a-time setting.
     */
    private void clockInButtonClicked() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean clockedIn = false;
        // Zeroed seconds match the clock-in times stored on insert, so an entry started and
        // stopped in the same minute compares as equal rather than as earlier.
        Date currentDateTime = DateLib.zeroSeconds(new Date());
        final ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        String sql = "SELECT "+ DatabaseFields.ENTRY_ID + ", "+ DatabaseFields.ENTRY_DATE + ", "+ DatabaseFields.ENTRY_HOURLY_RATE +
                ", "+ DatabaseFields.ENTRY_CLOCK_IN + " FROM "+ DatabaseFields.TABLE_ENTRIES + " WHERE "+ DatabaseFields.ENTRY_STATUS +"=? AND "+ DatabaseFields.ENTRY_JOB_ID +"=?";
        Cursor cursor = dbHelper.database.rawQuery(sql, new String[] { Integer.toString(Constants.ENTRY_STATUS_ONGOING), jobID});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String entryID = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_ID));
                    String dateString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DATE));
                    String clockInString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                    double hourlyRate = cursor.getDouble(cursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE));
                    try {
                        Date entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
                        Date clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockInString);
                        // If now is earlier than the clock-in (say clock-in 09:05 and now 09:04),
                        // the entry cannot be closed; the user may delete it, which also stops the
                        // Timer and marks the job off the clock.
                        if (currentDateTime.compareTo(clockInDate) < 0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle("Alert");
                            alertDialogBuilder.setMessage("Clock out time can not be earlier than clock in time. This entry will be ignored.");
                            alertDialogBuilder.setCancelable(false).setPositiveButton("Yes, Ignore Entry",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    CalcLib.deleteEntryWithID(activity, entryID, entryDate, jobID);
                                    stopClockTimer();
                                    fetchJobEntries(activity);
                                    adjustClockInAndBreakButtons(false, false);
                                    HoursLib.putJobOnorOffClock(activity, jobID, Constants.JOB_STATUS_OFF_CLOCK);
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialogBuilder.create().show();
                            // Returning skips setting clockedIn and so skips the clock-in path
                            // below; the finally block still closes the cursor.
                            return;
                        } else {
                            // Elapsed minutes run from clock-in to now, and break minutes are
                            // summed separately so CalcLib can take them from the worked time.
                            int elapsedMinutes = DateLib.minutesInBetweenDate(currentDateTime, clockInDate, false);

                            int breakMinutes = 0;

                            // Every break of the entry counts, closed or open; an open break is
                            // measured to now, so clocking out during a break closes it in the
                            // totals.
                            Cursor cursorBreak = dbHelper.database.rawQuery("SELECT * FROM " + DatabaseFields.TABLE_BREAKS + " WHERE " + DatabaseFields.BREAK_ENTRY_ID + "=?", new String[]{entryID});
                            if (cursorBreak != null) {
                                try {
                                    while (cursorBreak.moveToNext()) {
                                        String breakStartTimeString = cursorBreak.getString(cursorBreak.getColumnIndex(DatabaseFields.BREAK_START_TIME));
                                        String breakEndTimeString = cursorBreak.getString(cursorBreak.getColumnIndex(DatabaseFields.BREAK_END_TIME));
                                        try {
                                            Date breakStartDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakStartTimeString);

                                            Date endDate = currentDateTime;
                                            if (breakEndTimeString != null) {
                                                endDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakEndTimeString);
                                            }

                                            int breakDurationMinutes = DateLib.minutesInBetweenDate(endDate, breakStartDate, false);
                                            breakMinutes += breakDurationMinutes;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } finally {
                                    cursorBreak.close();
                                }
                            }

                            // The status changes to complete first, and then addUpdateEntry stores
                            // the clock-out time, durations and earnings using the rate saved on
                            // the entry at clock-in.
                            dbHelper.database.execSQL("UPDATE " + DatabaseFields.TABLE_ENTRIES + " SET " + DatabaseFields.ENTRY_STATUS + "=? WHERE " + DatabaseFields.ENTRY_ID + "=?", new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE), entryID});
                            CalcLib.addUpdateEntry(activity, clockInDate, currentDateTime, elapsedMinutes, breakMinutes, hourlyRate, "", jobID, jobID, entryID);
                            // After completion the Timer stops, the finished entry appears in the
                            // list, the panel resets to not clocked in, and the job is marked off
                            // the clock.
                            stopClockTimer();
                            fetchJobEntries(activity);
                            adjustClockInAndBreakButtons(false, false);
                            HoursLib.putJobOnorOffClock(activity, jobID, Constants.JOB_STATUS_OFF_CLOCK);

                            CommonLib.userDidSignificantEvent();
                            // The comment prompt gets the entry ID so any comment is linked to the
                            // entry just closed.
                            askForCommentsOnClockOut(entryID);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set for every ongoing row, including one whose dates failed to parse, so an
                    // existing ongoing entry always prevents a second clock-in from the same tap.
                    clockedIn = true;
                }
            } finally {
                cursor.close();
            }
        }
        if (!clockedIn) {
            // Starting a new entry follows the same subscription check as adding one by hand.
            if (!HoursLib.shouldAllowNewEntry(activity)) {
                CommonLib.showSubscriptionPrompt(this);
                return;
            }
            // check one job setting
            String oneJobTimeSetting = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_ONE_JOB_TIME);
            // A missing setting counts as "1", which means only one job may be clocked in at a
            // time; any other integer allows several at once.
            if (oneJobTimeSetting == null) {
                oneJobTimeSetting = "1";
            }
            boolean allowClockIn = Integer.parseInt(oneJobTimeSetting) != 1;
            if (!allowClockIn) {
                // This query has no job filter, so an ongoing entry for any job blocks clocking in
                // here; one row is enough, hence the break after the first.
                String rawQuery = "SELECT "+DatabaseFields.ENTRY_ID+" FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"=?";
                Cursor ongoingEntriesCursor = dbHelper.database.rawQuery(rawQuery, new String[]{Integer.toString(Constants.ENTRY_STATUS_ONGOING)});
                allowClockIn = true;
                if (ongoingEntriesCursor != null) {
                    try {
                        while (ongoingEntriesCursor.moveToNext()) {
                            allowClockIn = false;
                            break;
                        }
                    } finally {
                        ongoingEntriesCursor.close();
                    }
                }
            }
            if (allowClockIn) {
                Date currDate = new Date();
                currDate = DateLib.zeroSeconds(currDate);

                String dateString = SharedSettings.getInstance().databaseDateFormatter.format(currDate);
                String clockInString = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(currDate);

                // The job's current hourly rate is copied onto the new entry, so clocking out
                // later uses the rate in force at clock-in; if no job row is found the rate stays
                // 0.
                double hourlyRate = 0;
                Cursor jobCurs = dbHelper.database.rawQuery("SELECT "+DatabaseFields.JOB_TITLE+","+DatabaseFields.JOB_HOURLY_RATE+" FROM "+DatabaseFields.TABLE_JOBS
                        +" WHERE "+DatabaseFields.JOB_ID+"=?", new String[]{jobID});
                if (jobCurs != null) {
                    try {
                        while (jobCurs.moveToNext()) {
                            hourlyRate = jobCurs.getDouble(jobCurs.getColumnIndex(DatabaseFields.JOB_HOURLY_RATE));
                        }
                    } finally {
                        jobCurs.close();
                    }
                }
                String insertQuery = "INSERT INTO "+DatabaseFields.TABLE_ENTRIES+" ("+DatabaseFields.ENTRY_JOB_ID+", "+DatabaseFields.ENTRY_DATE+", "
                        +DatabaseFields.ENTRY_CLOCK_IN+", "+DatabaseFields.ENTRY_HOURLY_RATE+", "+DatabaseFields.ENTRY_STATUS+") VALUES (?,?,?,?,?)";
                // The entry starts with a date, clock-in and rate but no clock-out, and with
                // ongoing status, which is what the other queries here use to find it.
                dbHelper.database.execSQL(insertQuery, new String[]{jobID, dateString, clockInString, Double.toString(hourlyRate), Integer.toString(Constants.ENTRY_STATUS_ONGOING) });


                String clockedInAtTitle = "Clocked in at ".concat(DateLib.fetchFormattedTime(currDate));
                TextView clockInTitleLabel = activity.findViewById(R.id.clocked_in_at_title_label);
                clockInTitleLabel.setText(clockedInAtTitle);

                // Sets the panel to clocked in and not on break, starts the per-minute refresh,
                // and marks the job as on the clock.
                adjustClockInAndBreakButtons(true, false);
                startClockTimer();

                HoursLib.putJobOnorOffClock(activity, jobID, Constants.JOB_STATUS_ON_CLOCK);
            } else {
                CommonLib.showNativeAlert("Alert!", "Only one job can be clocked in at a time", activity);
            }
        }
    }

    /**
     * Rebuilds the clock panel from the database. It resets the labels, then for each ongoing
     * entry of this job recomputes elapsed and break minutes, stores running totals through
     * CalcLib.addUpdateEntry with now as the end, shows the stored earning, and restarts the
     * Timer. onResume and each Timer tick call it.
     */
    private void checkOnGoingEntry() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The labels are reset first so a job with no ongoing entry shows the not-clocked-in state
        // even if an earlier call filled them.
        TextView clockInTitleLabel = activity.findViewById(R.id.clocked_in_at_title_label);
        clockInTitleLabel.setText(R.string.not_clocked_in_text);

        TextView earningLabel = activity.findViewById(R.id.clocked_in_earning_value_label);
        earningLabel.setText("");

        TextView breakLabel = activity.findViewById(R.id.break_time_elapsed_label);
        breakLabel.setText("");

        TextView elapsedLabel = activity.findViewById(R.id.entry_time_elapsed_label);
        elapsedLabel.setText(R.string.zero_time_value);

        final ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        String rawQuery = "SELECT "+DatabaseFields.ENTRY_ID+", "+DatabaseFields.ENTRY_DATE+", "+DatabaseFields.ENTRY_HOURLY_RATE+
                ", "+DatabaseFields.ENTRY_CLOCK_IN+" FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"=? AND "
                + DatabaseFields.ENTRY_JOB_ID + "=?";
        Cursor cursor = dbHelper.database.rawQuery(rawQuery, new String[]{Integer.toString(Constants.ENTRY_STATUS_ONGOING), jobID});

        boolean anyOnGoing = false;
        boolean onBreak = false;
        String entryID = null;

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    entryID = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_ID));
                    double hourlyRate = cursor.getDouble(cursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE));
                    // Now is taken with zeroed seconds, like the stored times, so minute counts do
                    // not shift within a minute.
                    Date currentTime = DateLib.zeroSeconds(new Date());
                    String clockinString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                    // If the clock-in fails to parse, the catch below leaves elapsed and break
                    // minutes at 0 and clock-in at now, and the entry is still written with those
                    // values.
                    Date clockinDate = currentTime;
                    int elapsedMinutes = 0;
                    int breakDuration = 0;
                    try {
                        clockinDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clockinString);

                        // update ongoing clocked-in text
                        elapsedMinutes = DateLib.minutesInBetweenDate(currentTime, clockinDate, false);

                        String clockedInAtTitle = "Clocked in at ".concat(DateLib.fetchFormattedTime(clockinDate));
                        clockInTitleLabel.setText(clockedInAtTitle);

                        // update break
                        Cursor cursorBreak = dbHelper.database.rawQuery("SELECT * FROM " + DatabaseFields.TABLE_BREAKS + " WHERE " + DatabaseFields.BREAK_ENTRY_ID + "=?",
                                new String[]{entryID});
                        if (cursorBreak != null) {
                            try {
                                while (cursorBreak.moveToNext()) {
                                    String breakStartTimeString = cursorBreak.getString(cursorBreak.getColumnIndex(DatabaseFields.BREAK_START_TIME));
                                    String breakEndTimeString = cursorBreak.getString(cursorBreak.getColumnIndex(DatabaseFields.BREAK_END_TIME));
                                    try {
                                        Date breakStartDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakStartTimeString);

                                        // An open break is measured up to now, so its minutes grow
                                        // on every tick until it is closed.
                                        Date endDate = currentTime;
                                        if (breakEndTimeString != null) {
                                            endDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakEndTimeString);
                                        }

                                        int breakDurationMinutes = DateLib.minutesInBetweenDate(endDate, breakStartDate, false);
                                        breakDuration += breakDurationMinutes;

                                        // A break with no end time means the user is on break; its
                                        // own length is shown in the break label, while
                                        // breakDuration keeps the total of all breaks.
                                        if (breakEndTimeString == null) {
                                            Log.d(Constants.LOG_TAG, "E null che bhai");
                                            onBreak = true;
                                            showHideBreakView(true);
                                            breakLabel.setText("BREAK\n".concat(HoursLib.formatMinutesToString(breakDurationMinutes)));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } finally {
                                cursorBreak.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The label shows worked time without breaks, for example 120 elapsed minutes
                    // with 15 break minutes gives 105.
                    elapsedLabel.setText(HoursLib.formatMinutesToString(elapsedMinutes-breakDuration));
                    // Writing the running totals on each refresh keeps the entry's earnings
                    // current, so the earning query below can read them back.
                    CalcLib.addUpdateEntry(activity, clockinDate, currentTime, elapsedMinutes, breakDuration, hourlyRate, "", jobID, jobID, entryID);
                    anyOnGoing = true;
                }
            } finally {
                cursor.close();
            }
        }
        if (anyOnGoing) {

            String totalEarning = null;
            String sqlEarn = "SELECT "+ DatabaseFields.ENTRY_TOTAL_EARNING +" FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_ID+"=?";
            // entryID holds the last ongoing entry read, so with one ongoing entry per job this
            // shows that entry's running earning.
            Cursor earningCursor = dbHelper.database.rawQuery(sqlEarn, new String[]{entryID});
            if (earningCursor != null) {
                try {
                    while (earningCursor.moveToNext()) {
                        totalEarning = earningCursor.getString(earningCursor.getColumnIndex(DatabaseFields.ENTRY_TOTAL_EARNING));
                        earningLabel.setText(CommonLib.formatAmountFromString(totalEarning));
                    }
                } finally {
                    earningCursor.close();
                }
            }
            // The Timer only runs while an entry is ongoing; when none is, nothing restarts it
            // here.
            startClockTimer();
        }
        // Runs in both cases, so the buttons always match what the database shows, including the
        // on-break state found above.
        adjustClockInAndBreakButtons(anyOnGoing, onBreak);
    }

    private void startClockTimer() {
        // Any running Timer is cancelled and dropped first, and a new one is created, since a
        // cancelled Timer rejects new tasks; this also means a tick that calls back here replaces
        // the Timer that raised it.
        stopClockTimer();

        if (clockTimer == null) {
            clockTimer = new Timer();
        }

        // The first tick waits until the next whole minute and the rest follow every minute; for
        // example with 20 seconds left, the first run is after 20000 ms.
        int secondsDifference = DateLib.fetchSecondsBeforeNextMinute();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's background thread, so the label and
                // database refresh is posted to the UI thread, where views may be touched. A tick
                // that arrives there after onPause is dropped, so it can't start the timer again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            checkOnGoingEntry();
                        }
                    }
                });
            }
        }, secondsDifference*1000, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Cancelling stops future ticks, and clearing the field lets startClockTimer know to build a
     * fresh Timer.
     */
    private void stopClockTimer() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden break label takes no space in the layout.
     */
    private void showHideBreakView(boolean show) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TextView breakLabel = activity.findViewById(R.id.break_time_elapsed_label);

        if (show) {
            breakLabel.setVisibility(View.VISIBLE);
        } else {
            breakLabel.setVisibility(View.GONE);
        }
    }
    /**
     * Sets the panel for one of three states: not clocked in, clocked in and working, or clocked
     * in and on break. Every view is looked up again here, so the method works from any caller as
     * long as the activity is present.
     */
    private void adjustClockInAndBreakButtons(boolean clockedIn, boolean onBreak) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Button clockInButton = activity.findViewById(R.id.clock_in_button);
        Button breakButton = activity.findViewById(R.id.start_break_button);
        Button forgotButton = activity.findViewById(R.id.forgot_clock_in_button);
        TextView breakLabel = activity.findViewById(R.id.break_time_elapsed_label);
        TextView clockedInElapsedLabel = activity.findViewById(R.id.entry_time_elapsed_label);
        LinearLayout countdownView = activity.findViewById(R.id.countdown_view);
        TextView earningLabel = activity.findViewById(R.id.clocked_in_earning_value_label);
        TextView clockInTitleLabel = activity.findViewById(R.id.clocked_in_at_title_label);

        if (clockedIn) {
            forgotButton.setVisibility(View.GONE);

            clockInButton.setText(R.string.clock_out_text);
            clockInButton.setBackgroundResource(R.drawable.clockout_button_corners);
            enableButton(breakButton);

            // While on break, clock-out is disabled, so a break must end before the entry can be
            // closed; the pulse moves from the countdown to the break label.
            if (onBreak) {
                disableButton(clockInButton);
                breakButton.setText(R.string.end_break_text);
                startScale(breakLabel, 1.06f, 900);
                stopScale(countdownView);
            } else {
                enableButton(clockInButton);
                breakButton.setText(R.string.start_break_text);
                // While working, the elapsed label takes the countdown highlight colour and the
                // countdown view pulses.
                clockedInElapsedLabel.setTextColor(getResources().getColor(R.color.highlightColorCountdown));
                startScale(countdownView, 1.04f, 1000);
                stopScale(breakLabel);
            }
        } else {
            // Not clocked in: the forgot-to-clock-in button returns, break is disabled, and the
            // labels reset to zero time, no earning and the not-clocked-in title, with both pulses
            // stopped.
            forgotButton.setVisibility(View.VISIBLE);

            enableButton(clockInButton);
            disableButton(breakButton);
            clockInButton.setText(R.string.clock_in_text);
            breakButton.setText(R.string.start_break_text);
            clockInButton.setBackgroundResource(R.drawable.clockin_button_corners);
            clockedInElapsedLabel.setText(HoursLib.formatMinutesToString(0));
            clockedInElapsedLabel.setTextColor(Color.DKGRAY);
            earningLabel.setText("");
            clockInTitleLabel.setText(R.string.not_clocked_in_text);
            stopScale(countdownView);
            stopScale(breakLabel);
        }
    }

    private void disableButton(Button button) {
        // Disabled buttons are also dimmed to half opacity so the state is visible.
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    private void startScale(View refView, float scale, int duration) {
        if (getActivity() == null) return;
        // Scales from full size to the given factor around the view's centre, then reverses
        // forever, which gives a steady pulse; for example 1.04 over 1000 ms grows 4 percent in
        // one second and shrinks back in the next.
        Animation anim = new ScaleAnimation(1f, scale, 1f, scale, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        refView.startAnimation(anim);
    }

    private void stopScale(View refView) {
        // Clearing detaches the animation so the view returns to normal size; any animation still
        // attached is then cancelled and reset.
        refView.clearAnimation();
        Animation anim = refView.getAnimation();
        if (anim != null) {
            anim.cancel();
            anim.reset();
        }
    }

    /**
     * Offers a free-text comment for the entry just closed; the prompt only appears when the
     * clock-out comment setting is 1 or missing.
     */
    private void askForCommentsOnClockOut(final String entryID) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A missing setting counts as "1", so comments are asked for unless the setting holds
        // another integer.
        String clockoutSettings = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_COMMENT_CLOCK_OUT);
        if (clockoutSettings == null) {
            clockoutSettings = "1";
        }
        int settingsValue = Integer.parseInt(clockoutSettings);
        boolean allowCommentsOnClockOut = false;
        if (settingsValue == 1) {
            allowCommentsOnClockOut = true;
        }
        if (!allowCommentsOnClockOut) return;

        final EditText commentEditText = new EditText(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Add comments")
                .setMessage("")
                .setView(commentEditText)
                .setCancelable(false)
                .setPositiveButton("Add Comments", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is filtered by CommonLib before it is stored as a new
                        // comment row linked to entryID; Cancel stores nothing.
                        String comment = CommonLib.filterInputString(String.valueOf(commentEditText.getText()));
                        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
                        String insertQuery = "INSERT INTO "+DatabaseFields.TABLE_COMMENTS+"("+DatabaseFields.COMMENT_TEXT+","+DatabaseFields.COMMENT_ENTRY_ID+") VALUES (?,?)";
                        dbHelper.database.execSQL(insertQuery, new String[] {comment, entryID});
                        Log.d(Constants.LOG_TAG, "yes : " + comment);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Rebuilds entriesArray from this job's completed entries, newest date first and, within a
     * date, latest clock-out first. Ongoing entries are left out, and index 0 holds the totals
     * header that the adapter shows above the rows.
     */
    private void fetchJobEntries(Context context) {
        entriesArray.clear();
        // A placeholder header goes in first so entries start at index 1 even if the query returns
        // no cursor; in that case the header keeps these raw "0" strings.
        HashMap<String, String> stats = new HashMap<>();
        stats.put(DatabaseFields.ENTRY_DURATION, "0");
        stats.put(DatabaseFields.ENTRY_STRAIGHT_TIME, "0");
        stats.put(DatabaseFields.ENTRY_OVERTIME, "0");
        stats.put(DatabaseFields.ENTRY_TOTAL_EARNING, "0");
        stats.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, "0");
        stats.put(DatabaseFields.ENTRY_OVERTIME_EARNING, "0");
        stats.put(Keys.KEY_IS_HEADER_STATS, "1");
        entriesArray.add(stats);

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        SQLiteDatabase database = dbHelper.database;
        String sql = "SELECT * FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_JOB_ID + "=? AND " +
                DatabaseFields.ENTRY_STATUS + "=? ORDER BY " + DatabaseFields.ENTRY_DATE + " DESC, " +
                DatabaseFields.ENTRY_CLOCK_OUT + " DESC";
        String[] params = new String[] {jobID, Integer.toString(Constants.ENTRY_STATUS_COMPLETE)};
        Cursor cursor = database.rawQuery(sql, params);
        if (cursor != null) {
            double jobTotalEarning = 0;
            double jobStraightEarning = 0;
            double jobOTEarning = 0;
            int jobTotalDuration = 0;
            int jobStraightTimeDuration = 0;
            int jobOTDuration = 0;
            try {
                while (cursor.moveToNext()) {
                    String duration = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DURATION));
                    String stTime = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_STRAIGHT_TIME));
                    String otTime = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_OVERTIME));
                    String totalEarning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_TOTAL_EARNING));
                    String straightEarning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_STRAIGHT_EARNING));
                    String otEarning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_OVERTIME_EARNING));

                    // Null columns are skipped in the sums, so an entry missing a value adds
                    // nothing; for example durations "90" and "30" give a job total of 120
                    // minutes.
                    if (duration != null) {
                        jobTotalDuration += Integer.parseInt(duration);
                    }
                    if (stTime != null) {
                        jobStraightTimeDuration += Integer.parseInt(stTime);
                    }
                    if (otTime != null) {
                        jobOTDuration += Integer.parseInt(otTime);
                    }
                    if (totalEarning != null) {
                        jobTotalEarning += Double.parseDouble(totalEarning);
                    }
                    if (straightEarning != null) {
                        jobStraightEarning += Double.parseDouble(straightEarning);
                    }
                    if (otEarning != null) {
                        jobOTEarning += Double.parseDouble(otEarning);
                    }

                    // Each row keeps the raw strings from the database, with nulls included; only
                    // the header below is formatted.
                    HashMap<String, String> item = new HashMap<>();
                    item.put(DatabaseFields.ENTRY_ID, cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_ID)));
                    item.put(DatabaseFields.ENTRY_DATE, cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DATE)));
                    item.put(DatabaseFields.ENTRY_CLOCK_IN, cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN)));
                    item.put(DatabaseFields.ENTRY_CLOCK_OUT, cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_OUT)));
                    item.put(DatabaseFields.ENTRY_DURATION, duration);
                    item.put(DatabaseFields.ENTRY_STRAIGHT_TIME, stTime);
                    item.put(DatabaseFields.ENTRY_OVERTIME, otTime);
                    item.put(DatabaseFields.ENTRY_TOTAL_EARNING, totalEarning);
                    item.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, straightEarning);
                    item.put(DatabaseFields.ENTRY_OVERTIME_EARNING, otEarning);
                    item.put(DatabaseFields.ENTRY_IS_OT, cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_IS_OT)));
                    entriesArray.add(item);
                }
            } finally {
                cursor.close();
            }

            // sum of all entries for the header view
            stats = new HashMap<>();
            stats.put(DatabaseFields.ENTRY_DURATION, HoursLib.formatMinutesToString(jobTotalDuration));
            stats.put(DatabaseFields.ENTRY_STRAIGHT_TIME, HoursLib.formatMinutesToString(jobStraightTimeDuration));
            stats.put(DatabaseFields.ENTRY_OVERTIME, HoursLib.formatMinutesToString(jobOTDuration));
            stats.put(DatabaseFields.ENTRY_TOTAL_EARNING, CommonLib.formatCurrencyDouble(jobTotalEarning));
            stats.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, CommonLib.formatCurrencyDouble(jobStraightEarning));
            stats.put(DatabaseFields.ENTRY_OVERTIME_EARNING, CommonLib.formatCurrencyDouble(jobOTEarning));
            stats.put(Keys.KEY_IS_HEADER_STATS, "1");

            entriesArray.set(0, stats);
        }

        // The adapter already shares this list, so notifyDataSetChanged is what makes the ListView
        // redraw the new rows.
        mAdapter.entriesArray = this.entriesArray;
        mAdapter.notifyDataSetChanged();
    }

    private void loadEditJobFragment() {
        // Opens the job form for this jobID, used both by the edit menu item and by tapping the
        // job header.
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_JOB);

        AddJobFragment addJobFragment = new AddJobFragment();
        addJobFragment.jobID = this.jobID;
        addJobFragment.setArguments(bundle);

        BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
        parentFragment.replaceFragment(addJobFragment, true, true);
    }

    /**
     * entryID is null from the add button, which means a new entry, and is a row's ID when a list
     * row is tapped, which opens that entry for editing.
     */
    private void loadAddEntryFragment(String jobID, String entryID) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_ENTRY);

        AddEntryFragment addEntryFragment = new AddEntryFragment();
        addEntryFragment.jobID = jobID;
        addEntryFragment.jobTitle = this.jobTitle;
        addEntryFragment.entryID = entryID;
        addEntryFragment.setArguments(bundle);

        BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
        parentFragment.replaceFragment(addEntryFragment, true, true);
    }
}
