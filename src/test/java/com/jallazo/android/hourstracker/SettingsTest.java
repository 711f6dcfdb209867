/*
 * Drives the Settings tab through a running Dashboard. Rows of settingsListView are tapped by
 * their text, and the screen reached is checked by its fragment type. Outgoing links are read from
 * the next activity the application started. Preferences are changed through their pickers, then
 * read back on the Entries and Home tabs. The private helpers at the end do the tapping:
 * pickInList finds a row by text and taps its position, and pickInSpinner works the drop-down a
 * preference row opens.
 */
package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.jallazo.android.hourstracker.SVGFragments.subsettings.ExportDataFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.PreferencesFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.SubscriptionFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.UserGuideFragment;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The Settings tab as a user works it: its list, the user guide, the outside links and the
 * preferences, each followed to where it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void listRowsOpenTheirScreensAndShowTheVersion() throws Exception {
        Dashboard dashboard = settingsTab();
        assertTrue(AppDriver.texts(dashboard).contains("Preferences"));
        // Row 12 of the settings adapter holds the version label.
        assertEquals("Version 1.0", rowText(dashboard, 12));

        clickRow(dashboard, "User Guide");
        assertTrue(AppDriver.currentScreen(dashboard) instanceof UserGuideFragment);
        ViewPager pager = dashboard.findViewById(R.id.viewPager);
        // The user guide has five pages, with one slider dot per page.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) dashboard.findViewById(R.id.SliderDots)).getChildCount());
        assertTrue(AppDriver.texts(dashboard).contains("Clock in and out"));

        // Back returns to the settings list before the next row is tapped.
        dashboard.onBackPressed();
        AppDriver.idle();
        clickRow(dashboard, "Preferences");
        assertTrue(AppDriver.currentScreen(dashboard) instanceof PreferencesFragment);
        dashboard.onBackPressed();
        AppDriver.idle();
        clickRow(dashboard, "Export Data");
        assertTrue(AppDriver.currentScreen(dashboard) instanceof ExportDataFragment);
        dashboard.onBackPressed();
        AppDriver.idle();
        clickRow(dashboard, "Upgrade to Pro");
        assertTrue(AppDriver.currentScreen(dashboard) instanceof SubscriptionFragment);
    }

    @Test
    public void outsideLinksSendTheirIntents() throws Exception {
        Dashboard dashboard = settingsTab();
        String pkg = dashboard.getPackageName();

        // Support wraps its mail intent in a chooser, so the mailto intent is taken out of
        // EXTRA_INTENT.
        Intent chooser = clickRowForIntent(dashboard, "Support");
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The scheme-specific part of a mailto URI is the address.
        assertEquals(Constants.SUPPORT_EMAIL, mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));

        // Both store links are built from the app's own package name.
        assertEquals("market://details?id=" + pkg, clickRowForIntent(dashboard, "Write a Review").getDataString());
        assertEquals("market://search?q=pub:Example+Studio",
                clickRowForIntent(dashboard, "More Apps").getDataString());

        Intent share = clickRowForIntent(dashboard, "Tell Friends");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + pkg));
    }

    /** Currency, elapsed time, overnight-shift day and week start, read back in the Entries tab. */
    @Test
    public void preferencesShowInEntriesAndReminderTime() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        insertJob(dashboard, "Cafe");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The shift is 22:00 to 06:00, 480 minutes at rate 10. Job id "1" is the first job
        // inserted. The Entries tab later shows this as 8.00h and £80.00.
        CalcLib.addUpdateEntry(dashboard, format.parse("2026-12-14 22:00"), format.parse("2026-12-15 06:00"),
                480, 0, 10.0, "", "1", "1", null);
        openPreferences(dashboard);

        // Position 1 of each spinner gives 24-hour time and a Monday week start.
        pickInSpinner(dashboard, R.id.time_format_picker_layout, 1);
        pickInSpinner(dashboard, R.id.calendar_week_start_picker_layout, 1);
        AppDriver.click(dashboard, R.id.currency_picker_layout);
        // The currency list opens as its own screen, so back is needed to return to the
        // preferences.
        pickInList(dashboard, R.id.currencyList, "GBP (£)");
        dashboard.onBackPressed();
        AppDriver.idle();
        AppDriver.click(dashboard, R.id.elapsed_time_picker_layout);
        pickInList(dashboard, R.id.elapsedTimeList, 1);
        AppDriver.click(dashboard, R.id.count_time_for_picker_layout);
        // Position 1 is Day of clock-out, so the overnight shift is filed under Tuesday 15
        // December.
        pickInList(dashboard, R.id.countTimeForList, 1);
        List<String> preferences = AppDriver.texts(dashboard);
        assertTrue(preferences.toString(), preferences.containsAll(List.of("24-hour", "Monday", "GBP (£)",
                "Decimal hours", "Day of clock-out")));

        AppDriver.click(dashboard, R.id.reminder_layout);
        // No reminder is saved in this test, and the reminder screen shows 09:00.
        assertEquals("09:00", AppDriver.text(dashboard, R.id.reminder_time_value_label));

        AppDriver.click(dashboard, R.id.entries_tab_button);
        List<String> days = AppDriver.texts(dashboard);
        // 480 / 60 = 8.00h in decimal hours, and 8 h × 10 = £80.00 in the chosen currency.
        assertTrue(days.toString(), days.containsAll(List.of("Tue, 15 Dec 2026", "8.00h", "£80.00")));
        AppDriver.click(dashboard, R.id.weeks_entries_tab);
        // 14 December 2026 is a Monday, so with a Monday start the shift's week reads 14-20 Dec.
        assertTrue(AppDriver.texts(dashboard).contains("14-20 Dec 2026"));
    }

    @Test
    public void preferencesShowUsdWhenNoCurrencyIsStored() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        // Clearing the stored code checks what the currency label falls back to.
        AppDriver.db(dashboard, "UPDATE settings SET set_CurrencyCode=NULL");
        SharedSettings.getInstance().updateSettings(dashboard);
        openPreferences(dashboard);
        assertEquals("USD ($)", AppDriver.text(dashboard, R.id.currency_value_label));
    }

    /** With both switches off, a second job clocks in and clocking out asks for no comment. */
    @Test
    public void switchesAllowTwoJobsAndSkipTheCommentPrompt() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        insertJob(dashboard, "Cafe");
        insertJob(dashboard, "Bar");
        openPreferences(dashboard);
        // Each tap flips one switch, turning off both the one-job limit and the clock-out comment.
        AppDriver.click(dashboard, R.id.one_job_time_layout);
        AppDriver.click(dashboard, R.id.comment_clock_out_layout);

        AppDriver.click(dashboard, R.id.home_tab_button);
        // Each job is clocked in from its own screen, and back then returns to the jobs list.
        for (String job : new String[]{"Cafe", "Bar"}) {
            AppDriver.openJob(dashboard, job);
            AppDriver.click(dashboard, R.id.clock_in_button);
            dashboard.onBackPressed();
            AppDriver.idle();
        }
        // The Home tab title counts the jobs on the clock.
        assertEquals("Jobs (2)", AppDriver.text(dashboard, R.id.home_tab_button));

        AppDriver.openJob(dashboard, "Bar");
        AppDriver.click(dashboard, R.id.clock_in_button);
        // Tapping the same button again clocks Bar out. With the comment switch off, no dialog
        // opens and the count drops to 1.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Jobs (1)", AppDriver.text(dashboard, R.id.home_tab_button));
    }

    private static Dashboard settingsTab() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        AppDriver.click(dashboard, R.id.settings_tab_button);
        return dashboard;
    }

    private static void openPreferences(Dashboard dashboard) {
        AppDriver.click(dashboard, R.id.settings_tab_button);
        clickRow(dashboard, "Preferences");
    }

    private static void insertJob(Dashboard dashboard, String title) {
        AppDriver.db(dashboard, "INSERT INTO jobs (job_Title, job_HourlyRate, job_PayPeriodDate1) VALUES (?, '10', '2026-12-06')",
                title);
    }

    private static String rowText(Dashboard dashboard, int position) {
        return ((ListView) dashboard.findViewById(R.id.settingsListView)).getAdapter().getItem(position).toString();
    }

    private static void clickRow(Dashboard dashboard, String text) {
        pickInList(dashboard, R.id.settingsListView, text);
    }

    private static Intent clickRowForIntent(Dashboard dashboard, String text) {
        clickRow(dashboard, text);
        // getNextStartedActivity removes the intent it returns, so each call reads the activity
        // started by the row just tapped.
        return shadowOf(dashboard.getApplication()).getNextStartedActivity();
    }

    /** Taps the row of the list whose item reads text. */
    private static void pickInList(Dashboard dashboard, int listId, String text) {
        ListView list = dashboard.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf compares any item by its toString without failing on a null item.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                pickInList(dashboard, listId, i);
                return;
            }
        }
        // Fails with the missing text, rather than tapping a wrong row.
        throw new AssertionError("no row " + text);
    }

    private static void pickInList(Dashboard dashboard, int listId, int position) {
        shadowOf((ListView) dashboard.findViewById(listId)).performItemClick(position);
        AppDriver.idle();
    }

    /** Taps a preference row, which opens its spinner's drop-down, and picks the item there. */
    private static void pickInSpinner(Dashboard dashboard, int rowId, int position) {
        AppDriver.click(dashboard, rowId);
        // The spinner shows its drop-down as a PopupWindow, and its list is found inside the
        // content view.
        PopupWindow dropDown = shadowOf(dashboard.getApplication()).getLatestPopupWindow();
        shadowOf(findList(dropDown.getContentView())).performItemClick(position);
        AppDriver.idle();
    }

    /**
     * A depth-first search that returns the first ListView met, or null when the tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
