/*
 * Declares a single back-press hook that returns a boolean result.
 */
package com.jallazo.android.hourstracker.SVGFragments;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
