/*
 * Shows the entries list with a days, weeks, months or jobs filter placed in the action bar. Each
 * resume installs the segmented control as the action bar's custom view, and each pause removes
 * it. Checking a segment stores the mode in currentTabSelected and rebuilds the list through
 * loadEntriesData, which fills the list shared with the adapter with a stats row followed by the
 * rows HoursLib returns for that mode. Tapping a row builds an EntriesInnerFragment and pushes it
 * onto the back stack of the parent container, not of this fragment.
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

public class EntriesFragment extends BaseContainerFragment {

    private EntriesAdapter mAdapter;
    /**
     * One list is shared with the adapter by reference; loadEntriesData clears and refills it in
     * place, and click positions index into it directly.
     */
    private ArrayList<HashMap<String, Object>> dataArray = new ArrayList<HashMap<String, Object>>();
    /**
     * Null until initView defaults it to days, and kept on the instance, so the chosen mode
     * survives a rebuilt view; setTabChecked and the click handler call intValue on it, relying on
     * initView having run first.
     */
    private Integer currentTabSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_entries_list, null);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onResume() {
        // super.onResume sets the up button from this fragment's own child back stack, not from
        // the container's.
        super.onResume();

        Activity parentActivity = getActivity();

        if(parentActivity == null){
            return;
        }

        String displayTitle = parentActivity.getResources().getString(R.string.tab_entries);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {

            actionBar.setTitle(displayTitle);

            // A new segmented control is inflated on every resume, so the listener below is
            // attached to a fresh view each time.
            LayoutInflater myInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customTitleView = myInflater.inflate(R.layout.entries_segmented_control, null);

            actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            actionBar.setDisplayShowCustomEnabled(true);

            SegmentedGroup segmentedGroup = customTitleView.findViewById(R.id.entries_filter_segment);
            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    // Maps each radio button id to its list mode; any other id leaves the mode
                    // unchanged but still reloads the list.
                    switch (i){
                        case R.id.days_entries_tab:
                            currentTabSelected = Constants.ENTRY_LIST_MODE_DAYS;
                            break;
                        case R.id.weeks_entries_tab:
                            currentTabSelected = Constants.ENTRY_LIST_MODE_WEEKS;
                            break;
                        case R.id.months_entries_tab:
                            currentTabSelected = Constants.ENTRY_LIST_MODE_MONTHS;
                            break;
                        case R.id.jobs_entries_tab:
                            currentTabSelected = Constants.ENTRY_LIST_MODE_JOBS;
                            break;
                    }

                    loadEntriesData();
                }
            });
        }

        // Runs after the listener is attached, so checking the stored mode's button here goes
        // through onCheckedChanged and reloads the list whenever the checked id changes.
        setTabChecked();

    }

    @Override
    public void onPause() {
        super.onPause();

        Activity parentActivity = getActivity();

        if(parentActivity == null){
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();

        if (actionBar != null) {
            // Removing the custom view on pause keeps the segmented control off the action bar
            // while other screens are shown.
            actionBar.setCustomView(null);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }


    private void initView() {

        // The default is set before the activity check, so the mode is never left null even when
        // there is no activity.
        if(currentTabSelected == null)
            currentTabSelected = Constants.ENTRY_LIST_MODE_DAYS;

        Activity parentActivity = getActivity();

        if(parentActivity == null){
            return;
        }

        ListView mListView = parentActivity.findViewById(R.id.entriesListView);
        mAdapter = new EntriesAdapter(parentActivity);
        // The adapter receives the same list object and the current mode; loadEntriesData fills
        // that list and sets these fields again.
        mAdapter.dataArray = dataArray;
        mAdapter.MODE_FOR_DISPLAY = currentTabSelected;
        mAdapter.showNetAmount = false;
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is read straight from dataArray, and rows are told apart by marker
                // keys: the header stats row, section stats rows, and plain entry rows.
                HashMap<String, Object> itemData = dataArray.get(i);

                String jobID = null;
                Date startDate = null;

                // The header stats row opens the inner list in jobs mode with no job id and no
                // start date.
                if(itemData.containsKey(Keys.KEY_IS_HEADER_STATS)){
                    Bundle entriesBundle = new Bundle();
                    entriesBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ENTRIES_INNER);
                    EntriesInnerFragment entryFragment = new EntriesInnerFragment();
                    entryFragment.setArguments(entriesBundle);
                    entryFragment.jobID = jobID;
                    entryFragment.startDate = startDate;
                    // The inner screen is pushed onto the parent container's back stack under the
                    // inner-entries tag with disableIfExists set, so back returns here and a
                    // repeat tap while it is on top does nothing.
                    entryFragment.MODE_FOR_DISPLAY = Constants.ENTRY_LIST_MODE_JOBS;
                    ((BaseContainerFragment)getParentFragment()).replaceFragment(entryFragment, true, true);
                }
                else if(itemData.containsKey(Keys.KEY_IS_SECTION_STATS)){
                    // A section row takes its date from ENTRY_DATE; if the date is missing or
                    // fails to parse, the error is printed and the inner list still opens, with a
                    // null start date.
                    if(itemData.get(DatabaseFields.ENTRY_DATE) != null){
                        String dateString = (String) itemData.get(DatabaseFields.ENTRY_DATE);

                        try {
                            startDate = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    Bundle entriesBundle = new Bundle();
                    entriesBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ENTRIES_INNER);
                    EntriesInnerFragment entryFragment = new EntriesInnerFragment();
                    entryFragment.setArguments(entriesBundle);
                    entryFragment.jobID = jobID;
                    entryFragment.startDate = startDate;
                    entryFragment.MODE_FOR_DISPLAY = currentTabSelected;
                    ((BaseContainerFragment)getParentFragment()).replaceFragment(entryFragment, true, true);
                }

                else{

                    // An entry row passes its job id; outside jobs mode it also needs the section
                    // date, and a parse failure there cancels the navigation.
                    jobID = (String) itemData.get(DatabaseFields.ENTRY_JOB_ID);

                    if(currentTabSelected.intValue() != Constants.ENTRY_LIST_MODE_JOBS) {
                        String dateString = (String) itemData.get(Keys.KEY_DATE_FOR_SECTION);
                        try {
                            startDate = SharedSettings.getInstance().databaseDateFormatter.parse(dateString);
                        } catch (Exception e){
                            e.printStackTrace();
                            return;
                        }
                    }

                    Bundle entriesBundle = new Bundle();
                    entriesBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ENTRIES_INNER);
                    EntriesInnerFragment entryFragment = new EntriesInnerFragment();
                    entryFragment.setArguments(entriesBundle);
                    entryFragment.jobID = jobID;
                    entryFragment.startDate = startDate;
                    entryFragment.MODE_FOR_DISPLAY = currentTabSelected;
                    ((BaseContainerFragment)getParentFragment()).replaceFragment(entryFragment, true, true);
                }

            }
        });

        // Fills the list only once the adapter exists, since loadEntriesData dereferences
        // mAdapter.
        loadEntriesData();

    }

    private void loadEntriesData(){
        dataArray.clear();
        ArrayList<HashMap<String, Object>> entriesData = new ArrayList<HashMap<String, Object>>();
        entriesData = HoursLib.fetchEntriesForMode(currentTabSelected, getActivity());
        // Stats are computed from the fetched rows alone; the stats row is then placed at position
        // 0, ahead of them.
        HashMap<String, Object> statsForEntry = HoursLib.fetchEntryStats(entriesData);
        dataArray.add(statsForEntry);
        dataArray.addAll(entriesData);
        // These are set again on every load because the mode may have changed since initView.
        mAdapter.dataArray = dataArray;
        mAdapter.MODE_FOR_DISPLAY = currentTabSelected;
        mAdapter.showNetAmount = false;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Selects the radio button for the stored mode in the custom view installed by onResume,
     * reversing the listener's mapping; a mode outside the four checks nothing.
     */
    private void setTabChecked(){

        Activity parentActivity = getActivity();

        if(parentActivity == null){
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();

        SegmentedGroup segmentedGroup = null;

        if (actionBar != null) {

            View customTitleView = actionBar.getCustomView();

            segmentedGroup = customTitleView.findViewById(R.id.entries_filter_segment);

        }

        if(segmentedGroup != null){
            if(currentTabSelected.intValue() == Constants.ENTRY_LIST_MODE_DAYS) {
                RadioButton entryTabRadioButton = segmentedGroup.findViewById(R.id.days_entries_tab);
                entryTabRadioButton.setChecked(true);
            }
            else if(currentTabSelected.intValue() == Constants.ENTRY_LIST_MODE_WEEKS) {
                RadioButton entryTabRadioButton = segmentedGroup.findViewById(R.id.weeks_entries_tab);
                entryTabRadioButton.setChecked(true);
            }
            else if(currentTabSelected.intValue() == Constants.ENTRY_LIST_MODE_MONTHS) {
                RadioButton entryTabRadioButton = segmentedGroup.findViewById(R.id.months_entries_tab);
                entryTabRadioButton.setChecked(true);
            }
            else if(currentTabSelected.intValue() == Constants.ENTRY_LIST_MODE_JOBS) {
                RadioButton entryTabRadioButton = segmentedGroup.findViewById(R.id.jobs_entries_tab);
                entryTabRadioButton.setChecked(true);
            }
        }

    }
}
