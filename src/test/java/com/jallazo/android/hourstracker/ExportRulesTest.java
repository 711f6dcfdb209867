/*
 * Checks how the CSV export filters entries by driving the Export data screen. Entries are saved
 * at 09:00 on days counted back from today. exportedLines then picks a date range by spinner
 * position, taps Share and reads the written entries.csv back, and exportedDates keeps only each
 * row's Date column. Expected dates use the same formatter as that column, so the tests compare
 * lists of date strings, newest first. A share writes nothing until grantStorage has run.
 */
package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import androidx.appcompat.widget.SwitchCompat;

import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The export's filters on the Export data screen: the date ranges (both ends inclusive), the
 * custom from/to pickers, the job picker, the optional columns and the remembered choices.
 * Entries are saved through CalcLib.addUpdateEntry, the save code the entry screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

    @Test
    public void fixedRangesKeepExactlyTheirDays() throws Exception {
        Dashboard d = AppDriver.launch();
        AppDriver.addJob(d, "Cafe", "10");
        // The days sit on both sides of each range's edge: 0/1, 1/2, 6/7, 13/14 and 30/31. Each
        // range therefore shows which edge day it keeps and which it drops.
        for (int daysAgo : new int[]{0, 1, 2, 6, 7, 13, 14, 30, 31}) {
            addEntry(d, "1", daysAgo);
        }
        ExportTest.openExport(d);

        // Without the storage permissions the buttons export nothing.
        AppDriver.click(d, R.id.exportShareButton);
        assertFalse(new File(d.getFilesDir(), "SVG_Entries/entries.csv").exists());
        // A null here means no share chooser was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        grantStorage();
        // Position 0 keeps every entry. Positions 1 to 5 keep the last 1, 2, 7, 14 and 31 days,
        // counting today; for example, position 3 keeps 6 days ago but drops 7.
        assertEquals(days(0, 1, 2, 6, 7, 13, 14, 30, 31), exportedDates(d, 0));
        assertEquals(days(0), exportedDates(d, 1));
        assertEquals(days(0, 1), exportedDates(d, 2));
        assertEquals(days(0, 1, 2, 6), exportedDates(d, 3));
        assertEquals(days(0, 1, 2, 6, 7, 13), exportedDates(d, 4));
        assertEquals(days(0, 1, 2, 6, 7, 13, 14, 30), exportedDates(d, 5));
        // The from/to rows stay hidden for every fixed range.
        assertEquals(View.GONE, d.findViewById(R.id.custom_date_holder).getVisibility());
    }

    @Test
    public void customRangeShowsAndUsesThePickedDays() throws Exception {
        Dashboard d = AppDriver.launch();
        AppDriver.addJob(d, "Cafe", "10");
        for (int daysAgo : new int[]{1, 3, 5, 8}) {
            addEntry(d, "1", daysAgo);
        }
        ExportTest.openExport(d);
        grantStorage();

        // The custom range starts as the first to the last entry's day.
        assertEquals(days(1, 3, 5, 8), exportedDates(d, 6));
        assertEquals(View.VISIBLE, d.findViewById(R.id.custom_date_holder).getVisibility());
        // The from label shows the oldest entry's day, 8 days ago, and the to label shows the
        // newest, 1 day ago.
        assertEquals(Arrays.asList(display(8), display(1)), rangeLabels(d));

        pick(d, R.id.from_date_picker_layout, 5);
        pick(d, R.id.to_date_picker_layout, 3);
        assertEquals(Arrays.asList(display(5), display(3)), rangeLabels(d));
        // With from at 5 days ago and to at 3 days ago, both ends are kept and days 1 and 8 drop
        // out.
        assertEquals(days(3, 5), exportedDates(d, 6));
    }

    @Test
    public void chosenJobAndColumnsAreExportedAndRemembered() throws Exception {
        Dashboard d = AppDriver.launch();
        AppDriver.addJob(d, "Zed", "10");
        AppDriver.addJob(d, "Alpha", "20");
        // The Zed row expected below shows that job id "1" is Zed, the first job added.
        addEntry(d, "1", 0);
        addEntry(d, "2", 1);
        ExportTest.openExport(d);
        grantStorage();

        // The job list is sorted by title after "All Jobs": Zed is the third item.
        Spinner jobs = d.findViewById(R.id.select_job_spinner);
        assertEquals("Zed", jobs.getAdapter().getItem(2));
        jobs.setSelection(2);
        // Tapping these two rows turns the comments and earnings columns off, so Hourly Rate,
        // Earning and Comments leave the header.
        AppDriver.click(d, R.id.export_comments_layout);
        AppDriver.click(d, R.id.export_earnings_layout);
        List<String> lines = exportedLines(d, 0);
        assertEquals("Date,Job,Clocked In,Clocked Out,Duration,Break", lines.get(0));
        // There is one data row because the job choice filters out Alpha's entry.
        assertEquals(2, lines.size());
        // The regex drops each field ending in AM or PM, which are the clock-in and clock-out
        // fields. That leaves date, job, the 8-hour duration and a zero break.
        assertEquals(day(0) + ",\"Zed\",08:00,00:00", lines.get(1).replaceAll(",[^,]* [AP]M", ""));

        ((Spinner) d.findViewById(R.id.select_export_format_spinner)).setSelection(1);
        AppDriver.click(d, R.id.exportShareButton);
        // Leaving and reopening the screen shows which choices persist. The switches and the
        // format come back, while the job falls back to position 0.
        d.onBackPressed();
        AppDriver.idle();
        ExportTest.openExport(d);
        assertFalse(((SwitchCompat) d.findViewById(R.id.exportCommentsSwitch)).isChecked());
        assertFalse(((SwitchCompat) d.findViewById(R.id.exportEarningsSwitch)).isChecked());
        assertEquals(1, ((Spinner) d.findViewById(R.id.select_export_format_spinner)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) d.findViewById(R.id.select_job_spinner)).getSelectedItemPosition());
    }

    /** Saves an 8-hour entry from 09:00 on the day that many days ago. */
    private static void addEntry(Dashboard d, String jobId, int daysAgo) {
        // Only the hour is set, so the minutes and seconds carry over from now, and 09:00 plus 8
        // hours still ends on the same day. 480 is those 8 hours in minutes.
        Calendar in = at(daysAgo);
        in.set(Calendar.HOUR_OF_DAY, 9);
        Calendar out = (Calendar) in.clone();
        out.add(Calendar.HOUR_OF_DAY, 8);
        CalcLib.addUpdateEntry(d, in.getTime(), out.getTime(), 480, 0, 10.0, "", jobId, jobId, null);
    }

    private static Calendar at(int daysAgo) {
        // Counts whole days back from the current moment and keeps its time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c;
    }

    private static String day(int daysAgo) {
        // This is the formatter the export's Date column matches, so exported dates compare as
        // plain strings.
        return SharedSettings.getInstance().databaseDateFormatter.format(at(daysAgo).getTime());
    }

    private static String display(int daysAgo) {
        // The from/to labels show dates in this form.
        return SharedSettings.getInstance().displayDateFormatter.format(at(daysAgo).getTime());
    }

    private static List<String> days(int... daysAgo) {
        List<String> days = new ArrayList<>();
        for (int n : daysAgo) {
            days.add(day(n));
        }
        return days;
    }

    private static void grantStorage() {
        // Grants both permissions on the Robolectric application so that the export's permission
        // check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Picks the day that many days ago in the date dialog the row opens, and taps OK. */
    private static void pick(Dashboard d, int row, int daysAgo) {
        AppDriver.click(d, row);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = at(daysAgo);
        // Calendar months are zero-based, which is also what DatePickerDialog.updateDate takes.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static List<String> rangeLabels(Dashboard d) {
        return Arrays.asList(AppDriver.text(d, R.id.from_date_value_label), AppDriver.text(d, R.id.to_date_value_label));
    }

    /** Shares the CSV for this date range and returns its lines; the shared type is text/csv. */
    private static List<String> exportedLines(Dashboard d, int range) throws Exception {
        ((Spinner) d.findViewById(R.id.select_date_spinner)).setSelection(range);
        // Idling lets the spinner's selection take effect before the share.
        AppDriver.idle();
        AppDriver.click(d, R.id.exportShareButton);
        // getNextStartedActivity removes the activity it returns, so each call gets the chooser
        // from its own share.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("text/csv", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File csv = new File(d.getFilesDir(), "SVG_Entries/entries.csv");
        // Splitting on newlines makes the header element 0 and each entry one element after it.
        return Arrays.asList(new String(Files.readAllBytes(csv.toPath()), "UTF-8").split("\n"));
    }

    /** The Date column of the exported rows, newest first. */
    private static List<String> exportedDates(Dashboard d, int range) throws Exception {
        List<String> dates = new ArrayList<>();
        List<String> lines = exportedLines(d, range);
        // Skips the header; the Date is everything before the first comma.
        for (String line : lines.subList(1, lines.size())) {
            dates.add(line.substring(0, line.indexOf(',')));
        }
        return dates;
    }
}
