/*
 * Builds a screen that exports completed work entries as a CSV or PDF file and hands the file to
 * an email or share chooser. On setup it reads job titles, the earliest and latest completed entry
 * dates and the saved export preferences, then fills three spinners and two switches from them. A
 * tap on the email or share button records the chosen route in CURRENT_OPERATION, asks for storage
 * permission, and on success runs exportEntries, which queries the matching entries and turns each
 * row into a map of display strings. CSV text is written and sent at once. PDF output goes through
 * an HTML file that a WebView loads and prints, and it is sent only when mCallback fires. Both
 * paths share one folder in the app files directory and the file names held in fields.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;
import com.jallazo.android.hourstracker.svgfileproviders.MyCustomFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.grandcentrix.tray.AppPreferences;

/**
 * Implements View.OnClickListener so that one onClick method handles every row and both export
 * buttons registered in initView, telling them apart by view id.
 */
public class ExportDataFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in initView and passed to each PdfPrint; when it runs it emails or shares entries.pdf
     * according to CURRENT_OPERATION. It stays null until initView has run while the fragment is
     * attached to an activity.
     */
    private Handler.Callback mCallback;
    /**
     * Marker for the email route. onClick stores it in CURRENT_OPERATION and the share button
     * stores 2, so any value other than this one leads to sharing.
     */
    private int EXPORT_TO_EMAIL = 1;
    /**
     * Starts at 0 and is set by onClick before any export runs. It is read only once the file
     * exists, in writeFileOnInternalStorage for CSV or in mCallback for PDF, to choose between
     * email and share.
     */
    private int CURRENT_OPERATION;

    /**
     * Holds the jobs that are not deleted, in title order, each as a map with title and id. Index
     * i backs position i+1 of the job spinner, because position 0 is the all-jobs choice.
     */
    private ArrayList<HashMap<String, String>> jobInfoArray = new ArrayList<>();
    /**
     * Lookup from entry job id to title, used while building rows. initView replaces it with the
     * result of HoursLib.fetchAllJobTitles.
     */
    private HashMap<String, String> jobInfo = new HashMap<>();
    /**
     * Earliest and latest completed entry dates, falling back to today. The from and to date
     * pickers overwrite them, and the date choice at position 6 uses them as its bounds.
     */
    private Date maxEntryDate, minEntryDate;
    /**
     * Looked up in the activity layout only when a PDF is generated. It renders the HTML table
     * that is then printed to PDF.
     */
    private WebView mWebView;

    /**
     * Subfolder of the app files directory that holds entries.html, entries.pdf and entries.csv;
     * every writer and sender builds its path from it.
     */
    private String ENTRY_PREVIEW_FOLDER_NAME = "SVG_Entries";
    private String ENTRY_PDF_FILE_NAME = "entries.pdf";
    private String ENTRY_CSV_FILE_NAME = "entries.csv";
    /**
     * Authority passed to MyCustomFileProvider.getUriForFile when the attachment Uri is built for
     * email or share.
     */
    private String AUTHORITY_NAME = "com.jallazo.android.hourstracker.fileprovider";

    /**
     * Is -1 until the saved export preferences have been pushed into the switches and the format
     * spinner, then 1. Later initView calls on the same fragment instance therefore keep what is
     * on screen.
     */
    private int defaultsApplied = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_export_data, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView runs here because every view lookup goes through the activity's findViewById,
        // which needs the inflated layout to be part of the activity's view tree.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the action bar shows the export title again after returning from
        // another screen. The cast requires the host to be an AppCompatActivity.
        Activity mActivity = getActivity();
        if (mActivity != null) {
            String title = mActivity.getResources().getString(R.string.export_data_text);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Returns early when detached, because every view and database lookup below goes through the
     * activity.
     */
    private void initView() {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        // Loaded before any export so that exportEntries can map each entry's job id to a title
        // without an extra query per row.
        jobInfo = HoursLib.fetchAllJobTitles(mActivity);

        Button exportEmailButton = mActivity.findViewById(R.id.exportEmailButton);
        // Each clickable view gets this fragment as its listener, so the dispatch on view id in
        // onClick must cover every id registered here.
        exportEmailButton.setOnClickListener(this);

        Button exportShareButton = mActivity.findViewById(R.id.exportShareButton);
        exportShareButton.setOnClickListener(this);

        LinearLayout dateLayout = mActivity.findViewById(R.id.export_data_date_picker_layout);
        dateLayout.setOnClickListener(this);

        LinearLayout fromDateLayout = mActivity.findViewById(R.id.from_date_picker_layout);
        fromDateLayout.setOnClickListener(this);
        LinearLayout toDateLayout = mActivity.findViewById(R.id.to_date_picker_layout);
        toDateLayout.setOnClickListener(this);

        LinearLayout jobLayout = mActivity.findViewById(R.id.export_data_job_picker_layout);
        jobLayout.setOnClickListener(this);

        LinearLayout commentsLayout = mActivity.findViewById(R.id.export_comments_layout);
        commentsLayout.setOnClickListener(this);

        LinearLayout earningsLayout = mActivity.findViewById(R.id.export_earnings_layout);
        earningsLayout.setOnClickListener(this);

        LinearLayout exportFormatPickerLayout = mActivity.findViewById(R.id.export_data_format_picker_layout);
        exportFormatPickerLayout.setOnClickListener(this);

        // The order matters. Dates are fetched before adjustFromAndToDateDisplayValues formats
        // them, jobs before the adapter that lists them, and the adapters are set before the
        // defaults block below calls setSelection on the format spinner.
        fetchMinAndMaxEntryDates();
        fetchJobs();
        applyAdapterForSpinners();
        adjustDateLayout();
        adjustFromAndToDateDisplayValues();

        // Apply Default Preferences
        if (defaultsApplied == -1) {
            Log.d(Constants.LOG_TAG, "Called");
            // The flag is set before the preferences are read, so this block runs once per
            // fragment instance. The values come from the last export's save in exportEntries,
            // with switches off and CSV as the defaults on first use.
            defaultsApplied = 1;
            AppPreferences settings = new AppPreferences(mActivity.getApplicationContext());
            boolean exportComments = settings.getBoolean(Constants.KEY_EXPORT_COMMENTS_PREF, false);
            boolean exportEarnings = settings.getBoolean(Constants.KEY_EXPORT_EARNINGS_PREF, false);
            int exportFormat = settings.getInt(Constants.KEY_EXPORT_FORMAT_PREF, Constants.EXPORT_FORMAT_CSV);

            SwitchCompat exportCommentSwitch = mActivity.findViewById(R.id.exportCommentsSwitch);
            exportCommentSwitch.setChecked(exportComments);

            SwitchCompat exportEarningsSwitch = mActivity.findViewById(R.id.exportEarningsSwitch);
            exportEarningsSwitch.setChecked(exportEarnings);

            Spinner exportTypeSpinner = mActivity.findViewById(R.id.select_export_format_spinner);
            // Only the CSV value gets its own position; any other stored value selects the PDF
            // position.
            if (exportFormat == Constants.EXPORT_FORMAT_CSV) {
                exportTypeSpinner.setSelection(Constants.EXPORT_FORMAT_CSV);
            } else {
                exportTypeSpinner.setSelection(Constants.EXPORT_FORMAT_PDF);
            }
        }

        // Called once the PDF file has been written
        mCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Runs once the PDF is ready and uses CURRENT_OPERATION from the last button tap.
                // It always targets entries.pdf, since only the PDF path leads here.
                if (CURRENT_OPERATION == EXPORT_TO_EMAIL) {
                    sendEmailAfterFileGenerated(ENTRY_PDF_FILE_NAME);
                } else {
                    shareEntries(ENTRY_PDF_FILE_NAME);
                }
                hideProgressBar();
                // Returning false, as Handler.Callback defines, lets the Handler's own
                // handleMessage run as well.
                return false;
            }
        };

        // Asked at setup time, separately from the permission request that each export button
        // makes later.
        checkForPermission();
    }

    /**
     * Must run after fetchJobs, because the job spinner array is sized and filled from
     * jobInfoArray.
     */
    private void applyAdapterForSpinners() {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        // Populate job spinner adapter
        String[] spinnerArray = new String[jobInfoArray.size() + 1];
        // Position 0 is the all-jobs choice, so every job moves down by one. With jobs A and B the
        // array is [All Jobs, A, B], and exportEntries subtracts one from the position to reach
        // jobInfoArray.
        spinnerArray[0] = "All Jobs";

        for (int i = 0; i < jobInfoArray.size(); i++) {
            spinnerArray[i + 1] = jobInfoArray.get(i).get(DatabaseFields.JOB_TITLE);
        }

        Spinner jobSpinner = mActivity.findViewById(R.id.select_job_spinner);
        ArrayAdapter listAdapter = new ArrayAdapter<String>(mActivity, R.layout.pref_spinner_item, spinnerArray);
        jobSpinner.setAdapter(listAdapter);

        //Populate export format spinner
        Spinner exportFormatSpinner = mActivity.findViewById(R.id.select_export_format_spinner);
        // Format and date choices come from string-array resources, so exportEntries reads the
        // spinner positions, not their labels.
        exportFormatSpinner.setAdapter(ArrayAdapter.createFromResource(mActivity, R.array.export_format_array, R.layout.pref_spinner_item));

        Spinner dateSpinner = mActivity.findViewById(R.id.select_date_spinner);
        dateSpinner.setAdapter(ArrayAdapter.createFromResource(mActivity, R.array.export_date_range_array, R.layout.pref_spinner_item));

        // adjustDateLayout runs on every selection, so the custom from/to row is shown only while
        // the last date item is selected.
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adjustDateLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Clears the list first so that a second initView does not add duplicate jobs. The deleted
     * status is bound as a query parameter, and rows come back sorted by title, which sets the
     * spinner order.
     */
    private void fetchJobs() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        jobInfoArray.clear();

        SQLiteDatabase mDatabase = ExternalDbOpenHelper.getInstance(mActivity, Constants.DATABASE_NAME).database;

        String queryString = "SELECT " + DatabaseFields.JOB_ID + "," +
                DatabaseFields.JOB_TITLE +
                " FROM " + DatabaseFields.TABLE_JOBS +
                " WHERE " + DatabaseFields.JOB_STATUS + "!=?" +
                " ORDER BY " + DatabaseFields.JOB_TITLE + " ASC";

        String[] whereArgs = {Integer.toString(Constants.JOB_STATUS_DELETED)};

        // The cursor is closed in finally, so it is released even if reading a row throws.
        Cursor cursor = mDatabase.rawQuery(queryString, whereArgs);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String jobId = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_ID));
                    String jobTitle = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TITLE));

                    HashMap<String, String> record = new HashMap<>();
                    record.put(DatabaseFields.JOB_TITLE, jobTitle);
                    record.put(DatabaseFields.JOB_ID, jobId);

                    jobInfoArray.add(record);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Treats the last item of the date range array as the custom range. With N items only position
     * N-1 shows the from/to holder; every other position sets it to GONE, so it takes no space.
     */
    private void adjustDateLayout() {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        Spinner dateSpinner = mActivity.findViewById(R.id.select_date_spinner);
        LinearLayout dateHolderLayout = mActivity.findViewById(R.id.custom_date_holder);

        if (dateSpinner.getSelectedItemPosition() == dateSpinner.getAdapter().getCount() - 1) {
            dateHolderLayout.setVisibility(View.VISIBLE);
        } else {
            dateHolderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both dates must be non-null here. fetchMinAndMaxEntryDates makes sure of that by falling
     * back to today, and the date pickers only assign values from Calendar.getTime.
     */
    private void adjustFromAndToDateDisplayValues() {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        TextView fromDateLabel = mActivity.findViewById(R.id.from_date_value_label);
        fromDateLabel.setText(SharedSettings.getInstance().displayDateFormatter.format(minEntryDate));

        TextView toDateLabel = mActivity.findViewById(R.id.to_date_value_label);
        toDateLabel.setText(SharedSettings.getInstance().displayDateFormatter.format(maxEntryDate));
    }

    /**
     * The aggregate query returns one row. min and max are null when no completed entry exists,
     * and a string that fails to parse leaves the field as it was. In both cases the fallbacks at
     * the end set the date to now, so later code can format both dates without checks.
     */
    private void fetchMinAndMaxEntryDates() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        ExternalDbOpenHelper databaseOpenHelper = ExternalDbOpenHelper.getInstance(mActivity, Constants.DATABASE_NAME);

        String queryString = "SELECT min(" + DatabaseFields.ENTRY_DATE + ") as min, max(" + DatabaseFields.ENTRY_DATE + ") as max" +
                " FROM " + DatabaseFields.TABLE_ENTRIES +
                " WHERE " + DatabaseFields.ENTRY_STATUS + "=?";

        String[] whereArgs = {Integer.toString(Constants.ENTRY_STATUS_COMPLETE)};

        Cursor cursor = databaseOpenHelper.database.rawQuery(queryString, whereArgs);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String minDateString = cursor.getString(cursor.getColumnIndex("min"));
                    String maxDateString = cursor.getString(cursor.getColumnIndex("max"));

                    if (minDateString != null) {
                        try {
                            minEntryDate = SharedSettings.getInstance().databaseDateFormatter.parse(minDateString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (maxDateString != null) {
                        try {
                            maxEntryDate = SharedSettings.getInstance().databaseDateFormatter.parse(maxDateString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } finally {
                cursor.close();
            }
        }

        // Example: a table with no completed entries gives null for both min and max, so both
        // dates become now and both pickers open on today.
        if (minEntryDate == null) {
            minEntryDate = new Date();
        }

        if (maxEntryDate == null) {
            maxEntryDate = new Date();
        }
    }

    /**
     * Reads every comment row, with no date or job filter, into a map from entry id to text;
     * exportEntries then looks up each exported entry by id. If one entry id has several rows, put
     * keeps the last one the cursor returns, and the query sets no order.
     */
    private HashMap<String, String> fetchComments() {
        HashMap<String, String> comments = new HashMap<>();

        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            // When detached, an empty map comes back, so no comment text is written.
            return comments;
        }

        ExternalDbOpenHelper databaseOpenHelper = ExternalDbOpenHelper.getInstance(mActivity, Constants.DATABASE_NAME);

        String queryString = "SELECT " + DatabaseFields.COMMENT_ENTRY_ID + ", " +
                DatabaseFields.COMMENT_TEXT +
                " FROM " + DatabaseFields.TABLE_COMMENTS;

        Cursor cursor = databaseOpenHelper.database.rawQuery(queryString, new String[0]);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    comments.put(cursor.getString(cursor.getColumnIndex(DatabaseFields.COMMENT_ENTRY_ID)),
                            cursor.getString(cursor.getColumnIndex(DatabaseFields.COMMENT_TEXT))
                    );
                }

            } finally {
                cursor.close();
            }
        }

        return comments;
    }

    /**
     * Prompts for external storage read and write when the screen is set up. Both listener methods
     * are empty, so the outcome changes nothing here. The export buttons ask again through
     * CommonLib.askForPermissions and export only when that reports success.
     */
    private void checkForPermission() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };

        TedPermission.with(mActivity)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use the services\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Reads the filters from the views, runs one query for completed entries, turns each row into
     * a map of display strings and passes the list to the CSV or PDF writer, after saving the
     * switch and format choices as preferences.
     */
    private void exportEntries() {

        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        ArrayList<HashMap<String, String>> entries = new ArrayList<>();
        Date todaysDate = new Date();

        Date fromDate = null, toDate = null;

        // Fetch Date
        Spinner dateSpinner = mActivity.findViewById(R.id.select_date_spinner);
        // Position 0 and any position not listed leave both dates null, so no date filter is
        // added. The ranges include both ends and finish today: position 3 starts at today minus 6
        // days, which is seven calendar days, and position 5 covers 31 days. Position 6 uses the
        // min and max dates, which the pickers may have changed.
        switch (dateSpinner.getSelectedItemPosition()) {
            case 1:
                fromDate = todaysDate;
                toDate = todaysDate;
                break;
            case 2:
                fromDate = DateLib.addDaysToDate(todaysDate, -1);
                toDate = todaysDate;
                break;
            case 3:
                fromDate = DateLib.addDaysToDate(todaysDate, -6);
                toDate = todaysDate;
                break;
            case 4:
                fromDate = DateLib.addDaysToDate(todaysDate, -13);
                toDate = todaysDate;
                break;
            case 5:
                fromDate = DateLib.addDaysToDate(todaysDate, -30);
                toDate = todaysDate;
                break;
            case 6:
                fromDate = minEntryDate;
                toDate = maxEntryDate;
                break;
            default:
                break;
        }

        // Fetch JOB ID
        String jobId = null;
        Spinner jobSpinner = mActivity.findViewById(R.id.select_job_spinner);
        // Position 0 leaves jobId null, which means all jobs; position 3 reads index 2 of
        // jobInfoArray.
        if (jobSpinner.getSelectedItemPosition() > 0) {
            jobId = jobInfoArray.get(jobSpinner.getSelectedItemPosition() - 1).get(DatabaseFields.JOB_ID);
        }

        // Fetch Export format
        Spinner exportFormatSpinner = mActivity.findViewById(R.id.select_export_format_spinner);
        // The format is the spinner position itself, compared with Constants.EXPORT_FORMAT_CSV
        // below, so the resource array order has to match those constants.
        int exportFormat = exportFormatSpinner.getSelectedItemPosition();

        // Fetch export comments info
        boolean exportComments = false;
        SwitchCompat exportCommentsSwitch = mActivity.findViewById(R.id.exportCommentsSwitch);
        if (exportCommentsSwitch.isChecked()) {
            exportComments = true;
        }

        // Fetch export earnings info
        boolean exportEarnings = false;
        SwitchCompat exportEarningsSwitch = mActivity.findViewById(R.id.exportEarningsSwitch);
        if (exportEarningsSwitch.isChecked()) {
            exportEarnings = true;
        }

        HashMap<String, String> commentsArray = new HashMap<>();
        // Comments are queried only when requested; otherwise the empty map is never read.
        if (exportComments) {
            commentsArray = fetchComments();
        }

        // Each optional condition ends in AND so that the required status condition can close the
        // clause. With a job and a range this gives WHERE job=? AND date>=? AND date<=? AND
        // status=? with four arguments in that order; with neither it gives WHERE status=? with
        // one argument.
        String whereClause = " WHERE ";
        ArrayList<String> whereArgs = new ArrayList<>();

        if (jobId != null) {
            whereClause = whereClause.concat(DatabaseFields.ENTRY_JOB_ID + "=? AND ");
            whereArgs.add(jobId);
        }

        if (fromDate != null && toDate != null) {
            String fromDateString = SharedSettings.getInstance().databaseDateFormatter.format(fromDate);
            String toDateString = SharedSettings.getInstance().databaseDateFormatter.format(toDate);

            whereClause = whereClause.concat(DatabaseFields.ENTRY_DATE + ">=? AND " + DatabaseFields.ENTRY_DATE + "<=? AND ");
            whereArgs.add(fromDateString);
            whereArgs.add(toDateString);
        }

        whereClause = whereClause.concat(DatabaseFields.ENTRY_STATUS + "=?");
        whereArgs.add(Integer.toString(Constants.ENTRY_STATUS_COMPLETE));

        // rawQuery takes a String array. The order of the arguments must match the order in which
        // the placeholders were added above.
        String whereArgsArray[] = new String[whereArgs.size()];

        for (int i = 0; i < whereArgs.size(); i++) {
            whereArgsArray[i] = whereArgs.get(i);
        }

        SimpleDateFormat timeFormatter;
        // Clock times are shown again in the user's 12 or 24 hour style, using the default locale.
        if (CommonLib.is24HourTimeFormat()) {
            timeFormatter = new SimpleDateFormat(Constants.DATABASE_DATE_AND_TIME_FORMAT_24_HR, Locale.getDefault());
        } else {
            timeFormatter = new SimpleDateFormat(Constants.DATABASE_DATE_AND_TIME_FORMAT_12_HR, Locale.getDefault());
        }

        ExternalDbOpenHelper databaseOpenHelper = ExternalDbOpenHelper.getInstance(mActivity, Constants.DATABASE_NAME);

        // Rows come newest first: by date descending, and within one date by later clock-out
        // first.
        String queryString = "SELECT " + DatabaseFields.ENTRY_ID + ", " +
                DatabaseFields.ENTRY_JOB_ID + ", " +
                DatabaseFields.ENTRY_DATE + ", " +
                DatabaseFields.ENTRY_CLOCK_IN + ", " +
                DatabaseFields.ENTRY_CLOCK_OUT + ", " +
                DatabaseFields.ENTRY_HOURLY_RATE + ", " +
                DatabaseFields.ENTRY_DURATION + ", " +
                DatabaseFields.ENTRY_BREAK_DURATION + ", " +
                DatabaseFields.ENTRY_TOTAL_EARNING + ", " +
                DatabaseFields.ENTRY_OVERTIME + ", " +
                DatabaseFields.ENTRY_OVERTIME_EARNING +
                " FROM " + DatabaseFields.TABLE_ENTRIES +
                whereClause +
                " ORDER BY " + DatabaseFields.ENTRY_DATE + " DESC, " + DatabaseFields.ENTRY_CLOCK_OUT + " DESC";

        Cursor cursor = databaseOpenHelper.database.rawQuery(queryString, whereArgsArray);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    HashMap<String, String> log = new HashMap<>();

                    String entryId = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_ID));

                    String entryJobId = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_JOB_ID));
                    // Titles come from jobInfo, not from the query. An id with no entry there
                    // gives null, which both writers turn into an empty cell.
                    log.put(DatabaseFields.JOB_TITLE, jobInfo.get(entryJobId));

                    String entryDateString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DATE));
                    log.put(DatabaseFields.ENTRY_DATE, entryDateString);

                    String entryClockInString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                    // A clock time that is null or fails to parse throws inside the try and its
                    // key is left out, so that cell exports empty and the rest of the export
                    // continues.
                    try {
                        entryClockInString = timeFormatter.format(SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(entryClockInString));
                        log.put(DatabaseFields.ENTRY_CLOCK_IN, entryClockInString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String entryClockOutString = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_OUT));
                    try {
                        entryClockOutString = timeFormatter.format(SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(entryClockOutString));
                        log.put(DatabaseFields.ENTRY_CLOCK_OUT, entryClockOutString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String hourlyRate = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE));
                    // The hourly rate is always stored, but the writers only output it when
                    // earnings are exported.
                    log.put(DatabaseFields.ENTRY_HOURLY_RATE, CommonLib.formatAmountFromString(hourlyRate));

                    int duration = cursor.getInt(cursor.getColumnIndex(DatabaseFields.ENTRY_DURATION));
                    // Durations are stored as minutes and turned into display text by
                    // HoursLib.formatMinutesToString.
                    log.put(DatabaseFields.ENTRY_DURATION, HoursLib.formatMinutesToString(duration));

                    int breakDuration = cursor.getInt(cursor.getColumnIndex(DatabaseFields.ENTRY_BREAK_DURATION));
                    log.put(DatabaseFields.ENTRY_BREAK_DURATION, HoursLib.formatMinutesToString(breakDuration));

                    String totalEarning;
                    // The total earning is read only when earnings are exported, so otherwise the
                    // key is missing.
                    if (exportEarnings) {
                        totalEarning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_TOTAL_EARNING));
                        log.put(DatabaseFields.ENTRY_TOTAL_EARNING, CommonLib.formatAmountFromString(totalEarning));
                    }

                    String commentString = "";
                    // With comments on, every entry gets the key, set to an empty string when it
                    // has no comment, so the comment column stays aligned.
                    if (exportComments) {
                        if (commentsArray.get(entryId) != null) {
                            commentString = commentsArray.get(entryId);
                        }

                        log.put(DatabaseFields.COMMENT_TEXT, commentString);
                    }


                    entries.add(log);
                }

            } finally {
                cursor.close();
            }
        }

        // Save Preferences before Export
        AppPreferences settings = new AppPreferences(mActivity.getApplicationContext());
        // Saved before the file is written, so the next visit restores these choices even if
        // writing or sending fails.
        settings.put(Constants.KEY_EXPORT_COMMENTS_PREF, exportComments);
        settings.put(Constants.KEY_EXPORT_EARNINGS_PREF, exportEarnings);

        // Any format other than CSV goes to the PDF path and is saved as PDF.
        if (exportFormat == Constants.EXPORT_FORMAT_CSV) {
            settings.put(Constants.KEY_EXPORT_FORMAT_PREF, Constants.EXPORT_FORMAT_CSV);
            exportCSV(entries, exportEarnings, exportComments);
        } else {
            settings.put(Constants.KEY_EXPORT_FORMAT_PREF, Constants.EXPORT_FORMAT_PDF);
            exportPDF(entries, exportEarnings, exportComments);
        }

    }

    /**
     * Builds the whole file in memory. The header and each row use the same column order, with the
     * optional earnings and comment columns placed before Break, which is always last. Example
     * with both options off: the header is Date,Job,Clocked In,Clocked Out,Duration,Break.
     */
    private void exportCSV(ArrayList<HashMap<String, String>> entries, boolean exportEarnings, boolean exportComments) {
        String csvString = "Date,Job,Clocked In,Clocked Out,Duration,";

        if (exportEarnings) {
            csvString = csvString.concat("Hourly Rate, Earning,");
        }

        if (exportComments) {
            csvString = csvString.concat("Comments,");
        }

        csvString = csvString.concat("Break\n");

        // Each missing key becomes an empty cell, so every row has as many columns as the header.
        for (int i = 0; i < entries.size(); i++) {
            HashMap<String, String> entry = entries.get(i);

            String date = entry.get(DatabaseFields.ENTRY_DATE);
            if (date == null) {
                date = "";
            }

            String jobTitle = entry.get(DatabaseFields.JOB_TITLE);
            if (jobTitle == null) {
                jobTitle = "";
            }

            String clockIn = entry.get(DatabaseFields.ENTRY_CLOCK_IN);
            if (clockIn == null) {
                clockIn = "";
            }

            String clockOut = entry.get(DatabaseFields.ENTRY_CLOCK_OUT);
            if (clockOut == null) {
                clockOut = "";
            }

            String duration = entry.get(DatabaseFields.ENTRY_DURATION);
            if (duration == null) {
                duration = "";
            }

            // The break duration is the last column.
            String breakDuration = "";

            // The job title goes through csvField, and so do the earnings and comment cells below;
            // date, times and duration are added unchanged.
            csvString = csvString.concat(date)
                    .concat(",").concat(csvField(jobTitle))
                    .concat(",").concat(clockIn)
                    .concat(",").concat(clockOut)
                    .concat(",").concat(duration).concat(",");


            if (exportEarnings) {
                // Export Hourly Rate and Total Earning
                String hourlyRate = entry.get(DatabaseFields.ENTRY_HOURLY_RATE);
                if (hourlyRate == null) {
                    hourlyRate = "";
                }

                String totalEarning = entry.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                if (totalEarning == null) {
                    totalEarning = "";
                }

                // The hourly rate comes before the earning, matching the order of the two extra
                // header columns.
                csvString = csvString.concat(csvField(hourlyRate)).concat(",").concat(csvField(totalEarning)).concat(",");
            }

            if (exportComments) {
                String commentString = entry.get(DatabaseFields.COMMENT_TEXT);
                if (commentString == null) {
                    commentString = "";
                }

                csvString = csvString.concat(csvField(commentString)).concat(",");
            }

            breakDuration = entry.get(DatabaseFields.ENTRY_BREAK_DURATION);
            if (breakDuration == null) {
                breakDuration = "";
            }

            // The row ends with Break and a newline, matching the header, which also ends with
            // Break.
            csvString = csvString.concat(breakDuration).concat("\n");
        }

        // When detached, nothing is written and nothing is sent.
        FragmentActivity mActivity = getActivity();
        if (mActivity != null) {
            writeFileOnInternalStorage(mActivity, ENTRY_CSV_FILE_NAME, csvString);
        }
    }

    /** A CSV field in double quotes, a quote inside doubled, so that a comma in it stays in its column. */
    private static String csvField(String value) {
        // Example: a"b,c becomes "a""b,c". A null value would throw here, which is why every
        // caller replaces null with an empty string first.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes sBody into the export folder in the app files directory and creates the folder if
     * needed; FileWriter replaces any earlier file with the same name. Sending follows straight
     * after because the CSV is written synchronously. Any exception, including one from starting
     * the chooser, shows the CSV error toast.
     */
    private void writeFileOnInternalStorage(Context mContext, String sFileName, String sBody) {
        File dir = new File(mContext.getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }

        try {
            File file = new File(dir, sFileName);
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(sBody);
                writer.flush();
            }

            // Uses the CURRENT_OPERATION value set by the button tap that started this export.
            if (CURRENT_OPERATION == EXPORT_TO_EMAIL) {
                sendEmailAfterFileGenerated(sFileName);
            } else {
                shareEntries(sFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Error exporting CSV File", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an HTML table with the CSV columns plus a leading row number, saves it as
     * entries.html, deletes any old entries.pdf and then starts rendering through generatePDF.
     * Sending happens later, through mCallback.
     */
    private void exportPDF(ArrayList<HashMap<String, String>> entries, boolean exportEarnings, boolean exportComments) {

        // The inline CSS keeps each row from breaking across PDF pages, shades every even row and
        // colours the header cells.
        String HTMLEntries = "<html><head>" +
                "<style>" +
                "body{padding:0px;margin:0px auto;}" +
                "#entries{font-family:'Trebuchet MS',Arial,Helvetica,sans-serif;font-size:13px;border-collapse:collapse;margin:0px auto;width: 100%;}" +
                "#entries tr{page-break-inside: avoid;}" +
                "#entries td,#entries th{border:1px solid #ddd;padding:6px;}" +
                "#entries tr:nth-child(even){background-color:#f2f2f2}" +
                "#entries th{padding-top:12px;padding-bottom:12px;text-align:left;background-color:#005b95;color:#fff}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<table id='entries'>" +
                "<tr>";

        HTMLEntries = HTMLEntries.concat("<th>No.</th>")
                .concat("<th style='width: 65px;'>Date</th>")
                .concat("<th>Job</th>")
                .concat("<th style='width: 70px;'>Clocked In</th>")
                .concat("<th style='width: 70px;'>Clocked Out</th>")
                .concat("<th>Duration</th>");

        if (exportEarnings) {
            HTMLEntries = HTMLEntries.concat("<th>Hourly Rate</th>")
                    .concat("<th>Earning</th>");
        }

        if (exportComments) {
            HTMLEntries = HTMLEntries.concat("<th>Comments</th>");
        }


        HTMLEntries = HTMLEntries.concat("<th>Break</th>");

        //Adding Content
        HTMLEntries = HTMLEntries.concat("</tr>");

        for (int i = 0; i < entries.size(); i++) {
            HashMap<String, String> entry = entries.get(i);


            String date = entry.get(DatabaseFields.ENTRY_DATE);
            if (date == null) {
                date = "";
            }

            String jobTitle = entry.get(DatabaseFields.JOB_TITLE);
            if (jobTitle == null) {
                jobTitle = "";
            }

            String clockIn = entry.get(DatabaseFields.ENTRY_CLOCK_IN);
            if (clockIn == null) {
                clockIn = "";
            }

            String clockOut = entry.get(DatabaseFields.ENTRY_CLOCK_OUT);
            if (clockOut == null) {
                clockOut = "";
            }

            String duration = entry.get(DatabaseFields.ENTRY_DURATION);
            if (duration == null) {
                duration = "";
            }

            String breakDuration = "";

            // Numbering starts at 1 from the loop index. Job titles and comments go through
            // TextUtils.htmlEncode so characters such as < and & appear as text; dates, times,
            // durations and amounts are inserted as they are.
            HTMLEntries = HTMLEntries.concat("<tr>").concat("<td>").concat((Integer.toString(i + 1))).concat("</td>")
                    .concat("<td>").concat(date).concat("</td>")
                    .concat("<td>").concat(TextUtils.htmlEncode(jobTitle)).concat("</td>")
                    .concat("<td style='width: 70px;'>").concat(clockIn).concat("</td>")
                    .concat("<td style='width: 70px;'>").concat(clockOut).concat("</td>")
                    .concat("<td>").concat(duration).concat("</td>");



            if (exportEarnings) {
                // Export Hourly Rate and Total Earning
                String hourlyRate = entry.get(DatabaseFields.ENTRY_HOURLY_RATE);
                if (hourlyRate == null) {
                    hourlyRate = "";
                }

                String totalEarning = entry.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                if (totalEarning == null) {
                    totalEarning = "";
                }

                HTMLEntries = HTMLEntries.concat("<td>").concat(hourlyRate).concat("</td>")
                        .concat("<td>").concat(totalEarning).concat("</td>");
            }

            if (exportComments) {
                String commentString = entry.get(DatabaseFields.COMMENT_TEXT);
                if (commentString == null) {
                    commentString = "";
                }

                HTMLEntries = HTMLEntries.concat("<td>").concat(TextUtils.htmlEncode(commentString)).concat("</td>");
            }

            breakDuration = entry.get(DatabaseFields.ENTRY_BREAK_DURATION);
            if (breakDuration == null) {
                breakDuration = "";
            }

            HTMLEntries = HTMLEntries.concat("<td>").concat(breakDuration).concat("</td>")
                    .concat("</tr>");
        }

        HTMLEntries = HTMLEntries.concat("</body></html>");

        File htmlFile = fetchPDFPreviewFilePath();
        if (htmlFile.exists()) {
            htmlFile.delete();
        }

        if (htmlFile != null) {

            // Opened with append false, so the file is rewritten from the start. getBytes uses the
            // platform default charset. If writing fails, a toast is shown and no PDF is started.
            try (FileOutputStream f = new FileOutputStream(htmlFile, false)) {
                f.write(HTMLEntries.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Error exporting PDF File", Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // Delete the Old PDF File if exists.
        File folder = new File(getActivity().getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);
        // Deletes the previous entries.pdf so the print step begins without an earlier export's
        // file in the folder.
        File fileToDelete = new File(folder, ENTRY_PDF_FILE_NAME);

        Log.d(Constants.LOG_TAG, "File to delete: " + fileToDelete.getAbsolutePath());

        if (fileToDelete.exists()) {
            fileToDelete.delete();
            Log.d(Constants.LOG_TAG, "File Deleted");
        }

        generatePDF();
    }

    /**
     * Loads entries.html into the layout's WebView through a file URL, which needs file access
     * turned on. The print job starts only when the page has finished loading, so it prints the
     * complete table. Nothing happens if the HTML file does not exist.
     */
    private void generatePDF() {
        File htmlFile = fetchPDFPreviewFilePath();
        if (htmlFile == null) {
            Toast.makeText(getActivity(), "Error exporting PDF File", Toast.LENGTH_SHORT).show();
            return;
        }

        if (htmlFile.exists()) {
            addWebViewForPreview();
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.loadUrl("file:///" + htmlFile.getAbsolutePath());

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    createWebPrintJobToSavePDF(view, ENTRY_PDF_FILE_NAME);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load any navigation itself instead of
                    // handing it to another app.
                    return false;
                }
            });
        }
    }

    /**
     * Prints the loaded page to an A4 PDF at 600 by 600 dpi with no margins. It passes the export
     * folder, the file name and mCallback to PdfPrint, and mCallback runs once the output is
     * ready. On API 21 and later the adapter uses the app name as the document name.
     */
    private void createWebPrintJobToSavePDF(WebView webView, String fileName) {
        Log.d(Constants.LOG_TAG, "Generating PDF Now");

        Activity mActivity = getActivity();
        String jobName = getString(R.string.app_name);

        final PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        File path = new File(mActivity.getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);

        PdfPrint mPdfPrint = new PdfPrint(attributes, mCallback);

        PrintDocumentAdapter printAdapter = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(jobName);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        mPdfPrint.print(printAdapter, path, fileName);
    }

    /**
     * Uses the same A4, 600 dpi, no-margin setup as the other overload, but always uses
     * entries.pdf as the file name and returns early when detached.
     */
    private void createWebPrintJobToSavePDF(WebView webView) {
        String jobName = getString(R.string.app_name);
        final PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }
        File path = new File(mActivity.getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);

        PdfPrint mPdfPrint = new PdfPrint(attributes, mCallback);

        PrintDocumentAdapter printAdapter = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(jobName);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        mPdfPrint.print(printAdapter, path, ENTRY_PDF_FILE_NAME);
    }

    /**
     * Returns null when detached; otherwise returns entries.html in the export folder, creating
     * the folder first. mkdir creates only that one level, which is enough because getFilesDir
     * already exists.
     */
    private File fetchPDFPreviewFilePath() {

        Activity mActivity = getActivity();
        if (mActivity == null) {
            return null;
        }

        File folder = new File(getActivity().getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdir();
        }

        return new File(folder, "entries.html");
    }

    private void addWebViewForPreview() {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        // The WebView belongs to the activity layout. When the fragment is detached, mWebView
        // keeps its earlier value.
        mWebView = mActivity.findViewById(R.id.previewWebView);
    }


    /**
     * Builds an ACTION_SEND with a subject, body text and the file as EXTRA_STREAM, and opens a
     * chooser only when the file exists. If the file is missing, the tap ends without any message.
     */
    private void sendEmailAfterFileGenerated(String fileName) {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        String subject = getString(R.string.app_name) + " entries";

        File folder = new File(mActivity.getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);
        File attachmentFile = new File(folder, fileName);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Please find attached file.");

        Uri uri = MyCustomFileProvider.getUriForFile(mActivity, AUTHORITY_NAME, attachmentFile);
        if (attachmentFile.exists()) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            mActivity.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        }
    }

    /**
     * Picks the MIME type from the file name: entries.csv gives text/csv and any other name gives
     * application/pdf. Unlike the email route, the chooser is started through the fragment, not
     * the activity.
     */
    private void shareEntries(String fileName) {
        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        File folder = new File(mActivity.getFilesDir(), ENTRY_PREVIEW_FOLDER_NAME);
        File attachmentFile = new File(folder, fileName);

        if (attachmentFile.exists()) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            Uri uri = MyCustomFileProvider.getUriForFile(mActivity, AUTHORITY_NAME, attachmentFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(fileName.equals(ENTRY_CSV_FILE_NAME) ? "text/csv" : "application/pdf");

            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_button_title)));
        }
    }

    @Override
    public void onClick(View v) {

        Activity mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        // Each settings row passes its tap on to the spinner or switch inside it, so the whole row
        // works as the control.
        if (v.getId() == R.id.export_data_date_picker_layout) {
            Spinner dateSpinner = mActivity.findViewById(R.id.select_date_spinner);
            dateSpinner.performClick();
        } else if (v.getId() == R.id.export_data_job_picker_layout) {
            Spinner jobSpinner = mActivity.findViewById(R.id.select_job_spinner);
            jobSpinner.performClick();
        } else if (v.getId() == R.id.export_comments_layout) {
            SwitchCompat exportCommentsSwitch = mActivity.findViewById(R.id.exportCommentsSwitch);
            exportCommentsSwitch.toggle();
        } else if (v.getId() == R.id.export_earnings_layout) {
            SwitchCompat exportEarningsSwitch = mActivity.findViewById(R.id.exportEarningsSwitch);
            exportEarningsSwitch.toggle();
        } else if (v.getId() == R.id.export_data_format_picker_layout) {
            Spinner exportFormatSpinner = mActivity.findViewById(R.id.select_export_format_spinner);
            exportFormatSpinner.performClick();
        } else if (v.getId() == R.id.from_date_picker_layout) {
            // Opens on the current from date. The chosen day replaces year, month and day in that
            // Calendar and keeps its time of day, then both labels refresh.
            final Calendar c = Calendar.getInstance();
            c.setTime(minEntryDate);

            DatePickerDialog dpd = new DatePickerDialog(mActivity,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, monthOfYear);
                            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            minEntryDate = c.getTime();
                            adjustFromAndToDateDisplayValues();
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dpd.show();

        } else if (v.getId() == R.id.to_date_picker_layout) {
            // Works like the from picker, but updates maxEntryDate.
            final Calendar c = Calendar.getInstance();
            c.setTime(maxEntryDate);

            DatePickerDialog dpd = new DatePickerDialog(mActivity,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, monthOfYear);
                            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            maxEntryDate = c.getTime();
                            adjustFromAndToDateDisplayValues();
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dpd.show();
        } else if (v.getId() == R.id.exportEmailButton) {
            // Set before the permission request, because the export reads it only once the file is
            // ready.
            CURRENT_OPERATION = EXPORT_TO_EMAIL;
            final Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Exports only when the permission result reports success; returning true
                    // marks the message as handled.
                    boolean isSuccess = message.getData().getBoolean(Constants.KEY_PERMISSION_STATUS);
                    if (isSuccess) {
                        exportEntries();
                    }

                    return true;
                }
            };

            CommonLib.askForPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback, mActivity);
        } else if (v.getId() == R.id.exportShareButton) {
            // Share operation
            CURRENT_OPERATION = 2;
            final Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    boolean isSuccess = message.getData().getBoolean(Constants.KEY_PERMISSION_STATUS);
                    if (isSuccess) {
                        exportEntries();
                    }

                    return true;
                }
            };

            CommonLib.askForPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback, mActivity);
        }
    }

    /**
     * Called from mCallback after a PDF is sent. Its body is empty, so calling it changes nothing
     * on screen.
     */
    private void hideProgressBar() {
    }

}
