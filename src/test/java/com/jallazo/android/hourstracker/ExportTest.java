package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Settings -> Export data, from the app's start: a job and an entry are added through their
 * screens, then exported as CSV (e-mailed) and as PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void csvIsWrittenAndHandedToMail() throws Exception {
        Dashboard d = openExportWithOneEntry();
        AppDriver.click(d, R.id.exportEmailButton);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("plain/text", send.getType());
        assertEquals(d.getString(R.string.app_name) + " entries", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.jallazo.android.hourstracker.fileprovider/svg_entries/entries.csv", uri.toString());

        File file = new File(d.getFilesDir(), "SVG_Entries/entries.csv");
        String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
        assertEquals(2, lines.length);
        assertEquals("Date,Job,Clocked In,Clocked Out,Duration,Hourly Rate, Earning,Comments,Break", lines[0]);
        // A CSV reader's split: commas outside double quotes end a field; a field's quotes go.
        String[] row = lines[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        assertEquals(9, row.length);
        assertTrue(row[2].startsWith(row[0] + " "));
        assertArrayEquals(new String[]{"\"Cafe\"", "08:30", "\"$125.00\"", "\"$1,062.50\"", "\"Opening shift, till\"", "00:00"},
                new String[]{row[1], row[4], row[5], row[6], row[7], row[8]});
    }

    /**
     * Robolectric's WebView neither renders nor prints: the export runs up to loading the written
     * HTML into the layout's WebView, so no entries.pdf is printed and no chooser opens here.
     */
    @Test
    public void pdfWritesTheHtmlAndLoadsItForPrinting() throws Exception {
        Dashboard d = openExportWithOneEntry();
        ((Spinner) d.findViewById(R.id.select_export_format_spinner)).setSelection(1);
        AppDriver.click(d, R.id.exportShareButton);

        File html = new File(d.getFilesDir(), "SVG_Entries/entries.html");
        String page = new String(Files.readAllBytes(html.toPath()), "UTF-8");
        assertTrue(page.contains("<tr><th>No.</th><th style='width: 65px;'>Date</th><th>Job</th>"
                + "<th style='width: 70px;'>Clocked In</th><th style='width: 70px;'>Clocked Out</th><th>Duration</th>"
                + "<th>Hourly Rate</th><th>Earning</th><th>Comments</th><th>Break</th></tr>"));
        assertTrue(page.contains("<td>08:30</td><td>$125.00</td><td>$1,062.50</td><td>Opening shift, till</td><td>00:00</td></tr>"));
        assertTrue(page.contains("<tr><td>1</td>") && !page.contains("<td>2</td>"));
        assertEquals("file:///" + html.getAbsolutePath(),
                shadowOf((WebView) d.findViewById(R.id.previewWebView)).getLastLoadedUrl());
        assertFalse(new File(d.getFilesDir(), "SVG_Entries/entries.pdf").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Adds job "Cafe" at 125.00 and one 8h30 entry with a comment holding a comma through their screens, grants
     * the storage permissions as a user would, and opens Settings -> Export data.
     */
    private static Dashboard openExportWithOneEntry() throws Exception {
        Dashboard d = AppDriver.launch();
        AppDriver.addJob(d, "Cafe", "125.00");
        AppDriver.openJob(d, "Cafe");
        AppDriver.click(d, R.id.add_entry_button);
        AppDriver.click(d, R.id.duration_picker_layout);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(8);
        ((NumberPicker) wheels.getChildAt(1)).setValue(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        ((EditText) d.findViewById(R.id.comments_edit_text)).setText("Opening shift, till");
        d.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_done).performClick();
        AppDriver.idle();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        openExport(d);
        return d;
    }

    /**
     * Opens Settings -> Export data by tapping its row. FileProvider keeps each authority's roots
     * in a static map that outlives a test, while each test gets a new files folder: the map is
     * emptied first, as a fresh process would have it.
     */
    static void openExport(Dashboard d) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppDriver.click(d, R.id.settings_tab_button);
        ListView settings = d.findViewById(R.id.settingsListView);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if (d.getString(R.string.export_data_text).equals(settings.getAdapter().getItem(i))) {
                settings.performItemClick(settings.getChildAt(i), i, i);
            }
        }
        AppDriver.idle();
    }
}
