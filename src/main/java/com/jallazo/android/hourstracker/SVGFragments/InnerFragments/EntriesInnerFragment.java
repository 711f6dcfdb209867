/*
 * Shows a list of completed time entries, filtered by a display mode (day, week, month, pay
 * period) and optionally by one job, topped by a header row with totals. Whoever creates the
 * fragment sets the public mode, date and job fields before its view is created. When the activity
 * is ready, initView loads job titles, fills the top labels, wires the adapter and click handler,
 * then calls fetchEntries. fetchEntries either builds one filtered SQL query or, for a multi-job
 * pay period, hands off to fetchDateWiseEntriesForPayPeriod. Both fill entriesArray with a header
 * map at index 0 followed by entry rows, then replace the header with computed totals.
 */
package com.jallazo.android.hourstracker.SVGFragments.InnerFragments;

import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_CLOCK_IN;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_CLOCK_OUT;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_DATE;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_DURATION;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_ID;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_IS_OT;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_JOB_ID;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_OVERTIME;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_OVERTIME_EARNING;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_STATUS;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_STRAIGHT_EARNING;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_STRAIGHT_TIME;
import static com.jallazo.android.hourstracker.DatabaseFields.ENTRY_TOTAL_EARNING;
import static com.jallazo.android.hourstracker.DatabaseFields.JOB_TITLE;
import static com.jallazo.android.hourstracker.DatabaseFields.TABLE_ENTRIES;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Adapters.JobDetailsEntriesAdapter;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddEntryFragment;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class EntriesInnerFragment extends Fragment {

    /**
     * Chooses both the text of the top date and job labels and the date filter used in the query;
     * it is read each time labels are built or entries are fetched.
     */
    public int MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_DAYS;
    /**
     * In day, week and month modes startDate is the first day shown and endDate is derived
     * locally. In pay-period mode both fields bound the range, and endDate alone is the shared
     * period end when jobIDArray is set.
     */
    public Date startDate = null, endDate = null;
    /**
     * Null means all jobs: the query gets no job filter, the adapter shows each row's job title,
     * and the job label reads a generic text instead of a title.
     */
    public String jobID = null;
    /**
     * Only consulted in pay-period mode; when non-null, each listed job is queried over its own
     * pay period ending at endDate.
     */
    public ArrayList<String> jobIDArray;
    /**
     * Index 0 always holds the header stats map and entry rows follow. The same list object is
     * handed to the adapter, so clearing and refilling it here changes what the list shows after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> entriesArray = new ArrayList<>();
    /**
     * Maps job id to job title; loaded in initView and used for the job label and for each row's
     * title.
     */
    private HashMap<String, String> jobInfoDict;
    private JobDetailsEntriesAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_entries_inner_list, null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView runs here rather than in onCreateView because it finds its views through the
        // activity, which works only once this fragment's layout is attached.
        super.onActivityCreated(savedInstanceState);

        //initialize views - fetch entries
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // The action bar title is reset on every resume, so it is restored after another
            // screen has changed it.
            String navigationTitle = activity.getResources().getString(R.string.tab_entries);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(navigationTitle);
            }
        }
    }

    /**
     * Order matters: jobInfoDict must be loaded before the labels and rows read titles from it,
     * and mAdapter must exist before fetchEntries, which ends by notifying it.
     */
    private void initView() {

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        jobInfoDict = HoursLib.fetchAllJobTitles(activity);

        updateJobAndDateLabels();

        ListView listView = activity.findViewById(R.id.entriesInnerListView);

        mAdapter = new JobDetailsEntriesAdapter(activity);
        mAdapter.entriesArray = this.entriesArray;
        // Rows show their job title only when the list is not limited to one job.
        mAdapter.showJobTitle = (jobID == null);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

              // The adapter is backed by this same list, so the clicked position indexes
              // entriesArray directly, header included.
              HashMap<String, String> itemDict = entriesArray.get(position);

              // The totals header is not an entry, so tapping it does nothing.
              if (itemDict.containsKey(Keys.KEY_IS_HEADER_STATS)) {return;}

              String entryID = itemDict.get(ENTRY_ID);
              // This local jobID is the clicked entry's own job, which can differ per row when all
              // jobs are listed; it shadows the field.
              String jobID = itemDict.get(ENTRY_JOB_ID);
              String jobTitle = itemDict.get(JOB_TITLE);

              Bundle args = new Bundle();
              args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_ENTRY);
              // The editor is given the entry's id and job so it opens that existing entry.
              AddEntryFragment fragment = new AddEntryFragment();

              fragment.jobID = jobID;
              fragment.jobTitle = jobTitle;
              fragment.entryID = entryID;

              fragment.setArguments(args);

              // The cast requires this fragment to be hosted inside a BaseContainerFragment, which
              // performs the screen swap.
              BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
              parentFragment.replaceFragment(fragment, true, true);

            }
        });

        fetchEntries();
    }

    private void updateJobAndDateLabels() {

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        TextView dateLabel = activity.findViewById(R.id.topDateLabel);
        TextView jobLabel = activity.findViewById(R.id.topJobLabel);

        //job label
        String jobLabelText = "All Jobs";
        if (jobID == null) {
            if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_JOBS || MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_PAY_PERIOD) {
                jobLabelText = "All Jobs";
            } else {
                jobLabelText = "All Entries";
            }
        } else {
            // With a single job the label is that job's title from jobInfoDict.
            jobLabelText = jobInfoDict.get(jobID);
        }

        String dateString = "All Entries";
        // Without a start date, pay-period mode still names the period by its end date; other
        // modes show the unfiltered caption.
        if (startDate == null) {
            if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_PAY_PERIOD) {
                dateString = "Period ending on ";
                // Spaces in the formatted end date are replaced by hyphens, so the date reads as
                // one hyphen-joined token.
                dateString += SharedSettings.getInstance().displayDateFormatter.format(endDate).replace(" ", "-");
            } else {
                dateString = "All Entries";
            }
        } else {
            if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_DAYS) {
                dateString = SharedSettings.getInstance().displayDateWithDayFormatter.format(startDate);
            } else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_WEEKS){
                // This local endDate shadows the field; adding 6 days gives a seven-day inclusive
                // week, the same span fetchEntries queries.
                Date endDate = DateLib.addDaysToDate(startDate, 6);
                dateString = CommonLib.formatWeekRange(startDate, endDate);
            } else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_MONTHS) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                // The month label is the locale's short month name followed by the four-digit year
                // of startDate.
                dateString = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                dateString += " " + Integer.toString(cal.get(Calendar.YEAR));
            } else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_PAY_PERIOD) {
                dateString = "Period ending on ";
                dateString += SharedSettings.getInstance().displayDateFormatter.format(endDate).replace(" ", "-");
            }
        }

        dateLabel.setText(dateString);
        jobLabel.setText(jobLabelText);
    }

    private void fetchEntries() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The list is rebuilt from scratch, and a zero-valued header is added first so index 0 is
        // the header before any rows are appended.
        entriesArray.clear();

        HashMap<String, String> headerDict = new HashMap<>();
        headerDict.put(ENTRY_DURATION, "0");
        headerDict.put(ENTRY_STRAIGHT_TIME, "0");
        headerDict.put(ENTRY_OVERTIME, "0");
        headerDict.put(ENTRY_TOTAL_EARNING, "0");
        headerDict.put(ENTRY_STRAIGHT_EARNING, "0");
        headerDict.put(ENTRY_OVERTIME_EARNING, "0");
        headerDict.put(Keys.KEY_IS_HEADER_STATS, "1");

        entriesArray.add(headerDict);

        // A multi-job pay period cannot use one shared date range, so that case is handled
        // entirely by the per-job method.
        if (jobIDArray != null && MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_PAY_PERIOD) {
            //on pay period screen for all jobs, each job's entries are fetched for that job's own period
            fetchDateWiseEntriesForPayPeriod();
            return;
        }

        ExternalDbOpenHelper mDatabaseHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        // Each condition is appended with a trailing " AND ", and the last one is stripped after
        // all conditions are added.
        String clause=" WHERE ";
        ArrayList<String> clauseArgs = new ArrayList<String>();
        // Day mode matches the single date exactly.
        if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_DAYS) {
            clause += ENTRY_DATE + "=? AND ";
            String dateString = SharedSettings.getInstance().databaseDateFormatter.format(startDate);
            clauseArgs.add(dateString);
        } else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_WEEKS || MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_MONTHS) {
            Date endDate = null;

            if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_WEEKS) {
                endDate = DateLib.addDaysToDate(this.startDate, 6);
            } else {
                //last day of the start date's month
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTime(this.startDate);
                tempCal.add(Calendar.MONTH, 1);
                tempCal.set(Calendar.DAY_OF_MONTH, 1);
                tempCal.add(Calendar.DATE, -1);
                endDate = tempCal.getTime();
            }
            String startDateString = SharedSettings.getInstance().databaseDateFormatter.format(this.startDate);
            String endDateString = SharedSettings.getInstance().databaseDateFormatter.format(endDate);
            // Both bounds are inclusive. Comparing stored date strings with >= and <= finds the
            // right rows only if databaseDateFormatter writes dates that sort in date order.
            clause += ENTRY_DATE + ">=? AND " + ENTRY_DATE + "<=? AND ";
            clauseArgs.add(startDateString);
            clauseArgs.add(endDateString);
        } else if (MODE_FOR_DISPLAY == Constants.ENTRY_LIST_MODE_PAY_PERIOD) {
            // A single-job pay period uses the caller's startDate and endDate fields as they are.
            String startDateString = SharedSettings.getInstance().databaseDateFormatter.format(this.startDate);
            String endDateString = SharedSettings.getInstance().databaseDateFormatter.format(this.endDate);
            clause += ENTRY_DATE + ">=? AND " + ENTRY_DATE + "<=? AND ";
            clauseArgs.add(startDateString);
            clauseArgs.add(endDateString);
        }

        if (jobID != null) {
            clause += ENTRY_JOB_ID + "=? AND ";
            clauseArgs.add(jobID);
        }

        // The completed-status condition is always added, so the clause is never left as a bare
        // WHERE after trimming.
        clause += ENTRY_STATUS + "=? AND ";
        clauseArgs.add(Integer.toString(Constants.ENTRY_STATUS_COMPLETE));

        // trimEnd is called with "AND" to remove the connector left after the last condition, and
        // a leading space separates the clause from the table name.
        clause = " " + CommonLib.trimEnd(clause, "AND");

        // Newest dates come first, and within one date the latest clock-out comes first.
        String query = "SELECT * FROM " + TABLE_ENTRIES + clause + " ORDER BY " + ENTRY_DATE + " DESC, " + ENTRY_CLOCK_OUT + " DESC";
        // Arguments were collected in the same order as their ? placeholders, and rawQuery binds
        // them by position.
        String[] argsArray = new String[clauseArgs.size()];
        for (int i=0;i<clauseArgs.size();i++) {
            argsArray[i] = clauseArgs.get(i);
        }

        Cursor cu = mDatabaseHelper.database.rawQuery(query, argsArray);
        if (cu!=null) {
            try {
                while (cu.moveToNext()) {
                    // The row's own job id is kept so its title can be looked up even when all
                    // jobs are listed.
                    String entryJobID = cu.getString(cu.getColumnIndex(ENTRY_JOB_ID));

                    HashMap<String, String> dict = new HashMap<String, String>();
                    dict.put(ENTRY_ID, cu.getString(cu.getColumnIndex(ENTRY_ID)));
                    dict.put(ENTRY_JOB_ID, entryJobID);
                    dict.put(JOB_TITLE, jobInfoDict.get(entryJobID));
                    dict.put(ENTRY_DATE, cu.getString(cu.getColumnIndex(ENTRY_DATE)));
                    dict.put(ENTRY_CLOCK_IN, cu.getString(cu.getColumnIndex(ENTRY_CLOCK_IN)));
                    dict.put(ENTRY_CLOCK_OUT, cu.getString(cu.getColumnIndex(ENTRY_CLOCK_OUT)));
                    dict.put(ENTRY_DURATION, cu.getString(cu.getColumnIndex(ENTRY_DURATION)));
                    dict.put(ENTRY_TOTAL_EARNING, cu.getString(cu.getColumnIndex(ENTRY_TOTAL_EARNING)));
                    dict.put(ENTRY_STRAIGHT_TIME, cu.getString(cu.getColumnIndex(ENTRY_STRAIGHT_TIME)));
                    dict.put(ENTRY_STRAIGHT_EARNING, cu.getString(cu.getColumnIndex(ENTRY_STRAIGHT_EARNING)));
                    dict.put(ENTRY_OVERTIME, cu.getString(cu.getColumnIndex(ENTRY_OVERTIME)));
                    dict.put(ENTRY_OVERTIME_EARNING, cu.getString(cu.getColumnIndex(ENTRY_OVERTIME_EARNING)));
                    dict.put(ENTRY_IS_OT, cu.getString(cu.getColumnIndex(ENTRY_IS_OT)));
                    entriesArray.add(dict);
                }
            } finally {
                // Closing in finally releases the cursor even if reading a column throws.
                cu.close();
            }
        }

        // Totals are computed only after all rows are in the list; then the adapter is told to
        // redraw.
        updateTimeAndEarningInHeader();

        mAdapter.entriesArray = this.entriesArray;
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Sums every row after index 0, so the header itself is never parsed. Minutes are added as
     * ints and earnings as doubles, and a null field is skipped. Example: two rows with durations
     * "90" and "45" give 135 minutes, which is passed to formatMinutesToString. A value that is
     * not numeric makes the parse throw.
     */
    private void updateTimeAndEarningInHeader() {

        double allEarning=0, straightEarning=0, otEarning=0;
        int allMinutes=0, straightMinutes=0, otMinutes=0;

        for (int i=1;i<this.entriesArray.size();i++) {
            HashMap<String, String> rowDict = this.entriesArray.get(i);

            String allMinutesString=rowDict.get(ENTRY_DURATION);
            String straightMinutesString=rowDict.get(ENTRY_STRAIGHT_TIME);
            String otMinutesString=rowDict.get(ENTRY_OVERTIME);

            String allEarningString=rowDict.get(ENTRY_TOTAL_EARNING);
            String straightEarningString=rowDict.get(ENTRY_STRAIGHT_EARNING);
            String otEarningString=rowDict.get(ENTRY_OVERTIME_EARNING);

            if (allMinutesString != null) {allMinutes += Integer.parseInt(allMinutesString);}
            if (straightMinutesString != null) {straightMinutes += Integer.parseInt(straightMinutesString);}
            if (otMinutesString != null) {otMinutes += Integer.parseInt(otMinutesString);}

            if (allEarningString != null) {allEarning += Double.parseDouble(allEarningString);}
            if (straightEarningString != null) {straightEarning += Double.parseDouble(straightEarningString);}
            if (otEarningString != null) {otEarning += Double.parseDouble(otEarningString);}
        }

        // A new map holds the totals as formatted display strings, not raw numbers.
        HashMap<String, String> dict = new HashMap<>();
        dict.put(ENTRY_DURATION, HoursLib.formatMinutesToString(allMinutes));
        dict.put(ENTRY_STRAIGHT_TIME, HoursLib.formatMinutesToString(straightMinutes));
        dict.put(ENTRY_OVERTIME, HoursLib.formatMinutesToString(otMinutes));

        dict.put(ENTRY_TOTAL_EARNING, CommonLib.formatCurrencyDouble(allEarning));
        dict.put(ENTRY_STRAIGHT_EARNING, CommonLib.formatCurrencyDouble(straightEarning));
        dict.put(ENTRY_OVERTIME_EARNING, CommonLib.formatCurrencyDouble(otEarning));

        dict.put(Keys.KEY_IS_HEADER_STATS, "1");

        // Replaces the zero-valued header at index 0 without shifting the rows.
        this.entriesArray.set(0, dict);
    }

    private void fetchDateWiseEntriesForPayPeriod() {

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Starts again from an empty list with a fresh zero header, so index 0 is the header
        // whatever the list held before.
        entriesArray.clear();
        HashMap<String, String> headerDict = new HashMap<String, String>();
        headerDict.put(ENTRY_DURATION, "0");
        headerDict.put(ENTRY_STRAIGHT_TIME, "0");
        headerDict.put(ENTRY_OVERTIME, "0");
        headerDict.put(ENTRY_TOTAL_EARNING, "0");
        headerDict.put(ENTRY_STRAIGHT_EARNING, "0");
        headerDict.put(ENTRY_OVERTIME_EARNING, "0");
        headerDict.put(Keys.KEY_IS_HEADER_STATS, "1");

        entriesArray.add(headerDict);

        ExternalDbOpenHelper mDatabaseHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        // Each job is queried separately because its pay period can start on a different date,
        // even though all periods end on the same endDate.
        for (int i=0;i<jobIDArray.size();i++) {

            String aJobID = jobIDArray.get(i);

            // Gets this job's period start for the period ending on endDate.
            Date aStartDate = HoursLib.fetchPayPeriodStartDate(activity, aJobID, this.endDate);

            String startDateString = SharedSettings.getInstance().databaseDateFormatter.format(aStartDate);
            String endDateString = SharedSettings.getInstance().databaseDateFormatter.format(this.endDate);

            // Uses the same ordering and completed-status filter as fetchEntries, plus this job's
            // own id and date range.
            String query = "SELECT * FROM " + TABLE_ENTRIES + " WHERE " + ENTRY_JOB_ID + "=? AND " + ENTRY_DATE + ">=? AND " + ENTRY_DATE + "<=? AND " + ENTRY_STATUS + "=? ORDER BY " + ENTRY_DATE + " DESC, " + ENTRY_CLOCK_OUT + " DESC";
            Cursor cu = mDatabaseHelper.database.rawQuery(query, new String[] {aJobID, startDateString, endDateString, Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
            if (cu!=null) {
                try {
                    while (cu.moveToNext()) {
                        HashMap<String, String> dict = new HashMap<String, String>();
                        dict.put(ENTRY_ID, cu.getString(cu.getColumnIndex(ENTRY_ID)));
                        dict.put(ENTRY_JOB_ID, cu.getString(cu.getColumnIndex(ENTRY_JOB_ID)));
                        dict.put(ENTRY_DATE, cu.getString(cu.getColumnIndex(ENTRY_DATE)));
                        dict.put(ENTRY_CLOCK_IN, cu.getString(cu.getColumnIndex(ENTRY_CLOCK_IN)));
                        dict.put(ENTRY_CLOCK_OUT, cu.getString(cu.getColumnIndex(ENTRY_CLOCK_OUT)));
                        dict.put(ENTRY_DURATION, cu.getString(cu.getColumnIndex(ENTRY_DURATION)));

                        dict.put(ENTRY_TOTAL_EARNING, cu.getString(cu.getColumnIndex(ENTRY_TOTAL_EARNING)));
                        dict.put(ENTRY_STRAIGHT_TIME, cu.getString(cu.getColumnIndex(ENTRY_STRAIGHT_TIME)));
                        dict.put(ENTRY_STRAIGHT_EARNING, cu.getString(cu.getColumnIndex(ENTRY_STRAIGHT_EARNING)));

                        dict.put(ENTRY_OVERTIME, cu.getString(cu.getColumnIndex(ENTRY_OVERTIME)));
                        dict.put(ENTRY_OVERTIME_EARNING, cu.getString(cu.getColumnIndex(ENTRY_OVERTIME_EARNING)));
                        dict.put(ENTRY_IS_OT, cu.getString(cu.getColumnIndex(ENTRY_IS_OT)));

                        // The title comes from the job being queried, because rows from several
                        // jobs are merged.
                        dict.put(JOB_TITLE, jobInfoDict.get(aJobID));
                        entriesArray.add(dict);
                    }
                } finally {
                    cu.close();
                }
            }
        } //end of for each job loop

        //we sort descending by date
        Collections.sort(entriesArray, new Comparator<HashMap<String, String>>() {
            // Compares parsed dates in reverse for newest first; if parsing fails, it returns 0
            // and treats the pair as equal. Collections.sort is stable, so rows on the same date
            // keep their query order: job by job, and by descending clock-out within one job.
            @Override
            public int compare(HashMap<String, String> p, HashMap<String, String> q) {
                try {
                    Date date1 = SharedSettings.getInstance().databaseDateFormatter.parse(p.get(ENTRY_DATE));
                    Date date2 = SharedSettings.getInstance().databaseDateFormatter.parse(q.get(ENTRY_DATE));
                    return date2.compareTo(date1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // Totals are recomputed over the merged rows from all jobs.
        this.updateTimeAndEarningInHeader();
        mAdapter.entriesArray = this.entriesArray;
        // Rows come from several jobs here, so each row must show its job title.
        mAdapter.showJobTitle = true;
        mAdapter.notifyDataSetChanged();
    }

}
