/*
 * Drives job setup and the Home tab's jobs list through the app's screens under Robolectric, then
 * checks the jobs and entries tables through AppDriver's query helpers. Each test launches a fresh
 * Dashboard. The dialog helpers pick, pickDate and answer act on whichever dialog was shown last,
 * so the caller must open it first, usually by clicking its row. Navigation and dialog helpers end
 * by idling the main looper, so the screen they reach has settled before the next step.
 */
package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.jallazo.android.hourstracker.SVGFragments.HomeFragment;
import com.jallazo.android.hourstracker.common.CommonLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The Home tab's jobs, driven from the Dashboard: add a job and its sub-screens (rounding,
 * overtime, clock-out reminder), edit, delete, and the list of jobs on and off the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test
    public void addJobSavesItsFieldsAndListsItOffTheClock() throws Exception {
        Dashboard d = AppDriver.launch();
        // The rate typed as "1550" is saved as 15.50, as the check below shows.
        startJob(d, "Cafe", "1550");
        click(d, R.id.weekly_pay_period_end_picker_layout);
        pick(3); // Wednesday
        type(d, R.id.text_tax_rate, "12.5");
        type(d, R.id.flat_deduction_amount, ""); // a cleared amount counts as none
        click(d, R.id.enable_double_dipping_layout);
        done(d);

        // Done returns to the Home list, where the new job sits under "Off the clock" because it
        // was never clocked in.
        assertTrue(AppDriver.currentScreen(d) instanceof HomeFragment);
        assertEquals(List.of("Off the clock", "Cafe"), AppDriver.texts(d).subList(0, 2));
        Map<String, String> job = job(d, "Cafe");
        assertEquals("15.50", job.get(DatabaseFields.JOB_HOURLY_RATE));
        assertEquals("12.5", job.get(DatabaseFields.JOB_TAX_RATE));
        assertEquals("0.00", job.get(DatabaseFields.JOB_FLAT_DEDUCTION));
        assertEquals("1", job.get(DatabaseFields.JOB_DOUBLE_DIPPING_OT));
        assertEquals(Integer.toString(Constants.PAY_PERIOD_WEEKLY_VALUE), job.get(DatabaseFields.JOB_PAY_PERIOD));
        // The saved pay-period date is parsed back and must fall on the Wednesday picked.
        assertEquals(Calendar.WEDNESDAY, day(job.get(DatabaseFields.JOB_PAY_PERIOD_DATE_1)).get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void roundingScreenHandsBackItsChoice() throws Exception {
        Dashboard d = AppDriver.launch();
        startJob(d, "Cafe", "1000");
        click(d, R.id.rounding_mode_picker_layout);
        click(d, R.id.enable_rounding_mode_layout);
        ((NumberPicker) d.findViewById(R.id.rounding_minutes_picker)).setValue(4); // 15 minutes
        ((NumberPicker) d.findViewById(R.id.rounding_mode_picker)).setValue(2); // Nearest
        // Back on the rounding screen returns its choice to the job form. The form's label shows
        // it before the job is saved.
        back(d);
        assertEquals("15 minutes Nearest", text(d, R.id.rounding_mode_value_label));
        done(d);

        Map<String, String> job = job(d, "Cafe");
        assertEquals(Integer.toString(Constants.ROUNDING_MODE_NEAREST_VALUE), job.get(DatabaseFields.JOB_ROUNDING_MODE));
        // The rounding time is stored in minutes.
        assertEquals("15", job.get(DatabaseFields.JOB_ROUNDING_TIME));
    }

    @Test
    public void overtimeScreensHandBackBothTiers() throws Exception {
        Dashboard d = AppDriver.launch();
        startJob(d, "Cafe", "1000");
        click(d, R.id.daily_overtime_picker_layout);
        click(d, R.id.one_point_five_x_tab_ot1);
        click(d, R.id.apply_after_one_picker_layout);
        // 8 hours and 0 minutes, saved as 480; the second tier's 10 h 30 m below is saved as 630.
        pick(8, 0);
        click(d, R.id.double_x_tab_ot2);
        click(d, R.id.apply_after_two_picker_layout);
        pick(10, 30);
        done(d); // the overtime screen's Done goes back like Back
        click(d, R.id.weekly_overtime_picker_layout);
        click(d, R.id.custom_x_tab_ot1);
        // Two steps up from the custom rate's starting value give 1.10x.
        click(d, R.id.step_plus_overtime_1);
        click(d, R.id.step_plus_overtime_1);
        click(d, R.id.apply_after_one_picker_layout);
        pick(40, 0);
        back(d);
        assertEquals("1.5x after 8h\n2x after 10h, 30m", text(d, R.id.daily_overtime_value_label));
        assertEquals("1.10x after 40h", text(d, R.id.weekly_overtime_value_label));
        done(d);

        // Map equality needs exactly these eight columns. Values come back as strings, with times
        // in minutes: 40 h is 2400. The weekly second tier, left unset, is stored as rate 1 after
        // 0 minutes.
        assertEquals(Map.of("job_DailyOT1Rate", "1.5", "job_DailyOT1AfterMinutes", "480", "job_DailyOT2Rate", "2",
                "job_DailyOT2AfterMinutes", "630", "job_WeeklyOT1Rate", "1.10", "job_WeeklyOT1AfterMinutes", "2400",
                "job_WeeklyOT2Rate", "1", "job_WeeklyOT2AfterMinutes", "0"),
                queryRow(d, "SELECT job_DailyOT1Rate, job_DailyOT1AfterMinutes, job_DailyOT2Rate, job_DailyOT2AfterMinutes,"
                        + " job_WeeklyOT1Rate, job_WeeklyOT1AfterMinutes, job_WeeklyOT2Rate, job_WeeklyOT2AfterMinutes FROM jobs"));
    }

    @Test
    public void customOvertimeRateStepsStayBetweenOneAndFour() throws Exception {
        Dashboard d = AppDriver.launch();
        startJob(d, "Cafe", "1000");
        click(d, R.id.daily_overtime_picker_layout);
        click(d, R.id.custom_x_tab_ot1);
        click(d, R.id.step_minus_overtime_1);
        // A step down from the custom starting value shows 1.00x and disables the minus button,
        // the bottom of the range.
        assertEquals("1.00x", text(d, R.id.custom_overtime_value_1));
        assertFalse(d.findViewById(R.id.step_minus_overtime_1).isEnabled());
        back(d);
        done(d);

        // A rate saved at the top of the range loads as 4.0.
        db(d, "UPDATE jobs SET job_DailyOT1Rate='4', job_DailyOT1AfterMinutes=480");
        openJob(d, "Cafe");
        shadowOf(d).clickMenuItem(R.id.edit_job);
        AppDriver.idle();
        click(d, R.id.daily_overtime_picker_layout);
        // A step up from 4.00x stays at 4.00x and disables the plus button, the top of the range.
        click(d, R.id.step_plus_overtime_1);
        assertEquals("4.00x", text(d, R.id.custom_overtime_value_1));
        assertFalse(d.findViewById(R.id.step_plus_overtime_1).isEnabled());
    }

    @Test
    public void clockOutReminderScreenHandsBackItsTimes() throws Exception {
        Dashboard d = AppDriver.launch();
        startJob(d, "Cafe", "1000");
        click(d, R.id.clock_out_reminder_picker_layout);
        click(d, R.id.enable_clock_out_reminder_layout);
        click(d, R.id.daily_reminder_picker_layout);
        // 9 h 15 m is saved as 555 minutes and 45 h as 2700.
        pick(9, 15);
        click(d, R.id.weekly_reminder_picker_layout);
        pick(45, 0);
        back(d);
        assertEquals("Daily 9 hours 15 minutes\nWeekly 45 hours", text(d, R.id.clock_out_reminder_value_label));
        done(d);

        Map<String, String> job = job(d, "Cafe");
        assertEquals("555", job.get(DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY));
        assertEquals("2700", job.get(DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY));
    }

    @Test
    public void editJobAsksWhetherToReRateExistingTime() throws Exception {
        Dashboard d = AppDriver.launch();
        addJob(d, "Cafe", "1000");
        // Clocking in a day ago and out now leaves one finished entry of about 1440 minutes at a
        // rate of 10.0.
        clockInSince(d, "Cafe", 24 * 60);
        openJob(d, "Cafe");
        clockOut(d);

        // From the menu: the new rate leaves the finished entry as it was.
        shadowOf(d).clickMenuItem(R.id.edit_job);
        AppDriver.idle();
        type(d, R.id.text_rate_per_hour, "1200");
        done(d);
        // The message is compared exactly, including its "?." ending.
        answer("Do you want to update all existing time worked to this new pay rate?.", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("10.0", entry(d, DatabaseFields.ENTRY_HOURLY_RATE));

        // From the header: the next new rate is applied to the existing time too.
        click(d, R.id.jobDetailPickerLayout);
        assertEquals("$12.00", text(d, R.id.text_rate_per_hour));
        type(d, R.id.text_rate_per_hour, "1500");
        done(d);
        answer("Do you want to update all existing time worked to this new pay rate?.", DialogInterface.BUTTON_POSITIVE);
        assertEquals("$15.00 / hr", text(d, R.id.hourlyRateLabel));
        // Earnings are figured again from the stored duration. For 1440 minutes at 15 that is
        // 360.00, and the expected string uses the default locale's number format.
        int minutes = Integer.parseInt(entry(d, DatabaseFields.ENTRY_DURATION));
        assertEquals(String.format("%.2f", minutes * 15 / 60.0), entry(d, DatabaseFields.ENTRY_TOTAL_EARNING));
    }

    @Test
    public void deleteJobRemovesItAndItsEntries() throws Exception {
        Dashboard d = AppDriver.launch();
        addJob(d, "Cafe", "1000");
        addJob(d, "Bar", "1000");
        openJob(d, "Cafe");
        click(d, R.id.clock_in_button);
        clockOut(d);
        back(d);
        assertEquals("1", query(d, "SELECT count(*) FROM entries"));

        longPress(d, "Cafe");
        assertTrue(AppDriver.texts(d).contains("Delete Cafe?"));
        // The delete action is found among the window's touchable views and clicked there.
        for (View item : d.getWindow().getDecorView().getTouchables()) {
            if (item.getId() == R.id.action_delete) {
                item.performClick();
            }
        }
        AppDriver.idle();
        // Confirming deletes the job together with its one entry.
        answer("All entries associated with this job will also be deleted. This action can not be undone.",
                DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("Off the clock", "Bar"), AppDriver.texts(d).subList(0, 2));
        assertEquals("0", query(d, "SELECT count(*) FROM entries"));
        assertNull(job(d, "Cafe"));
    }

    @Test
    public void homeListShowsRunningTimeAndEarningsOfJobsOnTheClock() throws Exception {
        Dashboard d = AppDriver.launch();
        addJob(d, "Cafe", "1000");
        addJob(d, "Bar", "2000");
        clockInSince(d, "Cafe", 150);

        List<String> texts = AppDriver.texts(d);
        assertEquals(List.of("On the clock", "Cafe"), texts.subList(0, 2));
        assertTrue(texts.get(2).startsWith("Clocked in at "));
        // 2:30 worked, or 2:31 when a minute turned meanwhile, at $10.00 an hour.
        String[] time = texts.get(3).split(":");
        assertEquals("02", time[0]);
        int minutes = 120 + Integer.parseInt(time[1]);
        // Earnings are rounded to cents: 150 minutes gives 150 × 1000 / 60 = 2500, or 25.00, which
        // is then formatted as currency.
        assertEquals(CommonLib.formatCurrencyDouble(Math.round(minutes * 1000 / 60.0) / 100.0), texts.get(4));
        // Bar, never clocked in, comes under "Off the clock" after Cafe's three lines of title,
        // clock-in time and running time.
        assertEquals(List.of("Off the clock", "Bar"), texts.subList(5, 7));

        // A job on the clock can not be deleted.
        longPress(d, "Cafe");
        // No delete prompt appears for Cafe while it is on the clock.
        assertFalse(AppDriver.texts(d).contains("Delete Cafe?"));
    }

    @Test
    public void jobStoredOnTheClockWithoutItsEntryOrPeriodEndStillOpens() throws Exception {
        Dashboard d = AppDriver.launch();
        // The row holds only a title, a rate and status 1, with no entry and no pay-period date.
        // Relaunching reads it back, and the list shows it on the clock.
        db(d, "INSERT INTO jobs (job_Title, job_HourlyRate, job_Status) VALUES ('Old', '10', 1)");
        d = AppDriver.launch();
        assertEquals(List.of("On the clock", "Old"), AppDriver.texts(d).subList(0, 2));
        openJob(d, "Old");
        shadowOf(d).clickMenuItem(R.id.edit_job);
        AppDriver.idle();
        // The edit form still loads the title despite the missing fields.
        assertEquals("Old", text(d, R.id.text_job_title));
    }

    // ------------------------------------------------------------------ shared with the other job tests

    static void type(Dashboard d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void back(Dashboard d) {
        d.onBackPressed();
        AppDriver.idle();
    }

    static void selectPayPeriod(Dashboard d, int value) {
        ((Spinner) d.findViewById(R.id.pay_period_spinner)).setSelection(value - 1);
        AppDriver.idle();
    }

    /** Turns the wheels of the open picker dialog and presses OK. */
    static void pick(int... values) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        wheels(dialog.getWindow().getDecorView(), wheels);
        // The number of values must equal the number of wheels in the dialog. pick(3) therefore
        // fits a one-wheel picker and pick(8, 0) a two-wheel one.
        assertEquals(values.length, wheels.size());
        for (int i = 0; i < values.length; i++) {
            // Values go to the wheels in the order wheels() found them, which is depth-first in
            // layout order.
            wheels.get(i).setValue(values[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /**
     * Collects NumberPickers depth-first, visiting children in index order, and does not look
     * inside a NumberPicker itself.
     */
    private static void wheels(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wheels(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Sets the open date picker dialog to this day and presses OK. */
    static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** Checks the open alert's message and presses one of its buttons. */
    static void answer(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must match exactly before the button is pressed, so the wrong dialog fails
        // the test.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        AppDriver.idle();
    }

    static void longPress(Dashboard d, String title) {
        ListView list = d.findViewById(R.id.jobsListView);
        // jobRow gives the list position of the title, and the long-press listener is then called
        // directly with that position.
        int row = jobRow(list, title);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AppDriver.idle();
    }

    /**
     * Clocks the job in this many minutes ago through its screen's "Forgot to clock in?" and goes
     * back to the Home list.
     */
    static void clockInSince(Dashboard d, String title, int minutesAgo) {
        openJob(d, title);
        click(d, R.id.forgot_clock_in_button);
        Calendar start = Calendar.getInstance();
        // The moment is computed once, so the date and the time picked below come from the same
        // instant, even when it lies across midnight.
        start.add(Calendar.MINUTE, -minutesAgo);
        click(d, R.id.datePickerButton);
        pickDate(start);
        // The time picker sits on the forgot-clock-in screen itself, not in a dialog, so it is set
        // directly.
        TimePicker time = d.findViewById(R.id.forgotTimeDatePicker);
        time.setHour(start.get(Calendar.HOUR_OF_DAY));
        time.setMinute(start.get(Calendar.MINUTE));
        done(d);
        back(d);
    }

    /** Clocks out on the job's screen and closes the comment prompt. */
    static void clockOut(Dashboard d) {
        // On a job that is on the clock, this button clocks out.
        click(d, R.id.clock_in_button);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The latest dialog can be null, or an older dialog that is already closed. Only a prompt
        // still showing is cancelled.
        if (prompt != null && prompt.isShowing()) {
            prompt.cancel();
            AppDriver.idle();
        }
    }

    static Map<String, String> job(Dashboard d, String title) {
        // Returns the job's row as column-name-to-value strings, or null when no job has this
        // title, as the delete test relies on.
        return queryRow(d, "SELECT * FROM jobs WHERE job_Title=?", title);
    }

    private static String entry(Dashboard d, String column) {
        // Reads the first entries row; the test that calls this has exactly one entry.
        return queryRow(d, "SELECT * FROM entries").get(column);
    }

    static Calendar day(String databaseDate) throws Exception {
        Calendar day = Calendar.getInstance();
        // Parses in the default time zone with the app's database date format, so the day of the
        // week matches the one the app saved.
        day.setTime(new java.text.SimpleDateFormat(Constants.DATABASE_DATE_FORMAT).parse(databaseDate));
        return day;
    }
}
