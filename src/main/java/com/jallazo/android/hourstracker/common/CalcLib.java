/*
 * Stores time-tracker entries in the SQLite entries table and recomputes their straight time,
 * overtime minutes and earnings from each job's daily and weekly overtime settings.
 * addUpdateEntry, deleteEntryWithID and updateAllEntriesOfJob first change or select rows. They
 * then work out which seven-day windows are affected, through findEntryWeeksForNewEntry or
 * findEntryWeeksForUpdateEntry, and pass those windows to updateOTEntryForWeekDays. A new entry
 * whose job has no usable weekly tier goes to updateOTEntryForSingleDay instead. The recalculation
 * re-reads the window's entries from the table, so the row write or delete must come before it.
 * All methods share the SharedSettings singleton for settings and date formatters and the
 * ExternalDbOpenHelper database, and they read job settings as string maps from
 * HoursLib.fetchJobDetails, where a missing key falls back to a default.
 */
package com.jallazo.android.hourstracker.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Every method is static and the class holds no fields, so all state lives in the database and in
 * SharedSettings.
 */
public class CalcLib {

    /**
     * Adds a new entry or updates an existing one and recalculates the affected overtime.
     *
     * @param duration      duration not considering break duration
     * @param breakDuration gets deducted from duration
     * @param oldEntryId   is set if entry is being updated
     * @return id of the added or updated entry
     */
    public static String addUpdateEntry(Context context, Date clockInDate, Date clockOutDate, int duration, int breakDuration, double hourlyRate, String note, String jobId, String currentJobId, String oldEntryId) {

        // The week-start and count-time-for settings are parsed without a null check, so both must
        // be present in the settings dictionary; a missing value makes Integer.parseInt throw
        // before anything is written.
        HashMap<String, String> settingsDic = SharedSettings.getInstance().settingsDictionary;
        int weekStartDay = Integer.parseInt(settingsDic.get(DatabaseFields.SETTINGS_WEEK_START_DAY));
        int countTimeFor = Integer.parseInt(settingsDic.get(DatabaseFields.SETTINGS_COUNT_TIME_FOR));

        // The job map is loaded once for currentJobId and is passed on to the recalculation
        // methods as their settings source.
        HashMap<String, String> jobDic = HoursLib.fetchJobDetails(context, currentJobId);
        String value;


        int weeklyOT1Minutes;
        int weeklyOT2Minutes;
        double weeklyOT1Rate;
        double weeklyOT2Rate;

        // Weekly thresholds are minutes per seven-day window and the rates are multipliers of the
        // entry's hourly rate; in this method they are read only to choose between the weekly and
        // the daily recalculation on insert.
        if ((value = jobDic.get(DatabaseFields.JOB_WEEKLY_OT1_MINUTES)) != null) {
            weeklyOT1Minutes = Integer.parseInt(value);
        } else {
            weeklyOT1Minutes = 0;
        }
        if ((value = jobDic.get(DatabaseFields.JOB_WEEKLY_OT2_MINUTES)) != null) {
            weeklyOT2Minutes = Integer.parseInt(value);
        } else {
            weeklyOT2Minutes = 0;
        }
        if ((value = jobDic.get(DatabaseFields.JOB_WEEKLY_OT1_RATE)) != null) {
            weeklyOT1Rate = Double.parseDouble(value);
        } else {
            weeklyOT1Rate = 1;
        }
        if ((value = jobDic.get(DatabaseFields.JOB_WEEKLY_OT2_RATE)) != null) {
            weeklyOT2Rate = Double.parseDouble(value);
        } else {
            weeklyOT2Rate = 1;
        }

        //rounding
        int roundingTime;
        int roundingMode;
        // Without a stored mode the entry is not rounded; a rounding time of 0 also disables
        // rounding in fetchEntryDuration.
        if ((value = jobDic.get(DatabaseFields.JOB_ROUNDING_TIME)) != null) {
            roundingTime = Integer.parseInt(value);
        } else {
            roundingTime = 0;
        }
        if ((value = jobDic.get(DatabaseFields.JOB_ROUNDING_MODE)) != null) {
            roundingMode = Integer.parseInt(value);
        } else {
            roundingMode = Constants.ROUNDING_MODE_NONE_VALUE;
        }
        //pay period
        int payPeriod;
        // Without a stored pay period the job is handled as weekly, which selects the
        // pay-period-date branch when weeks are located.
        if ((value = jobDic.get(DatabaseFields.JOB_PAY_PERIOD)) != null) {
            payPeriod = Integer.parseInt(value);
        } else {
            payPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
        }
        // The pay-period anchor defaults to the current date and time if the job has none or the
        // stored string fails to parse; the week lookups use only its weekday.
        Date payPeriodDate = new Date();
        if ((value = jobDic.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1)) != null) {
            try {
                payPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // The entry is filed under one calendar day chosen by fetchEntryDate from the
        // count-time-for setting; this day, not the clock-in time, decides which day and week
        // totals the entry joins.
        Date entryDate = fetchEntryDate(clockInDate, clockOutDate, countTimeFor);
        // The entry day is stored as a date-only string and the clock times as date-and-time
        // strings; later queries match and range-compare these strings, so the formatters must
        // stay consistent with the stored rows.
        String dateStr = SharedSettings.getInstance().databaseDateFormatter.format(entryDate);
        String clockInStr = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(clockInDate);
        String clockOutStr = SharedSettings.getInstance().databaseDateAndTimeFormatter.format(clockOutDate);


        // The stored duration is the worked time after removing the break and applying the job's
        // rounding, e.g. 500 minutes with a 25 minute break gives 475, and rounding up to 15
        // minutes makes it 480.
        int effectiveDuration = fetchEntryDuration(duration, breakDuration, roundingMode, roundingTime);

        SQLiteDatabase db = ExternalDbOpenHelper.getInstance(context,Constants.DATABASE_NAME).database;
        //Insert or udpate entry
        if (oldEntryId == null) {
            // The new row starts with zero earnings, zero straight and overtime minutes and the
            // overtime flag off; the recalculation below overwrites these columns.
            String insertStr = "INSERT INTO "
                    + DatabaseFields.TABLE_ENTRIES + "("
                    + DatabaseFields.ENTRY_JOB_ID + ","
                    + DatabaseFields.ENTRY_DATE + ","
                    + DatabaseFields.ENTRY_CLOCK_IN + ","
                    + DatabaseFields.ENTRY_CLOCK_OUT + ","
                    + DatabaseFields.ENTRY_DURATION + ","
                    + DatabaseFields.ENTRY_BREAK_DURATION + ","
                    + DatabaseFields.ENTRY_HOURLY_RATE + ","
                    + DatabaseFields.ENTRY_TOTAL_EARNING + ","
                    + DatabaseFields.ENTRY_STRAIGHT_TIME + ","
                    + DatabaseFields.ENTRY_STRAIGHT_EARNING + ","
                    + DatabaseFields.ENTRY_OVERTIME + ","
                    + DatabaseFields.ENTRY_OVERTIME_EARNING + ","
                    + DatabaseFields.ENTRY_IS_OT
                    + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

            // Bind values are passed as strings in column order, thirteen values for the thirteen
            // placeholders.
            db.execSQL(insertStr, new String[]{
                    jobId,
                    dateStr,
                    clockInStr,
                    clockOutStr,
                    Integer.toString(effectiveDuration),
                    Integer.toString(breakDuration),
                    Double.toString(hourlyRate),
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    Integer.toString(Constants.OT_ENTRY_OFF)
            });

            //If job has Corresponding Weekly OT rates
            if ((weeklyOT1Minutes > 0 && weeklyOT1Rate > 1) || (weeklyOT2Minutes > 0 && weeklyOT2Rate > 1)) {
                // The weekly recalculation is chosen only when at least one weekly tier has both a
                // threshold above zero and a multiplier above 1; it also applies the daily
                // thresholds, so nothing is lost by taking this path.
                ArrayList<HashMap<String, Object>> weeksArr = findEntryWeeksForNewEntry(entryDate, weekStartDay, payPeriod, payPeriodDate, jobId);
                updateOTEntryForWeekDays(context, weeksArr, jobDic, jobId);
            } else { //No weeekly OT rates defined
                // Otherwise only the same job's entries on the entry's day are recalculated, with
                // the daily thresholds alone.
                updateOTEntryForSingleDay(context, entryDate, jobDic, dateStr);
            }


            // SQLite's last_insert_rowid reports the rowid of the most recent INSERT on this
            // connection; the recalculation in between runs only UPDATE statements, so it still
            // names the row inserted above.
            Cursor cursor = db.rawQuery("SELECT last_insert_rowid() as lastRowID", new String[]{});
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int lastRowIdIndex = cursor.getColumnIndex("lastRowID");
                        // The query yields one row, so the first value is returned; if the cursor
                        // is null or empty the method falls through to the empty-string return at
                        // the end.
                        return cursor.getString(lastRowIdIndex);
                    }
                } finally {
                    cursor.close();
                }

            }
        } else {

            //get old entry date
            Date oldEntryDate = null;
            // The entry's previous day is read before the UPDATE overwrites it, because the week
            // that held the old day must be recalculated too; if the id matches no row or the date
            // fails to parse, oldEntryDate stays null.
            Cursor cursor = db.rawQuery("SELECT " + DatabaseFields.ENTRY_DATE + " FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_ID + "=?", new String[]{oldEntryId});
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String oldEntryDateStr = cursor.getString(cursor.getColumnIndex(DatabaseFields.ENTRY_DATE));
                        try {
                            oldEntryDate = SharedSettings.getInstance().databaseDateFormatter.parse(oldEntryDateStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }


            //Update entries : Set is_ot to off
            String updateStr = "UPDATE "
                    + DatabaseFields.TABLE_ENTRIES + " SET "
                    + DatabaseFields.ENTRY_JOB_ID + "=?,"
                    + DatabaseFields.ENTRY_DATE + "=?,"
                    + DatabaseFields.ENTRY_CLOCK_IN + "=?,"
                    + DatabaseFields.ENTRY_CLOCK_OUT + "=?,"
                    + DatabaseFields.ENTRY_DURATION + "=?,"
                    + DatabaseFields.ENTRY_BREAK_DURATION + "=?,"
                    + DatabaseFields.ENTRY_HOURLY_RATE + "=?,"
                    + DatabaseFields.ENTRY_TOTAL_EARNING + "=?,"
                    + DatabaseFields.ENTRY_STRAIGHT_TIME + "=?,"
                    + DatabaseFields.ENTRY_STRAIGHT_EARNING + "=?,"
                    + DatabaseFields.ENTRY_OVERTIME + "=?,"
                    + DatabaseFields.ENTRY_OVERTIME_EARNING + "=?,"
                    + DatabaseFields.ENTRY_IS_OT + "=?"
                    + " WHERE " + DatabaseFields.ENTRY_ID + "=?";

            // The last bind value fills the WHERE clause, so the array holds fourteen values:
            // thirteen SET columns plus the id.
            db.execSQL(updateStr, new String[]{
                    currentJobId,
                    dateStr,
                    clockInStr,
                    clockOutStr,
                    Integer.toString(effectiveDuration),
                    Integer.toString(breakDuration),
                    Double.toString(hourlyRate),
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    Integer.toString(Constants.OT_ENTRY_OFF),
                    oldEntryId
            });

            // On update the week recalculation runs whether or not the job has weekly overtime;
            // with no weekly thresholds it reduces to the daily split, and a window of the old job
            // reloads that job's settings inside updateOTEntryForWeekDays.
            ArrayList<HashMap<String, Object>> weeksArr = findEntryWeeksForUpdateEntry(context, oldEntryId, entryDate, oldEntryDate, weekStartDay, payPeriod, payPeriodDate, jobId, currentJobId);
            updateOTEntryForWeekDays(context, weeksArr, jobDic, currentJobId);


            // The update path returns the id it was given.
            return oldEntryId;

        }

        // Reached only when the insert path's id query returns no row.
        return "";
    }


    //Finds week start date and end date for an updated entry
    public static ArrayList<HashMap<String, Object>> findEntryWeeksForUpdateEntry(Context context, String entryId, Date entryDate, Date oldDate, int weekStartDay, int payPeriod, Date payPeriodDate, String oldJobId, String updatedJobId) {
        // Returns one map per affected job and week, each holding the job id and the start and end
        // dates of a seven-day span; callers pass the list straight to updateOTEntryForWeekDays.
        // For the same job the list has one or two maps, and for a changed job it has exactly two,
        // one per job.
        ArrayList<HashMap<String, Object>> weeksArr = new ArrayList<>();



        //Same job: the old and the new date may fall in two different weeks
        if (oldJobId.equals(updatedJobId)) {


            Date weekStartDate2 = null;
            Date weekEndDate2 = null;

            Date weekStartDate1;
            Date weekEndDate1;

            // Monthly and twice-monthly jobs take their week boundaries from the global week-start
            // setting, passed to DateLib.previousDate as weekStartDay - 1; every other pay period
            // takes them from the weekday of the job's pay-period date.
            if (payPeriod == Constants.PAY_PERIOD_MONTHLY_VALUE || payPeriod == Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE) {

                Calendar cal = Calendar.getInstance();
                cal.setTime(oldDate);
                int oldDateWeekDay = HoursLib.getDayNumberFromCalendarWeekDay(cal.get(Calendar.DAY_OF_WEEK));

                int weekStartDayNumber = weekStartDay - 1;

                weekStartDate1 = DateLib.previousDate(oldDate, weekStartDayNumber, true);
                // Every window spans seven days: its end is six days after its start, and the
                // date-range queries include both ends.
                weekEndDate1 = DateLib.addDaysToDate(weekStartDate1, 6);
                // The second window is computed only when the entry's day changed.
                if (oldDate.compareTo(entryDate) != 0) {
                    weekStartDate2 = DateLib.previousDate(entryDate, weekStartDayNumber, true);
                    weekEndDate2 = DateLib.addDaysToDate(weekStartDate2, 6);
                }

                HashMap<String, Object> eachDic = new HashMap<>();
                eachDic.put(DatabaseFields.JOB_ID, updatedJobId);
                eachDic.put(Constants.WEEK_START_DATE, weekStartDate1);
                eachDic.put(Constants.WEEK_END_DATE, weekEndDate1);
                weeksArr.add(eachDic);
            } else {

                // For the other pay periods, the window start is one day after the date that
                // DateLib.previousDate returns for the entry day and the weekday number of the
                // pay-period date.
                Calendar cal = Calendar.getInstance();
                cal.setTime(payPeriodDate);
                int payPeriodWeekDay = HoursLib.getDayNumberFromCalendarWeekDay(cal.get(Calendar.DAY_OF_WEEK));

                //Two weeks are effected if OLD DATE and NEW DATE do not have same week date
                //Week start date for OLD DATE
                weekStartDate1 = DateLib.previousDate(oldDate, payPeriodWeekDay, false);
                weekStartDate1 = DateLib.addDaysToDate(weekStartDate1, 1);

                //Week end date
                weekEndDate1 = DateLib.addDaysToDate(weekStartDate1, 6);

                if (oldDate.compareTo(entryDate) != 0) {
                    //Week start date for NEW DATE
                    weekStartDate2 = DateLib.previousDate(entryDate, payPeriodWeekDay, false);
                    weekStartDate2 = DateLib.addDaysToDate(weekStartDate2, 1);
                    //Week end date
                    weekEndDate2 = DateLib.addDaysToDate(weekStartDate2, 6);
                }

                HashMap<String, Object> eachDic = new HashMap<>();
                eachDic.put(DatabaseFields.JOB_ID, updatedJobId);
                eachDic.put(Constants.WEEK_START_DATE, weekStartDate1);
                eachDic.put(Constants.WEEK_END_DATE, weekEndDate1);
                weeksArr.add(eachDic);

            }




            // The second window is added only when it starts on a different day from the first, so
            // moving an entry within its week recalculates that week once.
            if (weekStartDate2 != null && weekStartDate2.compareTo(weekStartDate1) != 0) {
                HashMap<String, Object> eachDic = new HashMap<>();
                eachDic.put(DatabaseFields.JOB_ID, updatedJobId);
                eachDic.put(Constants.WEEK_START_DATE, weekStartDate2);
                eachDic.put(Constants.WEEK_END_DATE, weekEndDate2);
                weeksArr.add(eachDic);
            }
        } else { //If the job id is different

            // A changed job needs two windows: the old job's week, located with the old job's own
            // pay-period settings because they can differ, and the new job's week, located with
            // the settings passed in for the updated job.
            Date weekStartDate;
            Date weekEndDate;

            //Fetch other job details
            HashMap<String, String> otherJobDic = HoursLib.fetchJobDetails(context, oldJobId);
            String value;
            int otherPayPeriod;
            // The old job's anchor also defaults to the current date when it is missing or fails
            // to parse.
            Date otherPayPeriodDate = new Date();
            if ((value = otherJobDic.get(DatabaseFields.JOB_PAY_PERIOD)) != null) {
                otherPayPeriod = Integer.parseInt(value);
            } else {
                otherPayPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
            }
            if ((value = otherJobDic.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1)) != null) {
                try {
                    otherPayPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Same split as the same-job path but driven by the old job's pay period; the
            // week-start setting is global and is shared by both jobs.
            if (otherPayPeriod == Constants.PAY_PERIOD_MONTHLY_VALUE || otherPayPeriod == Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE) {
                int weekStartDayNumber = weekStartDay - 1;
                weekStartDate = DateLib.previousDate(oldDate, weekStartDayNumber, true);
                weekEndDate = DateLib.addDaysToDate(weekStartDate, 6);
            } else { //Biweekly and weekly

                Calendar cal = Calendar.getInstance();
                cal.setTime(otherPayPeriodDate);
                int otherPayPeriodWeekDay = HoursLib.getDayNumberFromCalendarWeekDay(cal.get(Calendar.DAY_OF_WEEK));

                //Week start date for OLD DATE
                weekStartDate = DateLib.previousDate(oldDate, otherPayPeriodWeekDay, false);
                weekStartDate = DateLib.addDaysToDate(weekStartDate, 1);


                //Week end date
                weekEndDate = DateLib.addDaysToDate(weekStartDate, 6);
            }

            // This window carries oldJobId, so the recalculation loads that job's thresholds
            // instead of the updated job's.
            HashMap<String, Object> eachDic = new HashMap<>();
            eachDic.put(DatabaseFields.JOB_ID, oldJobId);
            eachDic.put(Constants.WEEK_START_DATE, weekStartDate);
            eachDic.put(Constants.WEEK_END_DATE, weekEndDate);
            weeksArr.add(eachDic);




            //Effects DATE of updatedJobId
            if (payPeriod == Constants.PAY_PERIOD_MONTHLY_VALUE || payPeriod == Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE) {
                int weekStartDayNumber = weekStartDay - 1;
                weekStartDate = DateLib.previousDate(entryDate, weekStartDayNumber, true);
                weekEndDate = DateLib.addDaysToDate(weekStartDate, 6);
            } else { //Biweekly and weekly

                Calendar cal = Calendar.getInstance();
                cal.setTime(payPeriodDate);
                int payPeriodWeekDay = HoursLib.getDayNumberFromCalendarWeekDay(cal.get(Calendar.DAY_OF_WEEK));

                //Week start date for NEW DATE
                weekStartDate = DateLib.previousDate(entryDate, payPeriodWeekDay, false);
                weekStartDate = DateLib.addDaysToDate(weekStartDate, 1);


                //Week end date
                weekEndDate = DateLib.addDaysToDate(weekStartDate, 6);
            }

            // Both windows are added here even if their dates match, because they belong to
            // different jobs.
            eachDic = new HashMap<>();
            eachDic.put(DatabaseFields.JOB_ID, updatedJobId);
            eachDic.put(Constants.WEEK_START_DATE, weekStartDate);
            eachDic.put(Constants.WEEK_END_DATE, weekEndDate);
            weeksArr.add(eachDic);

        }




        // The list is never empty: the same-job path adds at least one map and the changed-job
        // path adds two.
        return weeksArr;
    }


    /**
     * Recalculates the stored split and earnings of one job's entries on one day using only the
     * job's daily thresholds. It first splits the day's total into pools of straight, OT1 and OT2
     * minutes, then hands those pools out to the entries in clock-out order. An empty sqlDate
     * makes it format entryDate instead.
     */
    private static void updateOTEntryForSingleDay(Context context, Date entryDate, HashMap<String, String> jobDic, String sqlDate) {
        SQLiteDatabase db = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME).database;

        String entryDateStr;
        if (sqlDate.length() > 0) {
            entryDateStr = sqlDate;
        } else {
            entryDateStr = SharedSettings.getInstance().databaseDateFormatter.format(entryDate);
        }

        // The job id for both queries comes from the map, so the map passed in decides whose
        // entries change.
        String jobId = jobDic.get(DatabaseFields.JOB_ID);

        String value;
        //OT
        int dailyOT1Minutes;
        // A missing daily threshold means that tier is unset (0 minutes), and a missing rate means
        // a multiplier of 1.
        value = jobDic.get(DatabaseFields.JOB_DAILY_OT1_MINUTES);
        if (value == null) {
            dailyOT1Minutes = 0;
        } else {
            dailyOT1Minutes = Integer.parseInt(value);
        }
        int dailyOT2Minutes;
        value = jobDic.get(DatabaseFields.JOB_DAILY_OT2_MINUTES);
        if (value == null) {
            dailyOT2Minutes = 0;
        } else {
            dailyOT2Minutes = Integer.parseInt(value);
        }
        double dailyOT1Rate;
        value = jobDic.get(DatabaseFields.JOB_DAILY_OT1_RATE);
        if (value == null) {
            dailyOT1Rate = 1;
        } else {
            dailyOT1Rate = Double.parseDouble(value);
        }
        double dailyOT2Rate;
        value = jobDic.get(DatabaseFields.JOB_DAILY_OT2_RATE);
        if (value == null) {
            dailyOT2Rate = 1;
        } else {
            dailyOT2Rate = Double.parseDouble(value);
        }


        //Calculate Straight time and overtimes
        String sqlStr = "SELECT SUM(" + DatabaseFields.ENTRY_DURATION + ") as total FROM " + DatabaseFields.TABLE_ENTRIES + "  WHERE " + DatabaseFields.ENTRY_JOB_ID + "=? AND " + DatabaseFields.ENTRY_DATE + "=?";

        // These pools cover the whole day; the entry loop below draws them down entry by entry.
        int stLeft = 0;
        int ot1Left = 0;
        int ot2Left = 0;
        // The SUM query returns a single row for the job's day; the branches below turn that total
        // into the three pools.
        Cursor cursor = db.rawQuery(sqlStr, new String[]{jobId, entryDateStr});
        if (cursor != null) {
            try {
                int total = 0;
                while (cursor.moveToNext()) {
                    int totalIdx = cursor.getColumnIndex("total");
                    total = cursor.getInt(totalIdx);

                    // When at most one threshold is set, that one alone separates straight time
                    // from its tier; with none set, the whole total is straight time.
                    if ((dailyOT1Minutes == 0 && dailyOT2Minutes == 0) || (dailyOT1Minutes > 0 && dailyOT2Minutes == 0) || (dailyOT1Minutes == 0 && dailyOT2Minutes > 0)) {

                        // With only OT1 at 480 minutes, a 540 minute day gives 480 straight and 60
                        // OT1.
                        if (dailyOT1Minutes > 0 && dailyOT2Minutes == 0) {
                            if (total <= dailyOT1Minutes) {
                                stLeft = total;
                            }
                            if (total > dailyOT1Minutes) {
                                ot1Left = total - dailyOT1Minutes;
                                stLeft = dailyOT1Minutes;
                            }
                        }else if(dailyOT1Minutes == 0 && dailyOT2Minutes > 0){
                            if (total <= dailyOT2Minutes) {
                                stLeft = total;
                            }
                            if (total > dailyOT2Minutes) {
                                ot2Left = total - dailyOT2Minutes;
                                stLeft = dailyOT2Minutes;
                            }
                        }else {
                            stLeft = total;
                        }

                    } else if(dailyOT1Minutes > dailyOT2Minutes){

                        // When both are set but OT1 is above OT2, only the OT2 threshold applies,
                        // so no OT1 minutes arise.
                        if (total <= dailyOT2Minutes) {
                            stLeft = total;
                        }
                        if (total > dailyOT2Minutes) {
                            ot2Left = total - dailyOT2Minutes;
                            stLeft = dailyOT2Minutes;
                        }

                    }else {

                        // In the two-tier case with OT1 at or below OT2, OT1 at 480, OT2 at 720
                        // and a total of 800 give 480 straight, 240 OT1 and 80 OT2.
                        if (total <= dailyOT1Minutes) {
                            stLeft = total;
                        }
                        if ((total > dailyOT1Minutes) && (total <= dailyOT2Minutes)) {
                            ot1Left = total - dailyOT1Minutes;
                            stLeft = dailyOT1Minutes;
                        }
                        if (total > dailyOT2Minutes) {
                            ot1Left = dailyOT2Minutes - dailyOT1Minutes;
                            ot2Left = total - dailyOT2Minutes;
                            stLeft = dailyOT1Minutes;
                        }

                    }
                }
            } finally {
                cursor.close();
            }
        }


        // Entries are walked in clock-out then clock-in order, so the earliest-finishing entries
        // absorb straight time first and later ones receive the overtime.
        sqlStr = "SELECT " + DatabaseFields.ENTRY_ID + ", " + DatabaseFields.ENTRY_DURATION + ", " + DatabaseFields.ENTRY_HOURLY_RATE + ", " + DatabaseFields.ENTRY_CLOCK_IN + " FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_JOB_ID + "=? AND " + DatabaseFields.ENTRY_DATE + "=? ORDER BY " + DatabaseFields.ENTRY_CLOCK_OUT + " ASC, " + DatabaseFields.ENTRY_CLOCK_IN + " ASC";
        cursor = db.rawQuery(sqlStr, new String[]{jobId, entryDateStr});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int mIdx;
                    String entryId;
                    int duration;
                    double hourlyRate;
                    mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_ID);
                    entryId = cursor.getString(mIdx);

                    //FIND DURATION
                    mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_DURATION);
                    // A null stored duration counts as 0 minutes and a null hourly rate as 0, so
                    // such an entry earns nothing.
                    value = cursor.getString(mIdx);
                    if (value != null) {
                        duration = Integer.parseInt(value);
                    } else {
                        duration = 0;
                    }

                    //Fetch Hourly rate
                    mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE);
                    value = cursor.getString(mIdx);
                    if (value != null) {
                        hourlyRate = Double.parseDouble(value);
                    } else {
                        hourlyRate = 0;
                    }


                    // Each entry takes straight minutes while that pool lasts, OT1 only once
                    // straight is exhausted and OT2 only once OT1 is exhausted; whatever is left
                    // carries to the next entry.
                    int straightTime = 0;
                    int ot1Time = 0;
                    int ot2Time = 0;
                    int status = Constants.OT_ENTRY_OFF;

                    //Calculate Straight Time
                    if (stLeft > 0) {
                        //If straight time minutes left is greater than duration set straight time to duration
                        if (stLeft > duration) {
                            straightTime = duration;
                        } else {
                            straightTime = stLeft;
                        }
                        stLeft = stLeft - straightTime;
                    }

                    //First OT
                    if ((ot1Left > 0) && stLeft == 0) {
                        // With pools of 480/240/80 and entries of 300 then 500 minutes, the first
                        // entry takes 300 straight and no overtime because 180 straight minutes
                        // remain; the second takes 180 straight, 240 OT1 and the final 80 as OT2.
                        int tempDuration = duration - straightTime;
                        //if ot1Left is less than remaining duration then set ot1time to ot1left
                        if (ot1Left <= tempDuration) {
                            ot1Time = ot1Left;
                        } else {
                            //else set ot1time to remaining duration
                            ot1Time = tempDuration;
                        }
                        // Reducing the pool here is what passes the remaining OT1 minutes to later
                        // entries.
                        ot1Left -= ot1Time;
                    }

                    //Second OT
                    if ((ot2Left > 0) && ot1Left == 0) {
                        // OT2 can take only what is left of this entry after its straight and OT1
                        // minutes.
                        int tempDuration = duration - ot1Time - straightTime;
                        //if ot2Left is less than remaining duration then set ot2time to ot2left
                        if (ot2Left <= tempDuration) {
                            ot2Time = ot2Left;
                        } else {
                            //else set ot2time to remaining duration
                            ot2Time = tempDuration;
                        }
                        ot2Left -= ot2Time;
                    }


                    // The overtime flag marks any entry that received OT1 or OT2 minutes.
                    if (ot1Time > 0 || ot2Time > 0) {
                        status = Constants.OT_ENTRY_ON;
                    }

                    BigDecimal sTimeEarning = new BigDecimal(0);
                    BigDecimal ot1Earning = new BigDecimal(0);
                    BigDecimal ot2Earning = new BigDecimal(0);
                    BigDecimal totalEarning;

                    //Straight time earnings
                    // (hourlyRate * minutes)/60
                    BigDecimal sixty = new BigDecimal(60);
                    // new BigDecimal(double) carries the double's full binary expansion, which the
                    // first setScale trims; the division keeps the high-precision scale with
                    // half-even rounding, e.g. 480 minutes at 20.0 per hour gives 160.
                    sTimeEarning = new BigDecimal(straightTime).multiply(new BigDecimal(hourlyRate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);

                    // (hourlyRate * dailyOT1Rate)*minutes)/60
                    BigDecimal bOT1Rate = new BigDecimal(hourlyRate).multiply(new BigDecimal(dailyOT1Rate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                    // The OT1 hourly rate is the entry's rate times the job's daily OT1
                    // multiplier, e.g. 20 × 1.5 = 30, so 240 OT1 minutes earn 120.
                    ot1Earning = new BigDecimal(ot1Time).multiply(bOT1Rate).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);

                    //((hourlyRate * dailyOT2Rate)*minutes)/60
                    BigDecimal bOT2Rate = new BigDecimal(hourlyRate).multiply(new BigDecimal(dailyOT2Rate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                    ot2Earning = new BigDecimal(ot2Time).multiply(bOT2Rate).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);

                    //Calculate total earnings
                    totalEarning = sTimeEarning.add(ot1Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN).add(ot2Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);

                    //Update
                    String updateStr = "UPDATE " + DatabaseFields.TABLE_ENTRIES + " SET " + DatabaseFields.ENTRY_TOTAL_EARNING + "=?, " + DatabaseFields.ENTRY_STRAIGHT_TIME + "=?, " + DatabaseFields.ENTRY_STRAIGHT_EARNING + "=?, " + DatabaseFields.ENTRY_OVERTIME + "=?, " + DatabaseFields.ENTRY_OVERTIME_EARNING + "=?, " + DatabaseFields.ENTRY_IS_OT + "=? WHERE " + DatabaseFields.ENTRY_ID + "=?";
                    // The total is rounded to the normal scale after each addition; the row stores
                    // that total, the straight minutes and earnings, the combined OT1+OT2 minutes
                    // and their rounded earnings, and the flag.
                    db.execSQL(updateStr, new String[]{
                            totalEarning.toString(),
                            Integer.toString(straightTime),
                            sTimeEarning.toString(),
                            Integer.toString(ot1Time + ot2Time),
                            ot1Earning.add(ot2Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN).toString(),
                            Integer.toString(status),
                            entryId
                    });

                }

            } finally {
                cursor.close();
            }
        }

    }


    //Updates entries for all weeks in an array of HashMap
    private static void updateOTEntryForWeekDays(Context context, ArrayList<HashMap<String, Object>> weeksArr, HashMap<String, String> jobDic, String jobId) {

        // Recalculates the entries of each given seven-day window, combining daily and weekly
        // overtime. For each window it loads the job's settings and builds per-day pools of
        // straight, OT1 and OT2 minutes from each day's total. It then walks the entries in date,
        // clock-out and clock-in order, gives each entry its share of its day's pools and keeps
        // running weekly totals. It places daily and weekly overtime as time ranges ending at the
        // rebuilt clock out and subtracts the overlaps, so that minutes are paid once unless
        // double dipping is on. Each entry's earnings columns are then overwritten.
        SQLiteDatabase db = ExternalDbOpenHelper.getInstance(context,Constants.DATABASE_NAME).database;

        // Windows are processed in list order; the pools and running totals are rebuilt for each
        // window and its entries are selected by the window's job, so two windows never share
        // pools.
        for (int j = 0; j < weeksArr.size(); j++) {
            HashMap<String, Object> eachDic = weeksArr.get(j);

            BigDecimal totalEarning = new BigDecimal("0");
            BigDecimal perHourlyRate = new BigDecimal("0");
            BigDecimal sixty = new BigDecimal("60");

            String value;
            String weekJobId = (String) eachDic.get(DatabaseFields.JOB_ID);
            Date startDate = (Date) eachDic.get(Constants.WEEK_START_DATE);
            Date endDate = (Date) eachDic.get(Constants.WEEK_END_DATE);

            // Window bounds are formatted with the date-only formatter to match the stored entry
            // dates.
            String startDateStr = SharedSettings.getInstance().databaseDateFormatter.format(startDate);
            String endDateStr = SharedSettings.getInstance().databaseDateFormatter.format(endDate);

            //If jobIDs is different from current job then pay period date may be diffent so we have to fetch details again
            HashMap<String, String> weekJobDic;
            // A window whose job differs from jobId, such as the old job after an entry moves, has
            // its settings reloaded; a null job id in the window falls back to the passed map.
            if (weekJobId != null && !weekJobId.equals(jobId)) {
                weekJobDic = HoursLib.fetchJobDetails(context, weekJobId);
            } else {
                weekJobDic = jobDic;
            }



            //OT
            int dailyOT1Minutes;
            // Daily thresholds are minutes per calendar day; 0 means the tier is unset.
            value = weekJobDic.get(DatabaseFields.JOB_DAILY_OT1_MINUTES);
            if (value == null) {
                dailyOT1Minutes = 0;
            } else {
                dailyOT1Minutes = Integer.parseInt(value);
            }
            int dailyOT2Minutes;
            value = weekJobDic.get(DatabaseFields.JOB_DAILY_OT2_MINUTES);
            if (value == null) {
                dailyOT2Minutes = 0;
            } else {
                dailyOT2Minutes = Integer.parseInt(value);
            }


            // A missing rate, daily or weekly, counts as 1, as on the insert path.
            double dailyOT1Rate;
            value = weekJobDic.get(DatabaseFields.JOB_DAILY_OT1_RATE);
            if (value == null) {
                dailyOT1Rate = 1;
            } else {
                dailyOT1Rate = Double.parseDouble(value);
            }
            double dailyOT2Rate;
            value = weekJobDic.get(DatabaseFields.JOB_DAILY_OT2_RATE);
            if (value == null) {
                dailyOT2Rate = 1;
            } else {
                dailyOT2Rate = Double.parseDouble(value);
            }



            //Weekly OT
            int weeklyOT1Minutes;
            // Weekly thresholds are minutes per window; with both at 0 the weekly block further
            // down is skipped and only daily overtime remains.
            value = weekJobDic.get(DatabaseFields.JOB_WEEKLY_OT1_MINUTES);
            if (value != null) {
                weeklyOT1Minutes = Integer.parseInt(value);
            } else {
                weeklyOT1Minutes = 0;
            }

            int weeklyOT2Minutes;
            value = weekJobDic.get(DatabaseFields.JOB_WEEKLY_OT2_MINUTES);
            if (value != null) {
                weeklyOT2Minutes = Integer.parseInt(value);
            } else {
                weeklyOT2Minutes = 0;
            }

            //Weekly OT rates
            double weeklyOT1Rate;
            value = weekJobDic.get(DatabaseFields.JOB_WEEKLY_OT1_RATE);
            if (value != null) {
                weeklyOT1Rate = Double.parseDouble(value);
            } else {
                weeklyOT1Rate = 1;
            }

            double weeklyOT2Rate;
            value = weekJobDic.get(DatabaseFields.JOB_WEEKLY_OT2_RATE);
            if (value != null) {
                weeklyOT2Rate = Double.parseDouble(value);
            } else {
                weeklyOT2Rate = 1;
            }

            //Fetch Double Dipping value
            int doubleDippingOT;
            // Double dipping defaults to off when the job has no value; the two modes differ in
            // what feeds the weekly running total and in whether daily and weekly overtime may
            // cover the same minutes.
            value = weekJobDic.get(DatabaseFields.JOB_DOUBLE_DIPPING_OT);
            if (value != null) {
                doubleDippingOT = Integer.parseInt(value);
            } else {
                doubleDippingOT = Constants.DOUBLE_DIPPING_OFF_VALUE;
            }

            //The total duration for each day for selected week, Hashmapp
            //key to total is date in string format
            HashMap<String, HashMap<String, String>> dailyDurationsDic = new HashMap<>();
            //Each date can have multiple entries
            //Query groups by date so that we can get total for each day
            String sqlStr = "SELECT SUM(" + DatabaseFields.ENTRY_DURATION + ") AS total, " + DatabaseFields.ENTRY_DATE + " FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_DATE + ">=? AND " + DatabaseFields.ENTRY_DATE + "<=? AND " + DatabaseFields.ENTRY_JOB_ID + "=? GROUP BY (" + DatabaseFields.ENTRY_DATE + ") ORDER BY " + DatabaseFields.ENTRY_DATE + " ASC, " + DatabaseFields.ENTRY_CLOCK_OUT + " ASC, " + DatabaseFields.ENTRY_CLOCK_IN + " ASC";
            // The date bounds compare the stored date strings textually, so the window includes
            // both ends and matches calendar order only as far as the stored format sorts that
            // way.
            Cursor cursor = db.rawQuery(sqlStr, new String[]{startDateStr, endDateStr, weekJobId});

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int totalIdx;
                        int dateIdx;
                        String total;
                        String dateStr;

                        // The GROUP BY yields one row per date that has entries, keyed by the
                        // stored date string.
                        dateIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_DATE);
                        dateStr = cursor.getString(dateIdx);

                        totalIdx = cursor.getColumnIndex("total");
                        total = cursor.getString(totalIdx);
                        int duration;
                        // A null sum, which happens when every duration of that day is null,
                        // counts as 0.
                        if (total != null) {
                            duration = Integer.parseInt(total);
                        } else {
                            duration = 0;
                        }


                        //WE calculate straight time , ot1 time & ot2 time for each day.
                        int dStraightTime = 0;
                        int dOT1Time = 0;
                        int dOT2Time = 0;

                        // Same threshold rules as updateOTEntryForSingleDay: a single threshold
                        // applies alone, OT1 above OT2 applies only OT2, otherwise straight runs
                        // up to OT1, OT1 up to OT2 and OT2 beyond.
                        if ((dailyOT1Minutes == 0 && dailyOT2Minutes == 0) || (dailyOT1Minutes > 0 && dailyOT2Minutes == 0) || (dailyOT1Minutes == 0 && dailyOT2Minutes > 0)) {

                            if (dailyOT1Minutes > 0 && dailyOT2Minutes == 0) {
                                if (duration <= dailyOT1Minutes) {
                                    dStraightTime = duration;
                                }
                                if (duration > dailyOT1Minutes) {
                                    dOT1Time = duration - dailyOT1Minutes;
                                    dStraightTime = dailyOT1Minutes;
                                }
                            }else if(dailyOT1Minutes == 0 && dailyOT2Minutes > 0){
                                if (duration <= dailyOT2Minutes) {
                                    dStraightTime = duration;
                                }
                                if (duration > dailyOT2Minutes) {
                                    dOT2Time = duration - dailyOT2Minutes;
                                    dStraightTime = dailyOT2Minutes;
                                }
                            }else {
                                dStraightTime = duration;
                            }

                        }else if(dailyOT1Minutes > dailyOT2Minutes){
                            if (duration <= dailyOT2Minutes) {
                                dStraightTime = duration;
                            }
                            if (duration > dailyOT2Minutes) {
                                dOT2Time = duration - dailyOT2Minutes;
                                dStraightTime = dailyOT2Minutes;
                            }
                        }else {

                            if (duration <= dailyOT1Minutes) {
                                dStraightTime = duration;
                            }
                            if ((duration > dailyOT1Minutes) && (duration <= dailyOT2Minutes)) {
                                dOT1Time = duration - dailyOT1Minutes;
                                dStraightTime = dailyOT1Minutes;
                            }
                            if (duration > dailyOT2Minutes) {
                                dOT1Time = dailyOT2Minutes - dailyOT1Minutes;
                                dOT2Time = duration - dailyOT2Minutes;
                                dStraightTime = dailyOT1Minutes;
                            }

                        }


                        // The pools are kept as strings per date so that the entry loop can read
                        // and reduce them as entries consume them.
                        HashMap<String, String> dayDic = new HashMap<>();
                        dayDic.put(Constants.STARAIGHT_TIME_KEY, Integer.toString(dStraightTime));
                        dayDic.put(Constants.OT1_TIME_KEY, Integer.toString(dOT1Time));
                        dayDic.put(Constants.OT2_TIME_KEY, Integer.toString(dOT2Time));
                        dayDic.put(Constants.TOTAL_DURATION_KEY, Integer.toString(duration));


                        //Add to main dictionary, will be needed when we are calculating the straight time For each entry
                        dailyDurationsDic.put(dateStr, dayDic);
                    }

                } finally {
                    cursor.close();
                }
            }

            // This query must keep the same job and date bounds as the totals query, because each
            // entry looks up its day's pools by its date string; the ordering decides which
            // entries absorb straight time first.
            sqlStr = "SELECT " + DatabaseFields.ENTRY_ID + ", " + DatabaseFields.ENTRY_HOURLY_RATE + ", " + DatabaseFields.ENTRY_CLOCK_IN + ", " + DatabaseFields.ENTRY_CLOCK_OUT + ", " + DatabaseFields.ENTRY_DURATION + ", " + DatabaseFields.ENTRY_BREAK_DURATION + ", " + DatabaseFields.ENTRY_DATE + " FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_DATE + ">=? AND " + DatabaseFields.ENTRY_DATE + "<=? AND " + DatabaseFields.ENTRY_JOB_ID + "=? ORDER BY " + DatabaseFields.ENTRY_DATE + " ASC, " + DatabaseFields.ENTRY_CLOCK_OUT + " ASC, " + DatabaseFields.ENTRY_CLOCK_IN + " ASC";
            cursor = db.rawQuery(sqlStr, new String[]{startDateStr, endDateStr, weekJobId});

            if (cursor != null) {

                // These three hold the current entry's day pools and are reloaded from
                // dailyDurationsDic for every entry.
                int straighTime = 0;
                int ot1Time = 0;
                int ot2Time = 0;

                //Running totals for the whole week
                int straightTimeUsed = 0;
                // ot1TimeUsed and ot2TimeUsed record weekly overtime minutes already given to
                // earlier entries in the window, so each entry receives only the new excess beyond
                // a threshold.
                int ot1TimeUsed = 0;
                int ot2TimeUsed = 0;

                // The catch below surrounds the whole loop, so an exception in one entry stops the
                // remaining entries of this window while later windows still run.
                try {
                    while (cursor.moveToNext()) {
                        int mIdx;

                        //rowId
                        String entryId;
                        String entryDateStr;
                        Date clockInDate;
                        int duration;
                        int breakDuration;
                        double hourlyRate;
                        Date clockOutDate;

                        //Entry id
                        mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_ID);
                        entryId = cursor.getString(mIdx);

                        //Entry date
                        mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_DATE);
                        entryDateStr = cursor.getString(mIdx);

                        mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_CLOCK_IN);
                        String dateStr = cursor.getString(mIdx);
                        try {
                            clockInDate = SharedSettings.getInstance().databaseDateAndTimeFormatter.parse(dateStr);
                        } catch (Exception e) {
                            clockInDate = null;
                            e.printStackTrace();
                        }

                        // An entry whose clock-in cannot be parsed is skipped, keeps its old
                        // stored values and does not consume its day's pools.
                        if (clockInDate == null) {
                            continue;
                        }

                        mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_DURATION);
                        // Null durations and breaks count as 0 minutes.
                        value = cursor.getString(mIdx);
                        if (value == null) {
                            duration = 0;
                        } else {
                            duration = Integer.parseInt(value);
                        }

                        mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_BREAK_DURATION);
                        value = cursor.getString(mIdx);
                        if (value == null) {
                            breakDuration = 0;
                        } else {
                            breakDuration = Integer.parseInt(value);
                        }

                        // Clock out is rebuilt as clock in plus stored duration plus break rather
                        // than read from the row, so after rounding it can differ from the stored
                        // clock-out; every overtime range below is anchored to this rebuilt time.
                        clockOutDate = DateLib.addMinutesToDate(clockInDate, duration + breakDuration);


                        //Fetch Hourly rate
                        mIdx = cursor.getColumnIndex(DatabaseFields.ENTRY_HOURLY_RATE);
                        // A null hourly rate counts as 0, which zeroes every earning of the entry.
                        value = cursor.getString(mIdx);
                        if (value != null) {
                            hourlyRate = Double.parseDouble(value);
                        } else {
                            hourlyRate = 0;
                        }


                        //Values for each day
                        //Straight time per day
                        HashMap<String, String> dayDic = dailyDurationsDic.get(entryDateStr);
                        // The day's pools are shared by all entries on that date, so whatever
                        // earlier entries took is already gone.
                        value = dayDic.get(Constants.STARAIGHT_TIME_KEY);
                        if (value != null) {
                            straighTime = Integer.parseInt(value);
                        } else {
                            straighTime = 0;
                        }

                        //OT1 time per day
                        value = dayDic.get(Constants.OT1_TIME_KEY);
                        if (value != null) {
                            ot1Time = Integer.parseInt(value);
                        } else {
                            ot1Time = 0;
                        }

                        //OT2 time per day
                        value = dayDic.get(Constants.OT2_TIME_KEY);
                        if (value != null) {
                            ot2Time = Integer.parseInt(value);
                        } else {
                            ot2Time = 0;
                        }

                        //Status variables
                        int isOtEntry = Constants.OT_ENTRY_OFF;

                        //Minutes of this entry that go to straight time, daily OT1 and daily OT2
                        int useThisStraightTimeMins = 0;
                        int useThisOT1TimeMins = 0;
                        int useThisOT2TimeMins = 0;

                        //use remaining straight time to the days one after another if it's greater than entry's duration
                        if (straighTime > 0) {
                            // A 480 minute straight pool and entries of 300 and 500 minutes on the
                            // same day give the first entry 300 straight minutes and leave 180 for
                            // the second.
                            if (straighTime > duration) {
                                useThisStraightTimeMins = duration;
                            } else {
                                useThisStraightTimeMins = straighTime;
                            }


                            straighTime -= useThisStraightTimeMins;

                            //Update daily straight time. Subtract used minutes from the straight time value of the day
                            dayDic = dailyDurationsDic.get(entryDateStr);
                            // Writing the remainder back is what lets the next entry on the same
                            // day see a smaller pool; without it every entry would get the full
                            // day's straight time.
                            dayDic.put(Constants.STARAIGHT_TIME_KEY, Integer.toString(straighTime));

                        }

                        int ot1RemainingMins = 0;
                        // OT1 is drawn only once the day's straight pool is empty, and at most
                        // from the minutes this entry has left after its straight time.
                        if (ot1Time > 0 && straighTime == 0) {

                            ot1RemainingMins = duration - useThisStraightTimeMins;
                            if (ot1Time <= ot1RemainingMins) {
                                useThisOT1TimeMins = ot1Time;
                            } else {
                                useThisOT1TimeMins = ot1RemainingMins;
                            }

                            ot1Time -= useThisOT1TimeMins;

                            //Update daily OT1 time. Subtract used minutes from the OT1 time value of the day
                            dayDic = dailyDurationsDic.get(entryDateStr);
                            dayDic.put(Constants.OT1_TIME_KEY, Integer.toString(ot1Time));
                        }

                        int ot2RemainingMins = 0;
                        // OT2 likewise waits until the day's OT1 pool is empty; the local ot2Time
                        // is not reduced, but the reduced value is written back for later entries.
                        if (ot2Time > 0 && ot1Time == 0) {
                            ot2RemainingMins = duration - useThisOT1TimeMins - useThisStraightTimeMins;
                            if (ot2Time <= ot2RemainingMins) {
                                useThisOT2TimeMins = ot2Time;
                            } else {
                                useThisOT2TimeMins = ot2RemainingMins;
                            }

                            //Update daily OT2 time. Subtract used minutes from the OT2 time value of the day
                            dayDic = dailyDurationsDic.get(entryDateStr);
                            dayDic.put(Constants.OT2_TIME_KEY, Integer.toString(ot2Time - useThisOT2TimeMins));
                        }

                        // The overtime flag is set here for daily overtime and again further down
                        // for weekly overtime.
                        if (useThisOT1TimeMins > 0 || useThisOT2TimeMins > 0) {
                            isOtEntry = Constants.OT_ENTRY_ON;
                        }


                        //Weekly OT minutes of this entry
                        int weeklyOT1Time = 0;
                        int weeklyOT2Time = 0;
                        // Weekly thresholds are compared against a running total over the window's
                        // entries in loop order, so only the minutes newly past a threshold go to
                        // this entry.
                        if (weeklyOT1Minutes > 0 || weeklyOT2Minutes > 0) {
                            int newOTMins;
                            // With double dipping off, the entry's daily OT1+OT2 minutes are added
                            // to its weekly figure, and the overlap subtraction further down then
                            // removes the part of that figure that lies inside the daily overtime
                            // ranges.
                            if (doubleDippingOT == Constants.DOUBLE_DIPPING_OFF_VALUE) {
                                //double dipping off: only straight minutes count toward the weekly limits
                                straightTimeUsed += useThisStraightTimeMins;
                                // With only weekly OT1 set, every minute past the OT1 threshold is
                                // weekly OT1.
                                if (weeklyOT1Minutes > 0 && weeklyOT2Minutes == 0) {
                                    if (straightTimeUsed > weeklyOT1Minutes) {
                                        // With OT1 only at 2400 minutes, 2300 straight minutes
                                        // before this entry and 300 straight minutes now, the
                                        // total reaches 2600, newOTMins is 200 and weeklyOT1Time
                                        // is 200 plus this entry's daily overtime.
                                        newOTMins = straightTimeUsed - weeklyOT1Minutes - ot1TimeUsed;
                                        ot1TimeUsed += newOTMins;
                                        weeklyOT1Time = newOTMins + (useThisOT1TimeMins + useThisOT2TimeMins);
                                    }
                                } else if (weeklyOT1Minutes == 0 && weeklyOT2Minutes > 0) {
                                    // With only weekly OT2 set, every minute past that threshold
                                    // is weekly OT2 and no weekly OT1 arises.
                                    if (straightTimeUsed > weeklyOT2Minutes) {
                                        newOTMins = straightTimeUsed - weeklyOT2Minutes - ot2TimeUsed;
                                        ot2TimeUsed += newOTMins;
                                        weeklyOT2Time = newOTMins + (useThisOT1TimeMins + useThisOT2TimeMins);
                                    }
                                } else if (weeklyOT1Minutes <= weeklyOT2Minutes) {
                                    // With both tiers set and OT1 at or below OT2, minutes between
                                    // the thresholds are weekly OT1 and minutes past OT2 are
                                    // weekly OT2.
                                    if (straightTimeUsed > weeklyOT1Minutes && straightTimeUsed <= weeklyOT2Minutes) {
                                        newOTMins = straightTimeUsed - weeklyOT1Minutes - ot1TimeUsed;
                                        ot1TimeUsed += newOTMins;
                                        weeklyOT1Time = newOTMins + (useThisOT1TimeMins + useThisOT2TimeMins);
                                    }
                                    if (straightTimeUsed > weeklyOT2Minutes) {
                                        newOTMins = straightTimeUsed - weeklyOT2Minutes - ot2TimeUsed;
                                        ot2TimeUsed += newOTMins;
                                        weeklyOT2Time = newOTMins + (useThisOT1TimeMins + useThisOT2TimeMins);
                                        // Once the total passes OT2, weekly OT1 is recomputed as
                                        // whatever still lies between the thresholds after the OT2
                                        // minutes, so an entry that crosses both thresholds gets
                                        // both tiers.
                                        weeklyOT1Time = straightTimeUsed - weeklyOT1Minutes - ot1TimeUsed - ot2TimeUsed;
                                        ot1TimeUsed += weeklyOT1Time;
                                    }
                                } else {
                                    // With both set and OT1 above OT2, only the OT2 threshold
                                    // applies, as in the daily split.
                                    if (straightTimeUsed > weeklyOT2Minutes) {
                                        newOTMins = straightTimeUsed - weeklyOT2Minutes - ot2TimeUsed;
                                        ot2TimeUsed += newOTMins;
                                        weeklyOT2Time = newOTMins + (useThisOT1TimeMins + useThisOT2TimeMins);
                                    }
                                }
                            } else {
                                //double dipping on
                                //simply counting full entry minutes
                                straightTimeUsed += duration;
                                // In this mode daily overtime minutes are neither added to the
                                // weekly figure nor subtracted later, so minutes inside both a
                                // daily and a weekly range earn both rates.
                                if (weeklyOT1Minutes > 0 && weeklyOT2Minutes == 0) {
                                    if (straightTimeUsed > weeklyOT1Minutes) {
                                        weeklyOT1Time = straightTimeUsed - weeklyOT1Minutes - ot1TimeUsed;
                                        ot1TimeUsed += weeklyOT1Time;
                                    }
                                } else if (weeklyOT1Minutes == 0 && weeklyOT2Minutes > 0) {
                                    if (straightTimeUsed > weeklyOT2Minutes) {
                                        weeklyOT2Time = straightTimeUsed - weeklyOT2Minutes - ot2TimeUsed;
                                        ot2TimeUsed += weeklyOT2Time;
                                    }
                                } else if (weeklyOT1Minutes <= weeklyOT2Minutes) {
                                    if (straightTimeUsed > weeklyOT1Minutes && straightTimeUsed <= weeklyOT2Minutes) {
                                        weeklyOT1Time = straightTimeUsed - weeklyOT1Minutes - ot1TimeUsed;
                                        ot1TimeUsed += weeklyOT1Time;
                                    }
                                    // With OT1 at 2400, OT2 at 3000, 2900 minutes before with 500
                                    // already paid as weekly OT1, and a 300 minute entry, the
                                    // total reaches 3200, weeklyOT2Time is 200 and weeklyOT1Time
                                    // is 3200 − 2400 − 500 − 200 = 100, so the entry splits into
                                    // 100 OT1 and 200 OT2 minutes.
                                    if (straightTimeUsed > weeklyOT2Minutes) {
                                        weeklyOT2Time = straightTimeUsed - weeklyOT2Minutes - ot2TimeUsed;
                                        ot2TimeUsed += weeklyOT2Time;
                                        weeklyOT1Time = straightTimeUsed - weeklyOT1Minutes - ot1TimeUsed - ot2TimeUsed;
                                        ot1TimeUsed += weeklyOT1Time;
                                    }
                                } else if (straightTimeUsed > weeklyOT2Minutes) {
                                    weeklyOT2Time = straightTimeUsed - weeklyOT2Minutes - ot2TimeUsed;
                                    ot2TimeUsed += weeklyOT2Time;
                                }
                            }
                        }


                        //Determine where they intersect our OT times with WEEKLy OT times.
                        //Weekly OT2 ends at clock out, weekly OT1 comes right before it
                        Date weeklyOT2Date1 = null;
                        Date weeklyOT2Date2 = null;
                        // Weekly OT2 occupies the last weeklyOT2Time minutes before the rebuilt
                        // clock out.
                        if (weeklyOT2Time > 0) {
                            weeklyOT2Date2 = clockOutDate;
                            //work backward
                            weeklyOT2Date1 = DateLib.addMinutesToDate(clockOutDate, -weeklyOT2Time);
                        }

                        Date weeklyOT1Date1 = null;
                        Date weeklyOT1Date2 = null;
                        // When weekly OT2 exists, weekly OT1 ends where weekly OT2 begins, so the
                        // two weekly ranges do not overlap; otherwise it also ends at clock out.
                        if (weeklyOT1Time > 0) {
                            if (weeklyOT2Date1 != null) {
                                weeklyOT1Date2 = weeklyOT2Date1;
                            } else {
                                weeklyOT1Date2 = clockOutDate;
                            }
                            //work backward
                            weeklyOT1Date1 = DateLib.addMinutesToDate(weeklyOT1Date2, -weeklyOT1Time);
                        }

                        //Straight time starts at clock in and includes the break
                        Date stDate1 = null;
                        Date stDate2 = null;
                        // The straight range is stretched by the whole break, which treats the
                        // break as lying inside the straight part of the entry.
                        if (useThisStraightTimeMins > 0) {
                            stDate1 = clockInDate;
                            // Clocking in at 9:00 with 240 straight minutes and a 30 minute break
                            // gives a straight range of 9:00 to 13:30.
                            stDate2 = DateLib.addMinutesToDate(DateLib.addMinutesToDate(clockInDate, useThisStraightTimeMins), breakDuration);
                        }

                        ////Straight time set and weekly OT1
                        int offsetSTime1 = 0;
                        // Straight minutes covered by a weekly range are paid at the weekly rate,
                        // so they are removed from straight time below.
                        if ((useThisStraightTimeMins > 0) && (weeklyOT1Time > 0)) {
                            offsetSTime1 = fetchOverlapingMinutes(stDate1, stDate2, weeklyOT1Date1, weeklyOT1Date2);
                        }
                        ///Straight time set and weekly OT2
                        int offsetSTime2 = 0;
                        if ((useThisStraightTimeMins > 0) && (weeklyOT2Time > 0)) {
                            offsetSTime2 = fetchOverlapingMinutes(stDate1, stDate2, weeklyOT2Date1, weeklyOT2Date2);
                        }


                        //Daily OT2 ends at clock out, daily OT1 comes right before it
                        Date dailyOT2Date1 = null;
                        Date dailyOT2Date2 = null;
                        // Daily overtime ranges follow the weekly layout, with OT2 at the end and
                        // OT1 before it, so the overlaps below measure how many daily overtime
                        // minutes also fall inside weekly overtime.
                        if (useThisOT2TimeMins > 0) {
                            dailyOT2Date1 = DateLib.addMinutesToDate(clockOutDate, -useThisOT2TimeMins);
                            dailyOT2Date2 = clockOutDate;
                        }
                        //Daily OT1
                        Date dailyOT1Date1 = null;
                        Date dailyOT1Date2 = null;
                        // Daily OT1 ends where daily OT2 begins when both exist; otherwise it ends
                        // at clock out.
                        if (useThisOT1TimeMins > 0) {
                            if (dailyOT2Date1 != null) {
                                dailyOT1Date2 = dailyOT2Date1;
                                dailyOT1Date1 = DateLib.addMinutesToDate(dailyOT2Date1, -useThisOT1TimeMins);
                            } else {
                                dailyOT1Date1 = DateLib.addMinutesToDate(clockOutDate, -useThisOT1TimeMins);
                                dailyOT1Date2 = clockOutDate;
                            }

                        }


                        //OT1 setted and weekly OT1
                        int ot1SettedAgainstWeeklyOT1 = 0;
                        // Each overlap pairs one daily range with one weekly range; only pairs
                        // where both ranges exist are measured, and the rest stay 0.
                        if ((useThisOT1TimeMins > 0) && (weeklyOT1Time > 0)) {
                            ot1SettedAgainstWeeklyOT1 = fetchOverlapingMinutes(dailyOT1Date1, dailyOT1Date2, weeklyOT1Date1, weeklyOT1Date2);
                        }

                        //OT1 setted and weekly OT2
                        int ot1SettedAgainstWeeklyOT2 = 0;
                        if ((useThisOT1TimeMins > 0) && (weeklyOT2Time > 0)) {
                            ot1SettedAgainstWeeklyOT2 = fetchOverlapingMinutes(dailyOT1Date1, dailyOT1Date2, weeklyOT2Date1, weeklyOT2Date2);
                        }

                        //OT2 setted and weekly OT1
                        int ot2SettedAgainstWeeklyOT1 = 0;
                        if ((useThisOT2TimeMins > 0) && (weeklyOT1Time > 0)) {
                            ot2SettedAgainstWeeklyOT1 = fetchOverlapingMinutes(dailyOT2Date1, dailyOT2Date2, weeklyOT1Date1, weeklyOT1Date2);
                        }

                        //OT2 setted and weekly OT2
                        int ot2SettedAgainstWeeklyOT2 = 0;
                        if ((useThisOT2TimeMins > 0) && (weeklyOT2Time > 0)) {
                            ot2SettedAgainstWeeklyOT2 = fetchOverlapingMinutes(dailyOT2Date1, dailyOT2Date2, weeklyOT2Date1, weeklyOT2Date2);
                        }

                        // With double dipping off, daily OT1 at 480, weekly OT1 at 2400, 2000
                        // weekly minutes before and a 600 minute entry without a break, the entry
                        // takes 480 straight and 120 daily OT1. weeklyOT1Time becomes 80 + 120 =
                        // 200 and covers the last 200 minutes. The straight range overlaps it by
                        // 80 and daily OT1 by 120, so 400 straight, 120 daily OT1 and 80 weekly
                        // OT1 minutes are paid.
                        perHourlyRate = new BigDecimal(hourlyRate);

                        //Straight minutes not covered by weekly OT
                        int straightTimeMinsNotWeeklyOT = useThisStraightTimeMins - (offsetSTime1 + offsetSTime2);
                        // Each tier's hourly rate is the entry's hourly rate times that tier's
                        // multiplier, rounded to the high-precision scale.
                        BigDecimal dailyOT1HourlyRate = perHourlyRate.multiply(new BigDecimal(dailyOT1Rate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal dailyOT2HourlyRate = perHourlyRate.multiply(new BigDecimal(dailyOT2Rate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal weeklyOT1HourlyRate = perHourlyRate.multiply(new BigDecimal(weeklyOT1Rate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal weeklyOT2HourlyRate = perHourlyRate.multiply(new BigDecimal(weeklyOT2Rate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);

                        //Without double dipping, minutes already paid as daily OT are not paid again as weekly OT
                        if (doubleDippingOT == Constants.DOUBLE_DIPPING_OFF_VALUE) {
                            weeklyOT1Time = weeklyOT1Time - ot1SettedAgainstWeeklyOT1 - ot2SettedAgainstWeeklyOT1;
                            weeklyOT2Time = weeklyOT2Time - ot1SettedAgainstWeeklyOT2 - ot2SettedAgainstWeeklyOT2;
                        }

                        // (minutes * rate)/60
                        BigDecimal straightTimeEarning = new BigDecimal(straightTimeMinsNotWeeklyOT).multiply(new BigDecimal(hourlyRate)).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        // Each earning is minutes times hourly rate divided by 60, rounded
                        // half-even at the high-precision scale; straight time counts only the
                        // minutes not covered by weekly overtime.
                        BigDecimal dailyOT1Earning = new BigDecimal(useThisOT1TimeMins).multiply(dailyOT1HourlyRate).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal dailyOT2Earning = new BigDecimal(useThisOT2TimeMins).multiply(dailyOT2HourlyRate).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal weeklyOT1Earning = new BigDecimal(weeklyOT1Time).multiply(weeklyOT1HourlyRate).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);
                        BigDecimal weeklyOT2Earning = new BigDecimal(weeklyOT2Time).multiply(weeklyOT2HourlyRate).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN).divide(sixty, BigDecimal.ROUND_HALF_EVEN).setScale(Constants.highPrecisionScale, BigDecimal.ROUND_HALF_EVEN);

                        // The total is rounded to the normal scale after each addition, so it can
                        // differ by a rounding step from summing the unrounded parts.
                        totalEarning = straightTimeEarning.add(dailyOT1Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN).add(dailyOT2Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN).add(weeklyOT1Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN).add(weeklyOT2Earning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);

                        //Check if we have any weekly ot, then put status to on for this entry
                        if (weeklyOT1Time > 0 || weeklyOT2Time > 0) {
                            isOtEntry = Constants.OT_ENTRY_ON;
                        }

                        // Stored overtime minutes add the daily and weekly tiers after the overlap
                        // subtraction; with double dipping on, minutes inside both a daily and a
                        // weekly range are counted twice.
                        int overTime = useThisOT1TimeMins + useThisOT2TimeMins + weeklyOT1Time + weeklyOT2Time;
                        String sqlUpdateStr = "UPDATE " + DatabaseFields.TABLE_ENTRIES + " SET " + DatabaseFields.ENTRY_TOTAL_EARNING + "=?, " + DatabaseFields.ENTRY_STRAIGHT_TIME + "=?, " + DatabaseFields.ENTRY_STRAIGHT_EARNING + "=?, " + DatabaseFields.ENTRY_OVERTIME + "=?, " + DatabaseFields.ENTRY_OVERTIME_EARNING + "=?, " + DatabaseFields.ENTRY_IS_OT + "=? WHERE " + DatabaseFields.ENTRY_ID + "=?";
                        // Overtime earnings are taken as the total minus straight earnings, so
                        // they absorb the total's rounding.
                        BigDecimal overTimeEarning = totalEarning.subtract(straightTimeEarning).setScale(Constants.normalScale, BigDecimal.ROUND_HALF_EVEN);

                        // The stored straight time is the straight minutes outside weekly
                        // overtime, matching the straight earnings.
                        db.execSQL(sqlUpdateStr, new String[]{
                                totalEarning.toString(),
                                Integer.toString(straightTimeMinsNotWeeklyOT),
                                straightTimeEarning.toString(),
                                Integer.toString(overTime),
                                overTimeEarning.toString(),
                                Integer.toString(isOtEntry),
                                entryId
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

    }


    /**
     * Returns the minutes shared by the ranges d1–d2 and d3–d4, taking the later start and the
     * earlier end; ranges that do not meet give 0, e.g. 9:00–17:00 and 15:00–18:00 share 120
     * minutes. Callers measure only pairs whose ranges were both set.
     */
    private static int fetchOverlapingMinutes(Date d1, Date d2, Date d3, Date d4) {
        int minutes;

        //Ranges d1-d2 and d3-d4 overlap if d1 <= d4 and d2 >= d3
        if ((d1.compareTo(d4) <= 0) && (d2.compareTo(d3) >= 0)) {
            Date overlapStart;
            Date overlapEnd;
            if (d1.compareTo(d3) < 0) {
                overlapStart = d3;
            } else {
                overlapStart = d1;
            }

            if (d2.compareTo(d4) > 0) {
                overlapEnd = d4;
            } else {
                overlapEnd = d2;
            }

            // The end is passed first; ranges that only touch reach this line with equal start and
            // end.
            minutes = DateLib.minutesInBetweenDate(overlapEnd, overlapStart, true);
        } else {
            minutes = 0;
        }

        return minutes;
    }

    /**
     * Finds the single seven-day window holding entryDate for one job, with the same rules as
     * findEntryWeeksForUpdateEntry, and returns a list with exactly one map.
     */
    private static ArrayList<HashMap<String, Object>> findEntryWeeksForNewEntry(Date entryDate, int weekStartDay, int payPeriod, Date payPeriodDate, String jobId) {
        ArrayList<HashMap<String, Object>> weeksArr = new ArrayList<>();
        Date weekStartDate;
        Date weekEndDate;
        // Monthly and twice-monthly pay use the global week-start setting.
        if (payPeriod == Constants.PAY_PERIOD_MONTHLY_VALUE || payPeriod == Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE) {

            weekStartDate = DateLib.previousDate(entryDate, weekStartDay - 1, true);
            weekEndDate = DateLib.addDaysToDate(weekStartDate, 6);

            HashMap<String, Object> eachDic = new HashMap<>();
            eachDic.put(DatabaseFields.JOB_ID, jobId);
            eachDic.put(Constants.WEEK_START_DATE, weekStartDate);
            eachDic.put(Constants.WEEK_END_DATE, weekEndDate);
            weeksArr.add(eachDic);

        } else {

            Calendar cal = Calendar.getInstance();
            cal.setTime(payPeriodDate);

            int payPeriodWeekDay = HoursLib.getDayNumberFromCalendarWeekDay(cal.get(Calendar.DAY_OF_WEEK));

            //Week start date
            weekStartDate = DateLib.previousDate(entryDate, payPeriodWeekDay, false);
            // The start is one day after the date DateLib.previousDate returns for the pay-period
            // weekday, and the end is six days later.
            weekStartDate = DateLib.addDaysToDate(weekStartDate, 1);

            //Week end date
            weekEndDate = DateLib.addDaysToDate(weekStartDate, 6);

            HashMap<String, Object> eachDic = new HashMap<>();
            eachDic.put(DatabaseFields.JOB_ID, jobId);
            eachDic.put(Constants.WEEK_START_DATE, weekStartDate);
            eachDic.put(Constants.WEEK_END_DATE, weekEndDate);
            weeksArr.add(eachDic);
        }

        return weeksArr;
    }

    /**
     * Subtracts the break, then rounds to a multiple of roundingTime according to the mode; a
     * rounding time of 0 or less, or an unknown mode, leaves the difference as it is. With a 15
     * minute step and 487 minutes, down gives 480, up gives 495 and nearest gives 480, while 488
     * rounds to 495 with nearest.
     */
    public static int fetchEntryDuration(int duration, int breakDuration, int roundingMode, int roundingTime) {
        int effectiveDuration = duration - breakDuration;
        if (roundingTime > 0) {
            if (roundingMode == Constants.ROUNDING_MODE_NONE_VALUE) {
                // None keeps the duration as it is.
            } else if (roundingMode == Constants.ROUNDING_MODE_DOWN_VALUE) {
                // Java's remainder keeps the dividend's sign, so a negative result moves toward
                // zero here and is left unchanged by the up and nearest modes, whose remainder
                // test needs a positive value.
                int remainder = effectiveDuration % roundingTime;
                effectiveDuration -= remainder;
            } else if (roundingMode == Constants.ROUNDING_MODE_UP_VALUE) {
                int remainder = effectiveDuration % roundingTime;
                if (remainder > 0) {
                    int newRemainder = roundingTime - remainder;
                    effectiveDuration += newRemainder;
                }
            } else if (roundingMode == Constants.ROUNDING_MODE_NEAREST_VALUE) {
                int remainder = effectiveDuration % roundingTime;
                if (remainder > 0) {
                    // The half is compared as a double, so with an odd step such as 15 a remainder
                    // of 8 rounds up and 7 rounds down; exactly half of an even step rounds up.
                    if (remainder >= roundingTime / 2d) {
                        int newRemainder = roundingTime - remainder;
                        effectiveDuration += newRemainder;
                    } else {
                        effectiveDuration -= remainder;
                    }
                }
            }
        }

        return effectiveDuration;
    }

    /**
     * Picks the calendar day an entry counts toward: the clock-in day, the clock-out day, or for
     * any other setting the day holding the larger share of the shift.
     */
    public static Date fetchEntryDate(Date clockInDate, Date clockOutDate, int countTimeFor) {
        Date d1 = DateLib.removeTime(clockInDate);
        Date d2 = DateLib.removeTime(clockOutDate);

        Date finalDate;

        // Any value other than the two explicit modes selects the larger-share split.
        if (countTimeFor == Constants.MIDNIGHT_VALUE_DAY_CLOCK_IN) {
            finalDate = d1;
        } else if (countTimeFor == Constants.MIDNIGHT_VALUE_DAY_CLOCK_OUT) {
            finalDate = d2;
        } else {
            //IF clock in and out are on same date
            if (d1.compareTo(d2) == 0) {
                finalDate = d1;
            } else {
                //add a day
                Date d3 = DateLib.addDaysToDate(d1, 1);
                // A shift spanning more than one day boundary stays on the clock-in day. Otherwise
                // the minutes between midnight and clock in are compared with those between
                // midnight and clock out: 22:00 to 03:00 gives 120 against 180, so the clock-out
                // day wins, and ties go to the clock-in day.
                if (DateLib.daysInBetweenDate(d2, d1, true) > 1) {
                    finalDate = d1;
                } else if (DateLib.minutesInBetweenDate(d3, clockInDate, true) >= DateLib.minutesInBetweenDate(d3, clockOutDate, true)) {
                    finalDate = d1;
                } else {
                    finalDate = d2;
                }
            }
        }

        return finalDate;
    }

    /**
     * Collects the distinct seven-day windows that hold any entry of the job, then passes them all
     * to updateOTEntryForWeekDays in one call, which rewrites the earnings of the job's stored
     * entries.
     */
    public static void updateAllEntriesOfJob(Context context, String jobId) {
        int weekStartDay;
        String value;
        ArrayList<HashMap<String, Object>> weeksArr = new ArrayList<>();


        //Get week start day
        if ((value = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_WEEK_START_DAY)) != null) {
            // A missing week-start setting falls back to 1.
            weekStartDay = Integer.parseInt(value);
        } else {
            weekStartDay = 1;
        }

        //Fetch Pay period details
        int payPeriod;
        Date payPeriodDate = new Date();
        // The job's map is used both here for the pay period and later as the settings passed to
        // the recalculation.
        HashMap<String, String> payPeriodDic = HoursLib.fetchJobDetails(context, jobId);

        if ((value = payPeriodDic.get(DatabaseFields.JOB_PAY_PERIOD)) != null) {
            payPeriod = Integer.parseInt(value);
        } else {
            payPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
        }

        if ((value = payPeriodDic.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1)) != null) {
            try {
                payPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase db = ExternalDbOpenHelper.getInstance(context,Constants.DATABASE_NAME).database;

        //Fetch all entries which maches job ids.

        String sqlStr = "SELECT distinct(" + DatabaseFields.ENTRY_DATE + ") as entryDate," + DatabaseFields.ENTRY_ID + "  FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_JOB_ID + "=?";
        // DISTINCT applies to the date and id pair, so several rows can share a date; duplicate
        // weeks are removed below instead.
        Cursor cursor = db.rawQuery(sqlStr, new String[]{jobId});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {

                    String dateStr = cursor.getString(cursor.getColumnIndex("entryDate"));
                    try {
                        Date entryDate = SharedSettings.getInstance().databaseDateFormatter.parse(dateStr);
                        // A date that fails to parse skips only that row.
                        ArrayList<HashMap<String, Object>> newWeeksArr = findEntryWeeksForNewEntry(entryDate, weekStartDay, payPeriod, payPeriodDate, jobId);

                        HashMap<String, Object> eachDic = newWeeksArr.get(0);
                        // HashMap equality compares keys and values, and Date equality compares
                        // milliseconds, so contains drops a window already collected from another
                        // entry of the same week.
                        if (!weeksArr.contains(eachDic)) {
                            weeksArr.add(eachDic);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //Update each entry
                updateOTEntryForWeekDays(context, weeksArr,payPeriodDic,jobId);

            } finally {
                cursor.close();
            }
        }

    }

    //Done When deleting an entry
    public static void deleteEntryWithID(Context context,String entryId,Date entryDate,String deletedEntryJobId){

         // Deletes one entry with its breaks and comments, then recalculates the remaining entries
         // of the week it belonged to. Passing the same date and job twice to
         // findEntryWeeksForUpdateEntry yields exactly one window. The recalculation must follow
         // the DELETE so that the removed minutes no longer count toward the day and week totals.
         ArrayList<HashMap<String, Object>> weeksArr = new ArrayList<>();

        //Get week start day
        int weekStartDay = Integer.parseInt(SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_WEEK_START_DAY));

        //Fetch Pay period details
        int payPeriod;
        // The pay-period defaults match addUpdateEntry: weekly when missing, and the current date
        // when the anchor is missing or unparsable.
        Date payPeriodDate = new Date();

        String value;
        // This job map also serves as the settings source for the recalculation at the end.
        HashMap<String,String> payPeriodDic = HoursLib.fetchJobDetails(context,deletedEntryJobId);
        if((value = payPeriodDic.get(DatabaseFields.JOB_PAY_PERIOD)) != null){
            payPeriod = Integer.parseInt(value);
        }else {
            payPeriod = Constants.PAY_PERIOD_WEEKLY_VALUE;
        }

        if((value = payPeriodDic.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1)) != null){
            try {
                payPeriodDate = SharedSettings.getInstance().databaseDateFormatter.parse(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // The week is located before the rows are deleted; for the same job this lookup reads no
        // entry rows, so the order does not change the result.
        weeksArr = findEntryWeeksForUpdateEntry(context,entryId, entryDate, entryDate, weekStartDay, payPeriod, payPeriodDate, deletedEntryJobId, deletedEntryJobId);


        SQLiteDatabase db = ExternalDbOpenHelper.getInstance(context,Constants.DATABASE_NAME).database;

        String sql = "DELETE FROM " + DatabaseFields.TABLE_ENTRIES + " WHERE " + DatabaseFields.ENTRY_ID + "=?";
        db.execSQL(sql, new String[]{entryId});

        // Breaks and comments stored under this entry id are removed along with the entry row.
        sql = "DELETE FROM " + DatabaseFields.TABLE_BREAKS + " WHERE " + DatabaseFields.BREAK_ENTRY_ID + "=?";
        db.execSQL(sql, new String[]{entryId});

        sql = "DELETE FROM " + DatabaseFields.TABLE_COMMENTS + " WHERE " + DatabaseFields.COMMENT_ENTRY_ID + "=?";
        db.execSQL(sql, new String[]{entryId});


        //Update each entry
        updateOTEntryForWeekDays(context,weeksArr,payPeriodDic,deletedEntryJobId);
    }
}
