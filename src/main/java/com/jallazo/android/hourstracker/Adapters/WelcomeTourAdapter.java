/*
 * Supplies the pages of a ViewPager welcome tour, where each page shows the image, title and
 * description found at the same index. The page count comes from the five drawables in images, so
 * both string arrays loaded from resources need at least five entries, or instantiateItem throws
 * for the missing index. Each page's view is its own key: instantiateItem adds and returns it,
 * isViewFromObject compares by identity, and destroyItem removes that same view.
 */
package com.jallazo.android.hourstracker.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jallazo.android.hourstracker.R;

public class WelcomeTourAdapter extends PagerAdapter {

    private Context context;
    private Integer[] images = {R.drawable.intro1,R.drawable.intro2,R.drawable.intro3,R.drawable.intro4,R.drawable.intro5};

    /**
     * The empty arrays are replaced in the constructor by the resource string arrays.
     */
    private String[] titleArray = new String[0];
    private String[] descriptionArray = new String[0];

    public WelcomeTourAdapter(Context context){
        this.context = context;

        Resources resources = context.getResources();
        titleArray = resources.getStringArray(R.array.welcome_tour_title_array);
        descriptionArray = resources.getStringArray(R.array.welcome_tour_desc_array);
    }

    @Override
    public int getCount() {
        // The count is set by the images array only, whatever the length of the title and
        // description arrays.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.single_tour_layout, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(images[position]);

        TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(titleArray[position]);

        TextView descriptionLabel = view.findViewById(R.id.descriptionLabel);
        descriptionLabel.setText(descriptionArray[position]);

        ViewPager vp = (ViewPager) container;
        vp.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager vp = (ViewPager) container;
        // The object is the view returned earlier by instantiateItem, so the cast holds.
        vp.removeView((View) object);
    }
}
