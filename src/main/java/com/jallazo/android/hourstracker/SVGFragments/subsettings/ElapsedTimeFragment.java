/*
 * Settings screen for the elapsed-time format. It lists the options from ElapsedTimeAdapter and
 * checks the stored one. A tap stores the 1-based row number in the settings table, reloads
 * SharedSettings and goes back. It follows the same steps as the count-time screen, except that no
 * jobs are updated after saving.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Adapters.ElapsedTimeAdapter;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.SharedSettings;

public class ElapsedTimeFragment extends Fragment implements OnBackPressedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_elapsed_time,null);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            String headerText = getString(R.string.pref_elapsed_time_format);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(headerText);
            }
        }
    }

    private void initView() {
        final Activity activity = getActivity();
        if (activity == null) return;

        ListView elapsedTimeList = getActivity().findViewById(R.id.elapsedTimeList);
        elapsedTimeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ElapsedTimeAdapter elapsedTimeAdapter = new ElapsedTimeAdapter(activity);
        elapsedTimeList.setAdapter(elapsedTimeAdapter);

        String etValue = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT);
        // A missing value means 1, and a stored 2 selects position 1.
        int elapsedTimeFormat = etValue != null ? Integer.parseInt(etValue) : 1;

        //select previously set value
        int position = elapsedTimeFormat - 1;

        // This runs before the listener is attached, so it only checks the saved row and nothing
        // is written.
        View firstSelectedItem = elapsedTimeList.getChildAt(position);
        elapsedTimeList.performItemClick(firstSelectedItem, position, elapsedTimeList.getAdapter().getItemId(position));

        elapsedTimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
ExternalDbOpenHelper databaseHandler = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);

                // Every settings row is updated, and tapping position 0 stores "1".
                String sql = "UPDATE settings SET " + DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT + "=?";
                databaseHandler.database.execSQL(sql, new String[]{String.valueOf(position + 1)});

                // Reloaded before going back, so later reads of SharedSettings return the new
                // format.
                SharedSettings.getInstance().updateSettings(getActivity());
                activity.onBackPressed();
            }
        });
    }

    /**
     * Returns true in every case.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
