/*
 * Launcher screen. It opens the shared database helper and runs CommonLib's database version
 * upgrade, then routes the user: to Dashboard once basic setup is done, otherwise to the welcome
 * tour. On the first launch, before the tour, it stores default subscription and export
 * preferences. It also writes a currency and a time format into the settings table, choosing the
 * currency whose locale column matches the device locale.
 */
package com.jallazo.android.hourstracker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import java.util.Locale;

import net.grandcentrix.tray.AppPreferences;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Creating the singleton opens the database. If the file is absent it is first copied from
        // assets, so later getInstance calls reuse this open connection.
        ExternalDbOpenHelper.getInstance(this, Constants.DATABASE_NAME);
        CommonLib.upgradeDatabaseVersion(this);
        applyDefaults();

        // This runs after applyDefaults, so any settings-table values written there are already in
        // place when it reads them.
        SharedSettings.getInstance().updateSettings(this);

    }

    /**
     * Walks all currency rows without reading any column, so it only shows that the query runs,
     * and it closes the cursor in finally.
     */
    private void testDatabase(){
        // getting instance of database, instantiated in onCreate
        ExternalDbOpenHelper mDBInstance = ExternalDbOpenHelper.getInstance(this, Constants.DATABASE_NAME);

        // Query:
        String sql = "SELECT * FROM " + DatabaseFields.TABLE_CURRENCY;

        // Execute query:
        Cursor cursor = mDBInstance.getDb().rawQuery(sql, null);

        if(cursor != null) {
            try {
                while (cursor.moveToNext()) {
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void applyDefaults(){

        // Fallback symbol; only the setup-done branch replaces it through
        // setCurrentCurrencySymbol.
        CommonLib.currencySymbol = "$";

        ///////////******** Preferences Initialisations ********//////////

        AppPreferences settings = new AppPreferences(this.getApplicationContext());

        // WelcomeTourActivity sets this flag to true when the tour is skipped or finished. Until
        // then, every launch goes to the tour.
        if (settings.getBoolean(Constants.KEY_BASIC_SETUP_DONE, false)){

            CommonLib.setCurrentCurrencySymbol(this);

            // redirect to dashboard
            Intent dashboard = new Intent(this, Dashboard.class);
            // CLEAR_TASK combined with NEW_TASK clears this activity from the back stack, so
            // pressing Back on the dashboard does not return here.
            dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dashboard);
        }else {

            // Guards the one-time defaults. Without it, each launch before setup is done would
            // overwrite the user's export choices and the settings row.
            if (!settings.getBoolean(Constants.KEY_IS_APP_SETTINGS_APPLIED, false)) {

                // Subscription Pref
                settings.put(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE);

                // Export Format Pref
                settings.put(Constants.KEY_EXPORT_FORMAT_PREF, Constants.EXPORT_FORMAT_CSV);

                // Export Options, default is TRUE
                settings.put(Constants.KEY_EXPORT_COMMENTS_PREF, true);
                settings.put(Constants.KEY_EXPORT_EARNINGS_PREF, true);


                ///////////******** Settings Table Initialisations ********//////////

                int timeFormat = CommonLib.fetchDeviceTimeFormat(this);
                // Used unchanged when no currency row matches the device locale.
                String currencyCode = "USD", currencySymbol = "$";
                ExternalDbOpenHelper mDBInstance = ExternalDbOpenHelper.getInstance(this, Constants.DATABASE_NAME);

                // Query:
                String sql = "SELECT * FROM " + DatabaseFields.TABLE_CURRENCY + " WHERE " + DatabaseFields.CURRENCY_LOCALE + "=?";

                // Execute query:
                String currentLocale = Locale.getDefault().toString();
                // The match is on exact text. A locale string with a script or variant that has no
                // row of its own matches nothing and keeps USD.
                Cursor cursor = mDBInstance.getDb().rawQuery(sql, new String[]{currentLocale});

                if (cursor != null) {
                    try {
                        // If several rows share the locale, the last one read wins.
                        while (cursor.moveToNext()) {
                            currencyCode = cursor.getString(cursor.getColumnIndex(DatabaseFields.CURRENCY_CODE));
                            currencySymbol = cursor.getString(cursor.getColumnIndex(DatabaseFields.CURRENCY_SYMBOL));
                        }
                    } finally {
                        cursor.close();
                    }
                }

                String update = "UPDATE " + DatabaseFields.TABLE_SETTINGS + " SET "
                        + DatabaseFields.SETTINGS_CURRENCY_CODE + "=?,"
                        + DatabaseFields.SETTINGS_CURRENCY_SYMBOL + "=?, "
                        + DatabaseFields.SETTINGS_TIME_FORMAT + "=?";

                mDBInstance.getDb().execSQL(update, new String[]{currencyCode, currencySymbol, Integer.toString(timeFormat)});
                // The flag is set only after the UPDATE succeeds. If execSQL throws, the flag
                // stays false and the defaults are written again on the next launch.
                settings.put(Constants.KEY_IS_APP_SETTINGS_APPLIED, true);
            }

            Intent welcomeTour = new Intent(this, WelcomeTourActivity.class);
            welcomeTour.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(welcomeTour);
        }
    }
}
