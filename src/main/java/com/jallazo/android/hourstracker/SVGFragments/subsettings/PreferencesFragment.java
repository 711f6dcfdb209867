/*
 * Shows and edits general settings: time format, default currency, elapsed time format, week start
 * day, the one-job-at-a-time and comment-on-clock-out switches, and count time for. initView runs
 * once the view exists and does the setup: it loads stored values from SharedSettings and the
 * currency table into spinners, switches and labels, then wires the listeners. Any spinner or
 * switch change calls savePreferences, which writes all four editable values in one UPDATE and
 * reloads SharedSettings. A week start change also recomputes entries of jobs with monthly or
 * twice-per-month pay periods. The currency, elapsed time, count time and reminder rows push their
 * own sub-fragment through the parent container.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.HashMap;

public class PreferencesFragment extends Fragment implements OnBackPressedListener, View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_preferences, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView finds every widget through getActivity().findViewById, so it runs here, after
        // onCreateView has returned the layout, rather than in onCreateView.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume rather than once, so it is applied again each time this
        // fragment returns to the foreground.
        String fragmentTitle = getActivity().getResources().getString(R.string.preferences_text);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(fragmentTitle);
        }
    }

    private void initView() {
        // Settings arrive as strings keyed by column name; a missing key yields null, which each
        // block below treats as "1".
        HashMap<String, String> settingsHashMap = SharedSettings.getInstance().fetchSettings();

        //time format
        Spinner timeFormatSpinner = getActivity().findViewById(R.id.select_time_format_spinner);
        ArrayAdapter<CharSequence> timeFormatAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.time_format_array, R.layout.pref_spinner_item);
        timeFormatAdapter.setDropDownViewResource(R.layout.pref_spinner_item);
        timeFormatSpinner.setAdapter(timeFormatAdapter);
        // The listener is attached before setSelection, so the selection made below may also be
        // delivered here and write back the values just read.
        timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                savePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String timeFormatString = settingsHashMap.get(DatabaseFields.SETTINGS_TIME_FORMAT);
        // Stored values are 1-based while spinner positions are 0-based: stored "2" selects
        // position 1, and a missing value selects position 0.
        timeFormatSpinner.setSelection(Integer.parseInt(timeFormatString == null ? "1" : timeFormatString) - 1);

        // currency format
        TextView currencyLabel = getActivity().findViewById(R.id.currency_value_label);
        String currencyCodeValue = settingsHashMap.get(DatabaseFields.SETTINGS_CURRENCY_CODE);
        // Shown when no code is stored or no currency row matches it. If several rows match, the
        // last one read sets the label, in the form "code (symbol)".
        String labelText = "USD ($)";

        ExternalDbOpenHelper helper = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);
        String query = "SELECT " + DatabaseFields.CURRENCY_SYMBOL + " FROM " + DatabaseFields.TABLE_CURRENCY + " WHERE " + DatabaseFields.CURRENCY_CODE + "=?";

        // No query runs when no currency code is stored; the code is bound as a ? argument rather
        // than concatenated into the SQL.
        Cursor cur = currencyCodeValue == null ? null : helper.database.rawQuery(query, new String[] {currencyCodeValue});
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    String tempCurrencySymbol = cur.getString(cur.getColumnIndex(DatabaseFields.CURRENCY_SYMBOL));
                    labelText = currencyCodeValue + " (" + tempCurrencySymbol + ")";
                }
            } finally {
                cur.close();
            }
        }

        currencyLabel.setText(labelText);

        //elapsed time format
        TextView elapsedTimeLabel = getActivity().findViewById(R.id.elapsed_time_value_label);
        String elapsedTimeValue = settingsHashMap.get(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT);
        // Uses the same 1-based mapping, so stored "3" shows elapsedTimeArray[2]. This label is
        // display only here; the value is changed in ElapsedTimeFragment, which onClick opens.
        int elapsedTimeArrayIndex = Integer.parseInt(elapsedTimeValue == null ? "1" : elapsedTimeValue) - 1;
        String[] elapsedTimeArray = getResources().getStringArray(R.array.elapsed_time_array);
        elapsedTimeLabel.setText(elapsedTimeArray[elapsedTimeArrayIndex]);

        // week start day

        Spinner weekStartDaySpinner = getActivity().findViewById(R.id.calendar_week_spinner);
        ArrayAdapter<CharSequence> weekStartDayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.calendar_week_array, R.layout.pref_spinner_item);
        weekStartDayAdapter.setDropDownViewResource(R.layout.pref_spinner_item);
        weekStartDaySpinner.setAdapter(weekStartDayAdapter);
        weekStartDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                savePreferences();
                // Only a week start change triggers recomputation; it runs after the save, so the
                // new start day is already stored.
                updateAllJobsWithPayPeriod();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String weekStartDayString = settingsHashMap.get(DatabaseFields.SETTINGS_WEEK_START_DAY);
        weekStartDaySpinner.setSelection(Integer.parseInt(weekStartDayString == null ? "1" : weekStartDayString) - 1);

        // one job at time switch

        SwitchCompat oneJobAtTimeSwitch = getActivity().findViewById(R.id.oneJobAtTimeSwitch);
        String oneJobAtTimeSwitchValue = settingsHashMap.get(DatabaseFields.SETTINGS_ONE_JOB_TIME);
        // "1" means on, and savePreferences writes "2" for off; a missing value shows the switch
        // on. setChecked runs before the listener is attached, so loading the stored state does
        // not trigger a save.
        oneJobAtTimeSwitch.setChecked((Integer.parseInt(oneJobAtTimeSwitchValue == null ? "1" : oneJobAtTimeSwitchValue) == 1));
        oneJobAtTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePreferences();
            }
        });

        // comment on clock out switch

        SwitchCompat commentOnClockOutSwitch = getActivity().findViewById(R.id.commentOnClockOutSwitch);
        String commentOnClockOutValue = settingsHashMap.get(DatabaseFields.SETTINGS_COMMENT_CLOCK_OUT);
        commentOnClockOutSwitch.setChecked((Integer.parseInt(commentOnClockOutValue == null ? "1" : commentOnClockOutValue) == 1));
        commentOnClockOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePreferences();
            }
        });

        // count time for

        TextView countTimeForLabel = getActivity().findViewById(R.id.count_time_for_value_label);
        String countTimeForSetting = settingsHashMap.get(DatabaseFields.SETTINGS_COUNT_TIME_FOR);
        int countTimeForIndex = Integer.parseInt(countTimeForSetting == null ? "1" : countTimeForSetting) - 1;
        String[] countTimeForArray = getResources().getStringArray(R.array.count_time_for_array);
        // This is a read-only summary like the elapsed time label; CountTimeFragment, opened from
        // onClick, changes it.
        countTimeForLabel.setText(countTimeForArray[countTimeForIndex]);

        // click listeners
        getActivity().findViewById(R.id.reminder_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.time_format_picker_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.currency_picker_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.elapsed_time_picker_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.calendar_week_start_picker_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.one_job_time_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.comment_clock_out_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.count_time_for_picker_layout).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // There are three kinds of row: rows that push a sub-screen through the parent container,
        // rows that open the matching spinner, and rows that flip a switch.
        switch (v.getId()) {
            case R.id.reminder_layout:
                Bundle remindersBundle = new Bundle();
                remindersBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_REMINDERS);
                ReminderFragment reminderFragment = new ReminderFragment();
                reminderFragment.setArguments(remindersBundle);

                // The cast requires this fragment to be hosted by a BaseContainerFragment. The
                // bundle gives the child its tag name under FRAGMENT_TAG_NAME.
                BaseContainerFragment baseContainerFragment = (BaseContainerFragment) getParentFragment();
                baseContainerFragment.replaceFragment(reminderFragment, true, true);
                break;
            case R.id.currency_picker_layout:
                Bundle currencyBundle = new Bundle();
                currencyBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_DEFAULT_CURRENCY);
                CurrencyFragment currencyFragment = new CurrencyFragment();
                currencyFragment.setArguments(currencyBundle);

                baseContainerFragment = (BaseContainerFragment) getParentFragment();
                baseContainerFragment.replaceFragment(currencyFragment, true, true);
                break;

            case R.id.elapsed_time_picker_layout:
                Bundle elapsedTimeBundle = new Bundle();
                elapsedTimeBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ELAPSED_TIME);
                ElapsedTimeFragment elapsedTimeFragment = new ElapsedTimeFragment();
                elapsedTimeFragment.setArguments(elapsedTimeBundle);

                baseContainerFragment = (BaseContainerFragment) getParentFragment();
                baseContainerFragment.replaceFragment(elapsedTimeFragment, true, true);
                break;

            case R.id.time_format_picker_layout:
                // Opens the spinner's dropdown as if the spinner itself had been tapped.
                getActivity().findViewById(R.id.select_time_format_spinner).performClick();
                break;

            case R.id.calendar_week_start_picker_layout:
                getActivity().findViewById(R.id.calendar_week_spinner).performClick();
                break;

            case R.id.one_job_time_layout:
                SwitchCompat oneJobAtTimeSwitch = getActivity().findViewById(R.id.oneJobAtTimeSwitch);
                // Toggling through setChecked fires the switch's change listener, so
                // savePreferences stores the new state without more code here.
                oneJobAtTimeSwitch.setChecked(!oneJobAtTimeSwitch.isChecked());
                break;

            case R.id.comment_clock_out_layout:
                SwitchCompat commentOnClockOutSwitch = getActivity().findViewById(R.id.commentOnClockOutSwitch);
                commentOnClockOutSwitch.setChecked(!commentOnClockOutSwitch.isChecked());
                break;

            case R.id.count_time_for_picker_layout:
                Bundle countTimeForBundle = new Bundle();
                countTimeForBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_COUNT_TIME_FOR);
                CountTimeFragment countTimeFragment = new CountTimeFragment();
                countTimeFragment.setArguments(countTimeForBundle);

                baseContainerFragment = (BaseContainerFragment) getParentFragment();
                baseContainerFragment.replaceFragment(countTimeFragment, true, true);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Every change is saved as it happens, so nothing is flushed on back; the method always
        // returns true.
        return true;
    }

    /**
     * Writes the state of all four on-screen controls at once, so each call stores the full
     * current set and not just the control that changed.
     */
    private void savePreferences() {
        Activity activity = getActivity();
        // Skips the write when a listener call arrives while the fragment has no activity.
        if (activity != null) {

            Spinner timeFormatSpinner = activity.findViewById(R.id.select_time_format_spinner);
            Spinner weekStartDaySpinner = activity.findViewById(R.id.calendar_week_spinner);

            SwitchCompat oneJobSwitch = activity.findViewById(R.id.oneJobAtTimeSwitch);
            SwitchCompat commentClockOutSwitch = activity.findViewById(R.id.commentOnClockOutSwitch);

            // Converts back to the 1-based stored form: position 0 is saved as "1", and position 2
            // as "3".
            int timeFormatIndex = timeFormatSpinner.getSelectedItemPosition() + 1;
            int weekStartDayIndex = weekStartDaySpinner.getSelectedItemPosition() + 1;

            String oneJobAtTimeValue = (oneJobSwitch.isChecked()) ? "1" : "2";
            String commentClockOutValue = (commentClockOutSwitch.isChecked()) ? "1" : "2";

            ExternalDbOpenHelper helper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
            SQLiteDatabase database = helper.database;

            // The UPDATE has no WHERE clause, so every row of the settings table receives these
            // values.
            String query = "UPDATE " + DatabaseFields.TABLE_SETTINGS + " SET " +
                    DatabaseFields.SETTINGS_TIME_FORMAT + "=?," +
                    DatabaseFields.SETTINGS_WEEK_START_DAY + "=?," +
                    DatabaseFields.SETTINGS_ONE_JOB_TIME + "=?," +
                    DatabaseFields.SETTINGS_COMMENT_CLOCK_OUT + "=?";

            String[] args = {String.valueOf(timeFormatIndex), String.valueOf(weekStartDayIndex), oneJobAtTimeValue, commentClockOutValue};

            database.execSQL(query, args);
            SharedSettings sharedSettings = SharedSettings.getInstance();
            // Reloads the cached SharedSettings so later reads of the map see the values just
            // written.
            sharedSettings.updateSettings(activity);
        }
    }

    /**
     * Selects the ids of jobs whose pay period equals the monthly or the twice-per-month value.
     * For each job it calls HoursLib.updateTimeEntryForJobID first and then
     * CalcLib.updateAllEntriesOfJob.
     */
    private void updateAllJobsWithPayPeriod() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ExternalDbOpenHelper helper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        String query = "SELECT " + DatabaseFields.JOB_ID + " FROM " + DatabaseFields.TABLE_JOBS + " WHERE (" + DatabaseFields.JOB_PAY_PERIOD + "=? OR " + DatabaseFields.JOB_PAY_PERIOD + "=?)";
        String[] args = {Integer.toString(Constants.PAY_PERIOD_MONTHLY_VALUE), Integer.toString(Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE)};
        Cursor cur = helper.database.rawQuery(query, args);

        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    String jobID = cur.getString(cur.getColumnIndex(DatabaseFields.JOB_ID));
                    HoursLib.updateTimeEntryForJobID(activity, jobID);
                    CalcLib.updateAllEntriesOfJob(activity, jobID);
                }
            } finally {
                // The cursor is closed in finally, so it is released even if a per-job update
                // throws.
                cur.close();
            }
        }
    }
}
