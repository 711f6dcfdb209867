/*
 * Holds one process-wide object with preset date, time and number formatters and a map of the
 * app's settings. The private constructor builds the formatters once, using the device's default
 * locale. The map stays null until updateSettings loads the settings table. Callers such as
 * DateLib.fetchFormattedTime read the map and the 12- and 24-hour formatters straight from
 * getInstance, so updateSettings must have run before those settings are present.
 */
package com.jallazo.android.hourstracker.common;

import android.app.Activity;
import android.database.Cursor;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

//create only one shared settings dictionary that can be accessed at many places
public class SharedSettings {
    /**
     * Created eagerly when the class loads, so getInstance normally returns this object without
     * taking its null branch.
     */
    private static SharedSettings sharedInstance = new SharedSettings();
    /**
     * Keys are the settings column names from DatabaseFields, and each value is that column's
     * text. A value may be null when the column holds NULL. updateSettings replaces the whole map
     * rather than editing it.
     */
    public HashMap <String,String> settingsDictionary;

    public SimpleDateFormat databaseDateFormatter;
    public SimpleDateFormat databaseDateAndTimeFormatter;
    public SimpleDateFormat displayDateFormatter;
    public SimpleDateFormat displayDateWithDayFormatter;
    public SimpleDateFormat onlyDayFormatter;
    public SimpleDateFormat timeFormatter12Hour;
    public SimpleDateFormat timeFormatter24Hour;

    public NumberFormat fractionalTimeFormatter;


    public  static SharedSettings getInstance(){
        if(sharedInstance == null){
            sharedInstance = new SharedSettings();
        }
        return sharedInstance;
    }

    private SharedSettings() {
        // The locale is read once, so a later change of device locale does not reach these
        // formatters.
        Locale locale = Locale.getDefault();
        this.databaseDateFormatter = new SimpleDateFormat(Constants.DATABASE_DATE_FORMAT, locale);
        this.databaseDateAndTimeFormatter = new SimpleDateFormat(Constants.DATABASE_DATE_AND_TIME_FORMAT, locale);
        this.displayDateFormatter = new SimpleDateFormat(Constants.DISPLAY_DATE_FORMAT, locale);
        this.displayDateWithDayFormatter = new SimpleDateFormat(Constants.DISPLAY_DATE_WITH_DAY_FORMAT, locale);
        this.onlyDayFormatter = new SimpleDateFormat(Constants.ONLY_DAY_FORMAT, locale);
        this.timeFormatter12Hour = new SimpleDateFormat(Constants.TIME_FORMAT_12_HOUR, locale);
        this.timeFormatter24Hour = new SimpleDateFormat(Constants.TIME_FORMAT_24_HOUR, locale);
        this.fractionalTimeFormatter= NumberFormat.getNumberInstance(Locale.getDefault());
        // Fixed at two decimals both ways, so 1.5 formats as 1.50 and 1.256 rounds to 1.26, with
        // separators taken from the default locale.
        this.fractionalTimeFormatter.setMinimumFractionDigits(2);
        this.fractionalTimeFormatter.setMaximumFractionDigits(2);
    }

    public HashMap <String,String> fetchSettings(){
        return settingsDictionary;
    }

    /**
     * The Activity serves only as the context for the database helper. A fresh map is filled and
     * assigned at the end, so readers of the field do not see a partly filled map.
     */
    public void updateSettings(Activity context){
        HashMap <String,String> settingsDictionary=new HashMap<String,String>();

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        String sql= "SELECT * FROM " +  DatabaseFields.TABLE_SETTINGS;
        Cursor cursor = dbHelper.database.rawQuery(sql,null);
        if (cursor!=null){
            try {
                // Every row writes the same keys, so with several rows the last row's values win;
                // an empty table yields an empty map.
                while (cursor.moveToNext()){
                    settingsDictionary.put(DatabaseFields.SETTINGS_COMMENT_CLOCK_OUT,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_COMMENT_CLOCK_OUT)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_COUNT_TIME_FOR,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_COUNT_TIME_FOR)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_CURRENCY_CODE,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_CURRENCY_CODE)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_CURRENCY_SYMBOL,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_CURRENCY_SYMBOL)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_ID,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_ID)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_ONE_JOB_TIME,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_ONE_JOB_TIME)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_REMINDER_DAYS,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_REMINDER_DAYS)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_REMINDER_TIME,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_REMINDER_TIME)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_TIME_FORMAT,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_TIME_FORMAT)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_WEEK_START_DAY,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_WEEK_START_DAY)));
                    settingsDictionary.put(DatabaseFields.SETTINGS_DATABASE_VERSION,cursor.getString(cursor.getColumnIndex(DatabaseFields.SETTINGS_DATABASE_VERSION)));
                }
            } finally {
                // Closed in finally, so the cursor is released even if a column lookup throws.
                cursor.close();
            }
            // Assigned only when the query returned a cursor; otherwise the previous map, or null
            // on first load, stays in place.
            this.settingsDictionary=settingsDictionary;
        }
    }
}
