package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;

import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules behind the Entries and Pay period tabs, on entries saved with CalcLib.addUpdateEntry:
 * week sections from the chosen week start, and the twice-a-month and four-weekly pay periods.
 * It runs in New York time, so periods cross a daylight-saving change.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPeriodRulesTest {

    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private TimeZone savedZone;
    private Object savedSettings;
    private Dashboard dashboard;
    private String jobId;

    @Before
    public void setUp() throws Exception {
        // SharedSettings keeps date formatters made in the zone of their day in a static field.
        savedSettings = settingsField().get(null);
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        day.setTimeZone(TimeZone.getDefault());
        settingsField().set(null, null);
        dashboard = AppDriver.launch();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(savedZone);
        settingsField().set(null, savedSettings);
    }

    @Test
    public void weeksStartOnTheChosenDay() throws Exception {
        addJob(Constants.PAY_PERIOD_WEEKLY_VALUE, "2024-01-07", "");
        // Preferences saves the spinner position + 1: Monday is 2.
        AppDriver.db(dashboard, "UPDATE settings SET set_WeekStartDay=?", "2");
        SharedSettings.getInstance().updateSettings(dashboard);
        entry("2024-01-07", 60); // Sunday: the end of the week from Monday 1 January
        entry("2024-01-08", 120);
        entry("2024-01-14", 30);

        List<String> sections = new ArrayList<>();
        for (HashMap<String, Object> row : HoursLib.fetchEntriesForMode(Constants.ENTRY_LIST_MODE_WEEKS, dashboard)) {
            if (row.containsKey(Keys.KEY_IS_SECTION_STATS)) {
                sections.add(row.get(DatabaseFields.ENTRY_DATE) + "=" + row.get(DatabaseFields.ENTRY_DURATION));
            }
        }
        assertEquals(List.of("2024-01-08=150", "2024-01-01=60"), sections);
    }

    @Test
    public void twiceAMonthPeriodsEndOnTheFifteenthAndTheLastDay() throws Exception {
        // Add Job saves the two chosen days as days of January.
        addJob(Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE, "2024-01-15", "2024-01-31");
        entry("2024-03-31", 10);
        entry("2024-04-01", 20);
        entry("2024-04-15", 40);
        entry("2024-04-16", 80);
        entry("2024-04-30", 160);

        assertEquals(List.of("2024-04-30=240", "2024-04-15=60", "2024-03-31=10"), periods());
        assertEquals("2024-04-16", start("2024-04-30"));
        // The period ending on the 15th starts the day after the last day of the month before.
        assertEquals("2024-04-01", start("2024-04-15"));
        assertEquals("2024-02-01", start("2024-02-15"));
        assertEquals("2024-03-16", start("2024-03-31"));
    }

    @Test
    public void fourWeeklyPeriodsCountCalendarDaysFromTheChosenEnd() throws Exception {
        // Summer time starts on 10 March 2024, between the chosen end and the later periods.
        addJob(Constants.PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE, "2024-02-25", "");
        entry("2024-01-28", 1);
        entry("2024-01-29", 2);
        entry("2024-02-25", 4);
        entry("2024-02-26", 8);
        entry("2024-03-24", 16);
        entry("2024-03-25", 32);

        assertEquals(List.of("2024-04-21=32", "2024-03-24=24", "2024-02-25=6", "2024-01-28=1"), periods());
        assertEquals("2024-03-25", start("2024-04-21"));
    }

    /** The rows of the Pay period tab's Jobs view, as period end = minutes. */
    private List<String> periods() {
        List<String> rows = new ArrayList<>();
        for (HashMap<String, Object> row : HoursLib.fetchPayPeriodEntriesJobWise(dashboard)) {
            if (!row.containsKey(Keys.KEY_IS_SECTION_STATS)) {
                rows.add(row.get(Keys.KEY_DATE_FOR_SECTION) + "=" + row.get(DatabaseFields.ENTRY_DURATION));
            }
        }
        return rows;
    }

    private String start(String periodEnd) throws Exception {
        return day.format(HoursLib.fetchPayPeriodStartDate(dashboard, jobId, day.parse(periodEnd)));
    }

    private void addJob(int payPeriod, String date1, String date2) {
        AppDriver.db(dashboard, "INSERT INTO jobs (job_Title, job_HourlyRate, job_PayPeriod, job_PayPeriodDate1,"
                + " job_PayPeriodDate2) VALUES (?,?,?,?,?)", "Job", "10", Integer.toString(payPeriod), date1, date2);
        jobId = HoursLib.fetchAllJobTitles(dashboard).keySet().iterator().next();
    }

    /** Saves a complete entry of these minutes from 09:00 on this day, as Add Entry does. */
    private void entry(String date, int minutes) throws Exception {
        Date in = new Date(day.parse(date).getTime() + 9 * 3600000L);
        Date out = new Date(in.getTime() + minutes * 60000L);
        CalcLib.addUpdateEntry(dashboard, in, out, minutes, 0, 10, "", jobId, jobId, null);
    }

    private static Field settingsField() throws Exception {
        Field field = SharedSettings.class.getDeclaredField("sharedInstance");
        field.setAccessible(true);
        return field;
    }
}
