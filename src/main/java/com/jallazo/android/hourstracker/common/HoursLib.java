package com.jallazo.android.hourstracker.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.Dashboard;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.Keys;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGNotificationPublisher;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.grandcentrix.tray.AppPreferences;

/**
 * Common class to perform all common operations of the library
 */
public class HoursLib {
    /**
     * Next request code for alarm PendingIntents, also put into each notification intent as its
     * id. It starts at 1. Each scheduling method writes it to the stored id list and then
     * increments it, and cancelAlarm sets it back to 1 after cancelling the stored ids. Because it
     * is static it lasts as long as the process. After a reset the same numbers are reused, and
     * with FLAG_UPDATE_CURRENT that replaces the extras of any PendingIntent still registered
     * under the same number.
     */
    private static int notificationCount = 1;

    // Function to fetch all the jobs details
    public static HashMap<String, String> fetchJobDetails(Context c, String job_id)
    {
        // Defaults are filled first so that every key is present in the result when job_id is null
        // or no row matches, and callers can read the map for a missing job without checking for
        // absent keys. The pay period anchor defaults to the previous Sunday as chosen by
        // DateLib.previousDate, where getDayNumberFromCalendarWeekDay turns Calendar.SUNDAY into
        // 0.
        String payPeriodDate = "";

        // default pay period start date to previous sunday
        Date previousSunday = DateLib.previousDate(new Date(),HoursLib.getDayNumberFromCalendarWeekDay(Calendar.SUNDAY), true);
        // removeTime is applied before formatting with databaseDateFormatter, the same formatter
        // that other methods here use to parse pay-period anchors back into Dates.
        previousSunday = DateLib.removeTime(previousSunday);
        payPeriodDate = SharedSettings.getInstance().databaseDateFormatter.format(previousSunday);


        // Default values are all strings: overtime rates of 1, zero overtime minutes and rounding
        // time, the constants for rounding none, double dipping off, weekly pay period and off
        // clock, and empty strings for title, rate, reminders, second pay date, tax and deduction.
        // Values read from the row below replace these.
        HashMap<String, String> jobDetails = new HashMap<String, String>();
        jobDetails.put(DatabaseFields.JOB_ID, job_id);
        jobDetails.put(DatabaseFields.JOB_TITLE, "");
        jobDetails.put(DatabaseFields.JOB_HOURLY_RATE, "");
        jobDetails.put(DatabaseFields.JOB_ROUNDING_TIME, "0");
        jobDetails.put(DatabaseFields.JOB_ROUNDING_MODE, Integer.toString(Constants.ROUNDING_MODE_NONE_VALUE));
        jobDetails.put(DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY, "");
        jobDetails.put(DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY, "");
        jobDetails.put(DatabaseFields.JOB_DAILY_OT1_RATE, "1");
        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT1_RATE, "1");
        jobDetails.put(DatabaseFields.JOB_DAILY_OT1_MINUTES, "0");
        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT1_MINUTES, "0");
        jobDetails.put(DatabaseFields.JOB_DAILY_OT2_RATE, "1");
        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT2_RATE, "1");
        jobDetails.put(DatabaseFields.JOB_DAILY_OT2_MINUTES, "0");
        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT2_MINUTES, "0");
        jobDetails.put(DatabaseFields.JOB_DOUBLE_DIPPING_OT, Integer.toString(Constants.DOUBLE_DIPPING_OFF_VALUE));
        jobDetails.put(DatabaseFields.JOB_PAY_PERIOD, Integer.toString( Constants.PAY_PERIOD_WEEKLY_VALUE));
        jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_1, payPeriodDate);
        jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_2, "");
        jobDetails.put(DatabaseFields.JOB_TAX_RATE, "");
        jobDetails.put(DatabaseFields.JOB_FLAT_DEDUCTION, "");
        jobDetails.put(DatabaseFields.JOB_STATUS, Integer.toString(Constants.JOB_STATUS_OFF_CLOCK));

        // A null id skips the query entirely, so a caller preparing a new job gets only the
        // defaults above.
        if(job_id != null)
        {
            ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(c, Constants.DATABASE_NAME);
            // The id is bound as a parameter instead of being concatenated into the SQL. If no row
            // matches, the loop never runs and the defaults stand. If several rows matched, each
            // would overwrite the previous one and the last row would win.
            Cursor cur = dbHelper.database.rawQuery("SELECT * FROM "+DatabaseFields.TABLE_JOBS+" WHERE "+DatabaseFields.JOB_ID+"=?", new String[]{job_id});
            if(cur != null)
            {
                try{
                    while(cur.moveToNext())
                    {
                        // Cursor.getString returns null for a NULL column, so any value copied
                        // here can replace a default with null. Callers such as
                        // updateTimeEntryForJobID null-check the strings they parse.
                        String jobTitle = cur.getString(cur.getColumnIndex(DatabaseFields.JOB_TITLE));
                        jobDetails.put(DatabaseFields.JOB_TITLE, jobTitle);

                        String hourly_rate = cur.getString(cur.getColumnIndex(DatabaseFields.JOB_HOURLY_RATE));

                        // new BigDecimal needs a numeric string. A NULL column makes it throw
                        // NullPointerException and an empty or non-numeric one makes it throw
                        // NumberFormatException; either leaves the loop, closes the cursor in the
                        // finally block and propagates to the caller. Otherwise the rate is set to
                        // two places with half-up rounding, so "12.345" becomes "12.35" and "15"
                        // becomes "15.00".
                        BigDecimal hRate = new BigDecimal(hourly_rate);
                        hRate = hRate.setScale(2, BigDecimal.ROUND_HALF_UP);
                        hourly_rate = hRate.toString();
                        jobDetails.put(DatabaseFields.JOB_HOURLY_RATE, hourly_rate);

                        jobDetails.put(DatabaseFields.JOB_ROUNDING_TIME, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_ROUNDING_TIME)));
                        jobDetails.put(DatabaseFields.JOB_ROUNDING_MODE, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_ROUNDING_MODE)));
                        jobDetails.put(DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY)));
                        jobDetails.put(DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY)));
                        jobDetails.put(DatabaseFields.JOB_DAILY_OT1_RATE, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_DAILY_OT1_RATE)));
                        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT1_RATE, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_WEEKLY_OT1_RATE)));
                        jobDetails.put(DatabaseFields.JOB_DAILY_OT1_MINUTES, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_DAILY_OT1_MINUTES)));
                        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT1_MINUTES, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_WEEKLY_OT1_MINUTES)));
                        jobDetails.put(DatabaseFields.JOB_DAILY_OT2_RATE, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_DAILY_OT2_RATE)));
                        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT2_RATE, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_WEEKLY_OT2_RATE)));
                        jobDetails.put(DatabaseFields.JOB_DAILY_OT2_MINUTES, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_DAILY_OT2_MINUTES)));
                        jobDetails.put(DatabaseFields.JOB_WEEKLY_OT2_MINUTES, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_WEEKLY_OT2_MINUTES)));
                        jobDetails.put(DatabaseFields.JOB_DOUBLE_DIPPING_OT, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_DOUBLE_DIPPING_OT)));
                        jobDetails.put(DatabaseFields.JOB_PAY_PERIOD, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD)));
                        jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_1, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_1)));
                        jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_2, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_2)));
                        jobDetails.put(DatabaseFields.JOB_TAX_RATE, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_TAX_RATE)));

                        // The flat deduction goes through the same two-place, half-up
                        // normalisation as the hourly rate, so "7.5" is returned as "7.50". The
                        // same rule holds here: a NULL or empty column makes the BigDecimal
                        // constructor throw out of this method.
                        String flat_deductions = cur.getString(cur.getColumnIndex(DatabaseFields.JOB_FLAT_DEDUCTION));
                        BigDecimal deductions = new BigDecimal(flat_deductions);
                        deductions = deductions.setScale(2, BigDecimal.ROUND_HALF_UP);
                        flat_deductions = deductions.toString();
                        jobDetails.put(DatabaseFields.JOB_FLAT_DEDUCTION, flat_deductions);

                        jobDetails.put(DatabaseFields.JOB_STATUS, cur.getString(cur.getColumnIndex(DatabaseFields.JOB_STATUS)));
                    }
                }
                finally {
                    // Closing in finally releases the cursor even when one of the BigDecimal
                    // conversions throws.
                    cur.close();
                }
            }
        }
        return jobDetails;
    }

    // Fetch formalize time from hour and minutes
    public static String fetchFormattedTimeFromHourAndMinutes(int hour, int minutes)
    {
        // Builds "<hour> hour" and switches to the plural only above 1, so 0 and 1 both read
        // "hour". Minutes are appended only when non-zero, in the singular for exactly 1.
        // Examples: (2, 30) gives "2 hours 30 minutes", (1, 1) gives "1 hour 1 minute" and (0, 0)
        // gives "0 hour".
        String time = hour + " hour";
        if(hour > 1)
        {
            time = hour + " hours";
        }
        if(minutes > 1)
        {
            time = time +" "+ minutes +" minutes";
        }
        else
        {
            if(minutes != 0)
                time = time+" "+ minutes +" minute";
        }
        return time;
    }

    // Fetch formalized time from minutes
    public static String fetchFormattedTimeFromMinutes(int totalMinutes)
    {
        // Element 0 of the DateLib result is used as the hours and element 1 as the minutes. The
        // wording rules are those of fetchFormattedTimeFromHourAndMinutes.
        int hoursAndMinutes [] = DateLib.fetchHoursAndMinutesFromMinutes(totalMinutes);
        return HoursLib.fetchFormattedTimeFromHourAndMinutes(hoursAndMinutes[0], hoursAndMinutes[1]);
    }

    // Returns the array of formatted hours
    public static String[] fetchHoursArray(int maxHours) {
        // Index i holds the label for i hours, so a picker position maps straight to an hour
        // count. Labels run from 0 to maxHours - 1, and 0 and 1 are singular. A maxHours of 0
        // gives an empty array, and a negative value throws NegativeArraySizeException.
        String[] hoursArr = new String[maxHours];
        for(int i=0; i<maxHours; i++)
        {
            if(i <= 1)
            {
                hoursArr[i] = i + " hour";
            }
            else
            {
                hoursArr[i] = i + " hours";
            }
        }
        return hoursArr;
    }

    // Returns the array of formatted minutes
    public static String[] fetchMinutesArray() {

        // Sixty labels, where index i is the label for i minutes from 0 to 59, with 0 and 1
        // singular. A selected position is therefore the minute value itself.
        String[] minutesArr = new String[60];
        for(int i=0; i<60; i++)
        {
            if(i<=1)
            {
                minutesArr[i] = i + " minute";
            }
            else
            {
                minutesArr[i] = i + " minutes";
            }
        }
        return minutesArr;
    }

    // Returns the array of weekdays
    public static String[] fetchWeekDayOptions() {
        // Sunday is at index 0 and Saturday at 6. This is the numbering
        // getDayNumberFromCalendarWeekDay produces from Calendar constants, so an index here and a
        // converted day number name the same weekday.
        String[] weekDays = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday",
                "Thursday", "Friday", "Saturday"};
        return weekDays;
    }

    // Returns the total break time for entry id
    public static int fetchTotalBreakDurationForEntry(String selected_entry_id, Activity context) {
        // Sums the minutes of every break row belonging to the entry. A break whose end text is
        // NULL or empty is treated as still running and is measured up to the current time. A
        // break whose start or end fails to parse is logged and left out, while the other breaks
        // still count. An entry with no breaks gives 0.
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        Date currentDate = new Date();
        // The current time is taken once, with seconds zeroed, so every open break is measured to
        // the same minute. Example: an open break that started at 12:00, with a current time of
        // 12:17:45, is measured against 12:17, which gives 17 minutes.
        currentDate = DateLib.zeroSeconds(currentDate);// Ignore seconds

        int totalBreakDuration = 0;
        Cursor breaksCur = dbHelper.database.rawQuery("SELECT * FROM "+DatabaseFields.TABLE_BREAKS+" WHERE "+DatabaseFields.BREAK_ENTRY_ID+"=?", new String[]{selected_entry_id});
        if(breaksCur != null)
        {
            try{
                while(breaksCur.moveToNext())
                {
                    String breakCheckinTime = breaksCur.getString(breaksCur.getColumnIndex(DatabaseFields.BREAK_START_TIME));
                    String breakCheckoutTime = breaksCur.getString(breaksCur.getColumnIndex(DatabaseFields.BREAK_END_TIME));
                    try{
                        Date bStartDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakCheckinTime);
                        Date bEndDate = currentDate;
                        if(breakCheckoutTime != null && breakCheckoutTime.length() > 0)
                        {
                            bEndDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(breakCheckoutTime);
                        }

                        // The end date is passed first and the start date second, the same
                        // argument order used for clock-out and clock-in elsewhere in this class.
                        int breakDuration = DateLib.minutesInBetweenDate(bEndDate, bStartDate, false);
                        totalBreakDuration = totalBreakDuration+breakDuration;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            finally {
                breaksCur.close();
            }
        }
        return totalBreakDuration;
    }

    // Returns the elapsed time string from total elapsed minutes
    public static String formatMinutesToString(int totalMinutes) {

        // Reads the elapsed-time setting on every call, so a change in SharedSettings takes effect
        // on the next format. When the setting is missing the result is an empty string, and a
        // non-numeric setting makes Integer.parseInt throw.
        String elapsed_time_format = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT);
        if(elapsed_time_format != null)
        {
            int elapsed_time_format_int = Integer.parseInt(elapsed_time_format);

            // Zero and negative totals both give the formatted zero of the chosen style: "0h" for
            // fractional hours and "00:00" for every other style. Negative minutes therefore never
            // reach the formatters below.
            if(totalMinutes <= 0)
            {
                // If the minutes <= 0. Return formatted zero
                if(elapsed_time_format_int == Constants.ELAPSED_TIME_FORMAT_FRACTIONAL_HOURS)
                {
                    // Return fractional zero
                    return "0h";
                }
                else
                {
                    return "00:00";
                }
            }
            else
            {
                // If the minutes > 0
                if(elapsed_time_format_int == Constants.ELAPSED_TIME_FORMAT_FRACTIONAL_HOURS)
                {
                    // Return fractional time.
                    double fractionalHoursD = totalMinutes / 60.0;
                    // Fractional hours are the minutes divided by 60.0, so 90 minutes is 1.5 and
                    // 20 minutes is 0.333.... The shared fractionalTimeFormatter decides how many
                    // digits appear before "h" is appended.
                    String fractionalHours = SharedSettings.getInstance().fractionalTimeFormatter.format(fractionalHoursD);
                    return fractionalHours + "h";

                }
                else {
                    // Return normal time

                    int[] hoursAndMinutes =  DateLib.fetchHoursAndMinutesFromMinutes(totalMinutes);
                    int hours = hoursAndMinutes[0];
                    int minutes = hoursAndMinutes[1];
                    // Each part is zero-padded to two digits, so 125 minutes split into 2 and 5
                    // becomes "02:05". %02d sets a minimum width and does not cut longer values,
                    // so 6000 minutes gives "100:00". Locale.getDefault controls the digits used.
                    return String.format(Locale.getDefault(),"%02d:%02d", hours, minutes);
                }
            }

        }
        return "";
    }

    // Returns the elapsed time string from the given min string
    public static String formatStringMinutesToString(String totalMinutes)
    {
        int totalMinutesInt = 0;
        // A null string counts as zero minutes and so yields the formatted zero. A non-numeric
        // string makes Integer.parseInt throw NumberFormatException.
        if (totalMinutes != null) {
            totalMinutesInt = Integer.parseInt(totalMinutes);
        }
        return formatMinutesToString(totalMinutesInt);
    }

    // Returns the date formatter for date time picker
    public static SimpleDateFormat fetchDateFormatterForDateTimePicker()
    {
        // Returns a new SimpleDateFormat on each call, so a caller may keep or change it without
        // affecting others. The 12-hour pattern with an AM/PM marker is the default. It is kept
        // when the time-format setting is missing or holds any other value, and only
        // TIME_FORMAT_24_HOURS switches to the HH:mm pattern.
        Locale locale = Locale.getDefault();
        String dateTimeFormat = "E MMM d, yy h:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, locale);

        String time_format = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_TIME_FORMAT);
        if(time_format != null)
        {
            int time_format_int = Integer.parseInt(time_format);
            if(time_format_int == Constants.TIME_FORMAT_24_HOURS)
            {
                dateTimeFormat = "E MMM d, yy HH:mm";
                sdf.applyPattern(dateTimeFormat);
            }
        }
        return sdf;
    }

    // Update time entry for job id
    public static void updateTimeEntryForJobID(Context context, String job_id) {

        // Recomputes the stored date and duration of every completed entry of one job from its
        // clock-in and clock-out text, using the job's current rounding settings and the
        // count-time-for setting. Running entries are not selected and keep their values. Break
        // minutes are taken from the ENTRY_BREAK_DURATION column as stored; they are not summed
        // again from the breaks table.
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        HashMap<String, String> jobDetails = HoursLib.fetchJobDetails(context, job_id);
        // Get rounding mode and rounding time
        int rounding_mode = Constants.ROUNDING_MODE_NONE_VALUE;
        // fetchJobDetails fills in defaults, but a NULL column can still arrive as null, so each
        // parse is guarded. A present but non-numeric string would throw before any entry is
        // touched.
        String rounding_mode_str = jobDetails.get(DatabaseFields.JOB_ROUNDING_MODE);
        if(rounding_mode_str != null)
        {
            rounding_mode = Integer.parseInt(rounding_mode_str);
        }
        String rounding_time_str = jobDetails.get(DatabaseFields.JOB_ROUNDING_TIME);
        int rounding_time = 0;
        if(rounding_time_str != null)
        {
            rounding_time = Integer.parseInt(rounding_time_str);
        }

        // Get the user preference to count time from appropriate day
        String count_time_for_str = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_COUNT_TIME_FOR);
        // When the setting is absent, MIDNIGHT_VALUE_DAY_CLOCK_IN is used. The value goes to
        // CalcLib.fetchEntryDate, which picks the entry's date from the clock-in and clock-out
        // times.
        int count_time_for_int = Constants.MIDNIGHT_VALUE_DAY_CLOCK_IN;
        if(count_time_for_str != null)
        {
            count_time_for_int = Integer.parseInt(count_time_for_str);
        }

        // Now calculate all the entries
        String jobEntriesSQL = "SELECT "+DatabaseFields.ENTRY_ID+", "+DatabaseFields.ENTRY_CLOCK_IN+", "+DatabaseFields.ENTRY_CLOCK_OUT
                +", "+DatabaseFields.ENTRY_BREAK_DURATION+" FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_JOB_ID+"=? AND "
                +DatabaseFields.ENTRY_STATUS+"=?";

        // Only rows whose status equals ENTRY_STATUS_COMPLETE are read. An entry without a
        // clock-out fails to parse and is skipped by the catch below.
        Cursor entriesCur = dbHelper.database.rawQuery(jobEntriesSQL, new String[]{job_id, Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
        if(entriesCur != null)
        {
            try{
                while(entriesCur.moveToNext())
                {
                    String entry_id = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_ID));
                    String clock_in = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                    String clock_out = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_CLOCK_OUT));

                    try{
                        // Parse the date from time format
                        Date clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clock_in);
                        Date clockOutDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(clock_out);

                        // Calculate total elapsed time
                        int dailyMin = DateLib.minutesInBetweenDate(clockOutDate, clockInDate, false);
                        // Subtract all the breaks duration from total daily time
                        int total_break_duration = entriesCur.getInt(entriesCur.getColumnIndex(DatabaseFields.ENTRY_BREAK_DURATION));
                        Date entry_date = CalcLib.fetchEntryDate(clockInDate, clockOutDate, count_time_for_int);
                        // The date is stored in databaseDateFormatter form, the text that the day,
                        // week, month and pay-period queries compare and group on. It is derived
                        // from the raw clock times before CalcLib.fetchEntryDuration turns elapsed
                        // minutes, stored break minutes and the rounding settings into the
                        // duration written back.
                        String entryDate = SharedSettings.getInstance().databaseDateFormatter.format(entry_date);
                        dailyMin = CalcLib.fetchEntryDuration(dailyMin,total_break_duration, rounding_mode, rounding_time);

                        // Prepare update query
                        String updateEntrySQL = "UPDATE "+DatabaseFields.TABLE_ENTRIES +" SET "+DatabaseFields.ENTRY_DATE+"=?, "+
                                DatabaseFields.ENTRY_DURATION+"=? WHERE "+DatabaseFields.ENTRY_ID+"=?";

                        // Execute the query to update entry
                        dbHelper.database.execSQL(updateEntrySQL, new String[]{entryDate, Integer.toString(dailyMin), entry_id});
                    }
                    catch (Exception e)
                    {
                        // A parse or calculation failure for one entry is logged and the loop
                        // continues, so the other entries are still updated. The failing entry
                        // keeps its previous date and duration.
                        e.printStackTrace();
                    }
                }
            }
            finally {
                // The UPDATE statements run while this cursor is still open over the same table.
                // The cursor is closed only after every row has been processed, or when something
                // throws out of the loop.
                entriesCur.close();
            }
        }
    }

    // Function to delete a job with complete hierarchy
    public static void deleteJobWithID(Context context, String job_id) {
        // Delete all the breaks which are entry breaks
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);


        // Removes a job and everything attached to it. Breaks and comments are found by joining
        // through entries to the job, so they must be deleted before the entries: once the entry
        // rows are gone the joins match nothing and those rows would remain. Each statement runs
        // on its own; this method opens no transaction.
        String selectBreaksSQL = "SELECT "+DatabaseFields.BREAK_ID+" FROM "+DatabaseFields.TABLE_BREAKS+" b "
                +"inner join "+DatabaseFields.TABLE_ENTRIES+" e on b."+DatabaseFields.BREAK_ENTRY_ID+" = e."+DatabaseFields.ENTRY_ID+" "
                +"inner join "+DatabaseFields.TABLE_JOBS+" j on j."+DatabaseFields.JOB_ID+" = e."+DatabaseFields.ENTRY_JOB_ID+" "
                +"WHERE j."+DatabaseFields.JOB_ID+"=?";
        Cursor cursor = dbHelper.database.rawQuery(selectBreaksSQL, new String[]{job_id});
        if(cursor != null)
        {
            try{
                while(cursor.moveToNext())
                {
                    String delete_break_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.BREAK_ID));

                    String deleteBreakSQL = "DELETE FROM "+DatabaseFields.TABLE_BREAKS +" WHERE "+DatabaseFields.BREAK_ID+"=?";

                    // Breaks are deleted one id at a time while the join cursor is still being
                    // read.
                    dbHelper.database.execSQL(deleteBreakSQL, new String[]{delete_break_id});
                }
            }
            finally {
                cursor.close();
            }
        }
        // This uses the same join as for breaks, through entries to the job, so comments on any
        // entry of the job are collected before the entries are removed.
        String selectCommentsSQL = "SELECT "+DatabaseFields.COMMENT_ID+" FROM "+DatabaseFields.TABLE_COMMENTS+" c "
                +"inner join "+DatabaseFields.TABLE_ENTRIES+" e on c."+DatabaseFields.COMMENT_ENTRY_ID+" = e."+DatabaseFields.ENTRY_ID+" "
                +"inner join "+DatabaseFields.TABLE_JOBS+" j on j."+DatabaseFields.JOB_ID+" = e."+DatabaseFields.ENTRY_JOB_ID+" "
                +"WHERE j."+DatabaseFields.JOB_ID+"=?";

        Cursor commentCursor = dbHelper.database.rawQuery(selectCommentsSQL, new String[]{job_id});
        if(commentCursor != null)
        {
            try{
                while(commentCursor.moveToNext())
                {
                    String deleteCommentID = commentCursor.getString(commentCursor.getColumnIndex(DatabaseFields.COMMENT_ID));
                    String deleteCommentSQL = "DELETE FROM "+DatabaseFields.TABLE_COMMENTS +" WHERE "+DatabaseFields.COMMENT_ID+"=?";
                    dbHelper.database.execSQL(deleteCommentSQL, new String[]{deleteCommentID});
                }
            }
            finally {
                commentCursor.close();
            }
        }

        // Delete all the entries
        String deleteEntrySQL = "DELETE FROM "+DatabaseFields.TABLE_ENTRIES +" WHERE "+DatabaseFields.ENTRY_JOB_ID+"=?";
        // Every entry of the job is deleted whatever its status, including an entry still running.
        dbHelper.database.execSQL(deleteEntrySQL, new String[]{job_id});

        // Delete the responsible job
        String deleteJobsSQL = "DELETE FROM "+DatabaseFields.TABLE_JOBS +" WHERE "+DatabaseFields.JOB_ID+"=?";
        // The job row itself is removed with DELETE. It is not marked with JOB_STATUS_DELETED, the
        // status that other queries in this class filter out.
        dbHelper.database.execSQL(deleteJobsSQL, new String[]{job_id});
    }

    // Function to update all the jobs with current changes in settings
    public static void updateAllJobs(Context context) {
        // A null context returns without doing anything. Otherwise every job row is processed,
        // whatever its status.
        if(context == null)
        {
            return;
        }
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        String fetchJobsSQL = "SELECT "+DatabaseFields.JOB_ID+" FROM "+DatabaseFields.TABLE_JOBS;

        // Select all the ids of the jobs
        Cursor jobsCursor = dbHelper.database.rawQuery(fetchJobsSQL, new String[0]);
        if(jobsCursor != null)
        {
            try{
                while(jobsCursor.moveToNext())
                {
                    String job_id = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_ID));
                    // The order matters. updateTimeEntryForJobID rewrites the entry dates and
                    // durations first, so CalcLib.updateAllEntriesOfJob then sees the values just
                    // written for this job.
                    updateTimeEntryForJobID(context, job_id);
                    CalcLib.updateAllEntriesOfJob(context, job_id);
                }
            }
            finally {
                jobsCursor.close();
            }
        }
    }


    // Set the clock status of a job and refresh the home tab badge
    public static void putJobOnorOffClock(Activity activity, String job_id, int newStatus)
    {

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        String updateJobSQL = "UPDATE "+DatabaseFields.TABLE_JOBS +" SET "+DatabaseFields.JOB_STATUS+"=? WHERE "+DatabaseFields.JOB_ID+"=?";
        // The status is written before the badge is refreshed, because applyBadgeNumberForHomeTab
        // counts on-clock jobs from the table and would otherwise show the old count.
        dbHelper.database.execSQL(updateJobSQL, new String[]{Integer.toString(newStatus), job_id});
        HoursLib.applyBadgeNumberForHomeTab(activity);
    }

    // Fetch All the jobs which are on-clock and apply the same number to the home tab
    // label of the bottom navigation
    public static void applyBadgeNumberForHomeTab(Activity activity) {

        // Counts jobs whose status equals JOB_STATUS_ON_CLOCK. The aggregate returns one row, so
        // the loop reads it once. A count of zero becomes an empty label rather than "0". The
        // activity is cast to Dashboard, so a caller must pass a Dashboard or the cast throws
        // ClassCastException.
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        String countSQL = "SELECT count("+DatabaseFields.JOB_ID+") as cnt FROM "+DatabaseFields.TABLE_JOBS+" WHERE "+DatabaseFields.JOB_STATUS+"=?";

        Cursor cursor = dbHelper.database.rawQuery(countSQL, new String[]{Integer.toString(Constants.JOB_STATUS_ON_CLOCK )});
        int totalCount = 0;
        if(cursor != null)
        {
            try{
                while(cursor.moveToNext())
                {
                    totalCount = cursor.getInt(cursor.getColumnIndex("cnt"));
                }
            }
            finally {
                cursor.close();
            }
        }
        String label = "";
        if(totalCount > 0)
        {
            label = Integer.toString(totalCount);
        }
        ((Dashboard)activity).applyBadge(label);

    }

    // Fetch all entries grouped as per the entry list mode
    public static ArrayList<HashMap<String, Object>> fetchEntriesForMode(int entry_list_mode, Activity activity)
    {
        // Dispatches on the list mode. A mode that matches none of the four constants returns the
        // empty list created here. Each builder returns the flattened form from
        // serializeEntryData: a stats row for each section, followed by that section's job rows.
        ArrayList<HashMap<String, Object>> entriesList = new ArrayList<>();

        if (entry_list_mode == Constants.ENTRY_LIST_MODE_DAYS) {
            entriesList = HoursLib.fetchEntriesDayWise(activity);
        }
        else if (entry_list_mode == Constants.ENTRY_LIST_MODE_WEEKS) {
            entriesList = HoursLib.fetchEntriesWeekWise(activity);
        }
        else if (entry_list_mode == Constants.ENTRY_LIST_MODE_MONTHS) {
            entriesList = HoursLib.fetchEntriesMonthWise(activity);
        }
        else if (entry_list_mode == Constants.ENTRY_LIST_MODE_JOBS) {
            entriesList = HoursLib.fetchEntriesJobWise(activity);
        }
        return entriesList;

    }

    // Fetch all entries from database and display date wise
    private static ArrayList<HashMap<String, Object>> fetchEntriesDayWise(Activity activity)
    {
        // Builds one section per entry date, with one row per job worked that day. The query
        // groups completed entries by date and job and sums duration, total, overtime and straight
        // amounts, newest dates first. Each cursor row is therefore one job's totals on one day.
        ArrayList<HashMap<String, Object>> entriesArray = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> dateArray = new ArrayList<>();

        // Titles come from a map that leaves out jobs with JOB_STATUS_DELETED, so a row for such a
        // job gets a null title.
        HashMap<String, String> jobDictionary = HoursLib.fetchAllJobTitles(activity);

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        String fetchEntriesSQL = "SELECT "+DatabaseFields.ENTRY_JOB_ID+","+DatabaseFields.ENTRY_DATE+", SUM("+DatabaseFields.ENTRY_DURATION+") as duration, SUM("+DatabaseFields.ENTRY_TOTAL_EARNING
                +") as earning, SUM("+DatabaseFields.ENTRY_OVERTIME+") as otduration, SUM("+DatabaseFields.ENTRY_OVERTIME_EARNING +") as otearning, SUM("+DatabaseFields.ENTRY_STRAIGHT_TIME+") as straightduration, SUM("+DatabaseFields.ENTRY_STRAIGHT_EARNING
                +") as straightearning FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"=? GROUP BY "+DatabaseFields.ENTRY_DATE+","+DatabaseFields.ENTRY_JOB_ID
                +" ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

        Cursor cursor = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {

                    String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_JOB_ID));
                    String job_title = jobDictionary.get(job_id);
                    String date = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DATE));
                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String straight_duration = cursor.getString(cursor.getColumnIndex("straightduration"));
                    String ot_duration = cursor.getString(cursor.getColumnIndex("otduration"));
                    String total_earning = cursor.getString(cursor.getColumnIndex("earning"));
                    String straight_earning = cursor.getString(cursor.getColumnIndex("straightearning"));
                    String ot_earning = cursor.getString(cursor.getColumnIndex("otearning"));

                    HashMap<String, String> jobDetails = new HashMap<>();
                    jobDetails.put(DatabaseFields.ENTRY_JOB_ID, job_id);
                    jobDetails.put(DatabaseFields.JOB_TITLE, job_title);
                    jobDetails.put(DatabaseFields.ENTRY_DURATION, duration);
                    jobDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, total_earning);
                    jobDetails.put(DatabaseFields.ENTRY_OVERTIME, ot_duration);
                    jobDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING, ot_earning);
                    jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME, straight_duration);
                    jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, straight_earning);

                    // dateArray holds the dates in the same order as entriesArray, so a date's
                    // index in one is its section's index in the other. Example: rows (D2, job A),
                    // (D2, job B), (D1, job A) give two sections, D2 with rows for A and B, then
                    // D1 with a row for A.
                    if (dateArray.contains(date)) {
                        int index = dateArray.indexOf(date);
                        HashMap<String, Object> existingDateHashMap = entriesArray.get(index);
                        ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingDateHashMap.get(DatabaseFields.TABLE_ENTRIES);
                        if (existingEntriesArray != null) {
                            existingEntriesArray.add(jobDetails);
                        }
                        existingDateHashMap.put(DatabaseFields.TABLE_ENTRIES, existingEntriesArray);
                        entriesArray.set(index, existingDateHashMap);
                    }
                    else {
                        dateArray.add(date);
                        HashMap<String, Object> dateHashMap = new HashMap<>();
                        ArrayList<HashMap<String, String>> addingEntriesArray = new ArrayList<>();
                        addingEntriesArray.add(jobDetails);
                        dateHashMap.put(DatabaseFields.TABLE_ENTRIES, addingEntriesArray);
                        // The section keeps its date string under ENTRY_DATE. serializeEntryData
                        // copies it into the stats row and into each entry row as
                        // KEY_DATE_FOR_SECTION.
                        dateHashMap.put(DatabaseFields.ENTRY_DATE, date);
                        entriesArray.add(dateHashMap);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        // Day sections are summed and flattened before being returned, so callers receive the list
        // with stats rows interleaved.
        return HoursLib.processDataArrayToCalculateSum(entriesArray);
    }

    // Fetch all entries from database and display week wise
    private static ArrayList<HashMap<String, Object>> fetchEntriesWeekWise(Activity activity) {
        // Builds one section per week that has completed entries, newest week first. Each distinct
        // entry date is moved back to its week start and duplicate week starts are dropped.
        // fetchDataBetweenDates then sums each job over the seven days starting at each week
        // start.
        ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();

        String weekStartDayStr = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_WEEK_START_DAY);
        // The setting is read as a Calendar weekday constant, Sunday by default. weekStartDay - 1
        // below converts it to the 0 to 6 numbering passed to DateLib.previousDate. Example:
        // Calendar.MONDAY, which is 2, becomes 1, the same value getDayNumberFromCalendarWeekDay
        // gives for Monday.
        int weekStartDay = Calendar.SUNDAY;
        if(weekStartDayStr != null)
        {
            weekStartDay = Integer.parseInt(weekStartDayStr);
        }
        HashMap<String, String> jobDictionary = HoursLib.fetchAllJobTitles(activity);

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        ArrayList<Date> weekDatesArray = new ArrayList<>();
        // Select all dates from entries
        String fetchEntriesSQL = "SELECT distinct("+DatabaseFields.ENTRY_DATE+") as entryDate FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"="
                +"?ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

        Cursor cursor = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {

                    String entry_date = cursor.getString(cursor.getColumnIndex("entryDate"));

                    Date entryDate = null;
                    try{
                        entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(entry_date);
                        entryDate = DateLib.previousDate(entryDate, weekStartDay-1, true);
                        // ArrayList.contains uses Date.equals, which is exact to the millisecond,
                        // so two entry dates share a week only when DateLib.previousDate returns
                        // identical instants for them. Entry dates arrive newest first, so week
                        // starts are kept in newest-first order.
                        if(!weekDatesArray.contains(entryDate))
                        {
                            weekDatesArray.add(entryDate);
                        }
                    }
                    catch (Exception e){
                        // A date that fails to parse is logged and contributes no week.
                        e.printStackTrace();
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        // Now process data between week dates array
        for(int i=0; i<weekDatesArray.size();i++)
        {
            Date weekStartDate = weekDatesArray.get(i);
            // The end is six days after the start, giving an inclusive seven-day range. Both ends
            // are formatted with databaseDateFormatter and compared as text by the >= and <= in
            // the SQL, so the range selects the right rows only if that format sorts in date
            // order.
            Date weekEndDate = DateLib.addDaysToDate(weekStartDate,6);
            String startDate = SharedSettings.getInstance().databaseDateFormatter.format(weekStartDate);
            String endDate = SharedSettings.getInstance().databaseDateFormatter.format(weekEndDate);

            // dataArray is passed in and returned. Each call appends at most one section, and a
            // week whose query returns no rows adds none.
            dataArray = fetchDataBetweenDates(activity, dataArray, jobDictionary, startDate , endDate);
        }
        return HoursLib.processDataArrayToCalculateSum(dataArray);
    }

    // Fetch all entries from database and display month wise, keyed by month end dates
    private static ArrayList<HashMap<String, Object>> fetchEntriesMonthWise(Activity activity)
    {

        // Builds one section per calendar month that has completed entries, newest first. Each
        // distinct entry date is reduced to the last day of its month, and that month-end date
        // identifies the month.
        ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();

        HashMap<String, String> jobDictionary = HoursLib.fetchAllJobTitles(activity);

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        ArrayList<Date> monthDatesArray = new ArrayList<>();
        // Select all dates from entries
        String fetchEntriesSQL = "SELECT distinct("+DatabaseFields.ENTRY_DATE+") as entryDate FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"=?"
                +" ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

        Cursor cursor = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {

                    String entry_date = cursor.getString(cursor.getColumnIndex("entryDate"));
                    Date entryDate = null;
                    try{
                        entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(entry_date);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(entryDate);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        // Moves to the first day of the following month and steps back a day.
                        // Example: an entry on day 10 of a 30-day month goes to day 10 of the next
                        // month, then to day 1 of it, then back to day 30 of the entry's month.
                        // The time fields were zeroed first, so every entry of one month yields
                        // the same instant and the contains check below merges them.
                        cal.add(Calendar.MONTH, 1); // add a month to the current month
                        cal.set(Calendar.DAY_OF_MONTH, 1);// set the date as 1st
                        cal.add(Calendar.DATE, -1);// subtract one day from that date; last day of the month
                        Date monthEndDate = cal.getTime();

                        if(!monthDatesArray.contains(monthEndDate))
                        {
                            monthDatesArray.add(monthEndDate);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        // Now process data between month dates array
        for(int i=0; i<monthDatesArray.size();i++)
        {
            Date monthEndDate = monthDatesArray.get(i);

            Calendar cal = Calendar.getInstance();
            cal.setTime(monthEndDate);
            // The start is day 1 of the same month with the zeroed time kept, so the range passed
            // on covers the whole month inclusively.
            cal.set(Calendar.DAY_OF_MONTH, 1);// set the date as 1st
            Date monthStartDate = cal.getTime();

            String startDate = SharedSettings.getInstance().databaseDateFormatter.format(monthStartDate);
            String endDate = SharedSettings.getInstance().databaseDateFormatter.format(monthEndDate);

            Log.d(Constants.LOG_TAG,"startDateString: "+startDate);
            Log.d(Constants.LOG_TAG,"endDateString: "+endDate);
            dataArray = fetchDataBetweenDates(activity, dataArray,jobDictionary, startDate , endDate);
        }
        // Month sections go through the same summing and flattening as the other modes.
        return HoursLib.processDataArrayToCalculateSum(dataArray);
    }

    // Fetch All dates based on jobWise for the job wise display of entries
    private static ArrayList<HashMap<String, Object>> fetchEntriesJobWise(Activity activity) {

        // Builds job-level totals. The query groups every completed entry by job alone, so each
        // cursor row holds one job's summed minutes and earnings across all dates.
        ArrayList<HashMap<String, Object>> entriesArray = new ArrayList<>();

        HashMap<String, String> jobDictionary = HoursLib.fetchAllJobTitles(activity);

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        ArrayList<String> sectionJobIds = new ArrayList<>();
        String fetchEntriesSQL = "SELECT "+DatabaseFields.ENTRY_JOB_ID+","+DatabaseFields.ENTRY_DATE+", SUM("+DatabaseFields.ENTRY_DURATION+") as duration, SUM("+DatabaseFields.ENTRY_TOTAL_EARNING
                +") as earning, SUM("+DatabaseFields.ENTRY_OVERTIME+") as otduration, SUM("+DatabaseFields.ENTRY_OVERTIME_EARNING +") as otearning, SUM("+DatabaseFields.ENTRY_STRAIGHT_TIME
                +") as straightduration, SUM("+DatabaseFields.ENTRY_STRAIGHT_EARNING
                +") as straightearning FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"=? GROUP BY "+DatabaseFields.ENTRY_JOB_ID
                +" ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

        Cursor cursor = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {

                    String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_JOB_ID));
                    // Titles are looked up in the same map as the other modes, which leaves out
                    // jobs with JOB_STATUS_DELETED.
                    String job_title = jobDictionary.get(job_id);

                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String straight_duration = cursor.getString(cursor.getColumnIndex("straightduration"));
                    String ot_duration = cursor.getString(cursor.getColumnIndex("otduration"));
                    String total_earning = cursor.getString(cursor.getColumnIndex("earning"));
                    String straight_earning = cursor.getString(cursor.getColumnIndex("straightearning"));
                    String ot_earning = cursor.getString(cursor.getColumnIndex("otearning"));

                    HashMap<String, String> jobDetails = new HashMap<String, String>();
                    jobDetails.put(DatabaseFields.ENTRY_JOB_ID, job_id);
                    jobDetails.put(DatabaseFields.JOB_TITLE, job_title);
                    jobDetails.put(DatabaseFields.ENTRY_DURATION, duration);
                    jobDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, total_earning);
                    jobDetails.put(DatabaseFields.ENTRY_OVERTIME, ot_duration);
                    jobDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING, ot_earning);
                    jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME, straight_duration);
                    jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, straight_earning);

                    if (sectionJobIds.size() > 0) {

                        int index = 0;
                        HashMap<String, Object> existingJobHashMap = entriesArray.get(index);
                        ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingJobHashMap.get(DatabaseFields.TABLE_ENTRIES);
                        if (existingEntriesArray != null) {
                            existingEntriesArray.add(jobDetails);
                        }
                        existingJobHashMap.put(DatabaseFields.TABLE_ENTRIES, existingEntriesArray);
                        entriesArray.set(index, existingJobHashMap);
                    }
                    else {
                        sectionJobIds.add(job_id);
                        HashMap<String, Object> jobHashMap = new HashMap<String, Object>();
                        ArrayList<HashMap<String, String>> addingEntriesArray = new ArrayList<>();
                        addingEntriesArray.add(jobDetails);
                        jobHashMap.put(DatabaseFields.TABLE_ENTRIES, addingEntriesArray);
                        entriesArray.add(jobHashMap);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        // Sections built here carry no ENTRY_DATE key, so serializeEntryData gives the stats row
        // and each row's KEY_DATE_FOR_SECTION a null value.
        return HoursLib.processDataArrayToCalculateSum(entriesArray);
    }

    // Function to fetch entries between start and end date.
    private static ArrayList<HashMap<String, Object>> fetchDataBetweenDates(Activity activity, ArrayList<HashMap<String, Object>> entriesArray, HashMap<String, String> jobDictionary,
                                                                String startDateString, String endDateString) {

        // Appends at most one section, covering the given inclusive date range, to entriesArray,
        // with one row per job. The size is captured before anything is added. The local dateArray
        // only ever holds this call's mainKey, so its positions are offset by that size to reach
        // the section. Example: with 3 earlier sections, the first row creates index 3, and each
        // later row finds mainKey at position 0 and appends to 0 + 3 = 3.
        int entriesArrayCount = entriesArray.size();

        ArrayList<String> dateArray = new ArrayList<>();
        // mainKey is the start and end joined by a hyphen. It only marks whether this call's
        // section exists yet and is not stored in the section.
        String mainKey = startDateString.concat("-").concat(endDateString);
        Log.d(Constants.LOG_TAG,"mainKey: "+mainKey);
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        // The query groups only by job within the range, so the cursor yields one row per job,
        // holding that job's totals for the whole range.
        String fetchEntriesSQL = "SELECT "+DatabaseFields.ENTRY_JOB_ID+","+DatabaseFields.ENTRY_DATE+", SUM("+DatabaseFields.ENTRY_DURATION+") as duration, SUM("+DatabaseFields.ENTRY_TOTAL_EARNING
                +") as earning, SUM("+DatabaseFields.ENTRY_OVERTIME+") as otduration, SUM("+DatabaseFields.ENTRY_OVERTIME_EARNING +") as otearning, SUM("+DatabaseFields.ENTRY_STRAIGHT_TIME+") as straightduration, SUM("+DatabaseFields.ENTRY_STRAIGHT_EARNING
                +") as straightearning FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_STATUS+"=? AND "+DatabaseFields.ENTRY_DATE+">=? AND "+DatabaseFields.ENTRY_DATE+"<=? GROUP BY "+DatabaseFields.ENTRY_JOB_ID
                +" ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

        Cursor cursor = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE), startDateString, endDateString});
        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {

                    String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_JOB_ID));
                    String job_title = jobDictionary.get(job_id);

                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String straight_duration = cursor.getString(cursor.getColumnIndex("straightduration"));
                    String ot_duration = cursor.getString(cursor.getColumnIndex("otduration"));
                    String total_earning = cursor.getString(cursor.getColumnIndex("earning"));
                    String straight_earning = cursor.getString(cursor.getColumnIndex("straightearning"));
                    String ot_earning = cursor.getString(cursor.getColumnIndex("otearning"));

                    HashMap<String, String> jobDetails = new HashMap<String, String>();
                    jobDetails.put(DatabaseFields.ENTRY_JOB_ID, job_id);
                    jobDetails.put(DatabaseFields.JOB_TITLE, job_title);
                    jobDetails.put(DatabaseFields.ENTRY_DURATION, duration);
                    jobDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, total_earning);
                    jobDetails.put(DatabaseFields.ENTRY_OVERTIME, ot_duration);
                    jobDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING, ot_earning);
                    jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME, straight_duration);
                    jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, straight_earning);

                    Log.d(Constants.LOG_TAG,"Entries ENTRY_TOTAL_EARNING:");
                    Log.d(Constants.LOG_TAG,total_earning);
                    Log.d(Constants.LOG_TAG,"========================");

                    if (dateArray.contains(mainKey)) {
                        Log.d(Constants.LOG_TAG,"Key exists");
                        int index = dateArray.indexOf(mainKey)+entriesArrayCount;
                        Log.d(Constants.LOG_TAG,"index: "+index);
                        HashMap<String, Object> existingDateHashMap = entriesArray.get(index);
                        ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingDateHashMap.get(DatabaseFields.TABLE_ENTRIES);
                        if (existingEntriesArray != null) {
                            existingEntriesArray.add(jobDetails);
                        }
                        existingDateHashMap.put(DatabaseFields.TABLE_ENTRIES, existingEntriesArray);
                        entriesArray.set(index, existingDateHashMap);
                    }
                    else {
                        Log.d(Constants.LOG_TAG,"Key NOT exists");

                        dateArray.add(mainKey);
                        HashMap<String, Object> dateHashMap = new HashMap<>();
                        // The section date is the range start, so week and month sections show
                        // their first day. serializeEntryData passes that date to each row as
                        // KEY_DATE_FOR_SECTION.
                        dateHashMap.put(DatabaseFields.ENTRY_DATE, startDateString);
                        ArrayList<HashMap<String, String>> addingEntriesArray = new ArrayList<>();
                        addingEntriesArray.add(jobDetails);
                        dateHashMap.put(DatabaseFields.TABLE_ENTRIES, addingEntriesArray);
                        entriesArray.add(dateHashMap);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        return entriesArray;
    }

    // Function to fetch all entries pay period wise ordered by date
    public static ArrayList<HashMap<String, Object>> fetchPayPeriodEntriesDateWise(Activity activity)
    {
        // Groups completed entries by pay-period end date, newest period first, with one row per
        // job inside each period. First it loads the pay settings of every job not marked deleted.
        // Then it maps each entry to a period end, merges the entry into its job's row for that
        // period, sorts and taxes the sections, and flattens them with serializePayPeriodData. If
        // the jobs cursor is null, no entries are queried and the result is empty.
        ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();

        // To keep track of data added
        ArrayList<Date> periodEndDates = new ArrayList<>();
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        // Maps each job id to its title, pay period type, both pay period dates, tax rate and flat
        // deduction, all kept as the raw column strings.
        HashMap<String, HashMap<String, String>> jobDetailsDictionary = new HashMap<>();
        String fetchJobsSQL = "SELECT "+DatabaseFields.JOB_ID+","+DatabaseFields.JOB_TITLE+", "+DatabaseFields.JOB_PAY_PERIOD
                +", "+DatabaseFields.JOB_PAY_PERIOD_DATE_1+","+DatabaseFields.JOB_PAY_PERIOD_DATE_2+", "+DatabaseFields.JOB_FLAT_DEDUCTION +", "+
                DatabaseFields.JOB_TAX_RATE +" FROM "+DatabaseFields.TABLE_JOBS+" WHERE "+DatabaseFields.JOB_STATUS+"!=?";

        Cursor cursor = dbHelper.database.rawQuery(fetchJobsSQL, new String[]{Integer.toString(Constants.JOB_STATUS_DELETED)});
        if(cursor != null) {
            try{
                // Select complete details of the job against job name
                while (cursor.moveToNext()) {
                    String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_ID));

                    HashMap<String, String> jobDetails = new HashMap<>();
                    jobDetails.put(DatabaseFields.JOB_TITLE, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TITLE)));
                    jobDetails.put(DatabaseFields.JOB_PAY_PERIOD, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD)));
                    jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_1, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_1)));
                    jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_2, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_2)));
                    jobDetails.put(DatabaseFields.JOB_TAX_RATE, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TAX_RATE)));
                    jobDetails.put(DatabaseFields.JOB_FLAT_DEDUCTION, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_FLAT_DEDUCTION)));
                    jobDetailsDictionary.put(job_id, jobDetails);
                }
            }
            finally {
                cursor.close();
            }

            String fetchEntriesSQL = "SELECT "+DatabaseFields.ENTRY_ID+","+DatabaseFields.ENTRY_JOB_ID +","
                    +DatabaseFields.ENTRY_DATE+", "+DatabaseFields.ENTRY_DURATION+", "+DatabaseFields.ENTRY_STRAIGHT_TIME
                    +", "+DatabaseFields.ENTRY_OVERTIME+", "+DatabaseFields.ENTRY_TOTAL_EARNING
                    +", "+DatabaseFields.ENTRY_STRAIGHT_EARNING+", "+DatabaseFields.ENTRY_OVERTIME_EARNING+" FROM "+DatabaseFields.TABLE_ENTRIES
                    +" WHERE "+DatabaseFields.ENTRY_STATUS+"=? ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

            cursor = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE)});
            if(cursor != null) {
                try{
                    while (cursor.moveToNext()) {
                        String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_JOB_ID));
                        // Each entry's job is expected to be in jobDetailsDictionary, which holds
                        // no jobs marked JOB_STATUS_DELETED. If it is absent, get returns null and
                        // the chained call throws NullPointerException.
                        String job_title = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_TITLE);
                        String date = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DATE));
                        Date entryDate = null;
                        try{
                            // A date that cannot be parsed leaves entryDate null, and that null is
                            // still passed to fetchEntryPayPeriodDate.
                            entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(date);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        String duration = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DURATION));
                        String total_earning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_TOTAL_EARNING));
                        String straight_duration = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_STRAIGHT_TIME));
                        String straight_earning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_STRAIGHT_EARNING));
                        String ot_duration = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_OVERTIME));
                        String ot_earning = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_OVERTIME_EARNING));

                        HashMap<String, String> jobDetails = new HashMap<String, String>();
                        jobDetails.put(DatabaseFields.ENTRY_JOB_ID, job_id);
                        jobDetails.put(DatabaseFields.JOB_TITLE, job_title);
                        jobDetails.put(DatabaseFields.ENTRY_DURATION, duration);
                        jobDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, total_earning);
                        jobDetails.put(DatabaseFields.ENTRY_OVERTIME, ot_duration);
                        jobDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING, ot_earning);
                        jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME, straight_duration);
                        jobDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, straight_earning);

                        // A null pay period type falls back to weekly. Each anchor date is parsed
                        // only when present, and a parse failure leaves that anchor null.
                        String payPeriodStr = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_PAY_PERIOD);
                        int payPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
                        if(payPeriodStr != null){
                            payPeriod = Integer.parseInt(payPeriodStr);
                        }

                        String payPeriodDate1Str = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
                        String payPeriodDate2Str = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_PAY_PERIOD_DATE_2);
                        Date eStartPeriodDate = null;
                        Date eEndPeriodDate = null;
                        if(payPeriodDate1Str != null){
                            try{
                                eStartPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(payPeriodDate1Str);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if(payPeriodDate2Str != null){
                            try{
                                eEndPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(payPeriodDate2Str);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The entry's period end date, computed from the job's pay period type and
                        // anchors. It is the grouping key for sections.
                        Date payPeriodDate = HoursLib.fetchEntryPayPeriodDate(entryDate, job_id, payPeriod, eStartPeriodDate, eEndPeriodDate);

                        // periodEndDates holds pay-period end dates in the same order as dataArray,
                        // so its index is the section index. Date equality is exact to the
                        // millisecond, so period dates must carry the same time of day to merge.
                        if (periodEndDates.contains(payPeriodDate)) {
                            int index = periodEndDates.indexOf(payPeriodDate);
                            HashMap<String, Object> existingDateHashMap = dataArray.get(index);
                            // Within a section, the JOB_ID list and the TABLE_ENTRIES list run in
                            // parallel: a job id's position is the position of that job's summed
                            // row. A job new to the period is appended to both lists together,
                            // which keeps them aligned.
                            ArrayList<String> periodJobIds = (ArrayList<String>) existingDateHashMap.get(DatabaseFields.JOB_ID);
                            ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingDateHashMap.get(DatabaseFields.TABLE_ENTRIES);
                            int subIndex = periodJobIds.indexOf(job_id);
                            if(subIndex == -1)
                            {
                                periodJobIds.add(job_id);
                                existingEntriesArray.add(jobDetails);
                                existingDateHashMap.put(DatabaseFields.JOB_ID, periodJobIds);
                            }
                            else
                            {
                                // Adds this entry to the job's running totals for the period.
                                // Minutes are summed as ints and money as doubles, then stored
                                // back as strings. Example: stored totals of 240 minutes and
                                // "36.0", plus an entry of 120 minutes and "18.5", give "360" and
                                // "54.5".
                                HashMap<String, String> existingJobDetails = existingEntriesArray.get(subIndex);
                                String previous_duration_str = existingJobDetails.get(DatabaseFields.ENTRY_DURATION);
                                int previous_duration = 0;
                                if(previous_duration_str != null)
                                {
                                    previous_duration = Integer.parseInt(previous_duration_str);
                                }
                                String previous_earning_str = existingJobDetails.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                                double previous_earning = 0.0;
                                if(previous_earning_str != null)
                                {
                                    previous_earning = Double.parseDouble(previous_earning_str);
                                }
                                int current_duration = Integer.parseInt(duration) + previous_duration;
                                double current_earning = Double.parseDouble(total_earning) + previous_earning;

                                // OT Duration and earning
                                String previousOTDurationStr = existingJobDetails.get(DatabaseFields.ENTRY_OVERTIME);
                                int previousOTDuration = 0;
                                if(previousOTDurationStr != null){
                                    previousOTDuration = Integer.parseInt(previousOTDurationStr);
                                }

                                String previousOTEarningStr = existingJobDetails.get(DatabaseFields.ENTRY_OVERTIME_EARNING);
                                double previousOTEarning = 0.0;
                                if(previousOTEarningStr != null){
                                    previousOTEarning = Double.parseDouble(previousOTEarningStr);
                                }

                                // Overtime and straight-time parts are added in the same way, so
                                // each summed row keeps duration, total, overtime and straight
                                // values that match the entries merged into it.
                                int currentOTDuration  = Integer.parseInt(ot_duration) + previousOTDuration;
                                double currentOTEarning  = Double.parseDouble(ot_earning) + previousOTEarning;

                                // Straight Duration and earning
                                String previousStraightDurationStr = existingJobDetails.get(DatabaseFields.ENTRY_STRAIGHT_TIME);
                                int previousStraightDuration = 0;
                                if(previousStraightDurationStr != null){
                                    previousStraightDuration = Integer.parseInt(previousStraightDurationStr);
                                }

                                String previousStraightEarningStr = existingJobDetails.get(DatabaseFields.ENTRY_STRAIGHT_EARNING);
                                double previousStraightEarning = 0.0;
                                if(previousStraightEarningStr != null){
                                    previousStraightEarning = Double.parseDouble(previousStraightEarningStr);
                                }
                                int currentStraightDuration  = Integer.parseInt(straight_duration) + previousStraightDuration;
                                double currentStraightEarning  = Double.parseDouble(straight_earning) + previousStraightEarning;

                                existingJobDetails.put(DatabaseFields.ENTRY_OVERTIME, Integer.toString(currentOTDuration));
                                existingJobDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING , Double.toString(currentOTEarning));
                                existingJobDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME , Integer.toString(currentStraightDuration));
                                existingJobDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING , Double.toString(currentStraightEarning));

                                existingJobDetails.put(DatabaseFields.ENTRY_DURATION, Integer.toString(current_duration));
                                existingJobDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, Double.toString(current_earning));
                                existingEntriesArray.set(subIndex, existingJobDetails);
                            }
                            existingDateHashMap.put(DatabaseFields.TABLE_ENTRIES, existingEntriesArray);
                            dataArray.set(index, existingDateHashMap);
                        }
                        else {
                            periodEndDates.add(payPeriodDate);
                            HashMap<String, Object> dateHashMap = new HashMap<String, Object>();
                            // The period end is stored as a Date object, not a string. The sort
                            // below and serializePayPeriodData cast it back to Date.
                            dateHashMap.put(DatabaseFields.JOB_PAY_PERIOD_DATE_1, payPeriodDate);

                            ArrayList<HashMap<String, String>> addingEntriesArray = new ArrayList<>();
                            addingEntriesArray.add(jobDetails);

                            // A new period starts its job id list with this entry's job, aligned
                            // with the single row in addingEntriesArray.
                            ArrayList<String> jobArr = new ArrayList<>();
                            jobArr.add(job_id);
                            dateHashMap.put(DatabaseFields.JOB_ID, jobArr);

                            dateHashMap.put(DatabaseFields.TABLE_ENTRIES, addingEntriesArray);
                            dataArray.add(dateHashMap);
                        }
                    }
                    // Sorting by date, Latest first
                    Collections.sort(dataArray, new Comparator<HashMap<String, Object>>() {
                        @Override
                        public int compare(HashMap<String, Object> obj1, HashMap<String, Object> obj2) {

                            // The sort runs only after grouping ends. While rows are merged,
                            // periodEndDates positions must match dataArray positions, and
                            // periodEndDates is not reordered here and is not read afterwards. The
                            // sort and the tax step below sit inside the try, so they run only
                            // when the entries cursor is non-null.
                            Date firstDate = (Date) obj1.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
                            // Comparing the second date to the first orders sections newest first,
                            // and equal dates compare as 0.
                            Date secondDate = (Date) obj2.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
                            return secondDate.compareTo(firstDate);
                        }
                    });

                    // Tax and flat deduction are applied after sorting, to each summed job row,
                    // and section totals are added to each section map by
                    // adjustTaxAndDeductionForPayPeriodData.
                    dataArray = HoursLib.adjustTaxAndDeductionForPayPeriodData(dataArray, jobDetailsDictionary);
                }
                finally {
                    cursor.close();
                }
            }
        }
        // Flattening also runs when no entries were read; an empty list stays empty.
        dataArray = HoursLib.serializePayPeriodData(dataArray);
        return dataArray;
    }

    // Function to fetch all entries pay period wise grouped by job
    public static ArrayList<HashMap<String, Object>> fetchPayPeriodEntriesJobWise(Activity activity) {
        // Groups pay-period totals by job. There is one section for each job that is not marked
        // deleted and has completed entries, and inside it one summed row per pay period, newest
        // first because entries are read newest first. The section keeps a list of period end
        // dates under JOB_PAY_PERIOD that runs parallel to its rows, plus the job title and id.
        ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();

        // To keep track of data added
        ArrayList<String> sectionJobIds = new ArrayList<>();
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        HashMap<String, HashMap<String, String>> jobDetailsDictionary = new HashMap<>();
        String fetchJobsSQL = "SELECT "+DatabaseFields.JOB_ID+","+DatabaseFields.JOB_TITLE+", "+DatabaseFields.JOB_PAY_PERIOD
                +", "+DatabaseFields.JOB_PAY_PERIOD_DATE_1+","+DatabaseFields.JOB_PAY_PERIOD_DATE_2+", "+DatabaseFields.JOB_FLAT_DEDUCTION + ", "+
                DatabaseFields.JOB_TAX_RATE +" FROM "+DatabaseFields.TABLE_JOBS+" WHERE "+DatabaseFields.JOB_STATUS+"!=?";

        Cursor cursor = dbHelper.database.rawQuery(fetchJobsSQL, new String[]{Integer.toString(Constants.JOB_STATUS_DELETED)});
        if(cursor != null) {
            try{
                // Select complete details of the job against job name
                while (cursor.moveToNext()) {
                    String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_ID));
                    String job_title = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TITLE));

                    HashMap<String, String> jobDetails = new HashMap<>();
                    jobDetails.put(DatabaseFields.JOB_TITLE, job_title);
                    jobDetails.put(DatabaseFields.JOB_PAY_PERIOD, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD)));
                    jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_1, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_1)));
                    jobDetails.put(DatabaseFields.JOB_PAY_PERIOD_DATE_2, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_2)));
                    jobDetails.put(DatabaseFields.JOB_TAX_RATE, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TAX_RATE)));
                    jobDetails.put(DatabaseFields.JOB_FLAT_DEDUCTION, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_FLAT_DEDUCTION)));
                    // The job's details are stored before its entries are read, so the lookups in
                    // the inner loop find this job.
                    jobDetailsDictionary.put(job_id, jobDetails);

                    String fetchEntriesSQL = "SELECT "+DatabaseFields.ENTRY_ID+","+DatabaseFields.ENTRY_JOB_ID +","
                            +DatabaseFields.ENTRY_DATE+", "+DatabaseFields.ENTRY_DURATION+", "+DatabaseFields.ENTRY_STRAIGHT_TIME
                            +", "+DatabaseFields.ENTRY_OVERTIME+", "+DatabaseFields.ENTRY_TOTAL_EARNING
                            +", "+DatabaseFields.ENTRY_STRAIGHT_EARNING+", "+DatabaseFields.ENTRY_OVERTIME_EARNING+" FROM "+DatabaseFields.TABLE_ENTRIES
                            +" WHERE "+DatabaseFields.ENTRY_STATUS+"=? AND "+DatabaseFields.ENTRY_JOB_ID+"=? ORDER BY "+DatabaseFields.ENTRY_DATE+" DESC, "+DatabaseFields.ENTRY_CLOCK_OUT+" DESC";

                    // A separate cursor per job reads only that job's completed entries. It is
                    // closed in its own finally block before the next job row is read.
                    Cursor entriesCur = dbHelper.database.rawQuery(fetchEntriesSQL, new String[]{Integer.toString(Constants.ENTRY_STATUS_COMPLETE), job_id});
                    if(entriesCur != null) {
                        try{
                            while (entriesCur.moveToNext()) {
                                String date = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_DATE));

                                Date entryDate = null;
                                try{
                                    entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(date);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                                String duration = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_DURATION));
                                String total_earning = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_TOTAL_EARNING));
                                String straight_duration = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_STRAIGHT_TIME));
                                String straight_earning = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_STRAIGHT_EARNING));
                                String ot_duration = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_OVERTIME));
                                String ot_earning = entriesCur.getString(entriesCur.getColumnIndex(DatabaseFields.ENTRY_OVERTIME_EARNING));

                                HashMap<String, String> entriesDetails = new HashMap<String, String>();
                                entriesDetails.put(DatabaseFields.ENTRY_JOB_ID, job_id);
                                entriesDetails.put(DatabaseFields.JOB_TITLE, job_title);
                                entriesDetails.put(DatabaseFields.ENTRY_DURATION, duration);
                                entriesDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, total_earning);
                                entriesDetails.put(DatabaseFields.ENTRY_OVERTIME, ot_duration);
                                entriesDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING, ot_earning);
                                entriesDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME, straight_duration);
                                entriesDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, straight_earning);

                                String payPeriodStr = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_PAY_PERIOD);
                                int payPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
                                if(payPeriodStr != null){
                                    payPeriod = Integer.parseInt(payPeriodStr);
                                }

                                String payPeriodDate1Str = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
                                String payPeriodDate2Str = jobDetailsDictionary.get(job_id).get(DatabaseFields.JOB_PAY_PERIOD_DATE_2);
                                Date eStartPeriodDate = null;
                                Date eEndPeriodDate = null;
                                if(payPeriodDate1Str != null){
                                    try{
                                        eStartPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(payPeriodDate1Str);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                if(payPeriodDate2Str != null){
                                    try{
                                        eEndPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(payPeriodDate2Str);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                Date payPeriodDate = HoursLib.fetchEntryPayPeriodDate(entryDate, job_id, payPeriod, eStartPeriodDate, eEndPeriodDate);
                                // sectionJobIds holds job ids in the same order as dataArray, so a
                                // job's index is its section's index. A job with no completed
                                // entries never reaches this point and gets no section.
                                if (sectionJobIds.contains(job_id)) {
                                    int index = sectionJobIds.indexOf(job_id);
                                    HashMap<String, Object> existingJobHashMap = dataArray.get(index);

                                    ArrayList<Date> jobPeriodEndDates = (ArrayList<Date>) existingJobHashMap.get(DatabaseFields.JOB_PAY_PERIOD);
                                    ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingJobHashMap.get(DatabaseFields.TABLE_ENTRIES);
                                    // Period end dates are compared with Date.equals, exact to the
                                    // millisecond, to find the row to merge into. A new period
                                    // appends a date and a row together, which keeps the two lists
                                    // aligned by position.
                                    int subIndex = jobPeriodEndDates.indexOf(payPeriodDate);

                                    if(subIndex == -1)
                                    {
                                        jobPeriodEndDates.add(payPeriodDate);
                                        existingEntriesArray.add(entriesDetails);
                                        existingJobHashMap.put(DatabaseFields.JOB_PAY_PERIOD, jobPeriodEndDates);
                                    }
                                    else
                                    {
                                        // This is the same accumulation as in
                                        // fetchPayPeriodEntriesDateWise: ints for minutes and
                                        // doubles for money, written back as strings.
                                        HashMap<String, String> existingJobDetails = existingEntriesArray.get(subIndex);

                                        String previous_duration_str = existingJobDetails.get(DatabaseFields.ENTRY_DURATION);
                                        int previous_duration = 0;
                                        if(previous_duration_str != null)
                                        {
                                            previous_duration = Integer.parseInt(previous_duration_str);
                                        }

                                        String previous_earning_str = existingJobDetails.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                                        double previous_earning = 0.0;
                                        if(previous_earning_str != null)
                                        {
                                            previous_earning = Double.parseDouble(previous_earning_str);
                                        }
                                        int current_duration = Integer.parseInt(duration) + previous_duration;
                                        double current_earning = Double.parseDouble(total_earning) + previous_earning;

                                        // OT Duration and earning
                                        String prevOTDurationStr = existingJobDetails.get(DatabaseFields.ENTRY_OVERTIME);
                                        int prevOTDuration = 0;
                                        if(prevOTDurationStr != null){
                                            prevOTDuration = Integer.parseInt(prevOTDurationStr);
                                        }

                                        String prevOTEarningStr = existingJobDetails.get(DatabaseFields.ENTRY_OVERTIME_EARNING);
                                        double prevOTEarning = 0.0;
                                        if(prevOTEarningStr != null){
                                            prevOTEarning = Double.parseDouble(prevOTEarningStr);
                                        }

                                        int cOTDuration  = Integer.parseInt(ot_duration) + prevOTDuration;
                                        double cOTEarning  = Double.parseDouble(ot_earning) + prevOTEarning;

                                        // Straight Duration and earning
                                        String prevStraightDurationStr = existingJobDetails.get(DatabaseFields.ENTRY_STRAIGHT_TIME);
                                        int prevStraightDuration = 0;
                                        if(prevStraightDurationStr != null){
                                            prevStraightDuration = Integer.parseInt(prevStraightDurationStr);
                                        }

                                        String prevStraightEarningStr = existingJobDetails.get(DatabaseFields.ENTRY_STRAIGHT_EARNING);
                                        double prevStraightEarning = 0.0;
                                        if(prevStraightEarningStr != null){
                                            prevStraightEarning = Double.parseDouble(prevStraightEarningStr);
                                        }
                                        int cStraightDuration  = Integer.parseInt(straight_duration) + prevStraightDuration;
                                        double cStraightEarning  = Double.parseDouble(straight_earning) + prevStraightEarning;

                                        existingJobDetails.put(DatabaseFields.ENTRY_OVERTIME, Integer.toString(cOTDuration));
                                        existingJobDetails.put(DatabaseFields.ENTRY_OVERTIME_EARNING , Double.toString(cOTEarning));
                                        existingJobDetails.put(DatabaseFields.ENTRY_STRAIGHT_TIME , Integer.toString(cStraightDuration));
                                        existingJobDetails.put(DatabaseFields.ENTRY_STRAIGHT_EARNING , Double.toString(cStraightEarning));

                                        existingJobDetails.put(DatabaseFields.ENTRY_DURATION, Integer.toString(current_duration));
                                        existingJobDetails.put(DatabaseFields.ENTRY_TOTAL_EARNING, Double.toString(current_earning));
                                        existingEntriesArray.set(subIndex, existingJobDetails);
                                    }
                                    existingJobHashMap.put(DatabaseFields.TABLE_ENTRIES, existingEntriesArray);
                                    dataArray.set(index, existingJobHashMap);
                                }
                                else {
                                    sectionJobIds.add(job_id);
                                    HashMap<String, Object> jobHashMap = new HashMap<String, Object>();

                                    ArrayList<HashMap<String, String>> addingEntriesArray = new ArrayList<>();
                                    addingEntriesArray.add(entriesDetails);

                                    // This list of period end Dates is stored under the
                                    // JOB_PAY_PERIOD key, the same key that holds a pay period
                                    // type string in jobDetailsDictionary. serializePayPeriodData
                                    // reads the list from here by row position.
                                    ArrayList<Date> periodEndDates = new ArrayList<>();
                                    periodEndDates.add(payPeriodDate);
                                    jobHashMap.put(DatabaseFields.JOB_PAY_PERIOD, periodEndDates);
                                    jobHashMap.put(DatabaseFields.JOB_TITLE, job_title);
                                    jobHashMap.put(DatabaseFields.ENTRY_JOB_ID, job_id);

                                    jobHashMap.put(DatabaseFields.TABLE_ENTRIES, addingEntriesArray);
                                    dataArray.add(jobHashMap);
                                }
                            }
                        }
                        finally {
                            entriesCur.close();
                        }
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        // Runs after all cursors are closed. With no jobs or entries the list is empty and passes
        // through unchanged.
        dataArray = HoursLib.adjustTaxAndDeductionForPayPeriodData(dataArray, jobDetailsDictionary);
        dataArray = HoursLib.serializePayPeriodData(dataArray);
        return dataArray;
    }

    // Function to adjust tax and deduction for each job in pay period
    private static ArrayList<HashMap<String, Object>> adjustTaxAndDeductionForPayPeriodData(ArrayList<HashMap<String, Object>> dataArray, HashMap<String, HashMap<String, String>> jobDetailsDictionary) {

        // For each section, taxes and deducts every summed row using its job's tax rate and flat
        // deduction, and writes the net amounts into the row. It then puts section totals on the
        // section map: net earnings under KEY_NET_PAY_PERIOD, pre-tax earnings under
        // ENTRY_TOTAL_EARNING, summed minutes, and net straight and overtime earnings. Rows and
        // maps are changed in place, and the same list is returned.
        for(int i=0; i < dataArray.size(); i++)
        {
            BigDecimal netPayPeriodEarnings = new BigDecimal(0);
            BigDecimal netPayPeriodRawEarnings = new BigDecimal(0);
            BigDecimal netPayPeriodStraightEarnings = new BigDecimal(0);
            BigDecimal netPayPeriodOTEarnings = new BigDecimal(0);

            int netPayPeriodDuration = 0;
            int netPayPeriodStraightDuration = 0;
            int netPayPeriodOTDuration = 0;

            HashMap<String, Object> existingJobHashMap = dataArray.get(i);
            ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingJobHashMap.get(DatabaseFields.TABLE_ENTRIES);
            for(int j=0; j<existingEntriesArray.size(); j++)
            {
                HashMap<String, String> entry = existingEntriesArray.get(j);
                String jobID = entry.get(DatabaseFields.ENTRY_JOB_ID);
                double tax_rate = 0.0;
                double flet_deduction = 0.0;

                // A job missing from the dictionary, or one whose tax or deduction string is null,
                // is treated as having zero tax and zero deduction. An empty or non-numeric string
                // makes Double.parseDouble throw NumberFormatException.
                HashMap<String, String> jobDetails = jobDetailsDictionary.get(jobID);
                if(jobDetails != null)
                {
                    String tax_rate_str = jobDetails.get(DatabaseFields.JOB_TAX_RATE);
                    if(tax_rate_str != null)
                    {
                        tax_rate = Double.parseDouble(tax_rate_str);
                    }
                    String flet_deduction_str = jobDetails.get(DatabaseFields.JOB_FLAT_DEDUCTION);
                    if(flet_deduction_str != null)
                    {
                        flet_deduction = Double.parseDouble(flet_deduction_str);
                    }
                }

                String total_duration_str = entry.get(DatabaseFields.ENTRY_DURATION);
                int total_duration = 0;
                if(total_duration_str != null)
                {
                    total_duration = Integer.parseInt(total_duration_str);
                }

                // Straight Duration and earning
                String straight_duration_str = entry.get(DatabaseFields.ENTRY_STRAIGHT_TIME);
                int straight_duration = 0;
                if(straight_duration_str != null)
                {
                    straight_duration = Integer.parseInt(straight_duration_str);
                }

                String ot_duration_str = entry.get(DatabaseFields.ENTRY_OVERTIME);
                int ot_duration = 0;
                if(ot_duration_str != null)
                {
                    ot_duration = Integer.parseInt(ot_duration_str);
                }

                // A missing total counts as "0". The same string seeds both the value to be taxed
                // and a raw copy that is summed untaxed.
                String strTotalEarning = entry.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                if (strTotalEarning == null)
                {
                    strTotalEarning = "0";
                }

                BigDecimal total_earning = new BigDecimal(strTotalEarning);
                BigDecimal total_earning_raw = new BigDecimal(strTotalEarning);
                // Straight Earnings
                String strStraightEarning = entry.get(DatabaseFields.ENTRY_STRAIGHT_EARNING);
                if (strStraightEarning == null)
                {
                    strStraightEarning = "0";
                }
                BigDecimal straight_earning = new BigDecimal(strStraightEarning);

                // OT Earnings
                String strOTEarning = entry.get(DatabaseFields.ENTRY_OVERTIME_EARNING);
                if (strOTEarning == null)
                {
                    strOTEarning = "0";
                }
                BigDecimal ot_earning = new BigDecimal(strOTEarning);

                // subtract tax if applicable
                if(tax_rate > 0)
                {
                    // convert in percent
                    BigDecimal taxRateBig = new BigDecimal(tax_rate);
                    // new BigDecimal(double) keeps the exact binary value, and its scale is 0 for
                    // whole numbers. Setting the scale before dividing matters because divide with
                    // only a rounding mode keeps the dividend's scale: a rate of 10 at scale 0
                    // divided by 100 would round 0.1 down to 0. At highPrecisionScale the quotient
                    // keeps its fraction.
                    taxRateBig =  taxRateBig.setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                    BigDecimal hundredBig  = new BigDecimal(100.0);
                    taxRateBig = taxRateBig.divide(hundredBig,BigDecimal.ROUND_HALF_EVEN);
                    taxRateBig = taxRateBig.setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);

                    // subtract tax from earning
                    BigDecimal taxMultiplied = (total_earning.multiply(taxRateBig)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                    // The net total is total minus total times rate. The product is held at
                    // highPrecisionScale, and the result is rounded half-even to normalScale.
                    // Example: 200 at a 10 percent rate gives a product of 20 and a net of 180.
                    // Straight and overtime earnings are taxed the same way but never receive the
                    // flat deduction.
                    total_earning = (total_earning.subtract(taxMultiplied)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);

                    // Straigh and OT
                    BigDecimal taxStraightMultiplied = (straight_earning.multiply(taxRateBig)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                    straight_earning = (straight_earning.subtract(taxStraightMultiplied)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);

                    BigDecimal taxOTMultiplied = (ot_earning.multiply(taxRateBig)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                    ot_earning = (ot_earning.subtract(taxOTMultiplied)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);
                }

                // subtract deductions if applicable
                if(flet_deduction > 0)
                {
                    BigDecimal flatDeductionBig = new BigDecimal(flet_deduction);
                    // The flat deduction comes off the net total only, once per summed row, which
                    // is one job in one pay period. Example: a net of 180 and a deduction of 15
                    // leave 165. There is no lower bound, so a deduction larger than the net gives
                    // a negative amount.
                    total_earning = (total_earning.subtract(flatDeductionBig)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);
                }
                // Each row keeps its pre-tax total under ENTRY_TOTAL_EARNING and gains the net
                // total, net straight and net overtime amounts under the Keys constants.
                entry.put(Keys.KEY_NET_PAY_PERIOD, total_earning.toString());
                entry.put(Keys.KEY_STRAIGHT_PAY_PERIOD, straight_earning.toString());
                entry.put(Keys.KEY_OT_PAY_PERIOD, ot_earning.toString());
                existingEntriesArray.set(j,entry);

                // Section sums are rounded to normalScale after each addition. The raw sum adds
                // the untaxed totals, so a section carries both gross and net figures.
                netPayPeriodEarnings = (netPayPeriodEarnings.add(total_earning)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);
                netPayPeriodRawEarnings = (netPayPeriodRawEarnings.add(total_earning_raw)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);
                netPayPeriodDuration = netPayPeriodDuration+total_duration;

                // Straight and OT
                netPayPeriodStraightEarnings = (netPayPeriodStraightEarnings.add(straight_earning)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);
                netPayPeriodStraightDuration = netPayPeriodStraightDuration+straight_duration;

                netPayPeriodOTEarnings = (netPayPeriodOTEarnings.add(ot_earning)).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);
                netPayPeriodOTDuration = netPayPeriodOTDuration+ot_duration;
            }
            // These keys go on the section map itself. serializePayPeriodData later adds this same
            // map to the flat list as the section stats row, and fetchPayPeriodStats reads the
            // keys back from it.
            existingJobHashMap.put(Keys.KEY_NET_PAY_PERIOD, netPayPeriodEarnings.toString());
            existingJobHashMap.put(DatabaseFields.ENTRY_TOTAL_EARNING, netPayPeriodRawEarnings.toString());
            existingJobHashMap.put(DatabaseFields.ENTRY_DURATION, Integer.toString(netPayPeriodDuration));

            existingJobHashMap.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, netPayPeriodStraightEarnings.toString());
            existingJobHashMap.put(DatabaseFields.ENTRY_STRAIGHT_TIME, Integer.toString(netPayPeriodStraightDuration));

            existingJobHashMap.put(DatabaseFields.ENTRY_OVERTIME_EARNING, netPayPeriodOTEarnings.toString());
            existingJobHashMap.put(DatabaseFields.ENTRY_OVERTIME, Integer.toString(netPayPeriodOTDuration));
            dataArray.set(i, existingJobHashMap);
        }
        return dataArray;
    }

    // Function to fetch all pay period wise enteries serialized
    private static ArrayList<HashMap<String, Object>> serializePayPeriodData(ArrayList<HashMap<String, Object>> dataArray) {

        // Flattens pay-period sections into one list. Each section map is added first, stripped of
        // its rows and flagged KEY_IS_SECTION_STATS. A copy of each of its rows follows, with
        // KEY_DATE_FOR_SECTION set to the row's period end date.
        ArrayList<HashMap<String, Object>> final_list = new ArrayList<>();
        // Now serialize the data for display
        for(int i=0; i < dataArray.size(); i++)
        {
            HashMap<String, Object> section = dataArray.get(i);
            ArrayList<HashMap<String, String>> secEntries = (ArrayList<HashMap<String, String>>) section.get(DatabaseFields.TABLE_ENTRIES);
            // The rows are removed from the section map after being taken out, so the stats row
            // does not carry the nested list.
            section.remove(DatabaseFields.TABLE_ENTRIES);
            section.put(Keys.KEY_IS_SECTION_STATS, "1");
            final_list.add(section);
            for(int j=0; j<secEntries.size(); j++)
            {
                HashMap<String, String> v = secEntries.get(j);
                Date periodEndDate = null;
                // Date-wise sections keep a single period end Date under JOB_PAY_PERIOD_DATE_1.
                // Job-wise sections keep a list under JOB_PAY_PERIOD, whose position j belongs to
                // row j. When both are absent, the row gets no KEY_DATE_FOR_SECTION.
                if(section.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1) != null)
                {
                    periodEndDate = (Date)section.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
                }
                if(section.get(DatabaseFields.JOB_PAY_PERIOD) != null)
                {
                    periodEndDate = ((ArrayList<Date>)section.get(DatabaseFields.JOB_PAY_PERIOD)).get(j);
                }
                if(periodEndDate != null)
                {
                    // The Date is formatted back into the database date string, the same form the
                    // other list modes put under KEY_DATE_FOR_SECTION.
                    String payPeriodDateStr = SharedSettings.getInstance().databaseDateFormatter.format(periodEndDate);
                    v.put(Keys.KEY_DATE_FOR_SECTION ,payPeriodDateStr);
                }
                final_list.add(HoursLib.convertHashMap(v));
            }
        }

        return final_list;
    }

    // Function to calculate the statistics for pay period entries on the job title
    public static HashMap<String, Object> fetchPayPeriodStats(ArrayList<HashMap<String, Object>> rawEntries) {

        // Sums only the rows flagged KEY_IS_SECTION_STATS, which are the section maps from
        // serializePayPeriodData, so each period or job is counted once and its job rows are not
        // counted again. Earnings come from KEY_NET_PAY_PERIOD, the after-tax amount, but are
        // returned under ENTRY_TOTAL_EARNING. Straight and overtime earnings are the net section
        // sums. Missing values count as zero, and the result is flagged KEY_IS_HEADER_STATS.
        int netPayPeriodDuration = 0;
        double netPayPeriodEarnings = 0.0;

        int netPayPeriodStraightDuration = 0;
        double netPayPeriodStraightEarnings = 0.0;

        int netPayPeriodOTDuration = 0;
        double netPayPeriodOTEarnings = 0.0;

        for(int i=0; i<rawEntries.size(); i++)
        {
            HashMap<String, Object> hm = rawEntries.get(i);
            if(hm.containsKey(Keys.KEY_IS_SECTION_STATS)) {

                String duration_str = (String) hm.get(DatabaseFields.ENTRY_DURATION);
                int duration = 0;
                if (duration_str != null) {
                    duration = Integer.parseInt(duration_str);
                }

                String earnings_str = (String) hm.get(Keys.KEY_NET_PAY_PERIOD);
                double earnings = 0.0;
                if (earnings_str != null) {
                    earnings = Double.parseDouble(earnings_str);
                }
                // Straight Duration and Earnings
                String straight_duration_str = (String) hm.get(DatabaseFields.ENTRY_STRAIGHT_TIME);
                int straight_duration = 0;
                if (straight_duration_str != null) {
                    straight_duration = Integer.parseInt(straight_duration_str);
                }

                String straight_earnings_str = (String) hm.get(DatabaseFields.ENTRY_STRAIGHT_EARNING);
                double straight_earnings = 0.0;
                if (straight_earnings_str != null) {
                    straight_earnings = Double.parseDouble(straight_earnings_str);
                }

                // OT Duration and Earnings
                String ot_duration_str = (String) hm.get(DatabaseFields.ENTRY_OVERTIME);
                int ot_duration = 0;
                if (ot_duration_str != null) {
                    ot_duration = Integer.parseInt(ot_duration_str);
                }

                String ot_earnings_str = (String) hm.get(DatabaseFields.ENTRY_OVERTIME_EARNING);
                double ot_earnings = 0.0;
                if (ot_earnings_str != null) {
                    ot_earnings = Double.parseDouble(ot_earnings_str);
                }

                // Adding net
                netPayPeriodDuration += duration;
                netPayPeriodEarnings += earnings;

                //Adding Straight
                netPayPeriodStraightDuration += straight_duration;
                netPayPeriodStraightEarnings += straight_earnings;

                //Adding OT
                netPayPeriodOTDuration += ot_duration;
                netPayPeriodOTEarnings += ot_earnings;

            }
        }
        HashMap<String, Object> statsHashMap = new HashMap<String, Object>();
        statsHashMap.put(DatabaseFields.ENTRY_TOTAL_EARNING, Double.toString(netPayPeriodEarnings));
        statsHashMap.put(DatabaseFields.ENTRY_DURATION, Integer.toString(netPayPeriodDuration));

        statsHashMap.put(DatabaseFields.ENTRY_STRAIGHT_TIME, Integer.toString(netPayPeriodStraightDuration));
        statsHashMap.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, Double.toString(netPayPeriodStraightEarnings));

        statsHashMap.put(DatabaseFields.ENTRY_OVERTIME, Integer.toString(netPayPeriodOTDuration));
        statsHashMap.put(DatabaseFields.ENTRY_OVERTIME_EARNING, Double.toString(netPayPeriodOTEarnings));

        statsHashMap.put(Keys.KEY_IS_HEADER_STATS, "1");

        return statsHashMap;
    }

    // Function to fetch entry payPeriod start date
    public static Date fetchPayPeriodStartDate(Activity activity, String jobID, Date endPeriodDate)
    {
        // Returns the first day of the pay period that ends on endPeriodDate, for the job's pay
        // period type. The initial value, the current date and time, is returned unchanged when
        // the type matches no branch or when the twice-per-month anchors fail to parse.
        Date startPayPeriodDate = new Date();

        HashMap<String, String> jobDetails = HoursLib.fetchJobDetails(activity, jobID);
        String payPeriodStr = jobDetails.get(DatabaseFields.JOB_PAY_PERIOD);

        int payPeriodInt = Constants.PAY_PERIOD_WEEKLY_VALUE;
        if(payPeriodStr != null)
        {
            payPeriodInt = Integer.parseInt(payPeriodStr);
        }

        if(payPeriodInt == Constants.PAY_PERIOD_WEEKLY_VALUE)
        {
            // Periods include both ends, so a seven-day period starts 6 days before its end. For
            // the same reason, 14-day and 28-day periods step back 13 and 27 days below.
            startPayPeriodDate = DateLib.addDaysToDate(endPeriodDate,-6);
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_MONTHLY_VALUE)
        {
            Calendar prevMonthDate =  Calendar.getInstance();
            prevMonthDate.setTime(endPeriodDate);
            // Steps one month back, then one day forward. Example: an end on day 15 gives a start
            // on day 16 of the previous month. Calendar clamps the month step, so an end on day 31
            // whose previous month has 30 days moves to day 30 and then to day 1 of the end's own
            // month.
            prevMonthDate.add(Calendar.MONTH, -1);
            prevMonthDate.add(Calendar.DATE, 1);
            startPayPeriodDate = prevMonthDate.getTime();
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_EVERY_TWO_WEEKS_VALUE)
        {
            startPayPeriodDate = DateLib.addDaysToDate(endPeriodDate,-13);
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE)
        {
            startPayPeriodDate = DateLib.addDaysToDate(endPeriodDate,-27);
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE)
        {
            // Twice-per-month uses the job's two anchor dates. The default second anchor from
            // fetchJobDetails is an empty string. An empty or missing anchor fails to parse, the
            // exception is caught below, and the start stays at the current time.
            String startBiMonthDateStr = jobDetails.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
            String endBiMonthDateStr = jobDetails.get(DatabaseFields.JOB_PAY_PERIOD_DATE_2);

            Date startBiMonthDate = null;
            Date endBiMonthDate = null;

            try{
                startBiMonthDate = SharedSettings.getInstance().databaseDateFormatter.parse(startBiMonthDateStr);
                endBiMonthDate = SharedSettings.getInstance().databaseDateFormatter.parse(endBiMonthDateStr);
                // The anchors are swapped so that the earlier one is the start. Only their
                // day-of-month values are used below.
                if(startBiMonthDate.compareTo(endBiMonthDate) > 0)
                {
                    // swap both values
                    Date temp = startBiMonthDate;
                    startBiMonthDate = endBiMonthDate;
                    endBiMonthDate = temp;
                }

                Calendar endCal =  Calendar.getInstance();
                Calendar startCal =  Calendar.getInstance();
                Calendar passDateCal =  Calendar.getInstance();
                endCal.setTime(endBiMonthDate);
                startCal.setTime(startBiMonthDate);
                passDateCal.setTime(endPeriodDate);

                // If the period ends on the start anchor's day, it began the day after the end
                // anchor's day in the previous month. Otherwise it ends on the end anchor's day
                // and began the day after the start anchor's day in the same month. Example with
                // anchors on days 15 and 30: an end on day 15 starts on day 31 of a 31-day
                // previous month, and an end on day 30 starts on day 16.
                if(passDateCal.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH))
                {
                    // start also same as end
                    // So Start is on specific date of the month before. The month is changed on
                    // the 1st and the day then clamped to it, so a cut-off on the 31st gives the
                    // 30th of a 30-day month instead of rolling into the next one.
                    passDateCal.set(Calendar.DAY_OF_MONTH , 1);
                    passDateCal.add(Calendar.MONTH, -1);
                    passDateCal.set(Calendar.DAY_OF_MONTH , DateLib.fetchValidDayInDate(endCal.get(Calendar.DAY_OF_MONTH), passDateCal.getTime()));
                    passDateCal.add(Calendar.DATE, 1);
                }
                else
                {
                    // Start is in the middle of month
                    passDateCal.set(Calendar.DAY_OF_MONTH , startCal.get(Calendar.DAY_OF_MONTH));
                    passDateCal.add(Calendar.DATE, 1);
                }
                startPayPeriodDate = passDateCal.getTime();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return startPayPeriodDate;
    }

    // Function to calculate pay period date for an entry date based on pay period type
    private static Date fetchEntryPayPeriodDate(Date entryDate, String job_id, int payPeriodInt, Date startPeriodDate, Date endPeriodDate)
    {
        // Maps an entry date to the end date of the pay period that contains it, for the given pay
        // period type and anchors. An unknown type returns today's date with the time removed.
        Date entryPayPeriodDate = DateLib.removeTime(new Date());

        if(payPeriodInt == Constants.PAY_PERIOD_WEEKLY_VALUE)
        {
            Calendar endCal =  Calendar.getInstance();
            endCal.setTime(startPeriodDate);
            // Only the weekday of the first anchor is used; periods end on that weekday. It is
            // converted to the 0 to 6 numbering for DateLib.nextDate. Example: an anchor on a
            // Saturday gives 6, so each entry maps to the Saturday that DateLib.nextDate picks
            // from the entry date.
            int endWeekDay = endCal.get(Calendar.DAY_OF_WEEK);
            entryPayPeriodDate = DateLib.nextDate(entryDate, HoursLib.getDayNumberFromCalendarWeekDay(endWeekDay), true);
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_EVERY_TWO_WEEKS_VALUE)
        {
            // Periods are 14-day blocks counted from the stored anchor date, and ceil picks the
            // block whose end is not before the entry. With a difference of 20 days, ceil(20 / 14)
            // = 2, so the period ends 28 days after the anchor. A difference of exactly 14 gives
            // 1, so an entry on an end date stays in the period that ends there. The days are
            // rounded, as a daylight-saving change between the two midnights adds or removes an
            // hour.
            int dayDifference = (int) Math.round((entryDate.getTime() - startPeriodDate.getTime()) / 86400000.0);
            // An entry before the anchor gives a negative difference: -20 / 14 is about -1.43,
            // ceil gives -1, and the period ends 14 days before the anchor. A difference of 0 maps
            // the entry to the anchor itself.
            double noOfPeriodsF = dayDifference / 14.0;
            int noOfPeriods = (int) Math.ceil(noOfPeriodsF);
            entryPayPeriodDate = DateLib.addDaysToDate(startPeriodDate, noOfPeriods*14);
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE)
        {
            // Last day of the entry date's month
            Calendar temp = Calendar.getInstance();
            temp.setTime(entryDate);
            // temp becomes the last day of the entry's month: it moves to day 1 of the next month
            // and steps back a day. lastDate is that day number, used to clamp anchor days that do
            // not exist in short months.
            temp.add(Calendar.MONTH,1);
            temp.set(Calendar.DATE, 1);
            temp.add(Calendar.DATE, -1);
            temp.getTime();
            int lastDate = temp.get(Calendar.DATE);

            Calendar startCal =  Calendar.getInstance();
            startCal.setTime(startPeriodDate);
            int startDate = startCal.get(Calendar.DATE);

            // Both anchor days are clamped to the month's length and placed in the entry's month
            // on temp, so they carry the entry date's time of day. Example: anchors on days 15 and
            // 31 in a 30-day month become days 15 and 30.
            int selectedStartDate = startDate > lastDate ? lastDate: startDate;
            temp.set(Calendar.DATE, selectedStartDate);
            Date startPeriodDateToCompare = temp.getTime();

            Calendar endCal =  Calendar.getInstance();
            endCal.setTime(endPeriodDate);
            int endDate = endCal.get(Calendar.DATE);

            int selectedEndDate = endDate > lastDate ? lastDate: endDate;
            temp.set(Calendar.DATE, selectedEndDate);
            Date endPeriodDateToCompare = temp.getTime();

            // is start date > end date
            if(startPeriodDateToCompare.compareTo(endPeriodDateToCompare) > 0)
            {
                // swap both values
                Date temp2 = startPeriodDateToCompare;
                startPeriodDateToCompare = endPeriodDateToCompare;
                endPeriodDateToCompare = temp2;
            }

            // Finally compare entry date
            if(entryDate.compareTo(startPeriodDateToCompare) <= 0)
            {
                // When entry date <= start date
                entryPayPeriodDate = startPeriodDateToCompare;
            }
            else if(entryDate.compareTo(endPeriodDateToCompare) <= 0)
            {
                // When entry date <= end date
                entryPayPeriodDate = endPeriodDateToCompare;
            }
            else {
                // When entry date > end date
                startCal.setTime(startPeriodDateToCompare);
                // Past the later anchor, the period ends on the earlier anchor's day one month
                // later. Example with anchors on days 10 and 20: an entry on day 5 maps to day 10,
                // day 15 maps to day 20, and day 25 maps to day 10 of the next month. Calendar.add
                // clamps the day if the next month is shorter.
                startCal.add(Calendar.MONTH,1);
                entryPayPeriodDate = startCal.getTime();
            }

        }
        else if(payPeriodInt == Constants.PAY_PERIOD_MONTHLY_VALUE)
        {
            // Last day of the entry date's month
            Calendar temp = Calendar.getInstance();
            temp.setTime(entryDate);
            temp.add(Calendar.MONTH,1);
            temp.set(Calendar.DATE, 1);
            temp.add(Calendar.DATE, -1);
            temp.getTime();
            // Monthly periods end on the anchor's day of month, clamped to the length of the
            // entry's month.
            int lastDateInt = temp.get(Calendar.DATE);

            Calendar startCal =  Calendar.getInstance();
            startCal.setTime(startPeriodDate);
            int startDate = startCal.get(Calendar.DATE);
            int actualStartDate = startDate > lastDateInt ? lastDateInt: startDate;

            temp.set(Calendar.DATE, actualStartDate);
            Date startDateToCompare = temp.getTime();

            if(entryDate.compareTo(startDateToCompare) <= 0)
            {
                // entry date <= start date
                entryPayPeriodDate = startDateToCompare;
            }
            else
            {
                // entry date > start date
                startCal.setTime(startDateToCompare);
                // An entry on or before this month's period end belongs to that period, and a
                // later entry belongs to the period ending one month on. Example with an anchor on
                // day 31: entries on days 12 and 30 of a 30-day month both map to day 30. With an
                // anchor on day 10, an entry on day 15 maps to day 10 of the next month.
                startCal.add(Calendar.MONTH,1);
                entryPayPeriodDate = startCal.getTime();
            }
        }
        else if(payPeriodInt == Constants.PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE)
        {
            // Four-week periods use the same ceil rule as the two-week branch, with 28-day blocks.
            // Example: differences of 0, 28 and 30 days map to the anchor itself, to 28 days after
            // it, and to 56 days after it.
            int dayDifference = (int) Math.round((entryDate.getTime() - startPeriodDate.getTime()) / 86400000.0);
            double noOfPeriodsF = dayDifference / 28.0;
            int noOfPeriods = (int) Math.ceil(noOfPeriodsF);
            entryPayPeriodDate = DateLib.addDaysToDate(startPeriodDate, noOfPeriods*28);
        }

        return entryPayPeriodDate;
    }

    // Function to caculate total sum for duration and eanring for each group of date
    private static ArrayList<HashMap<String, Object>> processDataArrayToCalculateSum(ArrayList<HashMap<String, Object>> dataArray) {

        // For each section, sums only the minutes and total earnings of its rows and stores them
        // on the section as strings; overtime and straight values are not summed here. A section
        // without a TABLE_ENTRIES list gets zero totals. The result then goes to
        // serializeEntryData.
        for(int i=0; i < dataArray.size(); i++)
        {
            HashMap<String, Object> existingDateHashMap = dataArray.get(i);
            ArrayList<HashMap<String, String>> existingEntriesArray = (ArrayList<HashMap<String, String>>) existingDateHashMap.get(DatabaseFields.TABLE_ENTRIES);
            double netEarnings = 0.0;
            int netDuration = 0;
            if(existingEntriesArray != null) {

                for (int j = 0; j < existingEntriesArray.size(); j++) {
                    HashMap<String, String> entry = existingEntriesArray.get(j);

                    // Row values are the SQL SUM results read as strings. A null duration or
                    // earning counts as zero.
                    String total_duration_str = entry.get(DatabaseFields.ENTRY_DURATION);
                    int total_duration = 0;
                    if(total_duration_str != null)
                    {
                        total_duration = Integer.parseInt(total_duration_str);
                    }

                    String total_earning_str = entry.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                    double total_earning = 0.0;
                    if(total_earning_str != null)
                    {
                        total_earning = Double.parseDouble(total_earning_str);
                    }

                    netDuration= netDuration+total_duration;
                    netEarnings= netEarnings+total_earning;
                }
            }

            // Totals are written with Double.toString and Integer.toString, so earnings read back
            // as strings such as "54.5".
            existingDateHashMap.put(DatabaseFields.ENTRY_TOTAL_EARNING, Double.toString(netEarnings));
            existingDateHashMap.put(DatabaseFields.ENTRY_DURATION, Integer.toString(netDuration));
            dataArray.set(i, existingDateHashMap);
        }
        return serializeEntryData(dataArray);
    }

    // Serialize All Entries into one Arraylist so that we can display the STATS summary as FIRST Item of a section
    private static ArrayList<HashMap<String, Object>> serializeEntryData(ArrayList<HashMap<String, Object>> dataArray)
    {
        // For each section, emits a new stats map holding the section's ENTRY_DATE, total
        // earnings, duration and the KEY_IS_SECTION_STATS flag, followed by a copy of each row
        // with KEY_DATE_FOR_SECTION set to the section date. Example: sections D2 with rows A and
        // B and D1 with row A give [stats D2, A, B, stats D1, A]. fetchEntryStats uses the flag to
        // skip the stats maps.
        ArrayList<HashMap<String, Object>> finalArray = new ArrayList<>();
        for(int i=0; i<dataArray.size(); i++)
        {
            HashMap<String, Object> section = dataArray.get(i);

            HashMap<String, Object> statsDictionary = new HashMap<>();
            statsDictionary.put(DatabaseFields.ENTRY_DATE,
                    section.get(DatabaseFields.ENTRY_DATE));

            statsDictionary.put(DatabaseFields.ENTRY_TOTAL_EARNING,
                    section.get(DatabaseFields.ENTRY_TOTAL_EARNING));

            statsDictionary.put(DatabaseFields.ENTRY_DURATION,
                    section.get(DatabaseFields.ENTRY_DURATION));

            statsDictionary.put(Keys.KEY_IS_SECTION_STATS, "1");

            finalArray.add(statsDictionary);

            ArrayList<HashMap<String, String>> sectionEntries = (ArrayList<HashMap<String, String>>)section.get(DatabaseFields.TABLE_ENTRIES);
            if(sectionEntries != null)
            {
                for(int j=0; j<sectionEntries.size(); j++)
                {
                    HashMap<String, String> hm = sectionEntries.get(j);
                    // The section date is written into the original row map before the copy is
                    // made, so the map held in the section list also gains the key.
                    hm.put(Keys.KEY_DATE_FOR_SECTION ,(String)section.get(DatabaseFields.ENTRY_DATE));
                    finalArray.add(HoursLib.convertHashMap(hm));
                }
            }
        }
        return finalArray;

    }

    // Function to convert string hashmap into Object hashmap
    private static HashMap<String, Object> convertHashMap(HashMap<String, String> data){

        // Copies a String-valued map into a new Object-valued map, because generics do not let a
        // HashMap<String, String> be used where a HashMap<String, Object> is expected. The copy is
        // shallow: the values are the same String objects.
        HashMap<String, Object> returnHash = new HashMap<String, Object>();

        Iterator<Map.Entry<String, String>> itr = data.entrySet().iterator();

        while(itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            returnHash.put(entry.getKey(), entry.getValue());
        }
        return returnHash;
    }

    // Function to calculate the total sums over all the entries which are not section stats
    public static HashMap<String, Object> fetchEntryStats(ArrayList<HashMap<String, Object>> rawEntries) {

        // Sums every row that is not a section stats row, so the grand totals are built from job
        // rows and are not counted twice through the section sums. Minutes are summed as ints and
        // money as doubles, and null values count as zero. The result carries total, straight and
        // overtime figures and the KEY_IS_HEADER_STATS flag.
        int netDuration = 0;
        double netEarnings = 0.0;

        int netStraightDuration = 0;
        double netStraightEarnings = 0.0;

        int netOTDuration = 0;
        double netOTEarnings = 0.0;

        for(int i=0; i<rawEntries.size(); i++)
        {
            HashMap<String, Object> hm = rawEntries.get(i);
            if(!hm.containsKey(Keys.KEY_IS_SECTION_STATS)) {

                String duration_str = (String) hm.get(DatabaseFields.ENTRY_DURATION);
                int duration = 0;
                if (duration_str != null) {
                    duration = Integer.parseInt(duration_str);
                }

                String earnings_str = (String) hm.get(DatabaseFields.ENTRY_TOTAL_EARNING);
                double earnings = 0.0;
                if (earnings_str != null) {
                    earnings = Double.parseDouble(earnings_str);
                }

                String straight_time_str = (String) hm.get(DatabaseFields.ENTRY_STRAIGHT_TIME);
                int straight_time = 0;
                if (straight_time_str != null) {
                    straight_time = Integer.parseInt(straight_time_str);
                }

                String straight_earning_str = (String) hm.get(DatabaseFields.ENTRY_STRAIGHT_EARNING);
                double straight_earning = 0.0;
                if (straight_earning_str != null) {
                    straight_earning = Double.parseDouble(straight_earning_str);
                }

                String ot_time_str = (String) hm.get(DatabaseFields.ENTRY_OVERTIME);
                int ot_time = 0;
                if (ot_time_str != null) {
                    ot_time = Integer.parseInt(ot_time_str);
                }

                String ot_earning_str = (String) hm.get(DatabaseFields.ENTRY_OVERTIME_EARNING);
                double ot_earning = 0.0;
                if (ot_earning_str != null) {
                    ot_earning = Double.parseDouble(ot_earning_str);
                }

                // netDuration
                netDuration= netDuration+duration;
                netEarnings= netEarnings+earnings;

                //straight
                netStraightDuration= netStraightDuration+straight_time;
                netStraightEarnings= netStraightEarnings+straight_earning;
                // overtime

                netOTDuration= netOTDuration+ot_time;
                netOTEarnings= netOTEarnings+ot_earning;
            }
        }
        HashMap<String, Object> statsHashMap = new HashMap<String, Object>();
        statsHashMap.put(DatabaseFields.ENTRY_TOTAL_EARNING, Double.toString(netEarnings));
        statsHashMap.put(DatabaseFields.ENTRY_DURATION, Integer.toString(netDuration));

        statsHashMap.put(DatabaseFields.ENTRY_STRAIGHT_TIME, Integer.toString(netStraightDuration));
        statsHashMap.put(DatabaseFields.ENTRY_STRAIGHT_EARNING, Double.toString(netStraightEarnings));

        statsHashMap.put(DatabaseFields.ENTRY_OVERTIME, Integer.toString(netOTDuration));
        statsHashMap.put(DatabaseFields.ENTRY_OVERTIME_EARNING, Double.toString(netOTEarnings));

        statsHashMap.put(Keys.KEY_IS_HEADER_STATS, "1");
        return statsHashMap;
    }

    // Function to fetch all the jobs title with their job ids
    public static HashMap<String, String> fetchAllJobTitles(Activity activity)
    {
        // Maps job id to title for every job whose status is not JOB_STATUS_DELETED. Callers use
        // it to label grouped rows, and an id missing from it yields a null title.
        HashMap<String, String> jobDictionary = new HashMap<String, String>();

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        String fetchJobsSQL = "SELECT "+DatabaseFields.JOB_ID+","+DatabaseFields.JOB_TITLE+" FROM "+DatabaseFields.TABLE_JOBS+" WHERE "+DatabaseFields.JOB_STATUS+"!=?";

        Cursor cursor = dbHelper.database.rawQuery(fetchJobsSQL, new String[]{Integer.toString(Constants.JOB_STATUS_DELETED)});

        if(cursor != null) {
            try{
                while (cursor.moveToNext()) {
                    String job_id = cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_ID));
                    jobDictionary.put(job_id, cursor.getString(cursor.getColumnIndex(DatabaseFields.JOB_TITLE)));
                }
            }
            finally {
                cursor.close();
            }
        }
        return jobDictionary;
    }

    // Function to check whether a new entry should allow to add or not
    public static boolean shouldAllowNewEntry(Activity activity)
    {
        // New entries are allowed outright when the stored subscription preference equals
        // SUBSCRIPTION_ACTIVE. Any exception while reading the preference is logged and treated as
        // not subscribed, so the method falls through to the count check.
        boolean allowEntry = false;
        // Throttle user entry for free users
        AppPreferences appPref = new AppPreferences(activity);
        try{
            int pref = appPref.getInt(Constants.KEY_SUB_PREF);
            if(pref == Constants.SUBSCRIPTION_ACTIVE)
            {
                allowEntry =  true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);

        if(!allowEntry) {
            // The count covers every row of the entries table, whatever its job or status, and a
            // new entry is allowed only while the count is below MAX_FREE_ALLOWED_ENTRIES_COUNT.
            // Example: with a limit of N, N - 1 existing entries allow one more and N refuse it.
            // If the cursor is null, the method returns false.
            String entryCountSQL = "SELECT count(" + DatabaseFields.ENTRY_ID + ") as count FROM " + DatabaseFields.TABLE_ENTRIES;
            Cursor entryCountCursor = dbHelper.database.rawQuery(entryCountSQL, new String[]{});
            if (entryCountCursor != null) {
                try {
                    while (entryCountCursor.moveToNext()) {
                        int count = entryCountCursor.getInt(entryCountCursor.getColumnIndex("count"));
                        if (count < Constants.MAX_FREE_ALLOWED_ENTRIES_COUNT) {
                            allowEntry = true;
                        }
                    }
                } finally {
                    entryCountCursor.close();
                }
            }
        }
        return allowEntry;
    }

    // Add Reminder Notification
    public static void addReminderNotifications(Activity activity) {
        // Alarms are rebuilt from scratch. cancelAlarm cancels every stored id and resets
        // notificationCount before any new alarm is scheduled, so repeated calls replace the set
        // instead of adding to it. Clock-out reminders are scheduled last, after the clock-in
        // ones, and they are still scheduled when the clock-in part throws.
        cancelAlarm(activity);

        HashMap<String, String> settingsDict = SharedSettings.getInstance().settingsDictionary;
        // The defaults are a reminder time of "10:00:00" and a seven-character day string of all
        // zeros. The all-zero string schedules no clock-in reminder, but the method still reaches
        // the clock-out step.
        String reminder_time_str = settingsDict.get(DatabaseFields.SETTINGS_REMINDER_TIME);
        if(reminder_time_str == null)
        {
            // Set default reminder time as 10:00:00 AM
            reminder_time_str = "10:00:00";
        }

        String reminder_days_str = settingsDict.get(DatabaseFields.SETTINGS_REMINDER_DAYS);
        if(reminder_days_str == null)
        {
            // Set default reminder as all days disabled
            reminder_days_str = "0000000";
        }

        Date day1;
        Date nextRunDate = new Date();
        String nextRunDateStr = SharedSettings.getInstance().databaseDateFormatter.format(nextRunDate);

        // Check for today. Should an entry exist
        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        // Any entry dated today, for any job and any status, moves the first clock-in reminder to
        // tomorrow. Each matching row sets the same next-day string, so several entries still move
        // it by only one day.
        String jobEntriesSQL = "SELECT "+DatabaseFields.ENTRY_DATE+" FROM "+DatabaseFields.TABLE_ENTRIES+" WHERE "+DatabaseFields.ENTRY_DATE+"=?";

        Cursor entriesCur = dbHelper.database.rawQuery(jobEntriesSQL, new String[]{nextRunDateStr});
        try{
            while(entriesCur.moveToNext())
            {
                // Entry exists for today.
                // So today won't be our next run date.
                // Add a day to next run date.
                day1 = DateLib.addDaysToDate(nextRunDate, 1);
                nextRunDateStr = SharedSettings.getInstance().databaseDateFormatter.format(day1);
            }
        }
        finally {
            entriesCur.close();
        }

        // Final date time by concatenating date and time
        String nextRunDateTimeStr = nextRunDateStr.concat(" "+reminder_time_str);
        // The date and time strings are joined with a space and parsed with
        // databaseDateAndTimeFormatter, so parsing succeeds only if that formatter reads a date, a
        // space and a time with seconds. A parse failure is caught below and skips every clock-in
        // reminder.
        try{
            // Parse the date from time format
            Date nextRemiderDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(nextRunDateTimeStr);

            // Only the exact string of seven ones gives a single alarm that repeats every day. Any
            // other string is read by position, from index 0 for Sunday to index 6 for Saturday,
            // and any character other than '0' enables that day with its own alarm repeating
            // weekly. A string shorter than seven characters throws inside the try and is caught,
            // so the clock-out step still runs.
            if(reminder_days_str.equals("1111111")){
                // All Selected, repeat every day

                HoursLib.scheduleRepeatingRTCNotification(activity, nextRemiderDate, AlarmManager.INTERVAL_DAY);
            }
            else{
                // Add notifications individually as per the days selection, repeat every 7 days

                // Sunday
                if(reminder_days_str.charAt(0) != '0')
                {
                    // The weekday number comes from getDayNumberFromCalendarWeekDay, Sunday 0
                    // through Saturday 6, the numbering DateLib.nextDate receives.
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.SUNDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }

                // Monday
                if(reminder_days_str.charAt(1) != '0')
                {
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.MONDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }

                // Tuesday
                if(reminder_days_str.charAt(2) != '0')
                {
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.TUESDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }

                // Wednesday
                if(reminder_days_str.charAt(3) != '0')
                {
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.WEDNESDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }

                // Thursday
                if(reminder_days_str.charAt(4) != '0')
                {
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.THURSDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }

                // Friday
                if(reminder_days_str.charAt(5) != '0')
                {
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.FRIDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }

                // Saturday
                if(reminder_days_str.charAt(6) != '0')
                {
                    Date date = DateLib.nextDate(nextRemiderDate , getDayNumberFromCalendarWeekDay(Calendar.SATURDAY), true);
                    HoursLib.addNotificationForDay(activity, date, DateUtils.WEEK_IN_MILLIS);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Update Clock out notifications also
        HoursLib.addClockOutNotifications(activity);
    }

    /**
     * A weekly alarm whose first time is now or already past is moved one week later, so it is not
     * delivered at once for a past slot. Example: a Monday 10:00 reminder computed on a Monday at
     * 11:00 first rings the following Monday at 10:00.
     */
    private static void addNotificationForDay(Activity activity, Date nextRemiderDate, long interval)
    {
        Date currentDate = new Date();
        Date alarmDate = new Date();
        if(currentDate.compareTo(nextRemiderDate) >= 0)
        {
            alarmDate = DateLib.addDaysToDate(nextRemiderDate,7);
        }
        else
        {
            alarmDate = nextRemiderDate;
        }
        HoursLib.scheduleRepeatingRTCNotification(activity, alarmDate, interval);
    }
    // Schedule a repeating notification at the specified date
    private static void scheduleRepeatingRTCNotification(Activity activity, Date nextDate, long interval) {

        // Schedules one inexact repeating RTC_WAKEUP alarm. Its broadcast to
        // SVGNotificationPublisher carries the fixed clock-in reminder notification and
        // notificationCount as the id. The same number is the PendingIntent request code, so each
        // alarm gets its own PendingIntent. The number is recorded in the stored id list before
        // the counter moves on, which lets cancelAlarm find it later.
        Calendar cal = Calendar.getInstance();
        cal.setTime(nextDate);

        String title = "Clock in reminder";
        String body = "You haven't tracked any time today. Clock in now.";

        // Create Next Alarm
        Notification notification = getNotification(activity, body, title);

        Intent notificationIntent = new Intent(activity, SVGNotificationPublisher.class);
        notificationIntent.putExtra(SVGNotificationPublisher.NOTIFICATION_ID, notificationCount);
        notificationIntent.putExtra(SVGNotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationCount, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating alarms may be delivered later than the given time. The interval is the
        // day or week passed in by the caller.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pendingIntent);

        addAlarmIDToken(activity, notificationCount);
        notificationCount++;
    }

    // Cancel all the exising alarms
    private static void cancelAlarm(Activity activity) {

        // Rebuilds each stored PendingIntent from the same component and request code, then
        // cancels it. Intent matching ignores extras, so an intent without the notification extras
        // still matches the one used when scheduling. The tokens are written only by
        // addAlarmIDToken, as integers joined by commas.
        AppPreferences appPref = new AppPreferences(activity.getApplicationContext());

        String tokens = appPref.getString(Constants.KEY_ALARM_IDS, "");

        if(tokens != null) {

            if(tokens.length() > 0) {

                Intent notificationIntent = new Intent(activity, SVGNotificationPublisher.class);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                StringTokenizer tokenizer = new StringTokenizer(tokens, ",");
                while (tokenizer.hasMoreElements()) {

                    String token_str = tokenizer.nextToken();
                    int token = Integer.parseInt(token_str);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), token, notificationIntent, 0);
                    if (alarmManager != null) {
                        if (pendingIntent != null)
                            alarmManager.cancel(pendingIntent);
                    }
                }
            }
        }
        // The stored list is removed and the counter reset even when nothing was stored, so the
        // next alarm uses id 1 again.
        appPref.remove(Constants.KEY_ALARM_IDS);
        notificationCount = 1;

    }
    // Append an alarm id to the stored comma separated alarm ids
    private static void addAlarmIDToken(Activity activity,int val)
    {
        // Appends the id to the comma-separated list in AppPreferences: an empty list with 4
        // becomes "4", and "3" with 4 becomes "3,4".
        AppPreferences appPref = new AppPreferences(activity.getApplicationContext());
        String tokens = appPref.getString(Constants.KEY_ALARM_IDS, "");

        if(tokens == null) {
            tokens = "";
        }
        if (tokens.length() > 0) {
            tokens = tokens.concat(",").concat(Integer.toString(val));
        }
        else {
            tokens = Integer.toString(val);
        }
        appPref.put(Constants.KEY_ALARM_IDS, tokens);
    }

    /**
     * Schedules one RTC_WAKEUP alarm that delivers the given notification once. notificationCount
     * serves as both the request code and the notification id; the method records it for
     * cancelAlarm and then advances the counter. AlarmManager.set may deliver later than the
     * requested time.
     */
    private static void scheduleNotification(Activity activity, Notification notification, Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Intent notificationIntent = new Intent(activity, SVGNotificationPublisher.class);
        notificationIntent.putExtra(SVGNotificationPublisher.NOTIFICATION_ID, notificationCount);
        notificationIntent.putExtra(SVGNotificationPublisher.NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationCount, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager plannedAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        plannedAlarmManager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pendingIntent);
        HoursLib.addAlarmIDToken(activity, notificationCount);
        notificationCount++;
    }

    // Create notification object and return
    private static Notification getNotification(Activity activity, String body, String title) {

        // Tapping the notification opens Dashboard. Every notification uses request code 0 with an
        // equal intent, so they all share one content PendingIntent and FLAG_UPDATE_CURRENT only
        // refreshes it. setAutoCancel removes the notification when it is tapped, and the channel
        // id is given both to the builder and through setChannelId.
        Intent notificationIntent = new Intent(activity, Dashboard.class);
        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, Constants.NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setSmallIcon(R.drawable.home_tab);
        builder.setAutoCancel(true);
        builder.setChannelId(Constants.NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(pIntent);
        Notification notification = builder.build();

        return notification;

    }

    // Add Daily and weekly clock out reminder
    // Subtract rounding time also
    private static void addClockOutNotifications(Activity activity) {
        // Schedules one-shot clock-out reminders for every job currently on the clock that has a
        // daily or weekly reminder value above zero. For each job it totals today's minutes and,
        // when needed, the minutes of the job's current week. It then schedules a reminder for the
        // time remaining until each target would be reached.
        String weekStartDayStr = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_WEEK_START_DAY);
        int weekStartDay = Calendar.SUNDAY;
        if(weekStartDayStr != null)
        {
            weekStartDay = Integer.parseInt(weekStartDayStr);
        }

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME);
        String fetchJobsSQL = "SELECT "
                +DatabaseFields.JOB_ID+","
                +DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY+","
                +DatabaseFields.JOB_TITLE+","
                +DatabaseFields.JOB_PAY_PERIOD+","
                +DatabaseFields.JOB_PAY_PERIOD_DATE_1+","
                +DatabaseFields.JOB_ROUNDING_MODE+","
                +DatabaseFields.JOB_ROUNDING_TIME+","
                +DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY+" "
                +"FROM "+DatabaseFields.TABLE_JOBS+" "
                +"WHERE "+DatabaseFields.JOB_STATUS+"=? "
                +"AND ("+DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY+" > 0 OR "+DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY+" > 0)";

        Cursor jobsCursor = dbHelper.database.rawQuery(fetchJobsSQL, new String[]{Integer.toString(Constants.JOB_STATUS_ON_CLOCK)});

        // The current time, with seconds zeroed, serves both as the end point for running entries
        // and, once formatted, as the ENTRY_DATE for today that the queries match.
        Date currentDate = new Date();
        currentDate = DateLib.zeroSeconds(currentDate);
        String currentDateStr = SharedSettings.getInstance().databaseDateFormatter.format(currentDate);

        if(jobsCursor != null) {
            try{
                while (jobsCursor.moveToNext()) {
                    String job_id = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_ID));
                    String job_title = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_TITLE));

                    String dailyMinStr = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY));
                    String weeklyMinStr = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY));

                    int dailyMin = 0;

                    // A NULL or empty reminder value counts as 0 minutes, which turns off that
                    // reminder type for this job.
                    if(dailyMinStr != null && dailyMinStr.length() != 0)
                    {
                        dailyMin = Integer.parseInt(dailyMinStr);
                    }

                    int weeklyMin = 0;
                    if(weeklyMinStr != null && weeklyMinStr.length() != 0)
                    {
                        weeklyMin = Integer.parseInt(weeklyMinStr);
                    }

                    String payPeriodStr = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD));
                    int payPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
                    if(payPeriodStr != null)
                    {
                        payPeriod = Integer.parseInt(payPeriodStr);
                    }

                    // Pay period start date, falls back to today
                    String startPeriodDateStr = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_PAY_PERIOD_DATE_1));
                    // A missing or unparsable anchor falls back to the current date.
                    // DateFormat.parse throws on null, and that exception is caught here like any
                    // parse error.
                    Date startPeriodDate = null;
                    try{
                        startPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(startPeriodDateStr);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(startPeriodDate == null)
                    {
                        startPeriodDate = currentDate;
                    }

                    // Fetch rounding time and rounding mode
                    int rounding_mode = Constants.ROUNDING_MODE_NONE_VALUE;
                    String rounding_mode_str = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_ROUNDING_MODE));
                    String rounding_time_str = jobsCursor.getString(jobsCursor.getColumnIndex(DatabaseFields.JOB_ROUNDING_TIME));
                    if(rounding_mode_str != null)
                    {
                        rounding_mode = Integer.parseInt(rounding_mode_str);
                    }
                    int rounding_time = 0;
                    if(rounding_time_str != null)
                    {
                        rounding_time= Integer.parseInt(rounding_time_str);
                    }

                    // Add Daily Notification
                    int dailyTotalDuration = 0;
                    // Sum up today's entries of the job
                    String fetchTodaysEntriesSQL = "SELECT "+DatabaseFields.ENTRY_ID
                            +","+DatabaseFields.ENTRY_STATUS
                            +","+DatabaseFields.ENTRY_CLOCK_IN
                            +","+DatabaseFields.ENTRY_DURATION
                            +","+DatabaseFields.ENTRY_CLOCK_OUT+" "
                            +"FROM "+DatabaseFields.TABLE_ENTRIES+" "
                            +"WHERE "+DatabaseFields.ENTRY_JOB_ID+"=? "
                            +"AND "+DatabaseFields.ENTRY_DATE+"=?";

                    // Ends up holding the id of the last of today's entries for the job, or stays
                    // empty when there are none. It acts both as the flag for the weekly check and
                    // as the entry passed to it.
                    String todaysRunningEntryID = "";
                    Cursor todaysRunningEntriesCur = dbHelper.database.rawQuery(fetchTodaysEntriesSQL, new String[]{job_id, currentDateStr});
                    if(todaysRunningEntriesCur != null) {
                        try{
                            while (todaysRunningEntriesCur.moveToNext())
                            {
                                String entry_id = todaysRunningEntriesCur.getString(todaysRunningEntriesCur.getColumnIndex(DatabaseFields.ENTRY_ID));
                                todaysRunningEntryID = entry_id;
                                String entry_clock_in = todaysRunningEntriesCur.getString(todaysRunningEntriesCur.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));
                                Date clockInDate = new Date();
                                try{
                                    clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(entry_clock_in);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // Get entry_status
                                int entry_status_int = Constants.ENTRY_STATUS_ONGOING;
                                String entry_status_str = todaysRunningEntriesCur.getString(todaysRunningEntriesCur.getColumnIndex(DatabaseFields.ENTRY_STATUS));
                                if(entry_status_str != null)
                                {
                                    entry_status_int = Integer.parseInt(entry_status_str);
                                }
                                // A running entry counts the minutes from its clock-in to now, and
                                // any other status uses its stored duration. A NULL status counts
                                // as running. An unparsable clock-in falls back to the current
                                // time, giving about zero minutes.
                                int dailyMinutes = 0;
                                if(entry_status_int == Constants.ENTRY_STATUS_ONGOING)
                                {
                                    dailyMinutes = DateLib.minutesInBetweenDate(currentDate, clockInDate,false);
                                }
                                else
                                {
                                    // Get the already recorded duration
                                    String duration_str = todaysRunningEntriesCur.getString(todaysRunningEntriesCur.getColumnIndex(DatabaseFields.ENTRY_DURATION));
                                    if(duration_str != null)
                                    {
                                        dailyMinutes = Integer.parseInt(duration_str);
                                    }
                                }
                                dailyTotalDuration = dailyTotalDuration + dailyMinutes;
                            }
                        }
                        finally {
                            todaysRunningEntriesCur.close();
                        }
                    }

                    if(dailyTotalDuration < dailyMin) {
                        // The reminder fires after the minutes still needed to reach the daily
                        // target, reduced by the rounding allowance: the full rounding time for
                        // round-up, and half of it rounded down for round-to-nearest. Example: a
                        // 480-minute target with 450 minutes worked leaves 30. With a 15-minute
                        // rounding time, round-up fires in 15 minutes and round-to-nearest in 30 -
                        // 7 = 23 minutes. Other modes, or a zero rounding time, leave 30.
                        int dailyReminderMinutes = dailyMin - dailyTotalDuration;
                        // Deduct rounding time only if
                        // Rounding either up or to nearest and their is valid rounding time.
                        if((rounding_mode == Constants.ROUNDING_MODE_UP_VALUE
                                || rounding_mode == Constants.ROUNDING_MODE_NEAREST_VALUE) && rounding_time > 0){

                            if(rounding_mode  == Constants.ROUNDING_MODE_UP_VALUE){
                                dailyReminderMinutes = dailyReminderMinutes - rounding_time;
                            }
                            if(rounding_mode  == Constants.ROUNDING_MODE_NEAREST_VALUE){
                                dailyReminderMinutes = dailyReminderMinutes - (int)Math.floor(rounding_time/2.0);
                            }
                        }

                        // The body includes notificationCount before scheduleNotification advances
                        // it, so the number shown equals the id of the alarm being scheduled.
                        String body = "Day: Its a reminder to clock out for "+job_title+":"+notificationCount;
                        String title = "Clock Out Reminder";
                        Date reminderDate = new Date();
                        reminderDate = DateLib.zeroSeconds(reminderDate);
                        reminderDate = DateLib.addMinutesToDate(reminderDate,dailyReminderMinutes);
                        HoursLib.addSingleNonRepeatingNotification(activity, reminderDate, body, title);
                    }

                    // Add Weekly Notification, only when the job has an entry today
                    if(weeklyMin <= 0 || todaysRunningEntryID.length() <= 0)
                    {
                        continue;
                    }
                    // Weekly totals are computed only when the weekly target is positive and the
                    // job has an entry today.
                    int weeklyTotalDuration = 0;

                    // CalcLib.findEntryWeeksForUpdateEntry supplies the week around today for this
                    // entry and job, given the week start day and the pay settings. Only the first
                    // week returned is used, read through its WEEK_START_DATE and WEEK_END_DATE
                    // Dates.
                    ArrayList<HashMap<String, Object>> weekArray = CalcLib.findEntryWeeksForUpdateEntry(activity, todaysRunningEntryID, currentDate, currentDate, weekStartDay,
                            payPeriod, startPeriodDate, job_id, job_id);

                    // Without a week the remaining jobs are not processed either
                    if(weekArray.size() == 0)
                    {
                        return;
                    }
                    // Get the first object
                    HashMap<String, Object> weekObj = weekArray.get(0);

                    Date weekStart = (Date)weekObj.get(Constants.WEEK_START_DATE);
                    Date weekEnd = (Date)weekObj.get(Constants.WEEK_END_DATE);
                    String start = SharedSettings.getInstance().databaseDateFormatter.format(weekStart);
                    String end = SharedSettings.getInstance().databaseDateFormatter.format(weekEnd);

                    // Sums every entry of the job in that inclusive date range, whatever its
                    // status. Running entries are counted up to now, others by their stored
                    // duration, and an unparsable clock-in adds nothing.
                    String fetchWeeksEntriesSQL = "SELECT "
                            +DatabaseFields.ENTRY_ID
                            +","+DatabaseFields.ENTRY_STATUS
                            +","+DatabaseFields.ENTRY_CLOCK_IN
                            +","+DatabaseFields.ENTRY_DURATION
                            +","+DatabaseFields.ENTRY_CLOCK_OUT+" "
                            +"FROM "+DatabaseFields.TABLE_ENTRIES+" "
                            +"WHERE "+DatabaseFields.ENTRY_JOB_ID+"=? "
                            +"AND "+DatabaseFields.ENTRY_DATE+">=? "
                            +"AND "+DatabaseFields.ENTRY_DATE+"<=?";

                    Cursor weeklyTotalsCur = dbHelper.database.rawQuery(fetchWeeksEntriesSQL, new String[]{job_id, start, end});
                    if(weeklyTotalsCur != null) {
                        try{
                            while (weeklyTotalsCur.moveToNext())
                            {

                                int entry_status_int = Constants.ENTRY_STATUS_ONGOING;
                                String entry_status_str = weeklyTotalsCur.getString(weeklyTotalsCur.getColumnIndex(DatabaseFields.ENTRY_STATUS));
                                if(entry_status_str != null)
                                {
                                    entry_status_int = Integer.parseInt(entry_status_str);
                                }

                                String entry_clock_in = weeklyTotalsCur.getString(weeklyTotalsCur.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN));

                                Date clockInDate = null;
                                int dailyMinutes = 0;
                                try{
                                    clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(entry_clock_in);
                                    if(entry_status_int == Constants.ENTRY_STATUS_ONGOING)
                                    {
                                        dailyMinutes = DateLib.minutesInBetweenDate(currentDate, clockInDate,false);
                                    }
                                    else
                                    {
                                        // Get the already recorded duration
                                        String duration_str = weeklyTotalsCur.getString(weeklyTotalsCur.getColumnIndex(DatabaseFields.ENTRY_DURATION));
                                        if(duration_str != null)
                                        {
                                            dailyMinutes = Integer.parseInt(duration_str);
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                                weeklyTotalDuration = weeklyTotalDuration + dailyMinutes;
                            }

                        }
                        finally {
                            weeklyTotalsCur.close();
                        }
                    }

                    // The weekly reminder fires after the minutes still missing from the weekly
                    // target, with no rounding adjustment. Example: a 2400-minute target with 2300
                    // minutes recorded fires in 100 minutes.
                    if(weeklyTotalDuration < weeklyMin) {
                        String body = "Week: Its a reminder to clock out for "+job_title+":"+notificationCount;
                        String title = "Clock Out Reminder";
                        Date reminderDate = new Date();
                        reminderDate = DateLib.zeroSeconds(reminderDate);
                        reminderDate = DateLib.addMinutesToDate(reminderDate,weeklyMin-weeklyTotalDuration);
                        HoursLib.addSingleNonRepeatingNotification(activity, reminderDate, body, title);
                    }
                }
            }
            finally {
                jobsCursor.close();
            }
        }
    }

    // Add a single non repeating notification at the specified date
    private static void addSingleNonRepeatingNotification(Activity activity, Date date, String body, String title)
    {
        // Builds the notification and hands it to scheduleNotification, which assigns the next id.
        // The two log lines print the target date and that id.
        Log.d(Constants.LOG_TAG, "Noti Date che: "+date.toString());
        Log.d(Constants.LOG_TAG, "Noti ID: "+notificationCount);

        Notification notification = getNotification(activity, body, title);
        scheduleNotification(activity, notification, date);
    }


    // Convert calendar weekday format to database day format
    public static int getDayNumberFromCalendarWeekDay(int calendarWeekDay)
    {
        // Maps Calendar weekday constants to 0 for Sunday through 6 for Saturday by explicit
        // comparison. Sunday and any value that is not a Calendar weekday both return 0. For valid
        // input the result equals calendarWeekDay - 1; for example, Calendar.WEDNESDAY gives 3.
        int dayNumber = 0;
        if(calendarWeekDay == Calendar.MONDAY)
        {
            dayNumber = 1;
        }
        else if(calendarWeekDay == Calendar.TUESDAY)
        {
            dayNumber = 2;
        }
        else if(calendarWeekDay == Calendar.WEDNESDAY)
        {
            dayNumber = 3;
        }
        else if(calendarWeekDay == Calendar.THURSDAY)
        {
            dayNumber = 4;
        }
        else if(calendarWeekDay == Calendar.FRIDAY)
        {
            dayNumber = 5;
        }
        else if(calendarWeekDay == Calendar.SATURDAY)
        {
            dayNumber = 6;
        }
        return dayNumber;
    }
}
