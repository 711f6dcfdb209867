/*
 * Shows the pay-period list, grouped either by date or by job, with a summary row on top. initView
 * builds the EntriesAdapter over the shared dataArray and defaults the tab to date. onResume then
 * puts a segmented date/jobs control into the action bar, restores the last tab and refills the
 * list, and onPause takes the control out again. fetchPayPeriodEntries rebuilds dataArray for the
 * current tab. Tapping a row opens an EntriesInnerFragment through the parent container's
 * replaceFragment, with the fields set according to the row's kind.
 */
package com.jallazo.android.hourstracker.SVGFragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.jallazo.android.hourstracker.Adapters.EntriesAdapter;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.InnerFragments.EntriesInnerFragment;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PayPeriodFragment extends BaseContainerFragment {

    /**
     * Holds PAY_PERIOD_TAB_DATE or PAY_PERIOD_TAB_JOBS. It is null until initView sets the date
     * tab, and both fetchPayPeriodEntries and the click handler dereference it, so initView must
     * run first. The field survives onPause, so a later resume re-checks the same tab.
     */
    private Integer currentTabSelected;
    private EntriesAdapter mAdapter;

    /**
     * The one list behind both the adapter and the click handler. Index 0 is the stats map and the
     * fetched rows follow it, so a tapped position maps straight to dataArray.get(position). The
     * list is cleared and refilled in place and never replaced.
     */
    private ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and initView later finds the list view by id through the
        // activity, so this layout must already be attached by then.
        return inflater.inflate(R.layout.fragment_pay_period_list, null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String title = activity.getResources().getString(R.string.tab_pay_period);
        // The segmented control is inflated fresh on every resume and removed in onPause, so its
        // listener and checked state are rebuilt each time the fragment returns.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.pay_period_segmented_control, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            actionBar.setCustomView(v, params);
            actionBar.setDisplayShowCustomEnabled(true);

            SegmentedGroup segmentedButtonGroup = v.findViewById(R.id.pay_period_filter_segment);
            segmentedButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Any other id leaves currentTabSelected unchanged, but the list is still
                    // refetched.
                    switch (i) {
                        case R.id.date_pay_period_tab:
                            currentTabSelected = Constants.PAY_PERIOD_TAB_DATE;
                            break;
                        case R.id.jobs_pay_period_tab:
                            currentTabSelected = Constants.PAY_PERIOD_TAB_JOBS;
                            break;
                    }
                    fetchPayPeriodEntries();
                }
            });
            // Checks the radio button for the remembered tab. If that changes the group's checked
            // id, the listener above fires and fetches once as well.
            setTabChecked();
        }
        // Runs even when there is no action bar, so the list is refreshed on every resume.
        // mAdapter must already exist from initView.
        fetchPayPeriodEntries();
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            // Clears the segmented control so it does not stay in the shared action bar after this
            // fragment leaves the screen.
            actionBar.setCustomView(null);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    private void initView() {
        // The default is set before the activity check, so currentTabSelected is non-null even if
        // the view setup below is skipped.
        if (currentTabSelected == null) {
            currentTabSelected = Constants.PAY_PERIOD_TAB_DATE;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final ListView entriesListView = activity.findViewById(R.id.payPeriodListView);
        mAdapter = new EntriesAdapter(activity);
        // The adapter holds the same list instance, so the in-place refill in
        // fetchPayPeriodEntries reaches it with only notifyDataSetChanged.
        mAdapter.dataArray = dataArray;
        mAdapter.MODE_FOR_DISPLAY = currentTabSelected;
        mAdapter.showNetAmount = true;

        entriesListView.setAdapter(mAdapter);
        entriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                HashMap<String, Object> thisHashmap = dataArray.get(position);
                EntriesInnerFragment entriesInnerFragment;
                // A section row on the date tab carries a list of job IDs and the period end date
                // under JOB_PAY_PERIOD_DATE_1. On the jobs tab it carries one ENTRY_JOB_ID.
                // MODE_FOR_DISPLAY tells the inner fragment which of these fields it was given.
                if (thisHashmap.containsKey(Keys.KEY_IS_SECTION_STATS)) {
                    Bundle newBundle = new Bundle();
                    newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ENTRIES_INNER);
                    entriesInnerFragment = new EntriesInnerFragment();
                    entriesInnerFragment.setArguments(newBundle);
                    Date endDate = null;

                    if (currentTabSelected.equals(Constants.PAY_PERIOD_TAB_DATE)) {
                        ArrayList<String> jobIDArray = (ArrayList<String>) thisHashmap.get(DatabaseFields.JOB_ID);
                        endDate = (Date) thisHashmap.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
                        entriesInnerFragment.jobIDArray = jobIDArray;
                        entriesInnerFragment.endDate = endDate;
                        entriesInnerFragment.MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_PAY_PERIOD;
                    } else {
                        String jobID = (String) thisHashmap.get(DatabaseFields.ENTRY_JOB_ID);
                        entriesInnerFragment.jobID = jobID;
                        entriesInnerFragment.MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_JOBS;
                    }
                    // This cast requires the fragment to sit inside a BaseContainerFragment, which
                    // pushes the inner list with replaceFragment.
                    BaseContainerFragment parentFrag = (BaseContainerFragment) getParentFragment();
                    parentFrag.replaceFragment(entriesInnerFragment, true, true);
                } else if (thisHashmap.containsKey(Keys.KEY_IS_HEADER_STATS)) {
                    Bundle newBundle = new Bundle();
                    newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ENTRIES_INNER);
                    entriesInnerFragment = new EntriesInnerFragment();
                    entriesInnerFragment.setArguments(newBundle);
                    entriesInnerFragment.MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_JOBS;
                    entriesInnerFragment.startDate = null;
                    entriesInnerFragment.jobID = null;

                    BaseContainerFragment parentFrag = (BaseContainerFragment) getParentFragment();
                    parentFrag.replaceFragment(entriesInnerFragment, true, true);
                } else {
                    // For an entry row, the section date string is the period end, and HoursLib
                    // derives the start date from it for that job. If the string is missing,
                    // nothing opens. If parsing or the lookup throws, the trace is printed and the
                    // tap is ignored.
                    if (currentTabSelected.equals(Constants.PAY_PERIOD_TAB_DATE)
                            || currentTabSelected.equals(Constants.PAY_PERIOD_TAB_JOBS)) {
                        String jobID = (String) thisHashmap.get(DatabaseFields.ENTRY_JOB_ID);
                        String endDateString = (String) thisHashmap.get(Keys.KEY_DATE_FOR_SECTION);
                        if (endDateString != null) {
                            try {
                                Date endDate = SharedSettings.getInstance().databaseDateFormatter.parse(endDateString);
                                Date startDate = HoursLib.fetchPayPeriodStartDate(activity, jobID, endDate);
                                Bundle newBundle = new Bundle();
                                newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ENTRIES_INNER);
                                entriesInnerFragment = new EntriesInnerFragment();
                                entriesInnerFragment.setArguments(newBundle);
                                entriesInnerFragment.MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_PAY_PERIOD;
                                entriesInnerFragment.startDate = startDate;
                                entriesInnerFragment.endDate = endDate;
                                entriesInnerFragment.jobID = jobID;
                                BaseContainerFragment parentFrag = (BaseContainerFragment) getParentFragment();
                                parentFrag.replaceFragment(entriesInnerFragment, true, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    private void setTabChecked() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        SegmentedGroup segmentedButtonGroup = null;
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            // Finds the control inside the action bar's current custom view, so this method must
            // run after onResume has installed that view.
            segmentedButtonGroup = view.findViewById(R.id.pay_period_filter_segment);
        }
        if (segmentedButtonGroup != null) {
            // Any value other than the date tab checks the jobs button.
            if (currentTabSelected.equals(Constants.PAY_PERIOD_TAB_DATE)) {
                RadioButton radioButton = segmentedButtonGroup.findViewById(R.id.date_pay_period_tab);
                radioButton.setChecked(true);
            } else {
                RadioButton radioButton = segmentedButtonGroup.findViewById(R.id.jobs_pay_period_tab);
                radioButton.setChecked(true);
            }
        }
    }

    private void fetchPayPeriodEntries() {
        FragmentActivity activity = getActivity();
        // Cleared first so that each tab switch or resume rebuilds the list from scratch.
        dataArray.clear();
        ArrayList<HashMap<String, Object>> entriesList = new ArrayList<>();

        if (currentTabSelected.equals(Constants.PAY_PERIOD_TAB_DATE)) {
            entriesList = HoursLib.fetchPayPeriodEntriesDateWise(activity);
        } else {
            entriesList = HoursLib.fetchPayPeriodEntriesJobWise(activity);
        }

        // The stats are computed over the fetched rows only and placed ahead of them. For example,
        // 5 fetched rows give 6 list items, with the summary at position 0.
        HashMap<String, Object> statsMap = HoursLib.fetchPayPeriodStats(entriesList);
        dataArray.add(statsMap);
        dataArray.addAll(entriesList);
        mAdapter.dataArray = dataArray;
        // Passes the tab selected now to the adapter before notifyDataSetChanged redraws the rows.
        mAdapter.MODE_FOR_DISPLAY = currentTabSelected;
        mAdapter.showNetAmount = true;
        mAdapter.notifyDataSetChanged();
    }
}
