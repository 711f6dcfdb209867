/*
 * Base for fragments that keep a stack of child screens in the container frame. replaceFragment
 * swaps in a child and can record it on the child back stack, popFragment unwinds that stack, and
 * both keep the action bar's up button in step with whether entries remain. A child's
 * FRAGMENT_TAG_NAME argument serves as both its fragment tag and its back stack name, which is how
 * popFragment finds the top child again. The host activity must be an AppCompatActivity.
 */
package com.jallazo.android.hourstracker.SVGFragments;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.R;

public class BaseContainerFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to this fragment re-syncs the up button with the current depth of its child
        // back stack.
        if(getChildFragmentManager().getBackStackEntryCount() > 0)
            shouldDisplayBackButton(true);
        else
            shouldDisplayBackButton(false);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean disableIfExists){

        String transactionTag = null;
        Bundle args = fragment.getArguments();

        if(args != null){
            transactionTag = args.getString(Constants.FRAGMENT_TAG_NAME);
        }

        // A second tap on the same row would push the screen that is already on top again.
        Fragment current = getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        // The check is skipped when the new fragment carries no tag, so untagged fragments get
        // past it every time.
        if (disableIfExists && current != null && transactionTag != null && transactionTag.equals(current.getTag())) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if(addToBackStack)
            transaction.addToBackStack(transactionTag);

        // Fades are used for both the forward replace and the reverse animation played when this
        // entry is popped.
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.container_framelayout, fragment, transactionTag);
        transaction.commit();
        // Runs the commit immediately, so the back stack count read just below already includes
        // this entry.
        getChildFragmentManager().executePendingTransactions();

        if(getChildFragmentManager().getBackStackEntryCount() > 0){
            shouldDisplayBackButton(true);
        }
    }

    public boolean popFragment(){

        boolean isPop = false;
        // With one entry left, this pop empties the stack, so the up button is hidden first.
        if(getChildFragmentManager().getBackStackEntryCount() == 1){
            shouldDisplayBackButton(false);
        }

        if(getChildFragmentManager().getBackStackEntryCount() > 0){

            FragmentManager.BackStackEntry backStackEntryAt = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1);

            if(backStackEntryAt != null){
                Fragment currentFragment = getChildFragmentManager().findFragmentByTag(backStackEntryAt.getName());
                if(currentFragment != null){
                    // A child implementing OnBackPressedListener decides: true pops it, while
                    // false keeps it and restores the up button that the single-entry check above
                    // may have hidden; either way the press counts as handled.
                    if(currentFragment instanceof OnBackPressedListener){
                        if(((OnBackPressedListener) currentFragment).onBackPressed()){
                            getChildFragmentManager().popBackStack();
                        }
                        else{
                            shouldDisplayBackButton(true);
                        }

                        return true;
                    }
                }

            }

            isPop = true;

            getChildFragmentManager().popBackStack();

        }

        // False only when the child back stack was empty and nothing was popped.
        return isPop;
    }

    public void shouldDisplayBackButton(boolean shouldDisplay)
    {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(shouldDisplay);
        }
    }
}
