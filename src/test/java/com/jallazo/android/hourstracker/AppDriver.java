package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddJobFragment;
import com.jallazo.android.hourstracker.SVGFragments.InnerFragments.JobDetailsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app in Robolectric as the system would: it creates MainActivity, then creates each
 * activity that the current one starts, and taps the tour's Skip item as a user would.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Launches the app and returns the Dashboard it ends on. */
    public static Dashboard launch() throws Exception {
        releaseDatabase();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (!(activity instanceof Dashboard)) {
            if (activity instanceof WelcomeTourActivity) {
                // 1001 is the tour's Skip / Done item.
                shadowOf(activity).clickMenuItem(1001);
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        idle();
        return (Dashboard) activity;
    }

    /**
     * Closes the database helper that a previous test left in its static field, so that this
     * test's app copies and opens its own database.
     */
    public static void releaseDatabase() {
        try {
            ExternalDbOpenHelper.releaseDatabaseInstance();
        } catch (NullPointerException noneOpen) {
            // Nothing was open.
        }
    }

    /** Runs what the main thread has queued, as the system would between user actions. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with this id in the activity's window. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The screen on top of the current tab. */
    public static Fragment currentScreen(Dashboard dashboard) {
        for (Fragment container : dashboard.getSupportFragmentManager().getFragments()) {
            if (container.isVisible()) {
                List<Fragment> screens = container.getChildFragmentManager().getFragments();
                return screens.get(screens.size() - 1);
            }
        }
        return null;
    }

    /** The texts shown in the window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The text of the TextView (or EditText) with this id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the action bar's Done item. */
    public static void done(Dashboard d) {
        shadowOf(d).clickMenuItem(R.id.action_done);
        idle();
    }

    /**
     * Opens Add Job from the Home tab and types a title and a rate; the rate's money field reads
     * the digits typed as cents ("1000" is $10.00).
     */
    public static void startJob(Dashboard d, String title, String rate) {
        click(d, R.id.add_job_button);
        assertTrue(currentScreen(d) instanceof AddJobFragment);
        ((EditText) d.findViewById(R.id.text_job_title)).setText(title);
        ((EditText) d.findViewById(R.id.text_rate_per_hour)).setText(rate);
    }

    /** Adds a job through Home's add button and the Add Job screen's Done item. */
    public static void addJob(Dashboard d, String title, String rate) {
        startJob(d, title, rate);
        done(d);
    }

    /** The position of this job's row in the Home tab's list. */
    public static int jobRow(ListView jobs, String title) {
        for (int i = 0; i < jobs.getCount(); i++) {
            if (title.equals(((Map<?, ?>) jobs.getItemAtPosition(i)).get(DatabaseFields.JOB_TITLE))) {
                return i;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    /** Taps this job's row on the Home tab, which opens its job screen. */
    public static void openJob(Dashboard d, String title) {
        ListView jobs = d.findViewById(R.id.jobsListView);
        int row = jobRow(jobs, title);
        jobs.performItemClick(jobs.getChildAt(row), row, row);
        idle();
        assertTrue(currentScreen(d) instanceof JobDetailsFragment);
    }

    /** Runs SQL on the app's database, with these values for its ?s. */
    public static void db(Context context, String sql, String... args) {
        ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME).database.execSQL(sql, args);
    }

    /** The first row a query finds in the app's database, column name to text; null when none. */
    public static Map<String, String> queryRow(Context context, String sql, String... args) {
        try (Cursor c = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME).database.rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            return row;
        }
    }

    /** The first column of the first row a query finds in the app's database; null when none. */
    public static String query(Context context, String sql, String... args) {
        Map<String, String> row = queryRow(context, sql, args);
        return row == null ? null : row.values().iterator().next();
    }
}
