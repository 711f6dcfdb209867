/*
 * Checks the clock-in and clock-out reminders through Robolectric's shadow AlarmManager and
 * NotificationManager. The settings row holds a reminder time and a seven-character day mask.
 * Alarms are armed either by leaving the Dashboard or by calling
 * HoursLib.addReminderNotifications, and the tests read back their trigger times and repeat
 * intervals. Expected triggers come from firstAlarm, which works from the real clock, so the
 * checks hold on whatever day the tests run. Every settings write is followed by updateSettings,
 * so that SharedSettings reads the new row.
 */
package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * The clock-in and clock-out reminders: saved in the Reminders screen, armed as the Dashboard is
 * left, delivered by SVGNotificationPublisher.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One day in milliseconds, 86,400,000. A weekly repeat is 7 * DAY.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void savedReminderDaysAreArmedWhenLeavingTheDashboard() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        AppDriver.click(dashboard, R.id.settings_tab_button);
        ListView settings = dashboard.findViewById(R.id.settingsListView);
        // Position 4 of the settings list opens the screen holding reminder_layout.
        shadowOf(settings).performItemClick(4);
        AppDriver.idle();
        AppDriver.click(dashboard, R.id.reminder_layout);

        AppDriver.click(dashboard, R.id.reminder_time_picker_layout);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.click(dashboard, R.id.cb_monday);
        AppDriver.click(dashboard, R.id.cb_friday);
        AppDriver.done(dashboard);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The time is stored with seconds, and the mask starts on Sunday. Monday is therefore its
        // second character and Friday its sixth: 0100010.
        assertEquals("07:45:00 0100010", AppDriver.query(dashboard, "SELECT set_ReminderTime || ' ' || set_ReminderDays FROM settings"));

        // The alarms are read after the Dashboard is paused and stopped, which is when the class
        // comment says they are armed.
        leave(dashboard);
        List<ScheduledAlarm> alarms = alarms(dashboard);
        // TreeSet sorts the two expected times and drops any duplicate, so the list matches the
        // sorted triggers.
        assertEquals(new ArrayList<>(new TreeSet<>(List.of(firstAlarm(Calendar.MONDAY, "07:45:00", false),
                firstAlarm(Calendar.FRIDAY, "07:45:00", false)))), triggers(alarms));
        // A single checked weekday repeats once a week.
        assertEquals(7 * DAY, alarms.get(0).getIntervalMs());
        assertEquals(SVGNotificationPublisher.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedReminderPostsItsNotificationOnTheChannel() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        // Every day is checked, so at least one alarm exists for fireAlarm to take.
        setReminder(dashboard, "10:00:00", "1111111");
        leave(dashboard);
        // Firing delivers the alarm's PendingIntent. idle then lets SVGNotificationPublisher run
        // and post its notification.
        shadowOf(alarmManager(dashboard)).fireAlarm(alarms(dashboard).get(0));
        AppDriver.idle();

        NotificationManager manager = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Clock in reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Constants.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // The channel the notification names has to be registered with the manager too.
        assertEquals(Constants.NOTIFICATION_CHANNEL_ID, shadowOf(manager).getNotificationChannels().get(0).getId());
        assertEquals(Dashboard.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The first clock-in reminder of each chosen day: later today if the time is still ahead and
     * nothing was tracked today, otherwise that weekday's next date; every day checked makes one
     * daily alarm. Arming again replaces the earlier alarms.
     */
    @Test
    public void firstReminderFollowsDaysTimeAndTodaysEntries() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // Next weekday with wraparound: Saturday (7) gives 7 % 7 + 1 = 1, Sunday; Monday (2) gives
        // 3.
        int tomorrow = today % 7 + 1;

        // 23:59:59 today is still ahead, so the alarm is today. 00:00:00 today has passed, so
        // firstAlarm walks on to the same weekday next week, 7 days ahead.
        assertArmed(dashboard, "23:59:59", days(today), firstAlarm(today, "23:59:59", false));
        assertArmed(dashboard, "00:00:00", days(today), firstAlarm(today, "00:00:00", false));
        assertArmed(dashboard, "00:00:00", days(tomorrow), firstAlarm(tomorrow, "00:00:00", false));

        // An entry dated today marks today as tracked, so the 23:59:59 alarm moves a week ahead.
        AppDriver.db(dashboard, "INSERT INTO entries (ent_JobID, ent_Date) VALUES (1, ?)",
                SharedSettings.getInstance().databaseDateFormatter.format(new Date()));
        assertArmed(dashboard, "23:59:59", days(today), firstAlarm(today, "23:59:59", true));
        // With every day checked, the first trigger is tomorrow's, since today is tracked.
        assertArmed(dashboard, "23:59:59", "1111111", firstAlarm(tomorrow, "23:59:59", false));
        assertEquals(DAY, alarms(dashboard).get(0).getIntervalMs());
    }

    /**
     * A job on the clock is reminded when today's time reaches its daily threshold, less the
     * rounding-up time, and when the week's time reaches its weekly threshold.
     */
    @Test
    public void clockOutReminderCountsTodaysTimeAndRounding() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        // No clock-in day is checked, so the two alarms expected below are both clock-out
        // reminders.
        setReminder(dashboard, "10:00:00", "0000000");
        Date now = new Date();
        Calendar clockIn = Calendar.getInstance();
        clockIn.setTime(now);
        clockIn.set(Calendar.SECOND, 0);
        clockIn.set(Calendar.MILLISECOND, 0);
        // The clock-in time is cut to the whole minute, and the job has been on the clock for 300
        // minutes.
        long minute = clockIn.getTimeInMillis();
        clockIn.add(Calendar.MINUTE, -300);
        // Status 1 on the job and status 0 on an entry with only a clock-in make the on-the-clock
        // case. The values are rounding mode 3 with 15 minutes, a daily threshold of 480 and a
        // weekly threshold of 2400.
        AppDriver.db(dashboard, "INSERT INTO jobs (job_Title, job_Status, job_PayPeriodDate1, job_RoundingMode, job_RoundingTime,"
                + " job_ClockOutReminderDaily, job_ClockOutReminderWeekly) VALUES ('Cafe', 1, ?, 3, 15, 480, 2400)",
                SharedSettings.getInstance().databaseDateFormatter.format(now));
        AppDriver.db(dashboard, "INSERT INTO entries (ent_JobID, ent_Status, ent_Date, ent_ClockIn) VALUES (1, 0, ?, ?)",
                SharedSettings.getInstance().databaseDateFormatter.format(now),
                SharedSettings.getInstance().databaseDateAndTimeFormatter.format(clockIn.getTime()));

        HoursLib.addReminderNotifications(dashboard);
        List<Long> triggers = triggers(alarms(dashboard));
        assertEquals(2, triggers.size());
        // Daily: 480 - 300 worked - 15 rounding = 165 minutes ahead. Weekly: 2400 - 300 = 2100
        // minutes ahead. The 60000 ms tolerance covers the clock moving across a minute during the
        // test.
        assertEquals(minute + (480 - 300 - 15) * 60000L, triggers.get(0), 60000);
        assertEquals(minute + (2400 - 300) * 60000L, triggers.get(1), 60000);
        // Clock-out reminders fire once and do not repeat.
        assertEquals(0, alarms(dashboard).get(0).getIntervalMs());
    }

    private static void assertArmed(Dashboard dashboard, String time, String days, long expected) {
        setReminder(dashboard, time, days);
        HoursLib.addReminderNotifications(dashboard);
        // The message names the time and days, so a failure shows which case broke.
        assertEquals(time + " " + days, List.of(expected), triggers(alarms(dashboard)));
    }

    private static void setReminder(Dashboard dashboard, String time, String days) {
        AppDriver.db(dashboard, "UPDATE settings SET set_ReminderTime=?, set_ReminderDays=?", time, days);
        SharedSettings.getInstance().updateSettings(dashboard);
    }

    /** The stored form of one checked weekday, Sunday first. */
    private static String days(int calendarDay) {
        StringBuilder days = new StringBuilder("0000000");
        // Calendar numbers Sunday as 1, so Sunday sets index 0 and Saturday index 6.
        days.setCharAt(calendarDay - 1, '1');
        return days.toString();
    }

    /**
     * The first date on this weekday, at this time, that is still ahead, skipping today when
     * something was tracked today.
     */
    private static long firstAlarm(int calendarDay, String time, boolean trackedToday) {
        // now is read once, so each step of the loop below compares against the same instant.
        long now = System.currentTimeMillis();
        String[] parts = time.split(":");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        day.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        day.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        day.set(Calendar.MILLISECOND, 0);
        // The loop ends within eight steps: today, plus up to seven days until the weekday comes
        // round again with the time ahead of now.
        for (int i = 0; ; i++) {
            if (day.get(Calendar.DAY_OF_WEEK) == calendarDay && day.getTimeInMillis() > now && !(i == 0 && trackedToday)) {
                return day.getTimeInMillis();
            }
            day.add(Calendar.DATE, 1);
        }
    }

    /** Leaves the Dashboard as the system does when another app comes to the front. */
    private static void leave(Dashboard dashboard) {
        // The shadow keeps the ActivityController that built the Dashboard. Pausing and stopping
        // through it moves that same activity through its lifecycle.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(dashboard), "controller");
        controller.pause().stop();
        AppDriver.idle();
    }

    private static AlarmManager alarmManager(Dashboard dashboard) {
        return (AlarmManager) dashboard.getSystemService(Context.ALARM_SERVICE);
    }

    private static List<ScheduledAlarm> alarms(Dashboard dashboard) {
        return shadowOf(alarmManager(dashboard)).getScheduledAlarms();
    }

    private static List<Long> triggers(List<ScheduledAlarm> alarms) {
        List<Long> triggers = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            triggers.add(alarm.getTriggerAtMs());
        }
        // Sorted, so comparisons do not depend on the order in which alarms were scheduled.
        Collections.sort(triggers);
        return triggers;
    }
}
