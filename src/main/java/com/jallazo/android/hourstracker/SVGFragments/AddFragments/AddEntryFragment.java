/*
 * Runs a screen for creating or editing one time entry of a job: start and end times, net
 * duration, hourly rate, a comment and any number of breaks. When entryID is set, initView loads
 * the entry, its comment and its breaks from the database; otherwise it seeds a start time and the
 * job's hourly rate. Date-time dialogs and an hours/minutes picker write into entryStartDate,
 * entryEndDate, durationHours/durationMinutes or a map in breakArray, chosen through modeForPicker
 * and indexForPicker. calculateAll and updateDurationAndRows then re-derive the dependent values,
 * check time order and break bounds, toggle the custom Done button and refresh the labels. Done
 * runs saveEntry, which stores the entry through CalcLib and then rewrites its break rows and
 * comment row.
 */
package com.jallazo.android.hourstracker.SVGFragments.AddFragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.MoneyTextWatcher;
import com.jallazo.android.hourstracker.common.SharedSettings;
import com.jallazo.android.hourstracker.common.universalpickerdialog.UniversalPickerDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;

public class AddEntryFragment extends Fragment implements View.OnClickListener, UniversalPickerDialog.OnPickListener, OnBackPressedListener {

    /**
     * Job the entry belongs to. It supplies the default hourly rate for a new entry and is passed
     * to CalcLib on save. It is read from onActivityCreated onward, so it needs a value before
     * then.
     */
    public String jobID;
    /**
     * Shown in the action bar title and in the entry header label, as in "New <title> entry" or
     * "<title> Entry".
     */
    public String jobTitle;
    /**
     * Formats every start and end label on the screen. It is assigned in initView and stays null
     * until then.
     */
    private SimpleDateFormat dateFormatterForTimePickers;
    /**
     * Entry clock-in time. It is loaded from the database for an edit or seeded by DateLib for a
     * new entry. updateDurationMinutesAndHours truncates it to whole minutes.
     */
    private Date entryStartDate;
    /**
     * Entry clock-out time. It stays null for a new entry until the end picker or the duration
     * picker sets it. Both Done paths refuse to finish while it is null.
     */
    private Date entryEndDate;
    private Button doneButton;
    /**
     * Null means a new entry. A non-null value switches the titles to "Edit", makes initView load
     * existing rows, and makes addUpdateBreaks delete the stored breaks before re-inserting them.
     */
    public String entryID;
    /**
     * One map per break, in on-screen order. Each map holds BREAK_ID (Integer), BREAK_START_TIME
     * and BREAK_END_TIME (Date, either may be null) and BREAK_DURATION (Integer minutes, possibly
     * absent). List positions are what indexForPicker and picker keys refer to; BREAK_ID is what
     * the view tags carry.
     */
    private ArrayList<HashMap<String, Object>> breakArray = new ArrayList<HashMap<String, Object>>();
    /**
     * Net entry duration (clock span minus break minutes), split into hours and minutes. When both
     * are zero, allowAddingNewBreak refuses new breaks.
     */
    private int durationHours = 0;
    private int durationMinutes = 0;
    /**
     * Picker key that marks the entry's own duration. Break duration pickers use the break's list
     * position (zero or more) as the key, so onPick can tell the two apart.
     */
    private int keyEntryDurationPicker = -1;
    /**
     * Tells updateDurationAndRows which row the user changed, and so which of start, end or
     * duration is recomputed from the other two.
     */
    private int CALC_MODE_START_ROW = 1;
    private int CALC_MODE_END_ROW = 2;
    private int CALC_MODE_DURATION_ROW = 3;
    /**
     * Selects whether the date-time dialog reads and writes a start time or an end time.
     */
    private int MODE_START = 1;
    private int MODE_END = 2;
    /**
     * -1 means the entry itself. Any value of zero or more is a position in breakArray. This value
     * is shared by onClick, both dialogs, onPick, calculateAll and updateDurationAndRows.
     */
    private int ENTRY_START_END_PICKER_INDEX = -1;
    private int indexForPicker = ENTRY_START_END_PICKER_INDEX;
    private int modeForPicker = MODE_START;
    /**
     * Next BREAK_ID to hand out. It only grows, so the view tags built from it stay unique even
     * after breaks are removed from the middle of the list.
     */
    private int breakIDSequence = 0;
    /**
     * Set to true once initView has loaded an existing entry's breaks.
     */
    private boolean breaksAddedOnLoad = false;
    /**
     * Value lists for the two columns of the duration picker. onPick uses the returned selections
     * directly as the hour and minute values, and the pickers open at
     * durationHours/durationMinutes as indexes, so position i has to stand for the value i.
     */
    private  String[] hoursArray = HoursLib.fetchHoursArray(1000);
    private String[] minutesArray = HoursLib.fetchMinutesArray();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not resolved
        // against container.
        View view = inflater.inflate(R.layout.fragment_add_entry, null);

        return view;
    }

    /**
     * The view lookups in initView go through the activity, so they run here, after the fragment's
     * view is attached, rather than in onCreateView.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables onCreateOptionsMenu, which installs the custom action bar and assigns
        // doneButton. enableNavBarDoneButton and disableNavBarDoneButton dereference that field.
        setHasOptionsMenu(true);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The title depends only on whether entryID is set. customActionBar builds the same text
        // for the custom bar label.
        String title = "New " + jobTitle + " entry";
        if (entryID != null) {
            title = "Edit " + jobTitle + " entry";
        }

        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        CommonLib.hideKeyboard(activity);

        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * No menu items are inflated. This callback serves only as the point where the custom
     * Done/Cancel bar is installed.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        customActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_done) {

            Activity activity = getActivity();
            if (activity == null) {
                return true;
            }

            if (this.entryStartDate == null || this.entryEndDate == null) {
                CommonLib.showNativeAlert("Error", "Please specify entry start time and end time.", activity);
                return false;
            }

            activity.onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Replaces the bar content with the done/cancel layout. Done calls saveEntry and goes back
     * only when it returns true, otherwise it shows an alert. Cancel goes back without writing
     * anything.
     */
    private void customActionBar() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_done_cancel);
            actionBar.setDisplayUseLogoEnabled(false);

            View actionBarView = actionBar.getCustomView();
            this.doneButton = actionBarView.findViewById(R.id.action_bar_done);

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // saveEntry returns false when validation has disabled this button, when the
                    // activity is gone, or when either entry time is null.
                    if(saveEntry()) {
                        activity.onBackPressed();
                    } else {
                        CommonLib.showNativeAlert("Error", "Could not save entry. Please ensure that entry and break time are valid.", activity);
                    }
                }
            });

            Button cancelButton = actionBarView.findViewById(R.id.action_bar_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

            TextView barTitle = actionBarView.findViewById(R.id.barTitleLabel);
            String title = "New " + jobTitle + " entry";
            if (entryID != null) {
                title = "Edit " + jobTitle + " entry";
            }
            barTitle.setText(title);
        }
    }

    /**
     * Writes the entry and then its children. Entry times are formatted with the shared database
     * formatter, which is the same one initView parses with. Duration is the gross clock span, and
     * total break minutes are passed separately.
     */
    private boolean saveEntry() {

        // The enabled state of Done is the validity flag set by updateDurationAndRows and
        // checkBreakOverlapsAndCalculateTime, so an invalid time order or an out-of-range break
        // blocks the save here.
        if (!doneButton.isEnabled()) {
            return false;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if (this.entryStartDate == null || this.entryEndDate == null) {
            return false;
        }

        String startDateString = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(this.entryStartDate);
        String endDateString = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(this.entryEndDate);
        // The argument order is end, then start. For 09:00 to 17:00 this gives 480, which is the
        // gross span, not the net duration shown on screen.
        int duration = DateLib.minutesInBetweenDate(this.entryEndDate,  this.entryStartDate, false);
        int totalBreakDuration = fetchTotalBreakDuration();

        EditText rateEditText = activity.findViewById(R.id.entry_rate_per_hour);
        String amountInput = rateEditText.getText().toString();
        amountInput = CommonLib.filterInputString(amountInput);
        amountInput = CommonLib.cleanAmountString(amountInput);
        // After filtering and stripping currency formatting, the text must parse as a number. An
        // empty or non-numeric result makes parseDouble throw NumberFormatException, which is not
        // caught in this method.
        double ratePerHour = Double.parseDouble(amountInput);

        EditText commentsEditText = activity.findViewById(R.id.comments_edit_text);
        String commentText = "";
        if(commentsEditText.getText() != null){
            commentText = commentsEditText.getText().toString();
            commentText = CommonLib.filterInputString(commentText);
        }

        // The returned ID, rather than this.entryID, keys the break and comment rows written next.
        String newEntryID = CalcLib.addUpdateEntry(activity, this.entryStartDate, this.entryEndDate, duration, totalBreakDuration, ratePerHour, commentText , this.jobID, this.jobID, this.entryID);
        addUpdateBreaks(newEntryID,activity);
        addUpdateComments(newEntryID,activity);
        // Stores the entry start as epoch milliseconds under KEY_LAST_START_TIME.
        AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
        long timeDate = this.entryStartDate.getTime();
        appPreferences.put(Keys.KEY_LAST_START_TIME, timeDate);

        return true;
    }

    /**
     * Keeps one comment row per entry. An entry that has a comment row is updated by entry ID; an
     * entry without one, new or existing, gets an insert.
     */
    private void addUpdateComments(String entryID, Activity activity) {

        ExternalDbOpenHelper dbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        EditText commentsEditText = activity.findViewById(R.id.comments_edit_text);
        // Reads the comment field again here, unfiltered, whereas saveEntry passes a filtered copy
        // to CalcLib.
        String commentText = commentsEditText.getText().toString();

        // queryNumEntries counts the rows matching the entry ID, which decides between the UPDATE
        // and the INSERT.
        if(DatabaseUtils.queryNumEntries(dbOpenHelper.database, DatabaseFields.TABLE_COMMENTS,
                DatabaseFields.COMMENT_ENTRY_ID + "=?", new String[]{entryID}) > 0){
            dbOpenHelper.database.execSQL("UPDATE " + DatabaseFields.TABLE_COMMENTS
                            + " SET " + DatabaseFields.COMMENT_TEXT + "=? WHERE " + DatabaseFields.COMMENT_ENTRY_ID + "=?"
                    , new String[]{   commentText, entryID});
        } else{
            dbOpenHelper.database.execSQL("INSERT INTO " + DatabaseFields.TABLE_COMMENTS + " (" +
                            DatabaseFields.COMMENT_TEXT + "," +
                            DatabaseFields.COMMENT_ENTRY_ID +
                            ") VALUES (?,?)"
                    , new String[]{
                            commentText,
                            entryID
                    });
        }
    }

    /**
     * Replaces, rather than diffs, the stored breaks. For an edit, every row under this.entryID is
     * deleted and the current list is inserted again, so removed and changed breaks need no
     * separate handling. A new entry has no rows to delete.
     */
    private void addUpdateBreaks(String entryID, Activity activity){

        // Delete all existing breaks.
        if(this.entryID != null){
            ExternalDbOpenHelper dbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
            dbOpenHelper.database.execSQL("DELETE FROM " + DatabaseFields.TABLE_BREAKS
                            + " WHERE " + DatabaseFields.BREAK_ENTRY_ID + "=?"
                    , new String[]{
                            this.entryID
                    });
        }

        // Add breaks one by one.
        addBreaksToDatabase(entryID,activity);

    }

    /**
     * Inserts one row per break in breakArray. A break is skipped when it lacks a start or end
     * time, or when its duration is missing, zero or negative.
     */
    private void addBreaksToDatabase(String entryID, Activity activity){
        ExternalDbOpenHelper dbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        for(int i = 0 ; i <breakArray.size(); i++){
            HashMap<String, Object> breakHash = breakArray.get(i);

            Date breakStartDate = (breakHash.get(DatabaseFields.BREAK_START_TIME) != null ?
                                        (Date) breakHash.get(DatabaseFields.BREAK_START_TIME) : null );
            Date breakEndDate = (breakHash.get(DatabaseFields.BREAK_END_TIME) != null ?
                                        (Date) breakHash.get(DatabaseFields.BREAK_END_TIME) : null );

            if( breakStartDate == null || breakEndDate == null  ){
                continue;
            }

            // A missing BREAK_DURATION counts as 0 minutes, which excludes the break from the
            // insert below.
            int breakDuration = (breakHash.get(DatabaseFields.BREAK_DURATION) != null ? ((Integer) breakHash.get(DatabaseFields.BREAK_DURATION)).intValue() : 0 );

            if( breakDuration > 0){
                dbOpenHelper.database.execSQL("INSERT INTO " + DatabaseFields.TABLE_BREAKS + " (" +
                                DatabaseFields.BREAK_ENTRY_ID + ", " +
                                DatabaseFields.BREAK_START_TIME + ", " +
                                DatabaseFields.BREAK_END_TIME + ", " +
                                DatabaseFields.BREAK_DURATION +
                                ") VALUES (?,?,?,?)"
                        , new String[]{
                                entryID,
                                SharedSettings.getInstance().databaseDateAndTimeFormatter.format(breakStartDate),
                                SharedSettings.getInstance().databaseDateAndTimeFormatter.format(breakEndDate),
                                Integer.toString(breakDuration)
                        });
            }
        }
    }

    /**
     * Prepares the form. For an edit it loads the entry row, then its comment, then its breaks.
     * For a new entry, or when the stored times fail to parse, it seeds the start time and the
     * job's rate. It then wires the click listeners and fills the labels.
     */
    private void initView() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        dateFormatterForTimePickers = HoursLib.fetchDateFormatterForDateTimePicker();
        String entryNote = "";
        EditText rateEditText = activity.findViewById(R.id.entry_rate_per_hour);
        // Formats the rate field as a currency amount while the user types.
        rateEditText.addTextChangedListener(new MoneyTextWatcher(rateEditText, CommonLib.currencySymbol));

        if(this.entryID != null){

            ExternalDbOpenHelper dbOpenHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

            Cursor entryCursor = dbOpenHelper.database.rawQuery("SELECT * FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_ID + "=?", new String[]{this.entryID});
            if(entryCursor != null) {
                try {
                    while(entryCursor.moveToNext()) {
                        String hourlyRateString = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE));
                        // Shows the stored rate with two decimals, rounded half up; for example
                        // "12.5" becomes "12.50" and "12.345" becomes "12.35".
                        rateEditText.setText(new BigDecimal(hourlyRateString).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

                        String startDateString = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                        String endDateString = entryCursor.getString(entryCursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_OUT));

                        try {

                            this.entryStartDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(startDateString);
                            this.entryEndDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(endDateString);
                            // Starts from the gross span, for example 480 minutes for 09:00 to
                            // 17:00. Each break loaded below passes through
                            // createBlankBreakSection, which subtracts its length, so the net
                            // duration ends as 7:30 after one 30-minute break.
                            int durationInMinutes = DateLib.minutesInBetweenDate(this.entryEndDate, this.entryStartDate, false);
                            int[] hoursAndMinutes =  DateLib.fetchHoursAndMinutesFromMinutes(durationInMinutes);
                            durationHours = hoursAndMinutes[0];
                            durationMinutes = hoursAndMinutes[1];

                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }finally
                {
                    entryCursor.close();
                }
            }

            Cursor commentCursor = dbOpenHelper.database.rawQuery("SELECT * FROM " + DatabaseFields.TABLE_COMMENTS + " WHERE " + DatabaseFields.COMMENT_ENTRY_ID + "=?", new String[]{this.entryID});
            if(commentCursor != null) {
                try {
                    while(commentCursor.moveToNext()) {
                        // If several comment rows match, the last one read fills the field.
                        entryNote = commentCursor.getString(commentCursor.getColumnIndex(DatabaseFields.COMMENT_TEXT));
                    }
                }finally
                {
                    commentCursor.close();
                }
            }

            Cursor breakCursor = dbOpenHelper.database.rawQuery("SELECT * FROM " + DatabaseFields.TABLE_BREAKS + " WHERE " + DatabaseFields.BREAK_ENTRY_ID + "=?", new String[]{this.entryID});
            if(breakCursor != null) {
                try {
                    // Add breaks to hashmap
                    while(breakCursor.moveToNext()) {
                        String startDateString = breakCursor.getString(breakCursor.getColumnIndex(DatabaseFields.BREAK_START_TIME));
                        String endDateString = breakCursor.getString(breakCursor.getColumnIndex(DatabaseFields.BREAK_END_TIME));

                        try {
                            Date breakStartDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(startDateString);
                            Date breakEndDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(endDateString);
                            // Builds the break's map and on-screen row. After the last break,
                            // indexForPicker is left pointing at that break's position.
                            createBlankBreakSection(breakStartDate, breakEndDate);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }finally
                {
                    breakCursor.close();
                }
            }

            this.breaksAddedOnLoad = true;

        }

        // Reached for a new entry or after a failed parse. The end time stays null and the
        // duration label shows the not-set text until the user picks an end or a duration.
        if (entryStartDate == null) {
            entryStartDate = DateLib.fetchEntryStartTimeValueForNewEntry(activity);

            TextView durationHoursValueLable = activity.findViewById(R.id.duration_value_label);
            durationHoursValueLable.setText(getString(R.string.not_set_title));

            HashMap<String, String> jobDetails = HoursLib.fetchJobDetails(activity, this.jobID);
            rateEditText.setText(jobDetails.get(DatabaseFields.JOB_HOURLY_RATE));
        }

        TextView entryLabel = activity.findViewById(R.id.entry_title);
        entryLabel.setText(this.jobTitle + " Entry");

        LinearLayout startTimePickerLayout = activity.findViewById(R.id.start_time_picker_layout);
        startTimePickerLayout.setOnClickListener(this);

        LinearLayout endTimePickerLayout = activity.findViewById(R.id.end_time_picker_layout);
        endTimePickerLayout.setOnClickListener(this);

        LinearLayout durationPickerLayout = activity.findViewById(R.id.duration_picker_layout);
        durationPickerLayout.setOnClickListener(this);

        Button addBreakButton = activity.findViewById(R.id.add_break_button);
        addBreakButton.setOnClickListener(this);

        EditText entryCommentsEditText = activity.findViewById(R.id.comments_edit_text);
        entryCommentsEditText.setText(entryNote);

        // Fills the start, end, duration and break labels from the loaded or seeded values.
        adjustDisplayForDates();
    }

    /**
     * Always returns true and does nothing else.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Routes clicks. Views from the layout are matched by id in the switch. Break rows built in
     * createBlankBreakSection carry string tags made of a prefix and the break's BREAK_ID, and
     * those are handled after the switch.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.start_time_picker_layout:
                // Entry start: mode START with index -1 makes the dialog read and write
                // entryStartDate.
                modeForPicker = MODE_START;
                indexForPicker = ENTRY_START_END_PICKER_INDEX;
                openDateTimePicker();
                break;

            case R.id.end_time_picker_layout:
                modeForPicker = MODE_END;
                indexForPicker = ENTRY_START_END_PICKER_INDEX;
                openDateTimePicker();
                break;

            case R.id.add_break_button:
                // Adding needs a positive net duration; otherwise an alert explains why no break
                // was added.
                if(allowAddingNewBreak()){
                    createBlankBreakSection(null, null);
                } else {
                    CommonLib.showNativeAlert("Error", "Can not add break. Please ensure that entry and break time are valid.", activity);
                }
                break;

            case R.id.duration_picker_layout:

                // Never open the picker with negative values.
                if(durationHours < 0){
                    durationHours = 0;
                }
                if(durationMinutes < 0){
                    durationMinutes = 0;
                }


                // The key is -1, which makes onPick treat the result as the entry's duration.
                // indexForPicker is not reset here, and calculateAll later goes by its current
                // value.
                UniversalPickerDialog.Builder hoursMins
                        = new UniversalPickerDialog.Builder(getActivity())
                        .setTitle(getString(R.string.duration_text))
                        .setListener(this)
                        .setInputs(
                                new UniversalPickerDialog.Input(durationHours, hoursArray),
                                new UniversalPickerDialog.Input(durationMinutes, minutesArray))
                        .setKey(keyEntryDurationPicker);

                hoursMins.show();
                break;

        }

        if(v.getTag() != null){
            // Open picker for dynamically created fields.

            String layoutTags = v.getTag().toString();
            // For example, the tag "start_time_picker_layout7" is reduced to "7", and
            // fetchIndexFromTag turns that into the list position of the break whose BREAK_ID is
            // 7.
            if(layoutTags.startsWith("start_time_picker_layout")){
                // Remove start_time_picker_layout and rest is ID.
                String breakIDString = layoutTags.replace("start_time_picker_layout","");

                modeForPicker = MODE_START;
                indexForPicker = fetchIndexFromTag(breakIDString);
                openDateTimePicker();

            }else if(layoutTags.startsWith("end_time_picker_layout")){
                // Remove end_time_picker_layout and rest is ID.
                String breakIDString = layoutTags.replace("end_time_picker_layout","");

                modeForPicker = MODE_END;
                indexForPicker = fetchIndexFromTag(breakIDString);
                openDateTimePicker();

            }else if(layoutTags.startsWith("duration_picker_layout")){
                // Remove duration_picker_layout and rest is ID.
                String breakIDString = layoutTags.replace("duration_picker_layout","");
                // Break duration: the picker opens at the stored minutes split into hours and
                // minutes, or at 0:00 when none are stored. The list position is used as the key,
                // so onPick updates that break.
                int breakIndex = fetchIndexFromTag(breakIDString);

                HashMap<String, Object> breakHash = breakArray.get(breakIndex);
                int hour = 0;
                int minutes = 0;
                if(breakHash.get(DatabaseFields.BREAK_DURATION) != null){
                    int[] hoursAndMinutes =  DateLib.fetchHoursAndMinutesFromMinutes((Integer) breakHash.get(DatabaseFields.BREAK_DURATION));
                    hour = hoursAndMinutes[0];
                    minutes = hoursAndMinutes[1];
                }

                UniversalPickerDialog.Builder hoursMins
                        = new UniversalPickerDialog.Builder(getActivity())
                        .setTitle(getString(R.string.duration_text))
                        .setListener(this)
                        .setInputs(
                                new UniversalPickerDialog.Input(hour, hoursArray),
                                new UniversalPickerDialog.Input(minutes, minutesArray))
                        .setKey(breakIndex);

                hoursMins.show();

            }else if(layoutTags.startsWith("break_remove_button")){
                // Remove break_remove_button and rest is ID.
                String breakIDString = layoutTags.replace("break_remove_button","");

                int breakIndex = fetchIndexFromTag(breakIDString);

                // The whole row is found through its own tag, "breakLinearLayout" plus the
                // BREAK_ID, inside the break container.
                LinearLayout linearMasterLayout = activity.findViewById(R.id.break_container);
                String masterLayoutTag = "breakLinearLayout" + breakIDString;

                LinearLayout linearBreakLayoutToBeDeleted = linearMasterLayout.findViewWithTag(masterLayoutTag);
                if( linearBreakLayoutToBeDeleted != null){
                    // Remove layout from view holder.
                    linearMasterLayout.removeView(linearBreakLayoutToBeDeleted);
                }

                // Remove breakHashMap from arraylist.
                breakArray.remove(breakIndex);
                // Removing a map shifts later positions, so the picker index goes back to the
                // entry. The START-row calculation then re-derives the net duration without the
                // removed break and refreshes every label.
                this.indexForPicker = ENTRY_START_END_PICKER_INDEX;
                calculateAll(CALC_MODE_START_ROW);
            }
        }

    }

    /**
     * Linear search for the list position whose BREAK_ID, as text, equals the given string. It
     * returns 0 when no break matches.
     */
    private int fetchIndexFromTag(String breakIDString){
        int indexOfBreak = 0;
        for(int i = 0 ; i<breakArray.size(); i++){
            String tag = Integer.toString((Integer) breakArray.get(i).get(DatabaseFields.BREAK_ID));
            if(tag.equals(breakIDString)){
                indexOfBreak = i;
                break;
            }
        }

        return indexOfBreak;

    }

    /**
     * Opens a full-screen dialog with a date picker, a date button and a time picker, titled from
     * the mode and index, for example "Break End Time". Results are applied only in the dismiss
     * listener, which runs however the dialog closes, including a cancel.
     */
    private void openDateTimePicker() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Dialog timeDialog = new Dialog(activity, R.style.full_screen_dialog);
        timeDialog.setContentView(R.layout.date_time_picker_dialog);

        String dialogTitlePrefix = "";
        if(this.indexForPicker >= 0){
            dialogTitlePrefix = "Break ";
        }

        if (this.modeForPicker == MODE_START) {
            dialogTitlePrefix = dialogTitlePrefix + "Start Time";
        } else {
            dialogTitlePrefix = dialogTitlePrefix + "End Time";
        }

        timeDialog.setTitle(dialogTitlePrefix);

        Button okButton = timeDialog.findViewById(R.id.dialogButtonOK);

        // Presets both pickers from the value being edited, or from the current time when that
        // value is unset, so the date button label below shows that date.
        setDateForPicker(timeDialog);

        DatePicker datePicker = timeDialog.findViewById(R.id.datePicker);

        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        int day = datePicker.getDayOfMonth();

        // Only the date fields are overwritten; the remaining fields keep the current time, which
        // does not affect the date-only label.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        Button datePickerButton = timeDialog.findViewById(R.id.datePickerButton);
        datePickerButton.setText(SharedSettings.getInstance().displayDateWithDayFormatter.format(c.getTime()));

        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = timeDialog.findViewById(R.id.datePicker);
                int m = datePicker.getMonth();
                int y = datePicker.getYear();
                int d = datePicker.getDayOfMonth();

                final Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, y);
                c.set(Calendar.MONTH, m);
                c.set(Calendar.DAY_OF_MONTH, d);
                Log.d(Constants.LOG_TAG, "Time: " + c.getTime().toString());
                openCalendar(timeDialog, c.getTime());
            }
        });

        TimePicker timePicker = timeDialog.findViewById(R.id.timePicker);
        // Follows the 12- or 24-hour setting reported by CommonLib.
        timePicker.setIs24HourView(CommonLib.is24HourTimeFormat());

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timeDialog.dismiss();
            }
        });

        timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setDateAfterDialogDismiss(timeDialog);
            }
        });

        timeDialog.show();
    }

    /**
     * Opens a separate system date dialog at the given date. On selection it writes the date into
     * the embedded DatePicker, which is what setDateAfterDialogDismiss reads, and updates the date
     * button label.
     */
    private void openCalendar(final Dialog timeDialog, Date date) {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                final Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date myDate = myCalendar.getTime();

                Button datePickerButton = timeDialog.findViewById(R.id.datePickerButton);
                DatePicker datePicker = timeDialog.findViewById(R.id.datePicker);
                datePicker.updateDate(year, month,dayOfMonth);
                datePickerButton.setText(SharedSettings.getInstance().displayDateWithDayFormatter.format(myDate));
                // Calendar months are zero-based, so one is added for the log line only.
                Log.d(Constants.LOG_TAG, dayOfMonth + "-" + (month + 1) + "-" +year);
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(activity, dateListener, y, m, d);
        dpd.show();
    }

    /**
     * Chooses the preset time. For a break it uses the break's stored start or end, or now when
     * that value is unset. For the entry it uses entryStartDate for the start, and entryEndDate or
     * now for the end.
     */
    private void setDateForPicker(Dialog timeDialog) {
        final Calendar c = Calendar.getInstance();
        DatePicker datePicker = timeDialog.findViewById(R.id.datePicker);

        TimePicker timePicker = timeDialog.findViewById(R.id.timePicker);

        if(this.indexForPicker >= 0){
            HashMap<String, Object> breakHash = breakArray.get(this.indexForPicker);
            if( this.modeForPicker == this.MODE_START){

                if( breakHash.get(DatabaseFields.BREAK_START_TIME) != null){
                    Date breakStartDate = (Date) breakHash.get(DatabaseFields.BREAK_START_TIME);
                    c.setTime(breakStartDate);
                }else{
                    c.setTime(new Date());
                }

            }else{
                if( breakHash.get(DatabaseFields.BREAK_END_TIME) != null){
                    Date breakEndDate = (Date) breakHash.get(DatabaseFields.BREAK_END_TIME);
                    c.setTime(breakEndDate);
                }else{
                    c.setTime(new Date());
                }
            }
        }else{
            if (this.modeForPicker == this.MODE_START) {
                c.setTime(this.entryStartDate);
            } else if (this.entryEndDate != null) {
                c.setTime(this.entryEndDate);
            } else {
                c.setTime(new Date());
            }
        }

        datePicker.updateDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    /**
     * Merges the picked date and time into one Date with seconds and milliseconds zeroed, so
     * minute differences are whole minutes. It stores that Date in the entry field or break map
     * selected by indexForPicker and modeForPicker, and then runs the recalculation for the
     * changed row.
     */
    private void setDateAfterDialogDismiss(Dialog timeDialog) {
        final Calendar c = Calendar.getInstance();
        DatePicker datePicker = timeDialog.findViewById(R.id.datePicker);
        TimePicker timePicker = timeDialog.findViewById(R.id.timePicker);

        int dayOfMonth = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if(this.indexForPicker >= 0){
            HashMap<String, Object> breakHash = breakArray.get(indexForPicker);
            if ( this.modeForPicker == MODE_START) {
                breakHash.put(DatabaseFields.BREAK_START_TIME, c.getTime());

                Date breakEndDate = (Date) breakHash.get(DatabaseFields.BREAK_END_TIME);
                if(breakEndDate != null){
                    // Recomputes the break length when the other end is known; for example, a
                    // break from 12:00 to 12:30 gives 30.
                    int breakDuration = DateLib.minutesInBetweenDate(breakEndDate, c.getTime(), false);
                    breakHash.put(DatabaseFields.BREAK_DURATION, breakDuration);
                }
                breakArray.set(indexForPicker, breakHash);

                // The net entry duration is refreshed before calculateAll, so the START or END row
                // logic works with the updated break minutes.
                this.updateDurationMinutesAndHours();
                calculateAll(CALC_MODE_START_ROW);
            } else {
                breakHash.put(DatabaseFields.BREAK_END_TIME, c.getTime());

                Date breakStartDate = (Date) breakHash.get(DatabaseFields.BREAK_START_TIME);
                if(breakStartDate != null){
                    int breakDuration = DateLib.minutesInBetweenDate(c.getTime(), breakStartDate,  false);
                    breakHash.put(DatabaseFields.BREAK_DURATION, breakDuration);
                }
                breakArray.set(indexForPicker, breakHash);

                this.updateDurationMinutesAndHours();
                calculateAll(CALC_MODE_END_ROW);
            }

        }else{
            // Set dates for entry picker.
            if (this.modeForPicker == MODE_START) {
                this.entryStartDate = c.getTime();
                this.updateDurationMinutesAndHours();
                calculateAll(CALC_MODE_START_ROW);

            } else {
                this.entryEndDate = c.getTime();
                this.updateDurationMinutesAndHours();
                calculateAll(CALC_MODE_END_ROW);

            }
        }
    }

    /**
     * Writes every time label from the current state: entry start and end (blank when null), each
     * break row found by its tags, and the entry's net duration. A break without a stored duration
     * shows the format of 0 minutes.
     */
    private void adjustDisplayForDates() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        TextView durationHoursValueLabel = activity.findViewById(R.id.duration_value_label);
        TextView startTimeValueLabel = activity.findViewById(R.id.start_time_value_label);
        TextView endTimeValueLabel = activity.findViewById(R.id.end_time_value_label);

        startTimeValueLabel.setText("");
        endTimeValueLabel.setText("");

        if (this.entryStartDate != null) {
            startTimeValueLabel.setText(this.dateFormatterForTimePickers.format(this.entryStartDate));
        }

        if (this.entryEndDate != null) {
            endTimeValueLabel.setText(this.dateFormatterForTimePickers.format(this.entryEndDate));
        }

        LinearLayout linearLayout = activity.findViewById(R.id.break_container);

        for(int i = 0 ; i < breakArray.size() ;i++){

            Date breakStartDate = (breakArray.get(i).get(DatabaseFields.BREAK_START_TIME) != null ? (Date) breakArray.get(i).get(DatabaseFields.BREAK_START_TIME): null);
            Date breakEndDate = (breakArray.get(i).get(DatabaseFields.BREAK_END_TIME) != null ? (Date) breakArray.get(i).get(DatabaseFields.BREAK_END_TIME): null);
            // A missing duration counts as 0 here, as it does everywhere break minutes are summed.
            int breakDuration = (breakArray.get(i).get(DatabaseFields.BREAK_DURATION) != null ? ((Integer) breakArray.get(i).get(DatabaseFields.BREAK_DURATION)).intValue() : 0);

            int breakID = (Integer) breakArray.get(i).get(DatabaseFields.BREAK_ID);

            String breakStartTimeValueLabelStringTag = "start_time_value_label" + breakID;
            String breakEndTimeValueLabelStringTag = "end_time_value_label" + breakID;
            String breakDurationValueLabelStringTag = "duration_value_label" + breakID;

            TextView breakStartTimeValueLabel = linearLayout.findViewWithTag(breakStartTimeValueLabelStringTag);
            if(breakStartTimeValueLabel != null && breakStartDate != null){
                breakStartTimeValueLabel.setText(this.dateFormatterForTimePickers.format(breakStartDate));
            }

            TextView breakEndTimeValueLabel = linearLayout.findViewWithTag(breakEndTimeValueLabelStringTag);
            if(breakEndTimeValueLabel != null && breakEndDate != null){
                breakEndTimeValueLabel.setText(this.dateFormatterForTimePickers.format(breakEndDate));
            }

            TextView breakDurationValueLabel = linearLayout.findViewWithTag(breakDurationValueLabelStringTag);
            if(breakDurationValueLabel != null){
                breakDurationValueLabel.setText(HoursLib.fetchFormattedTimeFromMinutes(breakDuration));
            }
        }

        durationHoursValueLabel.setText(HoursLib.fetchFormattedTimeFromHourAndMinutes(durationHours, durationMinutes));
    }

    /**
     * Picks the dates the row logic works on. For a break it uses that break's start and end, and
     * only when both are set. For the entry it uses the entry dates and the net duration. It then
     * refreshes the labels.
     */
    private void calculateAll(int calculationMode) {
        // Case 0. This can happen when break container row start || end time getting changed
        if(this.indexForPicker >= 0 ){
            HashMap<String, Object> breakHash = breakArray.get(indexForPicker);

            Date breakStartDate = (Date) breakHash.get(DatabaseFields.BREAK_START_TIME);
            Date breakEndDate = (Date) breakHash.get(DatabaseFields.BREAK_END_TIME);

            if(breakStartDate != null && breakEndDate != null){
                int breakDuration  = DateLib.minutesInBetweenDate(breakEndDate, breakStartDate, false);
                int[] breakDurationHrsMins = DateLib.fetchHoursAndMinutesFromMinutes(breakDuration);
                // Splitting the minutes into hours and minutes and joining them again gives back
                // the same count; for example, 75 becomes 1 and 15, then 75 again.
                int totalBreakDurationInMinutes = breakDurationHrsMins[0] * 60 + breakDurationHrsMins[1];
                updateDurationAndRows(calculationMode, breakStartDate, breakEndDate, totalBreakDurationInMinutes);
            }

        } else {

            // Case 1. This can happen when Entry start time gets changed.
            // Case 2. This can happen when Entry end time gets changed.
            // Case 3. This can happen when Entry duration gets changed.
            int durationInMinutes = durationHours * 60 + durationMinutes;
            updateDurationAndRows(calculationMode, this.entryStartDate, this.entryEndDate, durationInMinutes);
        }

        adjustDisplayForDates();
    }

    /**
     * Done is enabled first, and each failed check below disables it again. START and END rows
     * recompute the duration from both ends. A START row with no end but a non-zero duration
     * derives the end. DURATION mode derives the end from the duration. Break bounds are checked
     * whenever the entry has an end.
     */
    private void updateDurationAndRows(int calculationMode, Date startDate, Date endDate, int durationInMinutes) {

        enableNavBarDoneButton();

        startDate = DateLib.zeroSeconds(startDate);
        if(calculationMode == this.CALC_MODE_START_ROW) {
                if (endDate != null) {

                    endDate = DateLib.zeroSeconds(endDate);
                    if(endDate.compareTo(startDate) < 0){
                        disableNavBarDoneButton();
                        if( this.indexForPicker < 0){
                            CommonLib.showGenericError("Entry's start time must be before its end time.", getActivity());
                        }else{
                            CommonLib.showGenericError("Break's start time must be before its end time.", getActivity());
                        }
                    }

                    // This is the gross span of whichever item is being edited. For the entry,
                    // updateDurationMinutesAndHours then subtracts the breaks; for a break, the
                    // span becomes that break's stored duration.
                    durationInMinutes = DateLib.minutesInBetweenDate(endDate, startDate, false);

                    if(this.indexForPicker < 0 ){
                        // Calculate duration hours and minutes value for entry.
                        updateDurationMinutesAndHours();
                    } else {
                        // Update breakMinutes.
                        HashMap<String, Object> breakHash = breakArray.get(this.indexForPicker);
                        breakHash.put(DatabaseFields.BREAK_DURATION, durationInMinutes);
                        breakArray.set(this.indexForPicker, breakHash);
                    }

                } else if(durationInMinutes != 0) {
                    // End time follows from the duration once it is set.
                    endDate = DateLib.addMinutesToDate(startDate, durationInMinutes);
                    if(this.indexForPicker < 0) {
                        this.entryEndDate = endDate;
                    } else {
                        HashMap<String, Object> breakHash = breakArray.get(this.indexForPicker);
                        breakHash.put(DatabaseFields.BREAK_END_TIME, endDate);
                        breakArray.set(this.indexForPicker, breakHash);
                    }
                }

        }else if( calculationMode == CALC_MODE_END_ROW ) {
                // END row: nothing is recomputed until a start time exists.
                if (startDate != null) {
                    startDate  = DateLib.zeroSeconds(startDate);
                    endDate = DateLib.zeroSeconds(endDate);
                    if(endDate.compareTo(startDate) < 0){
                        disableNavBarDoneButton();

                        if( this.indexForPicker < 0){
                            CommonLib.showGenericError("Entry's start time must be before its end time.", getActivity());
                        }else{
                            CommonLib.showGenericError("Break's start time must be before its end time.", getActivity());
                        }

                    }
                    durationInMinutes = DateLib.minutesInBetweenDate(endDate, startDate, false);

                    if(this.indexForPicker < 0 ){
                        // Calculate duration hours and minutes value for entry.
                        updateDurationMinutesAndHours();
                    } else {
                        // Update breakMinutes.
                        HashMap<String, Object> breakHash = breakArray.get(this.indexForPicker);

                        breakHash.put(DatabaseFields.BREAK_DURATION, durationInMinutes);
                        breakArray.set(this.indexForPicker, breakHash);

                    }

                }
        }else if( calculationMode == CALC_MODE_DURATION_ROW) {
                // Duration mode sets the end to start plus duration for the entry, or for the
                // break at indexForPicker. The entry's duration is net of its breaks, so they are
                // added back to its end.
                if (startDate != null) {

                    startDate = DateLib.zeroSeconds(startDate);
                    endDate = DateLib.addMinutesToDate(startDate, durationInMinutes);
                    if (this.indexForPicker < 0) {
                        // For example, start 09:00, net 7:30 and 30 break minutes give an end of
                        // 09:00 + 450 + 30 = 17:00.
                        this.entryEndDate = DateLib.addMinutesToDate(endDate, fetchTotalBreakDuration());
                    } else {
                        HashMap<String, Object> breakHash = breakArray.get(this.indexForPicker);
                        breakHash.put(DatabaseFields.BREAK_END_TIME, endDate);
                        breakArray.set(this.indexForPicker, breakHash);
                    }
                }
        }

        // Break bounds can be checked only once the entry has an end time.
        if(this.entryEndDate != null) {
            checkBreakOverlapsAndCalculateTime();
        }

        adjustDisplayForDates();
    }

    /**
     * Checks that each break's start and end, where set, lie within the entry's start and end,
     * inclusive at both ends. Breaks are not compared with one another. The first violation stops
     * the loop, shows one error and disables Done.
     */
    private void checkBreakOverlapsAndCalculateTime(){

        boolean isValidBreak = true;
        for(int i = 0 ; i < breakArray.size(); i++)  {

            Date breakStartDate = (Date) breakArray.get(i).get(DatabaseFields.BREAK_START_TIME);
            Date breakEndDate = (Date) breakArray.get(i).get(DatabaseFields.BREAK_END_TIME);

            if( (breakStartDate != null && (breakStartDate.compareTo(this.entryStartDate) < 0 || breakStartDate.compareTo(this.entryEndDate) > 0))  ) {
                isValidBreak = false;
                break;
            }

            if((breakEndDate != null) && (breakEndDate.compareTo(this.entryStartDate) < 0 || breakEndDate.compareTo(this.entryEndDate) > 0)){
                isValidBreak = false;
                break;
            }
        }

        if(!isValidBreak){
            CommonLib.showGenericError("Breaks must fall between entry's start / end time.", getActivity());
            disableNavBarDoneButton();
        }
    }

    /**
     * Appends a break to breakArray and builds its on-screen row. Both dates given, as when
     * loading, are used as they are; otherwise fetchBreakStartEndTime suggests times, and that
     * suggestion may be empty or hold only a start. A break with both times has its minutes
     * subtracted from the net entry duration; for example, 8:00 with a 20-minute break becomes
     * 7:40.
     */
    private void createBlankBreakSection(Date fromDate, Date toDate) {

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Takes the next ID and advances the sequence. Every tag below appends this ID, which is
        // how onClick and adjustDisplayForDates find the row again.
        int breakID = this.breakIDSequence;
        this.breakIDSequence = this.breakIDSequence + 1;

        HashMap<String, Date> breakStartEndTime = new HashMap<String,Date>();
        if( fromDate != null && toDate != null){
            breakStartEndTime.put(DatabaseFields.BREAK_START_TIME, fromDate);
            breakStartEndTime.put(DatabaseFields.BREAK_END_TIME, toDate);
        }else{
            breakStartEndTime = fetchBreakStartEndTime();
        }


        // breakDataHash
        HashMap<String, Object> breakDataHash = new HashMap<String, Object>();
        breakDataHash.put(DatabaseFields.BREAK_ID, breakID);
        Date startDate = breakStartEndTime.get(DatabaseFields.BREAK_START_TIME);
        Date endDate = breakStartEndTime.get(DatabaseFields.BREAK_END_TIME);

        breakDataHash.put(DatabaseFields.BREAK_START_TIME, startDate);
        breakDataHash.put(DatabaseFields.BREAK_END_TIME, endDate);
        if(  startDate != null && endDate != null ){
            int duration = DateLib.minutesInBetweenDate(endDate,startDate, false);
            breakDataHash.put(DatabaseFields.BREAK_DURATION, duration);

            // Update total Duration of entry.
            int totalDurationInMinutes  = (durationHours * 60) + durationMinutes;
            totalDurationInMinutes  = totalDurationInMinutes - duration;
            int[] hoursAndMinutes = DateLib.fetchHoursAndMinutesFromMinutes(totalDurationInMinutes);
            durationHours = hoursAndMinutes[0];
            durationMinutes = hoursAndMinutes[1];
        }

        breakArray.add(breakDataHash);

        String layoutTag  = "breakLinearLayout" + breakID;
        String breakRemoveButtonTag = "break_remove_button" + breakID;
        String breakStartLayoutTag = "start_time_picker_layout" + breakID;
        String breakEndLayoutTag = "end_time_picker_layout" + breakID;
        String breakDurationLayoutTag = "duration_picker_layout" + breakID;

        String breakStartTimeValueLabelStringTag = "start_time_value_label" + breakID;
        String breakEndTimeValueLabelStringTag = "end_time_value_label" + breakID;
        String breakDurationValueLabelStringTag  = "duration_value_label" + breakID;

        LinearLayout breakContainer = activity.findViewById(R.id.break_container);

        LinearLayout linearBreakLayout = new LinearLayout(activity);
        linearBreakLayout.setTag(layoutTag);
        linearBreakLayout.setOrientation(LinearLayout.VERTICAL);

        TextView sectionLabel = new TextView(activity);
        sectionLabel.setText(R.string.section_break_text);
        sectionLabel.setAllCaps(true);
        sectionLabel.setPadding(10, 40, 10, 5);
        linearBreakLayout.addView(sectionLabel);

        Button removeBreakButton = new Button(activity);
        removeBreakButton.setTag(breakRemoveButtonTag);
        removeBreakButton.setText(R.string.remove_break_text);
        removeBreakButton.setAllCaps(true);
        removeBreakButton.setTextColor(Color.RED);
        removeBreakButton.setBackgroundColor(Color.WHITE);
        removeBreakButton.setTypeface(null, Typeface.NORMAL);
        // Tagged clickable views route back to this fragment's onClick, which dispatches on the
        // tag prefix.
        removeBreakButton.setOnClickListener(this);
        linearBreakLayout.addView(removeBreakButton);

        LinearLayout breakStartTimePickerLayout = new LinearLayout(activity);
        breakStartTimePickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        int listViewRowHeight = (int) getResources().getDimension(R.dimen.list_view_row_height);
        // One params object, at the row height from resources, is shared by the start, end and
        // duration rows.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                listViewRowHeight);
        breakStartTimePickerLayout.setLayoutParams(layoutParams);
        breakStartTimePickerLayout.setBackground(activity.getDrawable(R.drawable.field_background_with_ripple));
        breakStartTimePickerLayout.setTag(breakStartLayoutTag);

        breakStartTimePickerLayout.setClickable(true);
        breakStartTimePickerLayout.setFocusable(true);
        breakStartTimePickerLayout.setOnClickListener(this);

        TextView startTimeLabel = new TextView(activity);
        startTimeLabel.setText(R.string.start_time_text);
        // Label and value split each row's width 35 to 65 through layout weights, with zero base
        // width.
        LinearLayout.LayoutParams layoutParamsForLabel = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.35f);
        startTimeLabel.setLayoutParams(layoutParamsForLabel);
        startTimeLabel.setPadding(14, 0, 14, 0);
        startTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        startTimeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        breakStartTimePickerLayout.addView(startTimeLabel);

        TextView startTimeValueLabel = new TextView(activity);
        startTimeValueLabel.setText("");
        LinearLayout.LayoutParams layoutParamsForValueLabel = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.65f);
        startTimeValueLabel.setLayoutParams(layoutParamsForValueLabel);

        startTimeValueLabel.setPadding(14, 0, 14, 0);
        startTimeValueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        startTimeValueLabel.setTextColor(getResources().getColor(R.color.textFieldInputColor));
        startTimeValueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        startTimeValueLabel.setTag(breakStartTimeValueLabelStringTag);
        breakStartTimePickerLayout.addView(startTimeValueLabel);

        LinearLayout breakEndTimePickerLayout = new LinearLayout(activity);
        breakEndTimePickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        breakEndTimePickerLayout.setLayoutParams(layoutParams);
        breakEndTimePickerLayout.setBackground(activity.getDrawable(R.drawable.field_background_with_ripple));
        breakEndTimePickerLayout.setTag(breakEndLayoutTag);

        breakEndTimePickerLayout.setClickable(true);
        breakEndTimePickerLayout.setFocusable(true);
        breakEndTimePickerLayout.setOnClickListener(this);

        TextView endTimeLabel = new TextView(activity);
        endTimeLabel.setText(R.string.end_time_text);
        endTimeLabel.setLayoutParams(layoutParamsForLabel);
        endTimeLabel.setPadding(14, 0, 14, 0);
        endTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        endTimeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        breakEndTimePickerLayout.addView(endTimeLabel);

        TextView endTimeValueLabel = new TextView(activity);
        endTimeValueLabel.setText("");
        endTimeValueLabel.setLayoutParams(layoutParamsForValueLabel);
        endTimeValueLabel.setPadding(14, 0, 14, 0);
        endTimeValueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        endTimeValueLabel.setTextColor(getResources().getColor(R.color.textFieldInputColor));
        endTimeValueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        endTimeValueLabel.setTag(breakEndTimeValueLabelStringTag);
        breakEndTimePickerLayout.addView(endTimeValueLabel);

        LinearLayout breakDurationPickerLayout = new LinearLayout(activity);
        breakDurationPickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        breakDurationPickerLayout.setLayoutParams(layoutParams);
        breakDurationPickerLayout.setBackground(activity.getDrawable(R.drawable.field_background_with_ripple));
        breakDurationPickerLayout.setTag(breakDurationLayoutTag);

        breakDurationPickerLayout.setClickable(true);
        breakDurationPickerLayout.setFocusable(true);
        breakDurationPickerLayout.setOnClickListener(this);

        TextView durationLabel = new TextView(activity);
        durationLabel.setText(R.string.duration_text);
        durationLabel.setLayoutParams(layoutParamsForLabel);

        durationLabel.setPadding(14, 0, 14, 0);
        durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        durationLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        breakDurationPickerLayout.addView(durationLabel);

        TextView durationValueLabel = new TextView(activity);
        durationValueLabel.setText("");
        durationValueLabel.setLayoutParams(layoutParamsForValueLabel);
        durationValueLabel.setPadding(14, 0, 14, 0);
        durationValueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        durationValueLabel.setTextColor(getResources().getColor(R.color.textFieldInputColor));
        durationValueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        durationValueLabel.setTag(breakDurationValueLabelStringTag);
        breakDurationPickerLayout.addView(durationValueLabel);

        linearBreakLayout.addView(breakStartTimePickerLayout);
        linearBreakLayout.addView(breakEndTimePickerLayout);
        linearBreakLayout.addView(breakDurationPickerLayout);

        breakContainer.addView(linearBreakLayout);

        // Points the picker index at the new break, so the following calculation and any later
        // entry-level picker run work on it until something resets the index to -1.
        this.indexForPicker  = breakArray.size() - 1;
        adjustDisplayForDates();
    }

    /**
     * True only when the net entry duration is positive in hours or in minutes.
     */
    private Boolean allowAddingNewBreak(){
        return durationHours > 0 || durationMinutes > 0;
    }

    /**
     * Suggests times for a new break, and may return an empty map. The first break starts halfway
     * through the net duration and needs more than 10 minutes after the entry start; its 20-minute
     * end is kept only when it falls strictly before the entry end. A later break starts 120
     * minutes after the latest break end when more than 140 minutes remain before the entry end.
     */
    private HashMap<String, Date> fetchBreakStartEndTime(){
        HashMap<String, Date> breakStartEndTime = new HashMap<String,Date>();

        // First break goes into the middle of the entry.
        if(breakArray.size() == 0 ){

            int durationInMinutes = (durationHours * 60) + durationMinutes;

            // For example, a net duration of 8:00 is 480 minutes, half of that is 240, so the
            // break runs from start+4:00 to start+4:20. Odd minute counts are truncated by the int
            // cast.
            int halfDurationMinutes = (int) (durationInMinutes * 0.50);
            Date breakStartDate = DateLib.addMinutesToDate(this.entryStartDate,halfDurationMinutes);

            int minutesInBetweenBreakStartAndEntryStart = DateLib.minutesInBetweenDate(breakStartDate,this.entryStartDate,false);
            if( minutesInBetweenBreakStartAndEntryStart > 10) {
                breakStartEndTime.put(DatabaseFields.BREAK_START_TIME, breakStartDate);

                // Make break 20 minutes
                int defaultLength = 20;
                Date breakEndDate = DateLib.addMinutesToDate(breakStartDate, defaultLength);

                if (breakEndDate.compareTo(this.entryEndDate) < 0) {
                    breakStartEndTime.put(DatabaseFields.BREAK_END_TIME, breakEndDate);
                }
            }
        } else {
            Date latestBreakEndDate = fetchLatestBreakEndTime();
            if( latestBreakEndDate != null ){

                Log.d(Constants.LOG_TAG, "highestEndBreakDate: " + latestBreakEndDate.toString());
                int minutesBetweenLastBreak =  DateLib.minutesInBetweenDate(this.entryEndDate, latestBreakEndDate, false);
                Log.d(Constants.LOG_TAG, "minutesBetweenLastBreak: " + minutesBetweenLastBreak);

                // Place a 20 minute break two hours after the latest break if it still fits before the entry ends.
                if(minutesBetweenLastBreak > 140){
                    Date breakStartDate = DateLib.addMinutesToDate(latestBreakEndDate, 120);
                    int defaultBreakDuration = 20;
                    Date breakEndDate = DateLib.addMinutesToDate(breakStartDate, defaultBreakDuration);
                    breakStartEndTime.put(DatabaseFields.BREAK_START_TIME, breakStartDate);
                    breakStartEndTime.put(DatabaseFields.BREAK_END_TIME, breakEndDate);
                }
            }
        }

        return breakStartEndTime;
    }

    /**
     * Returns the latest break end that falls at or before the entry end. It returns null when the
     * entry end is unset or no break qualifies.
     */
    private Date fetchLatestBreakEndTime() {
        Date breakEndDate = null;

        if (this.entryEndDate != null) {
            for (int i = 0; i < breakArray.size(); i++) {
                Date breakEndDateLocal = (breakArray.get(i).get(DatabaseFields.BREAK_END_TIME) != null ? (Date) breakArray.get(i).get(DatabaseFields.BREAK_END_TIME) : null);
                if (breakEndDateLocal != null) {
                    if (breakEndDateLocal.compareTo(this.entryEndDate) <= 0 && (breakEndDate == null || breakEndDateLocal.compareTo(breakEndDate) > 0)) {
                        breakEndDate = breakEndDateLocal;
                    }
                }
            }
        }

        return breakEndDate;
    }

    /**
     * Sets the flag saveEntry checks first. This needs doneButton, which customActionBar assigns.
     */
    private void enableNavBarDoneButton() {
        this.doneButton.setEnabled(true);
    }

    private void disableNavBarDoneButton() {
        this.doneButton.setEnabled(false);
    }

    /**
     * Applies a duration picked in the hours/minutes picker. Key -1 sets the entry end to start
     * plus the picked time and recomputes the net duration. Any other key is a break position:
     * that break's end becomes its start plus the picked time, and its duration is stored.
     */
    @Override
    public void onPick(int[] hoursAndMinutes, int key) {
        int hour  = hoursAndMinutes[0];
        int minute  = hoursAndMinutes[1];
        int durationInMinutes = hour * 60 + minute;
        if(key == keyEntryDurationPicker){
            this.durationHours = hour;
            this.durationMinutes = minute;
            // For example, picking 8:00 with one 30-minute break and indexForPicker at -1: the end
            // becomes start+8:00, the net is recomputed to 7:30, and duration mode then sets the
            // end to start + 450 + 30, which is the same start+8:00.
            this.entryEndDate = DateLib.addMinutesToDate(this.entryStartDate, durationInMinutes);
            updateDurationMinutesAndHours();
            calculateAll(CALC_MODE_DURATION_ROW);
        } else {
            // Keys from break pickers are list positions, so the picker index now points at the
            // break whose duration changed.
            this.indexForPicker = key;
            HashMap<String, Object> breakHash = breakArray.get(this.indexForPicker);
            Date fromDate = (Date) breakHash.get(DatabaseFields.BREAK_START_TIME);
            Date toDate = DateLib.addMinutesToDate(fromDate, durationInMinutes);

            breakHash.put(DatabaseFields.BREAK_START_TIME, fromDate);
            breakHash.put(DatabaseFields.BREAK_END_TIME, toDate);
            breakHash.put(DatabaseFields.BREAK_DURATION, durationInMinutes);
            breakArray.set(this.indexForPicker, breakHash);
            updateDurationMinutesAndHours();
            calculateAll(CALC_MODE_DURATION_ROW);
        }
    }

    /**
     * Net duration is the entry span minus the sum of break durations, with negative break
     * durations counted as 0. For example, 09:00 to 17:00 with breaks of 20 and 10 minutes gives
     * 480 - 30 = 450, which is 7 hours and 30 minutes. Both entry times are truncated to whole
     * minutes in place. Nothing changes until both times are set.
     */
    private void updateDurationMinutesAndHours(){

        if(this.entryStartDate != null && this.entryEndDate != null ) {

            this.entryStartDate = DateLib.zeroSeconds(this.entryStartDate);
            this.entryEndDate = DateLib.zeroSeconds(this.entryEndDate);

            int durationInMinutes = DateLib.minutesInBetweenDate(this.entryEndDate, this.entryStartDate, false);
            int totalInMinutes = 0;
            for (int i = 0; i < breakArray.size(); i++) {
                HashMap<String, Object> breakHash = breakArray.get(i);
                int breakDuration = 0;

                if (breakHash.get(DatabaseFields.BREAK_DURATION) != null) {
                    breakDuration = ((Integer) breakHash.get(DatabaseFields.BREAK_DURATION)).intValue();
                    if (breakDuration < 0) {
                        breakDuration = 0;
                    }
                }
                totalInMinutes = totalInMinutes + breakDuration;
            }

            durationInMinutes = durationInMinutes - totalInMinutes;

            int[] hoursAndMinutes = DateLib.fetchHoursAndMinutesFromMinutes(durationInMinutes);
            this.durationHours = hoursAndMinutes[0];
            this.durationMinutes = hoursAndMinutes[1];
        }
    }

    /**
     * Sums stored break minutes, with missing or negative durations counted as 0. saveEntry uses
     * this sum, and so does duration mode when it adds breaks back onto the entry end.
     */
    private int fetchTotalBreakDuration(){
        int totalBreakDuration = 0;
        for(int i =0 ; i < breakArray.size(); i++){
            HashMap<String, Object> breakHash = breakArray.get(i);
            int breakDuration = 0;

            if(breakHash.get(DatabaseFields.BREAK_DURATION) != null){
                breakDuration = ((Integer) breakHash.get(DatabaseFields.BREAK_DURATION)).intValue();
                if(breakDuration < 0){
                    breakDuration = 0;
                }
            }
            totalBreakDuration = totalBreakDuration + breakDuration;
        }
        return totalBreakDuration;
    }

}
