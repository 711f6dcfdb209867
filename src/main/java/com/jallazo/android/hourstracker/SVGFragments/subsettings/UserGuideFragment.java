/*
 * Shows a paged guide in a ViewPager with a row of dot indicators under it. initView runs from
 * onActivityCreated: it sets a WelcomeTourAdapter, builds one dot per page and keeps the dots in
 * step with the selected page. onConfigurationChanged replaces the adapter but keeps the current
 * page, and onResume sets the action bar title.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jallazo.android.hourstracker.Adapters.WelcomeTourAdapter;
import com.jallazo.android.hourstracker.R;

public class UserGuideFragment extends Fragment {

    private WelcomeTourAdapter tourAdapter;
    /**
     * Holds one dot per adapter page in page order; onPageSelected uses the page position directly
     * as the index.
     */
    private ImageView[] dots;
    private int dotsCount;

    private Menu menu;
    private static final int MENU_ITEM_SKIP = 1001;


    public UserGuideFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.welcome_tour_activity, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }


    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            String title = activity.getResources().getString(R.string.user_guide_text);
            // The cast throws if the host activity is not an AppCompatActivity.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Activity activity = getActivity();

        if (activity != null) {
            final ViewPager viewPager = activity.findViewById(R.id.viewPager);
            // The page index is saved first and restored after the new adapter is set, so the
            // reader stays on the same page. The existing dots are reused with their current
            // count.
            int currentpage = viewPager.getCurrentItem();
            tourAdapter = new WelcomeTourAdapter(activity);
            viewPager.setAdapter(tourAdapter);
            viewPager.setCurrentItem(currentpage);
        }
    }

    private void initView() {

        final Activity activity = getActivity();

        if (activity == null) return;

        final ViewPager viewPager = activity.findViewById(R.id.viewPager);
        final LinearLayout sliderDotpanel = activity.findViewById(R.id.SliderDots);

        tourAdapter = new WelcomeTourAdapter(activity);
        viewPager.setAdapter(tourAdapter);

        // The adapter must report at least one page, because dots[0] is read below and would throw
        // on an empty array.
        dotsCount = tourAdapter.getCount();
        dots = new ImageView[dotsCount];

        for( int i = 0; i < dotsCount; i++){

            dots[i] = new ImageView(activity);
            dots[i].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not density-independent units.
            params.setMargins(8, 0, 8, 0);

            sliderDotpanel.addView(dots[i], params);

        }

        // Marks the first dot as active to match the pager's starting page, 0.
        dots[0].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.active_dot));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Resets every dot and then marks the selected one. The position must be below
                // dotsCount; for example, page 2 of 4 lights dots[2].
                for (int i = 0; i < dotsCount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.non_active_dot));
                }

                dots[position].setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.active_dot));


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
