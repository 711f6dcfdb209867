/*
 * Checks the subscription gate by driving the app under Robolectric through the AppDriver helpers.
 * The first test adds three jobs, sees the next add open the plan screen, goes back, writes the
 * paid flag straight into preferences, and then adds a fourth job. The second test reaches the
 * same screen from the settings list, hands the fragment a store purchase callback, and checks
 * that CommonLib reports the subscription active. Both tests use assertUnpaidScreen to check the
 * texts on the plan screen.
 */
package com.jallazo.android.hourstracker;

import static com.jallazo.android.hourstracker.AppDriver.*;
import static com.jallazo.android.hourstracker.HomeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.jallazo.android.hourstracker.SVGFragments.AddFragments.AddJobFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.SubscriptionFragment;
import com.jallazo.android.hourstracker.common.CommonLib;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The subscription screen on the real billing library, with no store to answer: it shows the
 * plans, and the free job limit holds until the subscription is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void freeJobLimitOpensTheUnpaidSubscriptionScreenUntilPaid() throws Exception {
        Dashboard d = AppDriver.launch();
        addJob(d, "A", "100");
        addJob(d, "B", "100");
        addJob(d, "C", "100");
        // After three jobs, the add button opens the subscription screen instead of the job form.
        click(d, R.id.add_job_button);
        assertUnpaidScreen(d);
        back(d);
        // The first five texts show the list unchanged after going back, so the detour added no
        // fourth job.
        assertEquals(List.of("Off the clock", "A", "B", "C", "Add"), AppDriver.texts(d).subList(0, 5));

        // Test code only: the subscription is paid.
        new AppPreferences(d).put(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_ACTIVE);
        // With the paid flag stored, the same click now reaches the job form.
        click(d, R.id.add_job_button);
        assertTrue(AppDriver.currentScreen(d) instanceof AddJobFragment);
        type(d, R.id.text_job_title, "D");
        done(d);
        assertEquals(List.of("Off the clock", "A", "B", "C", "D"), AppDriver.texts(d).subList(0, 5));
    }

    @Test
    public void upgradeInSettingsOpensTheScreenWhereAPurchaseActivatesTheSubscription() throws Exception {
        Dashboard d = AppDriver.launch();
        click(d, R.id.settings_tab_button);
        ListView settings = d.findViewById(R.id.settingsListView);
        // Every settings row is scanned, and the one whose item equals "Upgrade to Pro" is
        // clicked.
        for (int i = 0; i < settings.getCount(); i++) {
            if ("Upgrade to Pro".equals(settings.getItemAtPosition(i))) {
                settings.performItemClick(settings.getChildAt(i), i, i);
            }
        }
        // The click's effects are settled through AppDriver.idle before the screen is read.
        AppDriver.idle();
        assertUnpaidScreen(d);
        assertFalse(CommonLib.isSubscriptionActive(d));

        // Test code only: the store hands the screen a purchase of the monthly plan.
        Purchase purchase = new Purchase("{\"productId\":\"" + Constants.SKU_MONTHLY_SUBSCRIPTION
                + "\",\"purchaseToken\":\"token\",\"purchaseState\":0,\"acknowledged\":false,\"autoRenewing\":true}", "");
        ((SubscriptionFragment) AppDriver.currentScreen(d)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
        // The purchase callback's work is settled again before the subscription state is read.
        AppDriver.idle();
        assertTrue(CommonLib.isSubscriptionActive(d));
    }

    /** The screen shows the plans to buy, not an active subscription. */
    private static void assertUnpaidScreen(Dashboard d) {
        assertTrue(AppDriver.currentScreen(d) instanceof SubscriptionFragment);
        List<String> texts = AppDriver.texts(d);
        // Passing the texts as the message makes a failure show what the screen held.
        assertTrue(texts.toString(), texts.containsAll(List.of("Choose a plan", "Monthly", "Annual", "Upgrade to Pro")));
        assertFalse(texts.contains("Your subscription"));
    }
}
