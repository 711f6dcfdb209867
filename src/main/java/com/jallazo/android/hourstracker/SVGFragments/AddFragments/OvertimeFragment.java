/*
 * Edits up to two overtime rules, each a pay rate and the worked time after which it applies, and
 * passes them back to the add-job screen when the user leaves. The starting values come in through
 * the package-private fields overtimeMode, ot1Minutes, ot2Minutes, ot1Rate and ot2Rate, which the
 * code here only reads. initView splits the minute thresholds into hour and minute fields, fills
 * the labels and selects the rate tabs. The steppers, the rate tabs and the picker dialog then
 * change the view and the local hour and minute fields. onBackPressed reads all of that state
 * back, normalises it and hands it to AddJobFragment.
 */
package com.jallazo.android.hourstracker.SVGFragments.AddFragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.universalpickerdialog.UniversalPickerDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.math.BigDecimal;

public class OvertimeFragment extends Fragment implements View.OnClickListener, OnBackPressedListener, UniversalPickerDialog.OnPickListener {

    /**
     * Step directions passed to updateCustomOvertime; they are only compared with each other, so
     * their values just need to differ.
     */
    private int MODE_PLUS = 1;
    private int MODE_MINUS = 2;

    /**
     * The two thresholds split into hours and minutes. They start from ot1Minutes and ot2Minutes
     * and change with each pick, and they are the only source onBackPressed uses for the saved
     * thresholds.
     */
    private int localOvertime1Hour, localOvertime2Hour;
    private int localOvertime1Minutes, localOvertime2Minutes;

    /**
     * Keys given to the picker dialog so that onPick and updateLabelValues can tell which
     * threshold a result belongs to.
     */
    private int keyOvertime1Picker = 1;
    private int keyOvertime2Picker = 2;

    /**
     * Input state that is not written here. overtimeMode chooses the title and the hour range of
     * the picker. ot1Rate and ot2Rate must be non-null before the view is built, because
     * selectSegmentOnLoad unboxes them.
     */
    int overtimeMode, ot1Minutes, ot2Minutes;
    Double ot1Rate, ot2Rate;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. Views are found later through the activity, so they can only
        // be reached once this view is attached.
        return inflater.inflate(R.layout.fragment_overtime, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setHasOptionsMenu is needed for onCreateOptionsMenu to be called. initView runs here
        // because it looks views up with activity.findViewById, which finds them only after this
        // fragment's view is in the activity's hierarchy.
        setHasOptionsMenu(true);
        initView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.common_done_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done does not save anything directly; it goes through the activity's back handling, and
        // the saving happens in this fragment's onBackPressed.
        if (id == R.id.action_done) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            String actionbar_title = activity.getResources().getString(R.string.daily_overtime_title);
            // Any mode other than weekly gets the daily title.
            if (overtimeMode == Constants.OT_MODE_WEEKLY) {
                actionbar_title = activity.getResources().getString(R.string.weekly_overtime_title);
            }
            ActionBar actionBar;
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(actionbar_title);
            }
        }

    }

    private void initView() {

        final Activity activity = getActivity();
        if (activity != null) {

            String rate1, rate2;

            final SegmentedGroup ot1_sg = activity.findViewById(R.id.overtime_rate_one_segment);
            // A Double is formatted with its decimal point, so 1.5 becomes "1.5x" and 2.0 becomes
            // "2.0x". updateCustomOvertime parses this text back after removing the x.
            rate1 = ot1Rate + "x";
            rate2 = ot2Rate + "x";
            TextView ot1CustomValueTV = activity.findViewById(R.id.custom_overtime_value_1);
            // The label is filled only while it is empty, so a value already shown there is kept.
            if (ot1CustomValueTV.getText().toString().equals("")) {
                ot1CustomValueTV.setText(rate1);
            }
            TextView ot2CustomValueTV = activity.findViewById(R.id.custom_overtime_value_2);
            if (ot2CustomValueTV.getText().toString().equals("")) {
                ot2CustomValueTV.setText(rate2);
            }

            // Both listeners are registered before selectSegmentOnLoad checks a tab, so that
            // selection also updates the custom-rate row.
            ot1_sg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateCustomRateViewVisibility(R.id.overtime_rate_one_segment);
                }
            });

            final SegmentedGroup ot2_sg = activity.findViewById(R.id.overtime_rate_two_segment);
            ot2_sg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateCustomRateViewVisibility(R.id.overtime_rate_two_segment);
                }
            });

// set buttons click listeners

            Button ot1_plus_btn = activity.findViewById(R.id.step_plus_overtime_1);
            Button ot2_plus_btn = activity.findViewById(R.id.step_plus_overtime_2);
            Button ot1_minus_btn = activity.findViewById(R.id.step_minus_overtime_1);
            Button ot2_minus_btn = activity.findViewById(R.id.step_minus_overtime_2);

            ot1_plus_btn.setOnClickListener(this);
            ot2_plus_btn.setOnClickListener(this);
            ot1_minus_btn.setOnClickListener(this);
            ot2_minus_btn.setOnClickListener(this);

            // Sets the custom rows from whichever tab is checked now. This is needed because
            // check() in selectSegmentOnLoad notifies the listener only when the checked id
            // actually changes.
            updateCustomRateViewVisibility(R.id.overtime_rate_one_segment);
            updateCustomRateViewVisibility(R.id.overtime_rate_two_segment);


            final LinearLayout applyAfterOneSelector = activity.findViewById(R.id.apply_after_one_picker_layout);
            applyAfterOneSelector.setOnClickListener(this);
            final LinearLayout applyAfterTwoSelector = activity.findViewById(R.id.apply_after_two_picker_layout);
            applyAfterTwoSelector.setOnClickListener(this);

            // Example: 510 minutes gives 8 hours and 30 minutes; 0 gives 0 and 0, which is shown
            // as not set.
            localOvertime1Hour = ot1Minutes / 60;
            localOvertime1Minutes = ot1Minutes % 60;

            localOvertime2Hour = ot2Minutes / 60;
            localOvertime2Minutes = ot2Minutes % 60;

            updateLabelValues(keyOvertime1Picker);
            updateLabelValues(keyOvertime2Picker);

            selectSegmentOnLoad(ot1_sg);
            selectSegmentOnLoad(ot2_sg);
        }
    }

    /**
     * Maps an exact rate of 1.0, 1.5 or 2.0 to its tab and any other value to the custom tab,
     * whose label initView has already filled. The group's id decides which rate is read, so any
     * group other than the first is treated as the second.
     */
    private void selectSegmentOnLoad(SegmentedGroup segmentedGroup) {

        if (segmentedGroup.getId() == R.id.overtime_rate_one_segment) {
            if (ot1Rate == 1.0) {
                segmentedGroup.check(R.id.rate_none_tab_ot1);
            } else if (ot1Rate == 1.5) {
                segmentedGroup.check(R.id.one_point_five_x_tab_ot1);
            } else if (ot1Rate == 2.0) {
                segmentedGroup.check(R.id.double_x_tab_ot1);
            } else {
                segmentedGroup.check(R.id.custom_x_tab_ot1);
            }
        } else {
            if (ot2Rate == 1.0) {
                segmentedGroup.check(R.id.rate_none_tab_ot2);
            } else if (ot2Rate == 1.5) {
                segmentedGroup.check(R.id.one_point_five_x_tab_ot2);
            } else if (ot2Rate == 2.0) {
                segmentedGroup.check(R.id.double_x_tab_ot2);
            } else {
                segmentedGroup.check(R.id.custom_x_tab_ot2);
            }
        }

    }

    /**
     * Shows the custom-rate stepper row only while the custom tab of the given group is checked.
     * As in selectSegmentOnLoad, any id other than the first group's is handled as the second.
     */
    private void updateCustomRateViewVisibility(int id) {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }


        if (id == R.id.overtime_rate_one_segment) {
            SegmentedGroup ot1_sg = activity.findViewById(R.id.overtime_rate_one_segment);
            LinearLayout customRateOneContainer = activity.findViewById(R.id.custom_rate_one_picker_layout);
            int ot1_checkedRadioButtonId = ot1_sg.getCheckedRadioButtonId();
            if (ot1_checkedRadioButtonId == R.id.custom_x_tab_ot1) {
                customRateOneContainer.setVisibility(View.VISIBLE);
            } else {
                customRateOneContainer.setVisibility(View.GONE);
            }
        } else {
            SegmentedGroup ot2_sg = activity.findViewById(R.id.overtime_rate_two_segment);
            LinearLayout customRateTwoContainer = activity.findViewById(R.id.custom_rate_two_picker_layout);
            int ot2_checkedRadioButtonId = ot2_sg.getCheckedRadioButtonId();
            if (ot2_checkedRadioButtonId == R.id.custom_x_tab_ot2) {
                customRateTwoContainer.setVisibility(View.VISIBLE);
            } else {
                customRateTwoContainer.setVisibility(View.GONE);
            }

        }

    }


    @Override
    public void onClick(View v) {

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }


        // The four stepper buttons change a custom rate; the two picker rows open an hour and
        // minute dialog.
        switch (v.getId()) {
            case R.id.step_minus_overtime_1:
                updateCustomOvertime(MODE_MINUS, 1);
                break;
            case R.id.step_plus_overtime_1:
                updateCustomOvertime(MODE_PLUS, 1);
                break;
            case R.id.step_minus_overtime_2:
                updateCustomOvertime(MODE_MINUS, 2);
                break;
            case R.id.step_plus_overtime_2:
                updateCustomOvertime(MODE_PLUS, 2);
                break;
            case R.id.apply_after_one_picker_layout: {
                String[] inputArray_minutes = HoursLib.fetchMinutesArray();

                // The hour range passed is 168 in weekly mode, the hours in a week, and 24
                // otherwise.
                String[] inputArray_hours = HoursLib.fetchHoursArray(overtimeMode == Constants.OT_MODE_WEEKLY ? 168 : 24);


                // The wheels start from the current local hour and minute values, and the key
                // routes the picked result back to threshold one in onPick.
                new UniversalPickerDialog.Builder(getActivity())
                        .setTitle(getString(R.string.applies_after_label))
                        .setListener(this)
                        .setInputs(new UniversalPickerDialog.Input(localOvertime1Hour, inputArray_hours),
                                new UniversalPickerDialog.Input(localOvertime1Minutes, inputArray_minutes))
                        .setKey(keyOvertime1Picker)
                        .show();

            }
            break;

            case R.id.apply_after_two_picker_layout: {
                String[] inputArray_minutes = HoursLib.fetchMinutesArray();

                String[] inputArray_hours = HoursLib.fetchHoursArray(overtimeMode == Constants.OT_MODE_WEEKLY ? 168 : 24);


                new UniversalPickerDialog.Builder(getActivity())
                        .setTitle(getString(R.string.applies_after_label))
                        .setListener(this)
                        .setInputs(new UniversalPickerDialog.Input(localOvertime2Hour, inputArray_hours),
                                new UniversalPickerDialog.Input(localOvertime2Minutes, inputArray_minutes))
                        .setKey(keyOvertime2Picker)
                        .show();

            }
            break;
        }
    }

    /**
     * Moves a custom rate one 0.05 step up or down within 1.00 to 4.00. It reads the current value
     * from the label text rather than from a field, and it sets the two buttons' enabled state and
     * dimming at the bounds. overtimeNumber 1 selects the first rule's views and any other number
     * selects the second's.
     */
    private void updateCustomOvertime(int mode, int overtimeNumber) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Button overtimePlusButton, overtimeMinusButton;
        TextView overtimeCustomValueTV;

        if (overtimeNumber == 1) {
            overtimePlusButton = activity.findViewById(R.id.step_plus_overtime_1);
            overtimeMinusButton = activity.findViewById(R.id.step_minus_overtime_1);
            overtimeCustomValueTV = activity.findViewById(R.id.custom_overtime_value_1);
        } else {
            overtimePlusButton = activity.findViewById(R.id.step_plus_overtime_2);
            overtimeMinusButton = activity.findViewById(R.id.step_minus_overtime_2);
            overtimeCustomValueTV = activity.findViewById(R.id.custom_overtime_value_2);
        }

        String strValue = overtimeCustomValueTV.getText().toString().replace("x", "");
        // BigDecimal keeps the steps exact, so repeated 0.05 steps cannot drift the way double
        // arithmetic would and miss the bound comparisons. The label must hold a number once the x
        // is removed, or this constructor throws.
        BigDecimal value = new BigDecimal(strValue);

        BigDecimal newResult;
        BigDecimal increment = new BigDecimal("0.05");

        if (mode == MODE_PLUS)

        {
            // Example: 1.5 plus 0.05 is 1.55, which is under the cap and is kept; 3.98 plus 0.05
            // would be 4.03 and is clamped to 4.00.
            newResult = value.add(increment).min(new BigDecimal("4.00"));
            Log.d(Constants.LOG_TAG, newResult.toString());


            // A step stops at 4.00, also from a rate off the 0.05 grid such as a loaded 4.0, and
            // reaching 4.00 disables the plus button.
            if (newResult.compareTo(new BigDecimal("4.00")) == 0) {
                overtimePlusButton.setEnabled(false);
                overtimePlusButton.setAlpha(0.5f);
            }

            // Any result above the lower bound re-enables minus, which an earlier step down to
            // 1.00 may have disabled.
            if (newResult.compareTo(new BigDecimal("1.00")) > 0) {
                overtimeMinusButton.setEnabled(true);
                overtimeMinusButton.setAlpha(1.0f);
            }
        } else

        {
            // Example: 1.5 becomes 1.45; 1.02 would become 0.97 and is raised to 1.00.
            newResult = value.add(increment.negate()).max(new BigDecimal("1.00"));


            // Mirrors the upper bound: a step stops at 1.00, which disables the minus button.
            if (newResult.compareTo(new BigDecimal("1.00")) == 0) {


                overtimeMinusButton.setEnabled(false);
                overtimeMinusButton.setAlpha(0.5f);
            }

            if (newResult.compareTo(new BigDecimal("4.00")) < 0) {
                overtimePlusButton.setEnabled(true);
                overtimePlusButton.setAlpha(1.0f);
            }
        }

        // toString keeps the scale of the sum, so a step up from 1.5 shows 1.55x and a step down
        // from 2.0 shows 1.95x.
        overtimeCustomValueTV.setText(newResult.toString() + "x");
    }

    /**
     * Turns the tabs, the custom labels and the local thresholds into two rate strings and two
     * threshold minute counts, then passes them to AddJobFragment. It always returns true. It
     * needs a parent fragment whose child fragment manager holds the AddJobFragment under its tag.
     */
    @Override
    public boolean onBackPressed() {

        Activity activity = getActivity();
        if (activity != null) {

            final SegmentedGroup ot1_sg = activity.findViewById(R.id.overtime_rate_one_segment);

            String otRate1;
            int ot1ThresholdMinutes = 0;
            int otRuleID1 = ot1_sg.getCheckedRadioButtonId();


            // The no-overtime tab, and a group with nothing checked, fall to the else branch and
            // give rate "1".
            if (otRuleID1 == R.id.one_point_five_x_tab_ot1) {
                otRate1 = "1.5";
            } else if (otRuleID1 == R.id.double_x_tab_ot1) {
                otRate1 = "2";
            } else if (otRuleID1 == R.id.custom_x_tab_ot1) {
                TextView ot1CustomValueTV = activity.findViewById(R.id.custom_overtime_value_1);
                // A custom rate keeps the label text as it is, for example "1.55", so the string
                // can also read "1.00" or "2.0".
                otRate1 = ot1CustomValueTV.getText().toString().replace("x", "");
            } else {
                otRate1 = "1";
            }

            // A threshold is read only when there is a real rate.
            if (!otRate1.equals("1")) {
                ot1ThresholdMinutes = (localOvertime1Hour * 60) + localOvertime1Minutes;
            }


            // A rate with no threshold is saved as no overtime: 1.5 with 0 h 0 min becomes
            // threshold 0 and rate "1", while 1.5 with 8 h 30 min gives 510 and "1.5".
            if (ot1ThresholdMinutes == 0) {
                otRate1 = "1";
            }


            final SegmentedGroup ot2_sg = activity.findViewById(R.id.overtime_rate_two_segment);

            String otRate2;
            int ot2ThresholdMinutes = 0;
            int otRuleID2 = ot2_sg.getCheckedRadioButtonId();

            if (otRuleID2 == R.id.one_point_five_x_tab_ot2) {
                otRate2 = "1.5";
            } else if (otRuleID2 == R.id.double_x_tab_ot2) {
                otRate2 = "2";
            } else if (otRuleID2 == R.id.custom_x_tab_ot2) {
                TextView ot2CustomValueTV = activity.findViewById(R.id.custom_overtime_value_2);
                otRate2 = ot2CustomValueTV.getText().toString().replace("x", "");
            } else {
                otRate2 = "1";
            }

            // Follows the same rules as the first rule.
            if (!otRate2.equals("1")) {
                ot2ThresholdMinutes = (localOvertime2Hour * 60) + localOvertime2Minutes;
            }


            if (ot2ThresholdMinutes == 0) {
                otRate2 = "1";
            }

            AddJobFragment addJobFragment = (AddJobFragment) getParentFragment().getChildFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_ADD_JOB);
            if (addJobFragment != null) {
                // Thresholds are sent as minute counts in strings, and the mode is passed through
                // unchanged.
                addJobFragment.updateOverTimeHours(Integer.toString(ot1ThresholdMinutes), otRate1, Integer.toString(ot2ThresholdMinutes), otRate2, overtimeMode);
            }
        }

        return true;
    }

    /**
     * Receives the dialog result as hours and minutes, in that order. Key one goes to threshold
     * one and every other key to threshold two. The stored values are used only on leaving,
     * through onBackPressed.
     */
    @Override
    public void onPick(int[] inputValues, int key) {
        final int hours = inputValues[0];
        final int minutes = inputValues[1];
        if (key == keyOvertime1Picker) {
            localOvertime1Hour = hours;
            localOvertime1Minutes = minutes;
        } else {
            localOvertime2Hour = hours;
            localOvertime2Minutes = minutes;
        }


        updateLabelValues(key);

    }

    /**
     * Shows the threshold for the given key as formatted time, or the not-set text for 0 h 0 min,
     * which matches onBackPressed saving a zero threshold as no overtime. A key that matches
     * neither picker changes nothing.
     */
    private void updateLabelValues(int key) {

        Activity activity = getActivity();

        if (key == keyOvertime1Picker && activity != null) {

            TextView applies_after_label = activity.findViewById(R.id.apply_after_one_value_label);
            if (localOvertime1Hour == 0 && localOvertime1Minutes == 0) {
                applies_after_label.setText(getString(R.string.not_set_title));
            } else {
                String formattedDuration = HoursLib.fetchFormattedTimeFromHourAndMinutes(localOvertime1Hour, localOvertime1Minutes);
                applies_after_label.setText(formattedDuration);
            }
        }

        if (key == keyOvertime2Picker && activity != null) {

            TextView applies_after_label = activity.findViewById(R.id.apply_after_two_value_label);
            if (localOvertime2Hour == 0 && localOvertime2Minutes == 0) {
                applies_after_label.setText(getString(R.string.not_set_title));
            } else {
                String formattedDuration = HoursLib.fetchFormattedTimeFromHourAndMinutes(localOvertime2Hour, localOvertime2Minutes);
                applies_after_label.setText(formattedDuration);
            }
        }
    }
}
