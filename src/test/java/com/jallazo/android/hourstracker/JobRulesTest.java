package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.AppDriver.*;
import static com.jallazo.android.hourstracker.HomeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The rules under a job's settings: the pay-period end each type saves, as picked on Add Job, and
 * rounding of worked time.
 */
@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {

    @Test
    public void monthEndsKeepTheChosenDays() throws Exception {
        Dashboard d = AppDriver.launch();
        startJob(d, "Cafe", "1000");
        selectPayPeriod(d, Constants.PAY_PERIOD_MONTHLY_VALUE);
        click(d, R.id.monthly_pay_period_end_picker_layout);
        pick(30);
        done(d);
        startJob(d, "Bar", "1000");
        selectPayPeriod(d, Constants.PAY_PERIOD_TWICE_PER_MONTH_VALUE);
        click(d, R.id.twice_month_pay_period_end_picker_layout);
        pick(14, 30);
        assertTrue(text(d, R.id.twice_month_pay_period_end_value_label).startsWith("15th & 31st of every month\nnext on "));
        done(d);

        // Only the day of month counts, and a 31st stays the 31st.
        assertEquals(List.of("-01-31", ""), ends(d, "Cafe"));
        assertEquals(List.of("-01-15", "-01-31"), ends(d, "Bar"));
        openJob(d, "Cafe");
        click(d, R.id.jobDetailPickerLayout);
        assertTrue(text(d, R.id.monthly_pay_period_end_value_label).startsWith("on the 31st\nnext on "));
    }

    @Test
    public void weekEndsKeepTheChosenDays() throws Exception {
        Dashboard d = AppDriver.launch();
        startJob(d, "Cafe", "1000");
        click(d, R.id.weekly_pay_period_end_picker_layout);
        pick(5); // Friday
        // A trip to a sub-screen keeps the picked day.
        click(d, R.id.rounding_mode_picker_layout);
        back(d);
        assertTrue(text(d, R.id.weekly_pay_period_end_value_label).startsWith("Every Friday\n next on "));
        done(d);
        startJob(d, "Bar", "1000");
        selectPayPeriod(d, Constants.PAY_PERIOD_EVERY_TWO_WEEKS_VALUE);
        click(d, R.id.two_week_pay_period_end_picker_layout);
        pickDate(new GregorianCalendar(2025, Calendar.JANUARY, 3)); // a Friday
        String twoWeeks = text(d, R.id.two_week_pay_period_end_value_label);
        done(d);
        startJob(d, "Shop", "1000");
        selectPayPeriod(d, Constants.PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE);
        click(d, R.id.four_weeks_pay_period_end_picker_layout);
        pickDate(new GregorianCalendar(2025, Calendar.JANUARY, 6)); // a Monday
        String fourWeeks = text(d, R.id.four_weeks_pay_period_end_value_label);
        done(d);

        // Weekly saves the next such day after today; the others save the picked date and show
        // the next end on or after today.
        Calendar friday = day(job(d, "Cafe").get(DatabaseFields.JOB_PAY_PERIOD_DATE_1));
        assertEquals(Calendar.FRIDAY, friday.get(Calendar.DAY_OF_WEEK));
        assertTrue(daysFromToday(friday) >= 1 && daysFromToday(friday) <= 7);
        assertEquals("2025-01-03", job(d, "Bar").get(DatabaseFields.JOB_PAY_PERIOD_DATE_1));
        assertEquals("2025-01-06", job(d, "Shop").get(DatabaseFields.JOB_PAY_PERIOD_DATE_1));
        assertNextEnd(twoWeeks, "Every other Friday", 14, "2025-01-03");
        assertNextEnd(fourWeeks, "Every fourth Monday", 28, "2025-01-06");
    }

    @Test
    public void roundingMovesWorkedTimeAfterBreaksToTheChosenStep() {
        int down = Constants.ROUNDING_MODE_DOWN_VALUE;
        int up = Constants.ROUNDING_MODE_UP_VALUE;
        int nearest = Constants.ROUNDING_MODE_NEAREST_VALUE;
        // 487 minutes less a 30-minute break is 457: 7 past a quarter.
        assertEquals(457, CalcLib.fetchEntryDuration(487, 30, Constants.ROUNDING_MODE_NONE_VALUE, 15));
        assertEquals(450, CalcLib.fetchEntryDuration(487, 30, down, 15));
        assertEquals(465, CalcLib.fetchEntryDuration(487, 30, up, 15));
        assertEquals(450, CalcLib.fetchEntryDuration(487, 30, nearest, 15));
        assertEquals(465, CalcLib.fetchEntryDuration(488, 30, nearest, 15));
        // Half of an even step goes up; a whole step and a zero step stay as they are.
        assertEquals(6, CalcLib.fetchEntryDuration(3, 0, nearest, 6));
        assertEquals(450, CalcLib.fetchEntryDuration(480, 30, up, 15));
        assertEquals(457, CalcLib.fetchEntryDuration(487, 30, up, 0));
    }

    @Test
    public void changedRoundingOnEditReRoundsExistingTime() throws Exception {
        Dashboard d = AppDriver.launch();
        addJob(d, "Cafe", "1000");
        clockInSince(d, "Cafe", 24 * 60 + 7);
        openJob(d, "Cafe");
        clockOut(d);
        click(d, R.id.jobDetailPickerLayout);
        click(d, R.id.rounding_mode_picker_layout);
        click(d, R.id.enable_rounding_mode_layout);
        ((android.widget.NumberPicker) d.findViewById(R.id.rounding_minutes_picker)).setValue(4); // 15 minutes
        ((android.widget.NumberPicker) d.findViewById(R.id.rounding_mode_picker)).setValue(1); // Up
        back(d);
        done(d);

        // 24:07 (or 24:08) worked rounds up to 24:15, paid at $10.00 an hour.
        Map<String, String> entry = queryRow(d, "SELECT * FROM entries");
        assertEquals("1455", entry.get(DatabaseFields.ENTRY_DURATION));
        assertEquals("242.50", entry.get(DatabaseFields.ENTRY_TOTAL_EARNING));
        assertTrue(AppDriver.texts(d).containsAll(List.of("24:15", "$242.50")));
    }

    /** The endings of the job's saved period-end dates: "-MM-dd" of each, or "" when unset. */
    private static List<String> ends(Dashboard d, String title) {
        Map<String, String> job = job(d, title);
        String first = job.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1);
        String second = job.get(DatabaseFields.JOB_PAY_PERIOD_DATE_2);
        return List.of(first.substring(4), second.isEmpty() ? "" : second.substring(4));
    }

    private static long daysFromToday(Calendar day) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** The label names the weekday and its next end is today or later, whole periods from the pick. */
    private static void assertNextEnd(String label, String every, int period, String picked) throws Exception {
        String[] lines = label.split("\nnext on ");
        assertEquals(every, lines[0]);
        Calendar next = Calendar.getInstance();
        next.setTime(SharedSettings.getInstance().displayDateFormatter.parse(lines[1]));
        long days = daysFromToday(next);
        assertTrue(label, days >= 0 && days < period);
        long fromPick = Math.round((next.getTimeInMillis() - day(picked).getTimeInMillis())
                / (double) TimeUnit.DAYS.toMillis(1));
        assertEquals(0, fromPick % period);
    }
}
