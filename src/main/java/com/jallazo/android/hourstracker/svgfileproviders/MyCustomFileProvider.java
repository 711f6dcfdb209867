package com.jallazo.android.hourstracker.svgfileproviders;

import androidx.core.content.FileProvider;

/**
 * The app's own FileProvider, registered in the manifest under
 * com.jallazo.android.hourstracker.fileprovider to share exported files.
 */
public class MyCustomFileProvider extends FileProvider {
}
