/*
 * Currency picker. It reads the current code from the settings table, lists every row of the
 * currency table, checks and scrolls to the current one, and saves a tapped row back to settings.
 * createCurrencyArray fills currencyArray, currencyDetailsMap and selectedIndex together, and it
 * must run before the adapter is built in onActivityCreated. A tap writes both the code and the
 * symbol, sets CommonLib.currencySymbol and reloads SharedSettings, and unlike the other pickers
 * here the screen stays open.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.OnBackPressedListener;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class CurrencyFragment extends Fragment implements AdapterView.OnItemClickListener, OnBackPressedListener{
    /**
     * The text of each list row, one per currency row, in query order.
     */
    private ArrayList<String> currencyArray;
    /**
     * The key is the row index as a decimal string ("0", "1", ...) and the value is {code,
     * symbol}. The indices line up with currencyArray and with the list positions.
     */
    private HashMap<String,String[]> currencyDetailsMap;
    /**
     * Position of the current currency. It stays 0, the first row, when no code matches.
     */
    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_default_currency,null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            Activity activity = getActivity();
            String headerText = activity.getResources().getString(R.string.pref_currency);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(headerText);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come first, because the adapter, the listener and the checked row all read the
        // fields it fills.
        createCurrencyArray();

        ListView currencyList = getActivity().findViewById(R.id.currencyList);
        currencyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, currencyArray);
        currencyList.setAdapter(arrayAdapter);

        currencyList.setOnItemClickListener(this);


        // setItemChecked does not call the click listener, so this only shows the saved choice and
        // writes nothing.
        currencyList.setItemChecked(selectedIndex, true);

        currencyList.smoothScrollToPosition(selectedIndex);

    }

    private String fetchCurrentCurrency() {
ExternalDbOpenHelper databaseHandler = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);
        // Returned unchanged when the settings table has no rows.
        String currentCurrency = "";

        String sql = "SELECT " + DatabaseFields.SETTINGS_CURRENCY_CODE + " From " + DatabaseFields.TABLE_SETTINGS;
        Cursor cursor = databaseHandler.database.rawQuery(sql, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // Every row is read, so if the settings table held more than one row, the last
                // code would win.
                while (!cursor.isAfterLast()) {
                    String code = cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_CURRENCY_CODE));
                    currentCurrency = code;
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
       return currentCurrency;
    }

    private void createCurrencyArray() {
        currencyArray = new ArrayList<String>();
        currencyDetailsMap = new HashMap<String, String[]>();

        String currentCurrency = fetchCurrentCurrency();

ExternalDbOpenHelper databaseHandler = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);

        String sql = "SELECT " + DatabaseFields.CURRENCY_CODE + "," + DatabaseFields.CURRENCY_SYMBOL + " From " + DatabaseFields.TABLE_CURRENCY;
        Cursor cursor = databaseHandler.database.rawQuery(sql, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();

                int i = 0;
                while (!cursor.isAfterLast()) {
                    String code = cursor.getString(cursor.getColumnIndex(DatabaseFields.CURRENCY_CODE));
                    String symbol = cursor.getString(cursor.getColumnIndex(DatabaseFields.CURRENCY_SYMBOL));

                    // The match is on the code only. For example, a current "EUR" found at the
                    // third row gives selectedIndex 2.
                    if (code.equals(currentCurrency)) {
                        this.selectedIndex = i;
                    }

                    // A row with code EUR and symbol € shows as "EUR (€)".
                    String row = code + " (" + symbol + ")";
                    String[] codeSymbol = new String[]{code, symbol};

                    currencyDetailsMap.put(Integer.toString(i), codeSymbol);
                    currencyArray.add(row);
                    cursor.moveToNext();
                    i++;

                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        //retrieve code(0) & symbol (1)
        String[] codeSymbol = currencyDetailsMap.get(Integer.toString(position));
        // A position with no map entry is ignored, and selectedIndex is left unchanged.
        if (codeSymbol == null) return;

        this.selectedIndex = position;
ExternalDbOpenHelper databaseHandler = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);
            String sql = "UPDATE settings SET "+ DatabaseFields.SETTINGS_CURRENCY_CODE +"=?,"+ DatabaseFields.SETTINGS_CURRENCY_SYMBOL +"=?";
            // codeSymbol binds in order, index 0 to the code column and index 1 to the symbol
            // column. With no WHERE clause, every settings row changes.
            databaseHandler.database.execSQL(sql,codeSymbol);
// update local currency symbol
            CommonLib.currencySymbol = codeSymbol[1];
            // The shared settings cache is reloaded after the write so that later reads return the
            // new currency.
            SharedSettings.getInstance().updateSettings(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
