/*
 * Starts the app from MainActivity and follows each activity it launches by building the next
 * started intent's activity. It covers the first-launch tour leading to the Dashboard, the skipped
 * tour on a later launch, and the settings row written on first launch from the default locale.
 * One test changes the default locale, so it is put back after every test.
 */
package com.jallazo.android.hourstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.jallazo.android.hourstracker.SVGFragments.HomeFragment;
import com.jallazo.android.hourstracker.common.CommonLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Captured when the class loads, before any test changes the locale.
     */
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(DEVICE_LOCALE);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // Checking the target class first makes a wrong route fail here, rather than building the
        // wrong activity.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void firstLaunchToursThenOpensHomeAndLaterLaunchesSkipTheTour() {
        AppDriver.releaseDatabase();
        Robolectric.buildActivity(MainActivity.class).setup();
        WelcomeTourActivity tour = start(WelcomeTourActivity.class, nextStarted());
        assertEquals(5, ((ViewPager) tour.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(5, ((LinearLayout) tour.findViewById(R.id.SliderDots)).getChildCount());

        // Menu item 1001 on the tour has to lead on to the Dashboard, which the next start checks.
        shadowOf(tour).clickMenuItem(1001);
        Dashboard dashboard = start(Dashboard.class, nextStarted());
        AppDriver.idle();
        assertTrue(AppDriver.currentScreen(dashboard) instanceof HomeFragment);
        assertTrue(dashboard.findViewById(R.id.home_tab_button).isSelected());

        // A second launch has to go straight to the Dashboard; start fails if the tour comes
        // again.
        Robolectric.buildActivity(MainActivity.class).setup();
        start(Dashboard.class, nextStarted());
    }

    @Test
    public void firstLaunchTakesTheLocaleCurrencyAndUpgradesTheDatabase() throws Exception {
        // The UK locale gives the pound: the symbol in CommonLib and GBP as the stored code.
        Locale.setDefault(Locale.UK);
        AppDriver.launch();
        assertEquals("£", CommonLib.currencySymbol);

        Map<String, String> settings = AppDriver.queryRow(RuntimeEnvironment.getApplication(), "SELECT * FROM settings");
        assertEquals("GBP", settings.get(DatabaseFields.SETTINGS_CURRENCY_CODE));
        // The settings row records database version 2 after the first launch.
        assertEquals(2, Integer.parseInt(settings.get(DatabaseFields.SETTINGS_DATABASE_VERSION)));
    }
}
