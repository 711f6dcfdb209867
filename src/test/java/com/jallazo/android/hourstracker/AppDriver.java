package com.jallazo.android.hourstracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
}
