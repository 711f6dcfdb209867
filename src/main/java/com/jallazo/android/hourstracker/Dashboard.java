package com.jallazo.android.hourstracker;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallazo.android.hourstracker.Containers.EntriesTabContainer;
import com.jallazo.android.hourstracker.Containers.HomeTabContainer;
import com.jallazo.android.hourstracker.Containers.PayPeriodTabContainer;
import com.jallazo.android.hourstracker.Containers.SettingsTabContainer;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.SharedSettings;

/**
 * Main screen: a bottom tab bar whose four tabs each host a tab container, in whose child fragment
 * manager the tab's screens live.
 */
public class Dashboard extends AppCompatActivity {

    private static final Class<?>[] TAB_CONTAINERS = {HomeTabContainer.class, EntriesTabContainer.class,
            PayPeriodTabContainer.class, SettingsTabContainer.class};
    private static final int[] TAB_BUTTONS = {R.id.home_tab_button, R.id.entries_tab_button,
            R.id.pay_period_tab_button, R.id.settings_tab_button};

    private int mCurrentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // A notification opens this screen without MainActivity, so the settings and the currency
        // symbol are loaded here too.
        ExternalDbOpenHelper.getInstance(this, Constants.DATABASE_NAME);
        SharedSettings.getInstance().updateSettings(this);
        CommonLib.setCurrentCurrencySymbol(this);

        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        selectTab(0);

        HoursLib.applyBadgeNumberForHomeTab(this);
    }

    /**
     * Detaches the other tabs' containers, so that their screens pause and their views leave the
     * window, then attaches the tab's container, creating it the first time. Detaching first lets
     * the paused screen clear the action bar before the shown one sets it.
     */
    private void selectTab(int tab) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < TAB_CONTAINERS.length; i++) {
            Fragment container = manager.findFragmentByTag(TAB_CONTAINERS[i].getName());
            findViewById(TAB_BUTTONS[i]).setSelected(i == tab);
            if (i != tab && container != null) {
                transaction.detach(container);
            }
        }
        Fragment container = manager.findFragmentByTag(TAB_CONTAINERS[tab].getName());
        if (container == null) {
            transaction.add(R.id.dashboard_content, Fragment.instantiate(this, TAB_CONTAINERS[tab].getName()),
                    TAB_CONTAINERS[tab].getName());
        } else {
            transaction.attach(container);
        }
        transaction.commitNow();
        mCurrentTab = tab;
        // The detached screens' menu items leave with them.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        BaseContainerFragment container = (BaseContainerFragment) getSupportFragmentManager()
                .findFragmentByTag(TAB_CONTAINERS[mCurrentTab].getName());
        if (container == null || !container.popFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The clock-in reminder skips a day that already has an entry, so it is armed as the
        // user leaves, when today's entries are known.
        HoursLib.addReminderNotifications(this);
    }

    /** Shows the count of jobs on the clock on the Home tab; an empty label shows none. */
    public void applyBadge(String label) {
        TextView title = findViewById(R.id.home_tab_button);
        title.setText(label.isEmpty() ? getString(R.string.tab_home) : getString(R.string.tab_home) + " (" + label + ")");
    }

    /** Covers the tab bar while a delete action mode is open. */
    public void applyOverlay() {
        findViewById(R.id.tab_bar_overlay).setVisibility(View.VISIBLE);
    }

    public void removeOverlay() {
        findViewById(R.id.tab_bar_overlay).setVisibility(View.GONE);
    }

    /** Called after a purchase. This build shows no ads, so there is nothing to remove. */
    public void removeAds() {
    }
}
