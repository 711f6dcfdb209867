/*
 * Robolectric tests drive the Dashboard through AppDriver to check clocking in and out, breaks,
 * backdated clock-ins and the free entry limit. Each test starts on the job screen of a fresh
 * "Cafe" job paid 12.00 an hour. Tests tap buttons and answer dialogs, shift stored times with SQL
 * to fake elapsed time, and then compare on-screen labels and database rows. The helpers
 * sameMinute, header and row keep timing steady and read the job screen back as plain strings.
 */
package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.AppDriver.db;
import static com.jallazo.android.hourstracker.AppDriver.openJob;
import static com.jallazo.android.hourstracker.AppDriver.query;
import static com.jallazo.android.hourstracker.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddEntryFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.SubscriptionFragment;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Clocking in and out of a job from its screen (Home tab, then the job). The app reads the wall
 * clock, so time passing is the stored clock-in (or break start) moved back in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class JobClockTest {

    /**
     * The activity that setUp creates and that tests and tearDown share; JUnit builds a new
     * instance per test, so no state carries over.
     */
    private Dashboard d;

    @Before
    public void setUp() throws Exception {
        // Each test begins on Cafe's job screen with nothing clocked in, so the first
        // clock_in_button tap clocks in.
        d = AppDriver.launch();
        AppDriver.addJob(d, "Cafe", "12.00");
        openJob(d, "Cafe");
    }

    /** Pausing stops the job screen's minute timer, which would otherwise outlive the test. */
    @After
    public void tearDown() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(d);
    }

    @Test
    public void clockInShowsRunningPayAndClockOutListsTheEntry() throws Exception {
        // Keeps the clock-in and the later screen read in one minute, so the elapsed time reads
        // exactly 01:30 and not 01:31.
        sameMinute();
        AppDriver.click(d, R.id.clock_in_button);
        assertEquals("Clock Out", text(d, R.id.clock_in_button));
        assertEquals("Jobs (1)", text(d, R.id.home_tab_button));

        // Leaving and reopening the job makes the screen recompute elapsed time and pay from the
        // shifted clock-in.
        db(d, "UPDATE entries SET ent_ClockIn=datetime(ent_ClockIn, '-90 minutes')");
        d.onBackPressed();
        AppDriver.idle();
        openJob(d, "Cafe");
        assertEquals("01:30", text(d, R.id.entry_time_elapsed_label));
        // 90 minutes at 12.00 an hour is 1.5 × 12 = 18.00.
        assertEquals("$18.00", text(d, R.id.clocked_in_earning_value_label));

        AppDriver.click(d, R.id.clock_in_button);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add comments", shadowOf(prompt).getTitle());
        ((EditText) shadowOf(prompt).getView()).setText("Closed early");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Jobs", text(d, R.id.home_tab_button));
        assertEquals("Not clocked in", text(d, R.id.clocked_in_at_title_label));
        // Total, straight time, overtime and earnings: all 90 minutes count as straight time and
        // none as overtime.
        assertEquals("01:30 01:30 00:00 $18.00", header(d));
        assertEquals("01:30 $18.00", row(d, 1));
        assertEquals("Closed early", query(d, "SELECT com_Comments FROM comments"));
    }

    @Test
    public void onlyOneJobCanBeClockedIn() throws Exception {
        AppDriver.click(d, R.id.clock_in_button);
        d.onBackPressed();
        AppDriver.idle();
        AppDriver.addJob(d, "Bar", "10.00");
        openJob(d, "Bar");

        // Cafe is still clocked in from the first tap, so Bar's clock-in is refused and its button
        // keeps its label.
        AppDriver.click(d, R.id.clock_in_button);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only one job can be clocked in at a time", shadowOf(refused).getMessage());
        assertEquals("Clock In", text(d, R.id.clock_in_button));

        AppDriver.click(d, R.id.forgot_clock_in_button);
        AppDriver.done(d);
        // A new dialog shows that the forgot-clock-in path gives its own refusal and does not
        // reuse the earlier one.
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Only one job can be clocked in at a time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Only Cafe's running entry exists, so neither refused path wrote a row.
        assertEquals("1", query(d, "SELECT count(*) FROM entries"));
    }

    @Test
    public void breakIsLeftOutOfWorkedTime() throws Exception {
        sameMinute();
        AppDriver.click(d, R.id.clock_in_button);
        AppDriver.click(d, R.id.start_break_button);
        assertEquals("BREAK\n00:00", text(d, R.id.break_time_elapsed_label));
        assertEquals("End Break", text(d, R.id.start_break_button));
        assertFalse(d.findViewById(R.id.clock_in_button).isEnabled());

        // 90 minutes since clock-in, the last 20 of them on the break.
        db(d, "UPDATE entries SET ent_ClockIn=datetime(ent_ClockIn, '-90 minutes')");
        // With the break start moved back 20 minutes, the End Break tap below closes a 20-minute
        // break.
        db(d, "UPDATE breaks SET br_StartTime=datetime(br_StartTime, '-20 minutes')");
        AppDriver.click(d, R.id.start_break_button);
        AppDriver.click(d, R.id.clock_in_button);
        // The negative button leaves the comment prompt empty, so no comments row is written
        // (checked below).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        // 90 minus 20 is 70 worked minutes, shown as 01:10; 70/60 × 12.00 = 14.00.
        assertEquals("01:10 $14.00", row(d, 1));
        assertEquals("70/20", query(d, "SELECT ent_Duration || '/' || ent_BreakDuration FROM entries"));
        assertEquals("0", query(d, "SELECT count(*) FROM comments"));
    }

    @Test
    public void forgotToClockInClocksInAtTheChosenTime() throws Exception {
        AppDriver.click(d, R.id.forgot_clock_in_button);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        AppDriver.click(d, R.id.datePickerButton);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based like the dialog's month, so the value goes in as it is.
        calendar.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        TimePicker time = d.findViewById(R.id.forgotTimeDatePicker);
        time.setHour(8);
        time.setMinute(15);
        AppDriver.done(d);

        assertEquals("Clocked in at 08:15 AM", text(d, R.id.clocked_in_at_title_label));
        assertEquals("Jobs (1)", text(d, R.id.home_tab_button));
        // %tF gives yesterday as yyyy-MM-dd, so the stored clock-in joins that date with the
        // picked 08:15.
        assertEquals(String.format("%tF 08:15:00/0", yesterday), query(d, "SELECT ent_ClockIn || '/' || ent_Status FROM entries"));
    }

    @Test
    public void clockOutBeforeClockInIgnoresTheEntry() throws Exception {
        AppDriver.click(d, R.id.clock_in_button);
        // Moving the clock-in 30 minutes ahead makes the next tap's clock-out earlier than the
        // clock-in.
        db(d, "UPDATE entries SET ent_ClockIn=datetime(ent_ClockIn, '+30 minutes')");
        AppDriver.click(d, R.id.clock_in_button);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clock out time can not be earlier than clock in time. This entry will be ignored.", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Confirming the alert drops the entry, and the job returns to not clocked in.
        assertEquals("0", query(d, "SELECT count(*) FROM entries"));
        assertEquals("Jobs", text(d, R.id.home_tab_button));
        assertEquals("Clock In", text(d, R.id.clock_in_button));
    }

    @Test
    public void freeEntryLimitOpensTheSubscriptionScreen() throws Exception {
        // Rows are added straight to the table up to the free limit, so the next new entry would
        // pass it.
        for (int i = 0; i < Constants.MAX_FREE_ALLOWED_ENTRIES_COUNT; i++) {
            db(d, "INSERT INTO entries (ent_JobID, ent_Date) VALUES (1, '2024-06-03')");
        }
        AppDriver.click(d, R.id.add_entry_button);
        assertEquals(SubscriptionFragment.class, AppDriver.currentScreen(d).getClass());
        d.onBackPressed();
        AppDriver.idle();
        AppDriver.click(d, R.id.clock_in_button);
        assertEquals(SubscriptionFragment.class, AppDriver.currentScreen(d).getClass());
        d.onBackPressed();
        AppDriver.idle();
        // The count equals the rows inserted above, so neither tap added an entry.
        assertEquals("50", query(d, "SELECT count(*) FROM entries"));

        // With the subscription preference marked active, the same tap opens the entry screen and
        // the limit no longer applies.
        new AppPreferences(d).put(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_ACTIVE);
        AppDriver.click(d, R.id.add_entry_button);
        assertEquals(AddEntryFragment.class, AppDriver.currentScreen(d).getClass());
    }

    /** Waits out a minute's last seconds, so that the taps of a test fall in one minute. */
    static void sameMinute() throws InterruptedException {
        // The second within the current minute, 0 to 59, taken from epoch milliseconds.
        long second = System.currentTimeMillis() / 1000 % 60;
        // At second 45 or earlier, at least 15 seconds of the minute remain, so no wait is needed.
        if (second > 45) {
            // Example: at second 50 the wait is 11 seconds, which lands on second 1 of the next
            // minute.
            Thread.sleep((61 - second) * 1000);
        }
    }

    /** The job screen's header totals: time, straight time, overtime and earnings. */
    static String header(Dashboard d) {
        // Joined with single spaces, for example "01:30 01:30 00:00 $18.00".
        return text(d, R.id.entryTotalDurationLabel) + " " + text(d, R.id.entryStraightDurationLabel) + " "
                + text(d, R.id.entryOvertimeDurationLabel) + " " + text(d, R.id.entryTotalEarningLabel);
    }

    /** The duration and earnings of the entry row at this list position. */
    static String row(Dashboard d, int position) {
        // getChildAt counts only the list's laid-out children, so the position must be on screen.
        View row = ((ListView) d.findViewById(R.id.jobDetailEntriesList)).getChildAt(position);
        return ((TextView) row.findViewById(R.id.durationLabel)).getText() + " "
                + ((TextView) row.findViewById(R.id.earningLabel)).getText();
    }
}
