package com.jallazo.android.hourstracker.common;

import android.content.Context;
import android.text.format.DateUtils;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.Keys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.grandcentrix.tray.AppPreferences;

public class DateLib {

    /**
     * The result is always in 2..62 seconds. Example: at 10:15:42.300 the next minute is
     * 10:16:00.000; that gap truncates to 17 seconds, so 19 is returned.
     */
    public static int fetchSecondsBeforeNextMinute(){
        Date now = new Date();
        Date zeroBasedNow = DateLib.zeroSeconds(now);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(zeroBasedNow);
        calendar.add(Calendar.SECOND,60);
        Date nextMinute = calendar.getTime();
        return 2+secondsInBetweenDate(nextMinute,now);//+2 so that it is triggered at next minute
    }


    /**
     * Clamps dayNumber to the month of inDate, e.g. 31 in April gives 30. Values below 1 are
     * returned unchanged.
     */
    public static int fetchValidDayInDate(int dayNumber,Date inDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(inDate);
        int maxNumberOfDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (maxNumberOfDaysInMonth < dayNumber) {
            return maxNumberOfDaysInMonth;
        } else return dayNumber;
    }

    /**
     * Returns the first date after inDate that falls on dayNumber, clamped to that month's length,
     * keeping inDate's time of day. Example: Jan 31 10:00 with day 31 gives Feb 28 (29 in a leap
     * year) 10:00.
     */
    public static Date fetchDateFromDay(int dayNumber,Date inDate){
        //see if we can obtain in the same month
        int validDateInSameMonth = fetchValidDayInDate(dayNumber,inDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(inDate);
        calendar.set(Calendar.DAY_OF_MONTH,validDateInSameMonth);
        Date returnDate = calendar.getTime();
        //if return date is not in future then we will move ahead one month
        if (returnDate.compareTo(inDate)<=0) {
            //increase one month
            if (calendar.get(Calendar.MONTH)==Calendar.DECEMBER) {
                calendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR)+1);
                calendar.set(Calendar.MONTH,Calendar.JANUARY);
            } else {
                calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)+1);
            }
            //now set valid date for new month
            //first set to first date
            calendar.set(Calendar.DAY_OF_MONTH,1);
            // Day 1 must be set before measuring the new month. Otherwise Jan 31 moved to February
            // would roll into March under the lenient Calendar, and the wrong month would be
            // measured.
            int validDateInNewMonth = fetchValidDayInDate(dayNumber,calendar.getTime());
            calendar.set(Calendar.DAY_OF_MONTH, validDateInNewMonth);
            returnDate = calendar.getTime();
        }
        return returnDate;
    }

    /**
     * Keeps the year and time of day of inDate and replaces only the day and month. The month is
     * January, which holds every day number from 1 to 31.
     */
    public static Date fetchDateFromDayToSave(int dayNumber,Date inDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(inDate);
        calendar.set(Calendar.DAY_OF_MONTH,dayNumber);
        calendar.set(Calendar.MONTH,Calendar.JANUARY);
        return calendar.getTime();
    }

    public static String getDisplayStringFromDate(Date inDate){
        SimpleDateFormat format = new SimpleDateFormat(Constants.DISPLAY_DATE_FORMAT, Locale.getDefault());
        return format.format(inDate);
    }

    /**
     * Returns null when formatting throws, so callers must handle null.
     */
    public static String databaseFormatTimeStringFromDate(Date inDate){
        SimpleDateFormat format = new SimpleDateFormat(Constants.DATABASE_DATE_AND_TIME_FORMAT, Locale.getDefault());
        String dateString = null;
        try {
            dateString = format.format(inDate);
        } catch (Exception e){
            e.printStackTrace();
        }
        return dateString;
    }

    public static String databaseFormatStringFromDate(Date inDate){
        SimpleDateFormat format = new SimpleDateFormat(Constants.DATABASE_DATE_FORMAT, Locale.getDefault());
        String dateString = null;
        try {
            dateString = format.format(inDate);
        } catch (Exception e){
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Returns null for a string that does not parse.
     */
    public static Date dateFromDatabaseFormatString(String dateString){
        SimpleDateFormat format = new SimpleDateFormat(Constants.DATABASE_DATE_FORMAT, Locale.getDefault());
        Date returnDate;
        try {
            returnDate = format.parse(dateString);
        } catch (ParseException e){
            e.printStackTrace();
            returnDate = null;
        }
        return returnDate;
    }

    /**
     * Returns an empty string when no time format setting has been loaded. A non-numeric setting
     * makes parseInt throw.
     */
    public static String fetchFormattedTime(Date date){
        String formattedTime="";
        //get settings
        HashMap<String, String> settingsDictionary = SharedSettings.getInstance().settingsDictionary;
        String timeFormat = settingsDictionary.get(DatabaseFields.SETTINGS_TIME_FORMAT);
        if (timeFormat!=null) {
            if (Integer.parseInt(timeFormat)== Constants.TIME_FORMAT_12_HOURS){
                formattedTime = SharedSettings.getInstance().timeFormatter12Hour.format(date);
            } else {
                formattedTime = SharedSettings.getInstance().timeFormatter24Hour.format(date);
            }
        }
        return formattedTime;
    }


    ////////////
    //////////////      Date and Time related methods
    ////////////
    //returns date by setting seconds/milliseconds to zero
    public static Date zeroSeconds(Date inDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(inDate);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTime();
    }

    /**
     * Always non-negative and truncated to whole seconds, so argument order does not matter.
     */
    public static int secondsInBetweenDate(Date dateStart,Date dateEnd){
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(dateStart);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(dateEnd);
        return (int) ((Math.abs(calendarStart.getTimeInMillis()-calendarEnd.getTimeInMillis()))/1000);
    }



    /**
     * Positive when dateStart is after dateEnd. Truncates toward zero, e.g. 10:00 to 10:59:59
     * gives -59, or 59 with ignoreSign.
     */
    public static int minutesInBetweenDate(Date dateStart,Date dateEnd,boolean ignoreSign){
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(dateStart);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(dateEnd);
        long diff = calendarStart.getTimeInMillis()-calendarEnd.getTimeInMillis();
        if (ignoreSign) diff=Math.abs(diff);
        return (int) (diff / DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Counts whole 24-hour spans of elapsed time, not calendar days. Example: 23:00 to 01:00 the
     * next day gives 0.
     */
    public static int daysInBetweenDate(Date dateStart,Date dateEnd, boolean ignoreSign){
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(dateStart);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(dateEnd);
        long diff = calendarStart.getTimeInMillis()-calendarEnd.getTimeInMillis();
        if (ignoreSign) diff=Math.abs(diff);
        return (int)TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Calendar.add keeps the wall-clock time across daylight saving changes. addMinutesToDate adds
     * raw milliseconds instead.
     */
    public static Date addDaysToDate(Date date,int days){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static Date addMinutesToDate(Date date,int minutes){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long timeInMillis = calendar.getTimeInMillis();
        // minutes*60000 is int arithmetic, so the result is correct only for |minutes| up to 35791
        // (about 24.8 days).
        return new Date(timeInMillis + (minutes*60000));
    }

    /**
     * dayNumber uses HoursLib's weekday numbering, and the time of day is kept. The result is 1 to
     * 7 days ahead, or the same date when includeToday matches. Example: today 5 and dayNumber 2
     * gives 7-(5-2) = 4 days ahead.
     */
    public static Date nextDate(Date date,int dayNumber, boolean includeToday){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int todayDayNumber = HoursLib.getDayNumberFromCalendarWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        Date newDate;
        //if dates are same then return today's date
        if (dayNumber==todayDayNumber && includeToday) {
            return date;
        } else if (dayNumber==todayDayNumber){
            return addDaysToDate(date,7);
        }
        //searched day is later in this week: move ahead by the difference
        if (dayNumber>todayDayNumber) newDate= addDaysToDate(date,dayNumber-todayDayNumber);
        //searched day is earlier in the week: move ahead into next week
        else newDate = addDaysToDate(date,7-(todayDayNumber-dayNumber));
        return newDate;
    }

    /**
     * Mirror of nextDate going backwards. Example: today 2 and dayNumber 5 gives -(7-5+2) = -4
     * days.
     */
    public static Date previousDate(Date date,int dayNumber, boolean includeToday){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int todayDayNumber = HoursLib.getDayNumberFromCalendarWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        Date newDate;
        //if dates are same then return today's date
        if (dayNumber==todayDayNumber && includeToday) {
            return date;
        } else if (dayNumber==todayDayNumber){
            return addDaysToDate(date,-7);
        }
        //so todays day_no is 5 and searched date is 1 we want to go back -4,
        if (dayNumber<todayDayNumber) newDate= addDaysToDate(date,-(todayDayNumber-dayNumber));
        //searched day is later in the week: go back into last week
        else newDate = addDaysToDate(date,-(7-dayNumber+todayDayNumber));
        return newDate;
    }

    /**
     * Moves up to the next full hour, then back hoursMinus hours. With 1 this is always the start
     * of the current hour, even at exactly :00. Example: 10:25:40 becomes 11:00:40, then 10:00:00.
     * Milliseconds are not cleared.
     */
    public static Date roundToNearestHour(Date inDate,int hoursMinus){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(inDate);
        calendar.add(Calendar.MINUTE, 60 - calendar.get(Calendar.MINUTE));
        calendar.add(Calendar.HOUR_OF_DAY, -hoursMinus);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);

        return calendar.getTime();
    }

    public static Date fetchEntryStartTimeValueForNewEntry(Context context){
        //this method fetches the default start time for a new entry: the hour and minute of the
        //last saved start time on today's date, or the start of the current hour if none was saved
        Date now=new Date();
        Date returnDate;
        AppPreferences appPreferences = new AppPreferences(context);
        // A stored 0 doubles as the "nothing saved" marker.
        long lastStartTime = appPreferences.getLong(Keys.KEY_LAST_START_TIME,0L);
        if (lastStartTime==0L) {
            //then just return the start of the current hour
            returnDate =  roundToNearestHour(now, 1);
        } else {
            //else just return the time from this shared preference with today's date
            Date previousEntryStartDate = new Date(lastStartTime);
            Calendar calendarPrevious = Calendar.getInstance();
            calendarPrevious.setTime(previousEntryStartDate);
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(now);
            // getInstance starts from the current moment, so its milliseconds are carried into the
            // result.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR,calendarNow.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH,calendarNow.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH,calendarNow.get(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY,calendarPrevious.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE,calendarPrevious.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND,0);
            returnDate = calendar.getTime();
        }
        return returnDate;
    }

    //method takes a total number of minutes
    //returns an integer array containing hours and minutes separately
    public static int[]fetchHoursAndMinutesFromMinutes(int totalMinutes){
        // Both parts truncate toward zero and carry the sign of the input. Example: 135 gives
        // {2,15}, and -90 gives {-1,-30}.
        int hours=(int) ((totalMinutes>=0)?Math.floor(((double)(totalMinutes))/60.0):Math.ceil(((double)(totalMinutes))/60));
        int minutes=totalMinutes%60;
        return new int[]{hours,minutes};
    }

    public static Date removeTime(Date date) {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }
}
