/*
 * Lets the user turn time rounding on or off and choose a rounding mode and a minute step, then
 * sends the choice to AddJobFragment when leaving. The public fields roundingMode and
 * roundingMinutes carry the starting values into initView, which positions the switch and the two
 * wheels. While editing, the switch only changes the roundingMode field, which drives the pickers'
 * visibility. onBackPressed reads the switch and the wheels themselves, not the fields.
 */
package com.jallazo.android.hourstracker.SVGFragments.AddFragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.CommonLib;

public class RoundingModeFragment extends Fragment implements OnBackPressedListener {

    /**
     * Starting values, set before the view is built. After that, roundingMode only mirrors the
     * switch, and roundingMinutes is not updated here.
     */
    public int roundingMode, roundingMinutes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rounding_mode, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, so this waits until the fragment's view is
        // attached.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        String actionbar_title = "";
        Activity activity = getActivity();
        if (activity != null) {
            actionbar_title = activity.getResources().getString(R.string.rounding_mode);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(actionbar_title);
            }
        }
    }

    private void initView() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Log.d(Constants.LOG_TAG, "Rounding Mode: " + roundingMode);
        Log.d(Constants.LOG_TAG, "Rounding Minutes: " + roundingMinutes);

        final LinearLayout enableRoundingModeLayout = activity.findViewById(R.id.enable_rounding_mode_layout);
        // Tapping the whole row toggles the switch, which runs the switch's change listener just
        // like a direct tap.
        enableRoundingModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchCompat roundingModeSwitchCompat = activity.findViewById(R.id.roundingModeSwitch);
                roundingModeSwitchCompat.toggle();
            }
        });

        final NumberPicker roundingMinutesPicker = activity.findViewById(R.id.rounding_minutes_picker);
        String[] roundingMinutesPickerArray = getResources().getStringArray(R.array.rounding_minutes_option_array);
        roundingMinutesPicker.setMinValue(0);
        // Picker values are indices into the string arrays. Wrapping is off, so the wheels stop at
        // both ends.
        roundingMinutesPicker.setMaxValue(roundingMinutesPickerArray.length - 1);
        roundingMinutesPicker.setDisplayedValues(roundingMinutesPickerArray);
        roundingMinutesPicker.setWrapSelectorWheel(false);
        CommonLib.setDividerColor(roundingMinutesPicker);

        final NumberPicker roundingModePicker = activity.findViewById(R.id.rounding_mode_picker);
        String[] roundingModePickerArray = getResources().getStringArray(R.array.rounding_mode_option_array_picker_only);
        roundingModePicker.setMinValue(0);
        roundingModePicker.setMaxValue(roundingModePickerArray.length - 1);
        roundingModePicker.setDisplayedValues(roundingModePickerArray);
        roundingModePicker.setWrapSelectorWheel(false);
        CommonLib.setDividerColor(roundingModePicker);

        final SwitchCompat roundingModeSwitch = activity.findViewById(R.id.roundingModeSwitch);
        roundingModeSwitch.setChecked(roundingMode != Constants.ROUNDING_MODE_NONE_VALUE);
        roundingModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning rounding on always sets Down as the field's mode. This only steers
                // visibility, since the saved mode comes from the mode wheel.
                if (roundingModeSwitch.isChecked()) {
                    roundingMode = Constants.ROUNDING_MODE_DOWN_VALUE;
                } else {
                    roundingMode = Constants.ROUNDING_MODE_NONE_VALUE;
                }
                updatePickerVisibility();
            }
        });


        if (roundingMode != Constants.ROUNDING_MODE_NONE_VALUE) {
            // Picker index 0 is Down, so the mode is the index plus ROUNDING_MODE_DOWN_VALUE. This
            // must stay the inverse of onBackPressed.
            int modeIndexStartFrom0 = roundingMode - Constants.ROUNDING_MODE_DOWN_VALUE;
            roundingModePicker.setValue(modeIndexStartFrom0);
            // Builds the label to look for, such as "15 minutes"; any value of 1 or less becomes
            // "1 minute". If no array entry matches, ignoring case, the minutes wheel keeps its
            // current position.
            String minutesString = (roundingMinutes > 1) ? (roundingMinutes + " minutes") : "1 minute";
            String [] displayedValues = roundingMinutesPicker.getDisplayedValues();
            for (int i = 0 ; i < displayedValues.length ; i ++) {
                if(displayedValues[i].equalsIgnoreCase(minutesString)) {
                    roundingMinutesPicker.setValue(i);
                }
            }

        }

        // Called directly because setChecked above ran before the listener was attached, so it did
        // not update visibility.
        updatePickerVisibility();

    }

    private void updatePickerVisibility() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final LinearLayout pickerHolderLayout = activity.findViewById(R.id.picker_holder_layout);

        LinearLayout rootLinearLayout = activity.findViewById(R.id.rounding_mode_root_linear_layout);
        // The root must have a LayoutTransition set, or getLayoutTransition returns null. Enabling
        // CHANGING lets the parent's resize animate when the holder appears or goes.
        LayoutTransition layoutTransition = rootLinearLayout.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);


        if (roundingMode == Constants.ROUNDING_MODE_NONE_VALUE) {
            pickerHolderLayout.setVisibility(View.GONE);
        } else {
            pickerHolderLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads the choice back from the widgets. With the switch off it saves NONE and 0 minutes.
     * With the switch on it parses the minutes label and maps the mode wheel index back to a mode,
     * the inverse of initView. It always returns true.
     */
    @Override
    public boolean onBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {

            int roundingMinutes = 0;
            int roundingMode = Constants.ROUNDING_MODE_NONE_VALUE;
            SwitchCompat roundingModeSwitchCompat = activity.findViewById(R.id.roundingModeSwitch);
            if (roundingModeSwitchCompat.isChecked()) {

                final NumberPicker roundingMinutesPicker = activity.findViewById(R.id.rounding_minutes_picker);
                String roundingMinutesString = roundingMinutesPicker.getDisplayedValues()[roundingMinutesPicker.getValue()];
                if (roundingMinutesString != null) {

                    // "minutes" must be removed before "minute", or "15 minutes" would leave "15
                    // s" and parseInt would throw. Example: "15 minutes" becomes "15", then 15.
                    roundingMinutesString = roundingMinutesString.replace("minutes", "");
                    roundingMinutesString = roundingMinutesString.replace("minute", "");
                    roundingMinutesString = roundingMinutesString.trim();
                    Log.d(Constants.LOG_TAG, "roundingMinutesString: " + roundingMinutesString);
                    roundingMinutes = Integer.parseInt(roundingMinutesString);
                }

                final NumberPicker roundingModePicker = activity.findViewById(R.id.rounding_mode_picker);
                // Example: index 0 gives ROUNDING_MODE_DOWN_VALUE, and index 1 gives the value one
                // above it.
                roundingMode = roundingModePicker.getValue() + Constants.ROUNDING_MODE_DOWN_VALUE;
            }

            // Needs a parent fragment whose child fragment manager holds the AddJobFragment under
            // its tag.
            AddJobFragment addJobFragment = (AddJobFragment) getParentFragment().getChildFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_ADD_JOB);
            if (addJobFragment != null) {
                addJobFragment.updateRoundingValues(roundingMode, roundingMinutes);
            }


            return true;
        } else {
            return true;
        }
    }

}
