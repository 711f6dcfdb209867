/*
 * Lets the user turn a clock-out reminder on or off and choose daily and weekly thresholds as
 * hours and minutes. The two string fields carry each threshold as total minutes in text form.
 * initView splits them into hour and minute fields, sets the switch, and fills the labels. Tapping
 * a row opens a two-column picker, and onPick writes the chosen values back and refreshes that
 * row's label. On back press the values are joined back into total minutes, or "0" when the switch
 * is off, and passed to the AddJobFragment. Views are looked up through the host activity each
 * time rather than kept in fields.
 */
package com.jallazo.android.hourstracker.SVGFragments.AddFragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.universalpickerdialog.UniversalPickerDialog;

public class ClockOutReminderFragment extends Fragment implements OnBackPressedListener, View.OnClickListener, UniversalPickerDialog.OnPickListener {

    /**
     * Total minutes as decimal text; an empty string is read as "0", and any other value must
     * parse as an integer or initView throws NumberFormatException.
     */
    String dailyReminderTotalTime;
    String weeklyReminderTotalTime;
    /**
     * Hour and minute parts edited by the pickers; they stay 0 unless initView receives both
     * strings or a pick arrives.
     */
    private int dailyReminderHours;
    private int dailyReminderMinutes;
    private int weeklyReminderHours;
    private int weeklyReminderMinutes;
    /**
     * Keys tag each picker dialog so onPick can tell them apart; any key other than the daily one
     * is treated as weekly.
     */
    private int keyDailyReminderPicker = 1;
    private int keyWeeklyReminderPicker = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clock_out_reminder, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView finds views through activity.findViewById, so it runs only once the fragment's
        // view is part of the activity's layout.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            String newTitle = activity.getResources().getString(R.string.clock_out_reminder_title);
            // Runs on every resume, so the title is set again whenever this fragment comes back to
            // the front.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(newTitle);
        }
    }

    private void initView() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Set onClickListener for the main layout for clock out reminder.
            LinearLayout mainSectionLayout = activity.findViewById(R.id.enable_clock_out_reminder_layout);
            mainSectionLayout.setOnClickListener(this);

            // Set checkChangeListener for the 'Clock Out Reminder' button.
            SwitchCompat clockOutReminderSwitch = activity.findViewById(R.id.clockOutReminderSwitch);
            // The listener also fires when initView calls setChecked below and the state changes,
            // so the picker rows follow the switch either way.
            clockOutReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updatePickerVisibility();
                }
            });

            LinearLayout dailyReminderPickerLayout = activity.findViewById(R.id.daily_reminder_picker_layout);
            dailyReminderPickerLayout.setOnClickListener(this);

            LinearLayout weeklyReminderPickerLayout = activity.findViewById(R.id.weekly_reminder_picker_layout);
            weeklyReminderPickerLayout.setOnClickListener(this);

            // If either string is null, the switch keeps its layout default and the hour and
            // minute fields keep their current values.
            if (dailyReminderTotalTime != null && weeklyReminderTotalTime != null) {

                // If passed 'reminder' parameters are empty, set those as 0 so that values are initialized properly.
                if (dailyReminderTotalTime.length() == 0)
                    dailyReminderTotalTime = "0";
                if (weeklyReminderTotalTime.length() == 0)
                    weeklyReminderTotalTime = "0";

                int dailyReminderTotalMinutes = Integer.parseInt(dailyReminderTotalTime);
                int weeklyReminderTotalMinutes = Integer.parseInt(weeklyReminderTotalTime);

                // Initialize the 'enable clock out reminder' button, depending on passed parameters.
                if (dailyReminderTotalMinutes > 0 || weeklyReminderTotalMinutes > 0) {
                    clockOutReminderSwitch.setChecked(true);
                } else {
                    clockOutReminderSwitch.setChecked(false);
                }

                // Initialize the hours and minutes values to show on Labels, depending on passed reminders.
                dailyReminderHours = dailyReminderTotalMinutes / 60;
                dailyReminderMinutes = dailyReminderTotalMinutes % 60;

                weeklyReminderHours = weeklyReminderTotalMinutes / 60;
                weeklyReminderMinutes = weeklyReminderTotalMinutes % 60;
            }

            // Initialize the remaining views here.
            updatePickerVisibility();
            updateLabelValues(keyDailyReminderPicker);
            updateLabelValues(keyWeeklyReminderPicker);
        }
    }

    /**
     * Shows both picker rows only while the switch is checked and hides them with GONE otherwise,
     * so they take no space.
     */
    private void updatePickerVisibility() {
        Activity activity = getActivity();
        if (activity != null) {
            SwitchCompat clockOutReminderSwitch = activity.findViewById(R.id.clockOutReminderSwitch);
            LinearLayout dailyReminderPickerLayout = activity.findViewById(R.id.daily_reminder_picker_layout);
            LinearLayout weeklyReminderPickerLayout = activity.findViewById(R.id.weekly_reminder_picker_layout);

            if (clockOutReminderSwitch.isChecked()) { // isChecked -> true means clock out reminder is ON.
                dailyReminderPickerLayout.setVisibility(View.VISIBLE);
                weeklyReminderPickerLayout.setVisibility(View.VISIBLE);
            } else {
                dailyReminderPickerLayout.setVisibility(View.GONE);
                weeklyReminderPickerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_clock_out_reminder_layout:

                // toggle
                Activity activity = getActivity();
                if (activity != null) {
                    SwitchCompat clockOutReminderSwitch = activity.findViewById(R.id.clockOutReminderSwitch);
                    // toggle() fires the checked-change listener, which updates the picker rows'
                    // visibility.
                    clockOutReminderSwitch.toggle();
                }
                break;

            case R.id.daily_reminder_picker_layout:
                String[] minutesArray = HoursLib.fetchMinutesArray();
                // The daily hour column is built with 24 and the weekly one with 168, which is 24
                // × 7. Each column starts at the current hour or minute value.
                String[] hoursForTwentyFourHours = HoursLib.fetchHoursArray(24);
                new UniversalPickerDialog.Builder(getActivity())
                        .setTitle(getString(R.string.remind_daily_after))
                        .setListener(this)
                        .setInputs(new UniversalPickerDialog.Input(dailyReminderHours, hoursForTwentyFourHours),
                                new UniversalPickerDialog.Input(dailyReminderMinutes, minutesArray))
                        .setKey(keyDailyReminderPicker)
                        .show();
                break;

            case R.id.weekly_reminder_picker_layout:
                String[] minutesArrayWeekly = HoursLib.fetchMinutesArray();
                String[] hoursForWeekly = HoursLib.fetchHoursArray(168);
                new UniversalPickerDialog.Builder(getActivity())
                        .setTitle(getString(R.string.remind_weekly_after))
                        .setListener(this)
                        .setInputs(new UniversalPickerDialog.Input(weeklyReminderHours, hoursForWeekly),
                                new UniversalPickerDialog.Input(weeklyReminderMinutes, minutesArrayWeekly))
                        .setKey(keyWeeklyReminderPicker)
                        .show();
                break;
        }
    }

    /**
     * Always returns true. With the switch on, 2 h 15 min daily gives "135". With it off, both
     * values are sent as "0" whatever the pickers hold.
     */
    @Override
    public boolean onBackPressed() {

        Activity activity = getActivity();
        if (activity != null) {
            SwitchCompat clockOutReminderSwitch = activity.findViewById(R.id.clockOutReminderSwitch);
            String dailyReminderString;
            String weeklyReminderString;

            if (clockOutReminderSwitch.isChecked()) {
                int dailyReminderTotalMinutes = dailyReminderMinutes + (dailyReminderHours * 60);
                int weeklyReminderTotalMinutes = weeklyReminderMinutes + (weeklyReminderHours * 60);

                dailyReminderString = Integer.toString(dailyReminderTotalMinutes);
                weeklyReminderString = Integer.toString(weeklyReminderTotalMinutes);
            } else  {
                dailyReminderString = "0";
                weeklyReminderString = "0";
            }
            // Stored back so the fields match what was sent, and a later initView rebuilds the
            // same state.
            this.dailyReminderTotalTime = dailyReminderString;
            this.weeklyReminderTotalTime = weeklyReminderString;

            // The AddJobFragment is found by tag among the parent fragment's children; if none is
            // found, the result is only kept in this fragment's fields.
            Fragment fragmentAddJob = getParentFragment().getChildFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_ADD_JOB);
            if (fragmentAddJob != null) {
                AddJobFragment addJobFragment = (AddJobFragment) fragmentAddJob;
                addJobFragment.updateClockOutReminderTime(dailyReminderString, weeklyReminderString);
            }
        }
        return true;
    }

    @Override
    public void onPick(int[] payloads, int key) {
        // Payload order follows the order of the inputs given to setInputs: hours first, then
        // minutes.
        int firstValue = payloads[0];
        int secondValue = payloads[1];

        if (key == keyDailyReminderPicker) {
            dailyReminderHours = firstValue;
            dailyReminderMinutes = secondValue;
        } else {
            weeklyReminderHours = firstValue;
            weeklyReminderMinutes = secondValue;
        }
        // Only the label for the picker that returned is refreshed.
        updateLabelValues(key);
    }

    /**
     * A threshold of 0 h 0 min shows the "not set" text; any other value is shown in the format
     * built by HoursLib.
     */
    private void updateLabelValues(int key) {
        Activity activity = getActivity();

        if (key == keyDailyReminderPicker) {
            if (activity != null) {
                TextView dailyRemindAfterValueLabelTV = activity.findViewById(R.id.remind_daily_after_value_label);
                if (dailyReminderHours == 0 && dailyReminderMinutes == 0)
                    dailyRemindAfterValueLabelTV.setText(getString(R.string.not_set_title));
                else
                    dailyRemindAfterValueLabelTV.setText(HoursLib.fetchFormattedTimeFromHourAndMinutes(dailyReminderHours, dailyReminderMinutes));
            }
        } else {
            if (activity != null) {
                TextView weeklyRemindAfterValueLabelTV = activity.findViewById(R.id.remind_weekly_after_value_label);
                if (weeklyReminderHours == 0 && weeklyReminderMinutes == 0)
                    weeklyRemindAfterValueLabelTV.setText(getString(R.string.not_set_title));
                else
                    weeklyRemindAfterValueLabelTV.setText(HoursLib.fetchFormattedTimeFromHourAndMinutes(weeklyReminderHours, weeklyReminderMinutes));
            }
        }
    }
}
