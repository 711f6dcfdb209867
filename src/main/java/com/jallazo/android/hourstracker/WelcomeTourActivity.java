/*
 * Shows the welcome tour pages in a ViewPager, with one dot indicator per adapter page; the dot
 * for the current page is highlighted. Each page change resets all dots, marks the selected one,
 * and invalidates the options menu so onPrepareOptionsMenu can relabel the single action between
 * Skip and Done. Choosing that action records basic setup as done and opens Dashboard in a fresh
 * task. MainActivity relies on that record to skip the tour on later launches.
 */
package com.jallazo.android.hourstracker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.jallazo.android.hourstracker.Adapters.WelcomeTourAdapter;

import net.grandcentrix.tray.AppPreferences;

public class WelcomeTourActivity extends AppCompatActivity {

    /**
     * Any value works as long as onCreateOptionsMenu, onOptionsItemSelected and updateMenuTitles
     * all use the same id.
     */
    private static final int MENU_ITEM_SKIP = 1001;

    private ViewPager viewPager;
    private ImageView[] dots;
    private WelcomeTourAdapter tourAdapter;
    private Menu menu;
    /**
     * Read once from the first adapter. onConfigurationChanged builds a new adapter but keeps this
     * count and the existing dots.
     */
    private int dotsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_tour_activity);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("Welcome");
        }

        viewPager = findViewById(R.id.viewPager);
        LinearLayout sliderDotsPanel = findViewById(R.id.SliderDots);

        tourAdapter = new WelcomeTourAdapter(this);
        viewPager.setAdapter(tourAdapter);
        dotsCount = tourAdapter.getCount();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {

            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so the gap is 8 px on each side whatever the screen
            // density.
            params.setMargins(8, 0, 8, 0);

            sliderDotsPanel.addView(dots[i], params);

        }

        // Page 0 is shown first, so its dot starts active. This needs the adapter to have at least
        // one page.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Resetting every dot, rather than only the previous one, leaves exactly one
                // active without tracking the old position.
                for (int i = 0; i < dotsCount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));
                }

                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                // Leads to onPrepareOptionsMenu, which calls updateMenuTitles for the new page.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewPager pager = findViewById(R.id.viewPager);
        // The position is read before the adapter is replaced and restored afterwards. For
        // example, a user on page 2 stays on page 2 after the rebuild.
        int i = pager.getCurrentItem();
        tourAdapter = new WelcomeTourAdapter(this);
        pager.setAdapter(tourAdapter);
        pager.setCurrentItem(i);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the menu saved by onCreateOptionsMenu, which the framework calls before any prepare
        // pass.
        updateMenuTitles();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_SKIP, Menu.NONE, "Skip")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_SKIP:
                redirectToDashboard();
                return true;
        }
        // Returning false for any other item lets default menu handling continue.
        return false;
    }

    private void redirectToDashboard(){
        AppPreferences settings = new AppPreferences(this.getApplicationContext());
        // Saved before Dashboard starts, so MainActivity's check of this key sends later launches
        // straight to Dashboard.
        settings.put(Constants.KEY_BASIC_SETUP_DONE, true);

        Intent dashboard = new Intent(this, Dashboard.class);
        dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dashboard);
    }

    private void updateMenuTitles() {
        MenuItem skipMenuItem = menu.findItem(MENU_ITEM_SKIP);
        // Index 4 is the fifth page. The title reads Done only there, which matches the last page
        // only when the adapter has five pages.
        if (viewPager.getCurrentItem() == 4) {
            skipMenuItem.setTitle("Done");
        } else {
            skipMenuItem.setTitle("Skip");
        }
    }
}
