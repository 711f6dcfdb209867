/*
 * Hosts the entries tab: it inflates the shared container layout and, on the first
 * onActivityCreated, places an EntriesFragment in the container frame through replaceFragment
 * without a back stack entry, so that fragment becomes the root that later screens stack over.
 */
package com.jallazo.android.hourstracker.Containers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.SVGFragments.EntriesFragment;

public class EntriesTabContainer extends BaseContainerFragment {

    /**
     * Set once and never cleared, so if this instance's view is rebuilt and onActivityCreated runs
     * again, the child fragments already in the frame stay in place.
     */
    private boolean mIsViewInitiated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.container_fragment, null);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!mIsViewInitiated){
            mIsViewInitiated = true;
            initView();
        }
    }

    private void initView() {
        replaceFragment(new EntriesFragment(), false, false);
    }
}
