/*
 * Edits the reminder time and the weekdays it applies to. initView loads both settings from
 * SharedSettings, keeps copies in originalValues, and fills a time label and seven day checkboxes.
 * The time dialog only changes in-memory fields and the label. saveData runs from onBackPressed
 * and rebuilds both values in their stored string forms; when they differ from the loaded copies
 * it writes them to the settings table and refreshes SharedSettings. The Done menu item asks the
 * activity to handle a back press rather than saving by itself.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.Calendar;
import java.util.HashMap;

public class ReminderFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    /**
     * Built once in initTimePicker, with the 12- or 24-hour mode in effect at that moment, and
     * shown from onClick.
     */
    private TimePickerDialog reminderTimePicker;
    /**
     * Holds the time being edited in 24-hour form (0-23). It is set from the stored setting, then
     * from the dialog, and read by saveData.
     */
    private int reminderTimeHours;
    private int reminderTimeMinutes;

    // keep track of the original data. the database is updated only if there were any changes
    HashMap<String, Object> originalValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reminder, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the Done item that onCreateOptionsMenu inflates.
        setHasOptionsMenu(true);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.pref_reminder_title));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.common_done_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Activity activity = getActivity();
            if (activity != null) {
                // Done does not save directly; it asks the activity to handle a back press.
                activity.onBackPressed();
            }
            return true;
        }
        return false;
    }

    private void initView() {

        // Must come before updateTime below, because updateTime needs the dialog to exist.
        initTimePicker();

        String reminderTimeInString = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_REMINDER_TIME);
        String reminderDaysInString = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_REMINDER_DAYS);

        // keep track of the original data
        originalValues = new HashMap<>();
        originalValues.put(DatabaseFields.SETTINGS_REMINDER_TIME, reminderTimeInString);
        originalValues.put(DatabaseFields.SETTINGS_REMINDER_DAYS, reminderDaysInString);

        // format of reminderTimeInString = "12:00:00"
        String[] splitString = reminderTimeInString.split(":");
        reminderTimeHours = Integer.parseInt(splitString[0]);
        reminderTimeMinutes = Integer.parseInt(splitString[1]);
        // The dialog was created with the current clock time; this moves it to the stored time so
        // it opens there.
        reminderTimePicker.updateTime(reminderTimeHours, reminderTimeMinutes);

        showFormattedTime(reminderTimeHours, reminderTimeMinutes);

        // fetch the checkbox of weekdays and update the view
        updateCheckboxesForReminderDays();

        // click listener
        getActivity().findViewById(R.id.reminder_time_picker_layout).setOnClickListener(this);

    }


    private void initTimePicker() {
        Calendar calendar = Calendar.getInstance();
        int currentHours24;
        int currentMinutes;

        int timeFormat = fetchTimeFormat();
        currentHours24 = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinutes = calendar.get(Calendar.MINUTE);

        // is24HourView is true only when the setting equals TIME_FORMAT_24_HOURS.
        reminderTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                // Only updates the fields and the label; nothing is written until saveData.
                reminderTimeHours = hour;
                reminderTimeMinutes = minute;
                showFormattedTime(hour, minute);
            }
        }, currentHours24, currentMinutes, (timeFormat == Constants.TIME_FORMAT_24_HOURS));
    }

    private void showFormattedTime(int hours, int minutes) {
        String hoursString;
        String minuteString;
        String labelString;

        // The 12-hour branch maps 0 to 12 AM, 1-11 to AM, 12 to 12 PM and 13-23 to PM by
        // subtracting 12: 13:05 shows "01:05 PM" and 0:07 shows "12:07 AM". Any other format shows
        // "13:05". Both branches pad hours and minutes to two digits.
        if (fetchTimeFormat() == Constants.TIME_FORMAT_12_HOURS) {
            int actualHours = hours;
            String amPm = "PM";
            if (actualHours < 12) {
                // AM
                if (actualHours == 0) actualHours = 12;
                amPm = "AM";
            } else {
                // PM
                if (actualHours != 12) actualHours = hours - 12;
            }
            hoursString = "" + actualHours;
            minuteString = "" + minutes;
            hoursString = (actualHours < 10) ? "0" + hoursString : hoursString;
            minuteString = (minutes < 10) ? "0" + minuteString : minuteString;
            labelString = hoursString + ":" + minuteString + " " + amPm;
        } else {
            hoursString = "" + hours;
            minuteString = "" + minutes;
            hoursString = (hours < 10) ? "0" + hoursString : hoursString;
            minuteString = (minutes < 10) ? "0" + minuteString : minuteString;
            labelString = hoursString + ":" + minuteString;
        }
        TextView timeValueLabel = getActivity().findViewById(R.id.reminder_time_value_label);
        timeValueLabel.setText(labelString);
    }

    private int fetchTimeFormat() {
        String timeFormatString = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_TIME_FORMAT);
        // A missing setting counts as format 1.
        return Integer.parseInt(timeFormatString == null ? "1" : timeFormatString);
    }

    private void updateCheckboxesForReminderDays() {
        String reminderDayEnabledInString = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_REMINDER_DAYS);
        if (reminderDayEnabledInString != null) {
            int[] viewIds = {R.id.cb_sunday, R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday, R.id.cb_thursday, R.id.cb_friday, R.id.cb_saturday};
            Activity activity = getActivity();
            if (activity != null) {
                // Character i drives checkbox i, Sunday first: "0101000" checks Monday and
                // Wednesday. Each character is parsed as a digit, and only 1 checks a box. Boxes
                // past the string's length keep their layout state.
                for (int i = 0; i < reminderDayEnabledInString.length(); i++) {
                    int intValue = Integer.parseInt(String.valueOf(reminderDayEnabledInString.charAt(i)));
                    CheckBox checkBox = activity.findViewById(viewIds[i]);
                    checkBox.setChecked((intValue == 1));
                }
            }
        }
    }

    /**
     * Rebuilds both settings in stored form and writes them only when they differ from the values
     * loaded in initView.
     */
    private void saveData() {
        Activity activity = getActivity();
        if (activity != null) {
            String timeValueString = "";

            // HOURS
            timeValueString = (reminderTimeHours < 10) ? timeValueString + "0" + reminderTimeHours + ":" : timeValueString + reminderTimeHours + ":";

            // MINUTES
            timeValueString = (reminderTimeMinutes < 10) ? timeValueString + "0" + reminderTimeMinutes + ":" : timeValueString + reminderTimeMinutes + ":";

            // SECONDS
            timeValueString = timeValueString + "00";

            // WEEKDAYS
            int[] viewIds = {R.id.cb_sunday, R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday, R.id.cb_thursday, R.id.cb_friday, R.id.cb_saturday};
            // Seven characters in viewIds order, the same order updateCheckboxesForReminderDays
            // reads.
            String weekdaySettings = "";
            for (int viewId : viewIds) {
                if (((CheckBox) activity.findViewById(viewId)).isChecked()) {
                    weekdaySettings = weekdaySettings + "1";
                } else {
                    weekdaySettings = weekdaySettings + "0";
                }
            }

            // compare with the original data
            HashMap<String, Object> newValues = new HashMap<>();
            newValues.put(DatabaseFields.SETTINGS_REMINDER_TIME, timeValueString);
            newValues.put(DatabaseFields.SETTINGS_REMINDER_DAYS, weekdaySettings);

            // Map equality compares the strings under both keys. A stored "09:05:30" therefore
            // never equals the rebuilt "09:05:00" and is rewritten, while unchanged values skip
            // the write and the toast.
            if (!originalValues.equals(newValues)) {
                ExternalDbOpenHelper helper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
                SQLiteDatabase database = helper.database;

                // The UPDATE has no WHERE clause, so every row of the settings table gets these
                // two values.
                String query = "UPDATE " + DatabaseFields.TABLE_SETTINGS + " SET " +
                        DatabaseFields.SETTINGS_REMINDER_TIME + "=?," +
                        DatabaseFields.SETTINGS_REMINDER_DAYS + "=?";

                String[] args = {timeValueString, weekdaySettings};

                database.execSQL(query, args);

                // update shared settings
                SharedSettings sharedSettings = SharedSettings.getInstance();
                // Refreshes settingsDictionary, which initView reads, so reopening this screen
                // shows the new values.
                sharedSettings.updateSettings(activity);

                Toast.makeText(activity, R.string.data_saved_message, Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reminder_time_picker_layout) {
            reminderTimePicker.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // A back press is where the edits are saved; the method always returns true.
        saveData();
        return true;
    }
}
