/*
 * Calls CalcLib.fetchEntryDate and HoursLib.formatMinutesToString directly, without the UI. It
 * pins down which calendar day an overnight shift is filed under and how minutes print in each
 * elapsed-time format. Shift times are parsed and result days formatted in the same default zone,
 * so the expected dates read as local days.
 */
package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;

import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/** The rules behind the overnight-shift day and elapsed-time preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Test
    public void overnightShiftCountsForTheChosenDay() throws Exception {
        int clockIn = Constants.MIDNIGHT_VALUE_DAY_CLOCK_IN;
        int clockOut = Constants.MIDNIGHT_VALUE_DAY_CLOCK_OUT;
        // Code 3 is the majority rule described in the comment below.
        int most = 3;
        assertEquals("2026-12-14", entryDate("2026-12-14 22:00", "2026-12-15 06:00", clockIn));
        assertEquals("2026-12-15", entryDate("2026-12-14 22:00", "2026-12-15 06:00", clockOut));
        // The day holding most of the shift; a tie goes to the clock-in day.
        assertEquals("2026-12-15", entryDate("2026-12-14 22:00", "2026-12-15 06:00", most));
        assertEquals("2026-12-14", entryDate("2026-12-14 19:00", "2026-12-15 03:00", most));
        assertEquals("2026-12-14", entryDate("2026-12-14 20:00", "2026-12-15 04:00", most));
        assertEquals("2026-12-14", entryDate("2026-12-14 08:00", "2026-12-14 16:00", most));
        // A shift across two midnights counts for its clock-in day.
        assertEquals("2026-12-14", entryDate("2026-12-14 23:00", "2026-12-16 01:00", most));
    }

    @Test
    public void elapsedTimeShowsAsHoursAndMinutesOrDecimalHours() {
        SharedSettings settings = SharedSettings.getInstance();
        // The shared settings map is swapped for a fresh one and restored in finally, so later
        // tests still see the loaded settings.
        HashMap<String, String> saved = settings.settingsDictionary;
        settings.settingsDictionary = new HashMap<>();
        try {
            settings.settingsDictionary.put(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT, "1");
            // 450 minutes is 7 h 30. Hours do not wrap at 24, so 6005 gives 100:05. A negative
            // count prints as zero.
            assertEquals("07:30", HoursLib.formatMinutesToString(450));
            assertEquals("100:05", HoursLib.formatMinutesToString(6005));
            assertEquals("00:00", HoursLib.formatMinutesToString(-5));
            settings.settingsDictionary.put(DatabaseFields.SETTINGS_ELAPSED_TIME_FORMAT,
                    Integer.toString(Constants.ELAPSED_TIME_FORMAT_FRACTIONAL_HOURS));
            // 450 / 60 = 7.50. 445 / 60 = 7.4166…, rounded to 7.42. Zero prints as 0h, without
            // decimals.
            assertEquals("7.50h", HoursLib.formatMinutesToString(450));
            assertEquals("7.42h", HoursLib.formatMinutesToString(445));
            assertEquals("0h", HoursLib.formatMinutesToString(0));
        } finally {
            settings.settingsDictionary = saved;
        }
    }

    private static String entryDate(String in, String out, int countTimeFor) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").format(CalcLib.fetchEntryDate(FORMAT.parse(in), FORMAT.parse(out), countTimeFor));
    }
}
