package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.AppDriver.db;
import static com.jallazo.android.hourstracker.AppDriver.query;
import static org.junit.Assert.assertEquals;

import com.jallazo.android.hourstracker.common.CalcLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The overtime and earnings rules of CalcLib that clocking out, manual entries, edits and deletes
 * rest on. Jobs earn 10.00 an hour and their weeks run Sunday to Saturday (weekly pay period
 * ending Saturday 8 June 2024). Each entry is read back as "straight/overtime/earning".
 */
@RunWith(RobolectricTestRunner.class)
public class OvertimeRulesTest {

    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Dashboard d;

    @Before
    public void setUp() throws Exception {
        d = AppDriver.launch();
    }

    @Test
    public void dailyTiersFillTheDayInClockOutOrder() throws Exception {
        String job = job("job_DailyOT1AfterMinutes=480, job_DailyOT1Rate='1.5', job_DailyOT2AfterMinutes=600, job_DailyOT2Rate='2'");
        String day = entry(job, "2024-06-03 09:00", 480);
        String evening = entry(job, "2024-06-03 18:00", 180);
        assertEquals("480/0/80.00", row(day));
        // 120 minutes at 15.00 an hour, then 60 at 20.00.
        assertEquals("0/180/50.00", row(evening));
    }

    @Test
    public void weeklyTiersPayTheLatestWorkOfTheWeek() throws Exception {
        String job = job("job_WeeklyOT1AfterMinutes=2400, job_WeeklyOT1Rate='1.5', job_WeeklyOT2AfterMinutes=2700, job_WeeklyOT2Rate='2'");
        String[] week = new String[6];
        for (int i = 0; i < 6; i++) {
            week[i] = entry(job, "2024-06-0" + (2 + i) + " 09:00", 480);
        }
        String nextSunday = entry(job, "2024-06-09 09:00", 480);
        assertEquals("480/0/80.00", row(week[4]));
        // The sixth day passes both thresholds: 300 minutes at 15.00, then 180 at 20.00.
        assertEquals("0/480/135.00", row(week[5]));
        assertEquals("480/0/80.00", row(nextSunday));
    }

    @Test
    public void doubleDippingPaysDailyOvertimeAgainAsWeeklyOvertime() throws Exception {
        String rules = "job_DailyOT1AfterMinutes=480, job_DailyOT1Rate='1.5', job_WeeklyOT1AfterMinutes=2400, job_WeeklyOT1Rate='1.5'";
        String off = job(rules);
        String on = job(rules + ", job_DoubleDippingOT=1");
        String offFriday = null;
        String onFriday = null;
        for (int i = 3; i <= 7; i++) {
            offFriday = entry(off, "2024-06-0" + i + " 08:00", 600);
            onFriday = entry(on, "2024-06-0" + i + " 08:00", 600);
        }
        // Off: only straight minutes count toward the week, which never passes 2400.
        assertEquals("480/120/110.00", row(offFriday));
        // On: the whole 600 minutes are weekly overtime and their last 120 daily overtime too.
        assertEquals("0/720/180.00", row(onFriday));
    }

    @Test
    public void weekIsRespreadAfterAnEditAndADelete() throws Exception {
        String job = job("job_WeeklyOT1AfterMinutes=960, job_WeeklyOT1Rate='1.5'");
        String mon = entry(job, "2024-06-03 09:00", 480);
        String tue = entry(job, "2024-06-04 09:00", 480);
        String wed = entry(job, "2024-06-05 09:00", 480);
        String thu = entry(job, "2024-06-06 09:00", 480);
        assertEquals("0/480/120.00", row(wed));

        // Moving Monday's entry into the next week leaves Wednesday within the 960 minutes.
        Date in = time.parse("2024-06-10 09:00");
        CalcLib.addUpdateEntry(d, in, new Date(in.getTime() + 480 * 60000L), 480, 0, 10, "", job, job, mon);
        assertEquals("480/0/80.00", row(wed));
        assertEquals("0/480/120.00", row(thu));
        assertEquals("480/0/80.00", row(mon));

        CalcLib.deleteEntryWithID(d, tue, time.parse("2024-06-04 00:00"), job);
        assertEquals("480/0/80.00", row(thu));
    }

    @Test
    public void overtimeWithoutARatePaysTheStraightRateWhenTheWeekIsRespread() throws Exception {
        String job = job("job_DailyOT1AfterMinutes=480, job_DailyOT1Rate=NULL, job_WeeklyOT1AfterMinutes=960, job_WeeklyOT1Rate=NULL");
        String mon = entry(job, "2024-06-03 09:00", 600);
        entry(job, "2024-06-04 09:00", 600);
        entry(job, "2024-06-05 09:00", 600);
        Date in = time.parse("2024-06-03 09:00");
        CalcLib.addUpdateEntry(d, in, new Date(in.getTime() + 600 * 60000L), 600, 0, 10, "", job, job, mon);
        // Wednesday's straight time is past the week's 960 minutes: all of it is overtime.
        assertEquals("480/120/100.00,480/120/100.00,0/600/100.00", query(d,
                "SELECT group_concat(ent_StraightTime || '/' || ent_Overtime || '/' || ent_TotalEarning) FROM entries"));
    }

    /** Inserts a weekly job ending its weeks on Saturdays, with these overtime columns set. */
    private String job(String overtime) {
        db(d, "INSERT INTO jobs (job_Title, job_HourlyRate, job_PayPeriod, job_PayPeriodDate1) VALUES ('Shop', '10', 1, '2024-06-08')");
        db(d, "UPDATE jobs SET " + overtime + " WHERE job_ID=last_insert_rowid()");
        return query(d, "SELECT max(job_ID) FROM jobs");
    }

    /** Saves an entry of the given minutes, without breaks, as the entry screen does. */
    private String entry(String job, String clockIn, int minutes) throws Exception {
        Date in = time.parse(clockIn);
        return CalcLib.addUpdateEntry(d, in, new Date(in.getTime() + minutes * 60000L), minutes, 0, 10, "", job, job, null);
    }

    private String row(String id) {
        return query(d, "SELECT ent_StraightTime || '/' || ent_Overtime || '/' || ent_TotalEarning FROM entries WHERE ent_ID=" + id);
    }
}
