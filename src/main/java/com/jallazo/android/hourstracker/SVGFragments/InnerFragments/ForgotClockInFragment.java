/*
 * Lets the user record a missed clock-in for the job in jobID, at a day and time picked on screen.
 * The selectedDate field is the shared state: initView seeds it from DateLib, and the date dialog
 * and time picker listeners rewrite it and then refresh the formatted header through
 * updateDateAndTimeForClockIn. The views are looked up on the activity rather than the fragment's
 * root, so initView has to run once the layout is attached, which is why it is called from
 * onActivityCreated. Pressing Done checks the entry allowance and, in one-job mode, that no entry
 * is still ongoing, then inserts an ongoing entry and puts the job on the clock.
 */
package com.jallazo.android.hourstracker.SVGFragments.InnerFragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 *
 * On this screen user will manually add a clock-in event for a chosen job at chosen time
 *
 */

public class ForgotClockInFragment extends Fragment {
    /**
     * jobID must be set before Done is pressed, since it keys both the hourly-rate lookup and the
     * inserted entry.
     */
    public String jobID, jobTitle;

    /**
     * Chosen clock-in day and time. It is null until initView seeds it, and initView only fills it
     * when it is null, so a value picked earlier is kept if the view is built again.
     */
    private Date selectedDate = null;
    /**
     * Header pattern set in initView before updateDateAndTimeForClockIn first formats with it.
     */
    private SimpleDateFormat simpleDateFormat;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
 View rootView = layoutInflater.inflate(R.layout.fragment_forgot_clockin,null);
          return rootView;
 }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the Done action never appears.
        setHasOptionsMenu(true);

        initView();
    }


    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            Activity activity = getActivity();
            String headerText = activity.getResources().getString(R.string.clock_in_text);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(headerText);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.common_done_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns false for every item, including after Done has been handled.
        final int id = item.getItemId();

        if (id == R.id.action_done) {
            Activity activity = getActivity();
            boolean newEntryCreationEligible;
            if (activity != null) {
ExternalDbOpenHelper databaseHandler = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
                // When this allowance fails, the user gets the subscription prompt instead of a
                // save.
                boolean newEntryAllowed = HoursLib.shouldAllowNewEntry(activity);
if(newEntryAllowed) {
    String oneJobTimeSetting = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_ONE_JOB_TIME);
    // A missing setting counts as mode 1. Mode 1 allows a new entry only when no entry has the
    // ongoing status, while any other value, such as 2, skips that check.
    int oneJobTimeMode = oneJobTimeSetting != null ? Integer.parseInt(oneJobTimeSetting) : 1;

    Cursor cursor = null;
    switch (oneJobTimeMode) {
        case 1:
            boolean anyOngoingEntryPresent = false;
            String sql = "SELECT " + DatabaseFields.ENTRY_ID + " FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_STATUS + "=?";

            cursor = databaseHandler.database.rawQuery(sql, new String[]{Integer.toString(Constants.ENTRY_STATUS_ONGOING)});

            if (cursor != null) {
                try {
                    // Only whether a row exists matters, so the first row, if there is one, is
                    // enough to block the save.
                    anyOngoingEntryPresent = cursor.moveToNext();
                } finally {
                    cursor.close();
                }
            }

            newEntryCreationEligible = !anyOngoingEntryPresent;
            break;

        default:
            newEntryCreationEligible = true;
            break;
    }

    if(newEntryCreationEligible){

// Timepicker
        TimePicker timePicker = activity.findViewById(R.id.forgotTimeDatePicker);


        // The clock-in keeps selectedDate's day but takes the hour and minute from the picker,
        // with seconds and milliseconds zeroed. For example, the picker at 08:30 gives
        // 08:30:00.000 on the selected day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date date = cal.getTime();

        // Two strings are stored: the day alone and the full clock-in timestamp, each in the
        // database format held by SharedSettings.
        String entryDate = SharedSettings.getInstance().databaseDateFormatter.format(date);

        String entryClockIn = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(date);
        Log.d(Constants.LOG_TAG, "entryDate: "+entryClockIn);

        // Stays 0 when no job row matches jobID.
        double rate = 0;

        // rate of selected job is stored locally in an entry and will be used for calculations
        cursor = null;
        try {
            String jobRateQuery = "SELECT " + DatabaseFields.JOB_TITLE + "," + DatabaseFields.JOB_HOURLY_RATE + " FROM " + DatabaseFields.TABLE_JOBS + " WHERE " + DatabaseFields.JOB_ID + "=?";

            cursor = databaseHandler.database.rawQuery(jobRateQuery, new String[]{jobID});
            if (cursor != null) {
                // If several rows came back, the rate of the last row read would be the one kept.
                while (cursor.moveToNext()) {
                    rate = cursor.getDouble(cursor.getColumnIndex(DatabaseFields.JOB_HOURLY_RATE));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }


        String entryQuery = "INSERT INTO " + DatabaseFields.TABLE_ENTRIES + " (" + DatabaseFields.ENTRY_JOB_ID + ", " + DatabaseFields.ENTRY_DATE + ", " + DatabaseFields.ENTRY_CLOCK_IN + ", " + DatabaseFields.ENTRY_HOURLY_RATE + ", " + DatabaseFields.ENTRY_STATUS + ") VALUES (?,?,?,?,?)";

        // Every value is bound as a string, including the rate and the ongoing status code.
        databaseHandler.database.execSQL(entryQuery, new String[]{this.jobID, entryDate, entryClockIn, Double.toString(rate), Integer.toString(Constants.ENTRY_STATUS_ONGOING)});

        // The job is put on the clock only after its entry has been inserted, and the screen
        // closes last.
        HoursLib.putJobOnorOffClock(activity, this.jobID, Constants.JOB_STATUS_ON_CLOCK);
        activity.onBackPressed();

    } else {
        // Reached only in mode 1, when an ongoing entry was found.
        CommonLib.showNativeAlert("Alert!", "Only one job can be clocked in at a time", activity);
    }
}else
    CommonLib.showSubscriptionPrompt(this);

        }
        }

        return false;
    }

    private void initView() {
    Activity activity = getActivity();
    if (activity == null) return;

        if(this.selectedDate == null){
            // The value is seeded only on the first build, so a date chosen earlier is not
            // overwritten.
            this.selectedDate = DateLib.fetchEntryStartTimeValueForNewEntry(activity);
        }

// The 12-hour pattern is the default and is replaced by a 24-hour one when the device uses 24-hour
// time. The same flag sets the picker's mode below.
simpleDateFormat = new SimpleDateFormat("EEE dd-MMM-yyyy hh:mm a", Locale.getDefault());
        if (CommonLib.is24HourTimeFormat()) {
            simpleDateFormat = new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm", Locale.getDefault());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);


        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);

        final Button datePickerButton= activity.findViewById(R.id.datePickerButton);
        datePickerButton.setText(SharedSettings.getInstance().displayDateWithDayFormatter.format(selectedDate));
        datePickerButton.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View arg0){
               // The dialog opens on selectedDate's day. currentCal is captured at the moment of
               // the click, so the hour and minute carried into the new date are the ones from
               // when the dialog was opened.
               Calendar currentCal = Calendar.getInstance();
               currentCal.setTime(selectedDate);
                   DatePickerDialog dp = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                   @Override
                   public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay){
                       // keeps the time of day picked so far
                       Calendar newCal = Calendar.getInstance();
                       newCal.set(Calendar.YEAR, selectedYear);
                       newCal.set(Calendar.MONTH,selectedMonth);
                       newCal.set(Calendar.DAY_OF_MONTH, selectedDay);

                       newCal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
                       newCal.set(Calendar.MINUTE,currentCal.get(Calendar.MINUTE));
                       // Replacing selectedDate here means the Done handler and the time listener
                       // both work from the new day.
                       selectedDate = newCal.getTime();
                       datePickerButton.setText(SharedSettings.getInstance().displayDateWithDayFormatter.format(selectedDate));
                       updateDateAndTimeForClockIn();

                       // DatePicker months are zero-based, and the +1 is used only for the log
                       // line.
                       int month = selectedMonth+1;
                       Log.d(Constants.LOG_TAG, selectedDay+"-"+month+"-"+selectedYear);
                   }
               }, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
               dp.show();

           }
        });

        // The picker is seeded from selectedDate, so saving without touching it uses the seeded
        // hour and minute.
        TimePicker timePicker = activity.findViewById(R.id.forgotTimeDatePicker);
        timePicker.setIs24HourView(CommonLib.is24HourTimeFormat());
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change, and the day chosen through the date dialog is
                // kept.
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                selectedDate = cal.getTime();
                updateDateAndTimeForClockIn();
            }
        });
        // Fills the header once at start, because the listeners fire only on later changes.
        updateDateAndTimeForClockIn();

}


    /**
     * Shows selectedDate in the header using simpleDateFormat, and does nothing if the fragment
     * has no activity.
     */
    private void updateDateAndTimeForClockIn(){

        Activity activity = getActivity();
        if (activity == null) return;

        TextView newDateTextview = activity.findViewById(R.id.formattedDateHeader);
        newDateTextview.setText(simpleDateFormat.format(selectedDate));


    }

}
