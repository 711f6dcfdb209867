/*
 * Drives the Pay period tab end to end. Two jobs are made through the job screens and five entries
 * are added through the EntriesTabTest helpers. The tab's first view and its Jobs view are then
 * checked row by row, and a period of each is opened. Everything runs in one method because each
 * step depends on the jobs, entries and screen the step before left behind.
 */
package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.EntriesTabTest.assertShown;
import static com.jallazo.android.hourstracker.EntriesTabTest.entry;
import static com.jallazo.android.hourstracker.EntriesTabTest.tapRow;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Pay period tab, from the app's start: a weekly job with 10 % tax and a $5.00 deduction and a
 * four-weekly job, both paid in the period ending Sunday 14 January 2024, by date and by job, and
 * a period of each view opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PayPeriodTabTest {

    @Test
    public void showsNetPayPerPeriodAndOpensIt() throws Exception {
        Dashboard d = AppDriver.launch();
        // Weekly periods end on Sunday, the first day offered.
        AppDriver.startJob(d, "Cafe", "1000");
        ((EditText) d.findViewById(R.id.text_tax_rate)).setText("10");
        ((EditText) d.findViewById(R.id.flat_deduction_amount)).setText("500");
        // The rate 1000 and deduction 500 are typed as cents: three hours at Cafe come out as
        // $30.00 gross, and the deduction as $5.00.
        AppDriver.done(d);
        AppDriver.startJob(d, "Shop", "2000");
        ((Spinner) d.findViewById(R.id.pay_period_spinner)).setSelection(4);
        AppDriver.idle();
        AppDriver.click(d, R.id.four_weeks_pay_period_end_picker_layout);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 is January. Periods then end every 28 days
        // from 14 January, which puts the 5 February entry in the period ending 11 February.
        picker.updateDate(2024, 0, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AppDriver.done(d);
        // Cafe's 2 and 4 January entries fall in the week ending Sunday 7 January (120 + 60
        // minutes), and the 9 January entry in the week ending 14 January.
        entry(d, "Cafe", "2024-01-02 09:00", 120);
        entry(d, "Cafe", "2024-01-04 09:00", 60);
        entry(d, "Cafe", "2024-01-09 09:00", 240);
        entry(d, "Shop", "2024-01-10 09:00", 90);
        entry(d, "Shop", "2024-02-05 09:00", 30);

        // $103.00 is 27 + 36 for Cafe after tax plus 30 + 10 for Shop; $93.00 also takes off
        // Cafe's two $5.00 deductions.
        AppDriver.click(d, R.id.pay_period_tab_button);
        // Net: 30.00 - 10 % - 5.00 = 22.00 and 40.00 - 10 % - 5.00 = 31.00 for Cafe; Shop keeps all.
        // Regular pay is after tax only.
        assertShown(d, "Total|Regular|Overtime|09:00|09:00|00:00|$93.00|$103.00|$0.00|net",
                "Sun, 11 Feb 2024|00:30|$10.00 net|Shop|00:30|$10.00|$10.00| net",
                "Sun, 14 Jan 2024|05:30|$61.00 net|Shop|01:30|$30.00|$30.00| net|Cafe|04:00|$40.00|$31.00",
                "Sun, 07 Jan 2024|03:00|$22.00 net|Cafe|03:00|$30.00|$22.00");
        // The opened period sums all jobs: 240 + 90 minutes = 05:30, and $70.00 is the gross of 40
        // + 30, before tax and deduction.
        tapRow(d, R.id.payPeriodListView, "Sun, 14 Jan 2024");
        assertShown(d, "All Jobs|Period ending on 14-Jan-2024|Total|Regular|Overtime|05:30|05:30|00:00|$70.00",
                "Shop|Wednesday|10 Jan 2024|01:30", "Cafe|Tuesday|09 Jan 2024|04:00");

        // Back returns to the tab's list before switching to the view grouped by job.
        d.onBackPressed();
        AppDriver.idle();
        AppDriver.click(d, R.id.jobs_pay_period_tab);
        // Cafe's 07:00 and $53.00 are 3 + 4 hours and 22 + 31 net; Shop's 02:00 is 1:30 + 0:30.
        assertShown(d, "|09:00|", "Cafe|07:00|$53.00 net|Sun, 14 Jan 2024|04:00|$40.00|$31.00| net|Sun, 07 Jan 2024",
                "Shop|02:00|$40.00 net|Sun, 11 Feb 2024|00:30|$10.00|$10.00| net|Sun, 14 Jan 2024|01:30");
        tapRow(d, R.id.payPeriodListView, "Sun, 07 Jan 2024");
        assertShown(d, "Cafe|Period ending on 07-Jan-2024|Total|Regular|Overtime|03:00|03:00|00:00|$30.00",
                "Thursday|04 Jan 2024|01:00", "Tuesday|02 Jan 2024|02:00");
    }
}
