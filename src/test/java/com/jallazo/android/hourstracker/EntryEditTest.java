/*
 * Drives a job's entry screens under Robolectric. setUp launches the Dashboard, adds job Cafe at
 * 12.00 and opens its screen. Each test then works the add-entry screen, the entries list and
 * their dialogs through the views. It checks both the texts on screen and the rows saved in the
 * entries, breaks and comments tables. The helpers pick and pickDuration open a picker by tapping
 * its row, set it and confirm it, then idle so the screen has updated before the next assertion.
 */
package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.AppDriver.query;
import static com.jallazo.android.hourstracker.AppDriver.text;
import static com.jallazo.android.hourstracker.JobClockTest.header;
import static com.jallazo.android.hourstracker.JobClockTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Manual entries on a job's screen: adding one (AddEntryFragment) with its checks, editing one by
 * tapping it and deleting one by long-pressing it. All entries fall on Monday 3 June 2024.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class EntryEditTest {

    private Dashboard d;

    /**
     * Runs before every test, so each test starts on Cafe's screen with the job's rate of 12.00.
     * The earnings in entryByDurationIsEditedByTappingIt are figured from that rate.
     */
    @Before
    public void setUp() throws Exception {
        d = AppDriver.launch();
        AppDriver.addJob(d, "Cafe", "12.00");
        AppDriver.openJob(d, "Cafe");
    }

    @Test
    public void addEntryWithBreakRateAndComment() {
        AppDriver.click(d, R.id.add_entry_button);
        assertEquals("New Cafe entry", ((TextView) d.getSupportActionBar().getCustomView()
                .findViewById(R.id.barTitleLabel)).getText().toString());
        pick(d.findViewById(R.id.start_time_picker_layout), 9, 0);
        // An end of 08:00 before the 09:00 start must raise this toast and disable Done; picking a
        // valid end next enables Done again.
        pick(d.findViewById(R.id.end_time_picker_layout), 8, 0);
        assertEquals("Entry's start time must be before its end time.", ShadowToast.getTextOfLatestToast());
        assertFalse(done().isEnabled());
        pick(d.findViewById(R.id.end_time_picker_layout), 17, 30);
        assertTrue(done().isEnabled());

        // The suggested break sits mid-shift, 13:15 to 13:35; its start is moved out, then to noon.
        AppDriver.click(d, R.id.add_break_button);
        // Break rows are found by a tag ending in the break's index, so the first break's start
        // row ends in 0.
        View breakStart = d.findViewById(R.id.break_container).findViewWithTag("start_time_picker_layout0");
        // 18:00 lies after the entry's 17:30 end, so the break falls outside the entry.
        pick(breakStart, 18, 0);
        assertEquals("Breaks must fall between entry's start / end time.", ShadowToast.getTextOfLatestToast());
        assertFalse(done().isEnabled());
        pick(breakStart, 12, 0);
        assertTrue(done().isEnabled());
        // Worked time is 09:00 to 17:30, 510 minutes, less the break from 12:00 to 13:35, 95
        // minutes, giving 415 minutes.
        assertEquals("6 hours 55 minutes", text(d, R.id.duration_value_label));

        ((EditText) d.findViewById(R.id.entry_rate_per_hour)).setText("15.00");
        ((EditText) d.findViewById(R.id.comments_edit_text)).setText("Inventory");
        done().performClick();
        AppDriver.idle();
        // The earnings use the entry's own rate of 15.00, not the job's 12.00: 415 / 60 × 15 =
        // 103.75.
        assertEquals("06:55 06:55 00:00 $103.75", header(d));
        // The columns are joined with '/' so one string compares them all; clock times are stored
        // as full date-times, durations in minutes.
        assertEquals("2024-06-03 09:00:00/2024-06-03 17:30:00/415/95/15.0", query(d, "SELECT ent_ClockIn || '/' || ent_ClockOut"
                + " || '/' || ent_Duration || '/' || ent_BreakDuration || '/' || ent_HourlyRate FROM entries"));
        assertEquals("2024-06-03 12:00:00/95", query(d, "SELECT br_StartTime || '/' || br_Duration FROM breaks"));
        assertEquals("Inventory", query(d, "SELECT com_Comments FROM comments"));
    }

    @Test
    public void entryByDurationIsEditedByTappingIt() {
        AppDriver.click(d, R.id.add_entry_button);
        pick(d.findViewById(R.id.start_time_picker_layout), 9, 0);
        pickDuration(8, 30);
        done().performClick();
        AppDriver.idle();
        // Position 1 is the first entry row. 09:00 plus 8:30 ends at 17:30, and 8.5 hours at 12.00
        // earns $102.00.
        assertEquals("08:30 $102.00", row(d, 1));

        ListView list = d.findViewById(R.id.jobDetailEntriesList);
        // Tapping position 1 reopens the saved entry in the edit screen, filled in from storage.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppDriver.idle();
        assertEquals("Mon Jun 3, 24 5:30 PM", text(d, R.id.end_time_value_label));
        pick(d.findViewById(R.id.end_time_picker_layout), 18, 0);
        done().performClick();
        AppDriver.idle();
        // Moving the end to 18:00 gives 9 hours, 540 minutes, and 9 × 12.00 = $108.00.
        assertEquals("09:00 $108.00", row(d, 1));
        // A count of 1 shows the edit updated the existing row rather than adding a second one.
        assertEquals("1/540", query(d, "SELECT count(*) || '/' || max(ent_Duration) FROM entries"));
    }

    @Test
    public void durationPickedOnAnEntryWithABreakEndsItThatLongAfterItsStart() {
        AppDriver.click(d, R.id.add_entry_button);
        pick(d.findViewById(R.id.start_time_picker_layout), 9, 0);
        pick(d.findViewById(R.id.end_time_picker_layout), 17, 30);
        AppDriver.click(d, R.id.add_break_button); // 13:15 to 13:35
        done().performClick();
        AppDriver.idle();

        ListView list = d.findViewById(R.id.jobDetailEntriesList);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppDriver.idle();
        pick(d.findViewById(R.id.end_time_picker_layout), 18, 0);
        // A picked duration sets the end from the start without counting the break. 09:00 plus
        // 8:00 gives 17:00 and replaces the 18:00 just picked. The worked time is 480 minutes less
        // the 20-minute break, 460.
        pickDuration(8, 0);
        assertEquals("Mon Jun 3, 24 5:00 PM", text(d, R.id.end_time_value_label));
        assertEquals("7 hours 40 minutes", text(d, R.id.duration_value_label));
        done().performClick();
        AppDriver.idle();
        assertEquals("2024-06-03 17:00:00/460", query(d, "SELECT ent_ClockOut || '/' || ent_Duration FROM entries"));
    }

    @Test
    public void commentTypedOnAClockedEntryWithoutOneIsKept() {
        AppDriver.click(d, R.id.clock_in_button);
        // Moves the running entry's clock-in back an hour in the database, so the entry spans an
        // hour when clocked out.
        AppDriver.db(d, "UPDATE entries SET ent_ClockIn=datetime(ent_ClockIn, '-60 minutes')");
        AppDriver.click(d, R.id.clock_in_button);
        // The second tap clocks out and shows a dialog. Pressing its negative button leaves the
        // comments table with no row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals("0", query(d, "SELECT count(*) FROM comments"));

        ListView list = d.findViewById(R.id.jobDetailEntriesList);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppDriver.idle();
        ((EditText) d.findViewById(R.id.comments_edit_text)).setText("Late note");
        done().performClick();
        AppDriver.idle();
        // Reopening the entry checks that the comment is read back from storage.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppDriver.idle();
        assertEquals("Late note", text(d, R.id.comments_edit_text));

        // Now that it has a row, a second edit updates that row.
        ((EditText) d.findViewById(R.id.comments_edit_text)).setText("Later note");
        done().performClick();
        AppDriver.idle();
        assertEquals("1/Later note", query(d, "SELECT count(*) || '/' || com_Comments FROM comments"));
    }

    @Test
    public void longPressDeletesTheEntry() {
        AppDriver.click(d, R.id.add_entry_button);
        pick(d.findViewById(R.id.start_time_picker_layout), 9, 0);
        pick(d.findViewById(R.id.end_time_picker_layout), 17, 0);
        done().performClick();
        AppDriver.idle();

        ListView list = d.findViewById(R.id.jobDetailEntriesList);
        // The long-press listener is called directly with position 1, the entry's row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AppDriver.idle();
        assertTrue(AppDriver.texts(d).containsAll(List.of("Delete entry?", "03 Jun 2024 (09:00 AM - 05:00 PM)")));
        // The overlay over the tab bar shows while the delete prompt is open, and it is hidden
        // again once the entry is deleted.
        assertEquals(View.VISIBLE, d.findViewById(R.id.tab_bar_overlay).getVisibility());
        AppDriver.click(d, R.id.action_delete);
        assertEquals("0", query(d, "SELECT count(*) FROM entries"));
        assertEquals("00:00 00:00 00:00 $0.00", header(d));
        // One item stays in the list: position 0, which sits ahead of the entry rows.
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, d.findViewById(R.id.tab_bar_overlay).getVisibility());
    }

    /**
     * The Done button lives in the action bar's custom view, not in the fragment's layout.
     */
    private Button done() {
        return d.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_done);
    }

    /** Taps the duration row and picks these hours and minutes in the wheels it opens. */
    private void pickDuration(int hours, int minutes) {
        AppDriver.click(d, R.id.duration_picker_layout);
        AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
        // getView returns the view set on the alert. Its first two children are the hour and
        // minute wheels, which take whole hours and minutes.
        ViewGroup hoursAndMinutes = (ViewGroup) shadowOf(wheels).getView();
        ((NumberPicker) hoursAndMinutes.getChildAt(0)).setValue(hours);
        ((NumberPicker) hoursAndMinutes.getChildAt(1)).setValue(minutes);
        wheels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** Taps a time row and picks this time on 3 June 2024 in the dialog it opens. */
    private static void pick(View row, int hour, int minute) {
        row.performClick();
        // The latest dialog is the one this tap just opened. The date is set first, with month 5
        // meaning June because DatePicker months count from zero.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2024, 5, 3);
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        // OK applies both the date and the time. Idling afterwards lets the screen's updates, such
        // as its validation toasts, run before the caller checks them.
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        AppDriver.idle();
    }
}
