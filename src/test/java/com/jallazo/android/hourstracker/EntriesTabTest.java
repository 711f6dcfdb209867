package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddEntryFragment;
import com.jallazo.android.hourstracker.SVGFragments.EntriesFragment;
import com.jallazo.android.hourstracker.SVGFragments.InnerFragments.EntriesInnerFragment;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.HoursLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The Entries tab, from the app's start: entries of two jobs over three weeks and two months,
 * shown by day, week, month and job, then a week opened and one of its entries opened for editing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EntriesTabTest {

    @Test
    public void groupsEntriesAndOpensThem() throws Exception {
        Dashboard d = AppDriver.launch();
        AppDriver.addJob(d, "Cafe", "1000");
        AppDriver.addJob(d, "Shop", "2000");
        entry(d, "Cafe", "2024-01-02 09:00", 120);
        String cafeJan4 = entry(d, "Cafe", "2024-01-04 09:00", 60);
        entry(d, "Shop", "2024-01-04 13:00", 90);
        entry(d, "Shop", "2024-01-09 09:00", 60);
        entry(d, "Shop", "2024-02-05 09:00", 30);

        // Back from Pay Period, whose own control leaves the action bar as it pauses.
        AppDriver.click(d, R.id.entries_tab_button);
        AppDriver.click(d, R.id.pay_period_tab_button);
        AppDriver.click(d, R.id.entries_tab_button);
        assertShown(d, "Total|Regular|Overtime|06:00|06:00|00:00|$90.00",
                "Mon, 05 Feb 2024|00:30|$10.00|Shop|00:30|$10.00",
                "Thu, 04 Jan 2024|02:30|$40.00", "Tue, 02 Jan 2024|02:00|$20.00|Cafe");
        AppDriver.click(d, R.id.weeks_entries_tab);
        assertShown(d, "|06:00|", "04-10 Feb 2024|00:30|$10.00", "07-13 Jan 2024|01:00|$20.00",
                "31 Dec 2023-06 Jan 2024|04:30|$60.00");
        AppDriver.click(d, R.id.months_entries_tab);
        assertShown(d, "|06:00|", "February 2024|00:30|$10.00", "January 2024|05:30|$80.00");
        AppDriver.click(d, R.id.jobs_entries_tab);
        assertShown(d, "Jobs|06:00|$90.00", "Cafe|03:00|$30.00", "Shop|03:00|$60.00");

        AppDriver.click(d, R.id.weeks_entries_tab);
        tapRow(d, R.id.entriesListView, "31 Dec 2023-06 Jan 2024");
        assertTrue(AppDriver.currentScreen(d) instanceof EntriesInnerFragment);
        assertShown(d, "All Entries|31 Dec 2023-06 Jan 2024|Total|Regular|Overtime|04:30|04:30|00:00|$60.00",
                "Thursday|04 Jan 2024|01:30|01:00 PM", "Thursday|04 Jan 2024|01:00|09:00 AM", "Tuesday|02 Jan 2024|02:00");
        tapRow(d, R.id.entriesInnerListView, "09:00 AM", "Thursday");
        AddEntryFragment edit = (AddEntryFragment) AppDriver.currentScreen(d);
        assertEquals(cafeJan4, edit.entryID);
        assertShown(d, "Cafe Entry|Start Time|Thu Jan 4, 24 9:00 AM|End Time|Thu Jan 4, 24 10:00 AM");

        d.onBackPressed();
        d.onBackPressed();
        AppDriver.idle();
        assertTrue(AppDriver.currentScreen(d) instanceof EntriesFragment);
        assertShown(d, "31 Dec 2023-06 Jan 2024|04:30|$60.00", "Days|Weeks|Months|Jobs");
        AppDriver.click(d, R.id.months_entries_tab);
        tapRow(d, R.id.entriesListView, "Shop", "January 2024");
        assertShown(d, "Shop|Jan 2024|Total|Regular|Overtime|02:30|02:30|00:00|$50.00");
    }

    /** Asserts that each part, a run of texts joined by "|", is shown in the window. */
    static void assertShown(Dashboard d, String... parts) {
        String shown = String.join("|", AppDriver.texts(d));
        for (String part : parts) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
    }

    /**
     * Taps the first row of the list showing text, after a row showing after when given (e.g. a
     * job's row inside a section).
     */
    static void tapRow(Dashboard d, int listId, String text, String... after) {
        ListView list = d.findViewById(listId);
        boolean past = after.length == 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            past = past || shows(list.getChildAt(i), after[0]);
            if (past && shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    private static boolean shows(View row, String text) {
        ArrayList<View> found = new ArrayList<>();
        row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Saves a complete entry at the job's rate the way Add Entry does; returns its id. */
    static String entry(Dashboard d, String title, String start, int minutes) throws Exception {
        String jobId = null;
        for (Map.Entry<String, String> job : HoursLib.fetchAllJobTitles(d).entrySet()) {
            jobId = job.getValue().equals(title) ? job.getKey() : jobId;
        }
        Date in = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start);
        Date out = new Date(in.getTime() + minutes * 60000L);
        double rate = Double.parseDouble(HoursLib.fetchJobDetails(d, jobId).get(DatabaseFields.JOB_HOURLY_RATE));
        return CalcLib.addUpdateEntry(d, in, out, minutes, 0, rate, "", jobId, jobId, null);
    }
}
