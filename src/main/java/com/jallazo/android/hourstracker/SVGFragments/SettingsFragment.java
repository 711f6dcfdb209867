/*
 * Shows the settings menu as a sectioned list and sends each tap either to a sub-screen or to an
 * external app. createListViewArray runs from onActivityCreated. It fills a SettingsListAdapter in
 * display order, with empty section headers between groups, and attaches a click listener that
 * identifies rows by comparing their text with localized string resources. Subscription, export,
 * preferences and user guide rows are pushed through the parent BaseContainerFragment. Support,
 * review, share and more-apps rows launch email, store or share intents. onResume only sets the
 * action bar title.
 */
package com.jallazo.android.hourstracker.SVGFragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jallazo.android.hourstracker.Adapters.SettingsListAdapter;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.ExportDataFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.PreferencesFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.SubscriptionFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.UserGuideFragment;
import com.jallazo.android.hourstracker.common.CommonLib;

import java.util.List;

public class SettingsFragment extends Fragment {



	private int currentCloudOperation = Constants.OPERARION_NONE;
	private static int REQUEST_CODE_DROP_BOX_BROWSER = 3;
	private SettingsListAdapter mAdapter;

    private boolean cloudOperationRunning = false;


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_list, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here so that the list view in this fragment's layout can be found through the
		// activity.
		createListViewArray();
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
        if (activity == null) {
            return;
        }

		String title = activity.getResources().getString(R.string.tab_settings);
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	private void createListViewArray() {
		final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
		// Rows are added in display order. Each addSectionHeaderItem with an empty label separates
		// the groups: subscription, data, help and version.
		mAdapter = new SettingsListAdapter(activity);
        mAdapter.addSectionHeaderItem("");

        // Only one of the two subscription labels is shown, depending on the current subscription
        // state, and the click handler accepts either one.
        if (CommonLib.isSubscriptionActive(activity))
            mAdapter.addItem(getString(R.string.subscription_info_text));
        else
            mAdapter.addItem(getString(R.string.upgrade_to_pro_text));

		mAdapter.addSectionHeaderItem("");
		mAdapter.addItem(getString(R.string.export_data_text));
		mAdapter.addItem(getString(R.string.preferences_text));

		mAdapter.addSectionHeaderItem("");
		mAdapter.addItem(getString(R.string.user_guide_text));
		mAdapter.addItem(getString(R.string.support_text));
		mAdapter.addItem(getString(R.string.write_review_text));
		mAdapter.addItem(getString(R.string.more_apps_text));
		mAdapter.addItem(getString(R.string.tell_friends_text));

		// The version row and the closing header are added only if the package lookup succeeds. On
		// failure the trace is printed and the list ends after the help group.
		mAdapter.addSectionHeaderItem("");
		PackageManager packageManager = getActivity().getPackageManager();
		try{
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = packageInfo.versionName;
			String versionString = getString(R.string.version_text).concat(" ").concat(versionName);
			mAdapter.addItem(versionString);

			mAdapter.addSectionHeaderItem("");
		}catch (Exception e){
			e.printStackTrace();
		}

		final ListView mListView = activity.findViewById(R.id.settingsListView);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Rows are identified by their text, not their position, so reordering items above
				// does not affect dispatch. Header rows and the version row match none of the
				// labels below, so tapping them does nothing.
				String rowString = mAdapter.getItem(position);
				if (rowString.equals(getString(R.string.upgrade_to_pro_text)) || rowString.equals(getString(R.string.subscription_info_text))) {
					Bundle newBundle = new Bundle();
					newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
					SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
					subscriptionFragment.setArguments(newBundle);
					BaseContainerFragment parentFrag = ((BaseContainerFragment) getParentFragment());

					parentFrag.replaceFragment(subscriptionFragment, true, true);
				} 
				
				// This check is a separate if from the subscription one, and the labels from
				// preferences onward form a single else-if chain. As long as the labels differ, at
				// most one branch acts per tap.
				if (rowString.equals(getString(R.string.export_data_text))) {
					Bundle newBundle = new Bundle();
					newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_EXPORT_DATA);
					ExportDataFragment exportDataFragment = new ExportDataFragment();
					exportDataFragment.setArguments(newBundle);					
					BaseContainerFragment parentFrag = ((BaseContainerFragment) getParentFragment());
					parentFrag.replaceFragment(exportDataFragment, true, true);
				}
				if (rowString.equals(getString(R.string.preferences_text))) {
					Bundle newBundle = new Bundle();
					newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_PREFERENCES);
					PreferencesFragment preferencesFragment = new PreferencesFragment();
					preferencesFragment.setArguments(newBundle);
					BaseContainerFragment parentFrag = ((BaseContainerFragment) getParentFragment());
					parentFrag.replaceFragment(preferencesFragment, true, true);
				} else if (rowString.equals(getString(R.string.user_guide_text))) {
					Bundle newBundle = new Bundle();
					newBundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_USER_GUIDE);
					UserGuideFragment userGuideFragment = new UserGuideFragment();
					userGuideFragment.setArguments(newBundle);
					BaseContainerFragment parentFrag = ((BaseContainerFragment) getParentFragment());
					parentFrag.replaceFragment(userGuideFragment, true, true);
				} else if (rowString.equals(getString(R.string.support_text))) {
					startSupportRequest();
				} else if (rowString.equals(getString(R.string.write_review_text))) {
					rateThisApp(activity);
				} else if (rowString.equals(getString(R.string.tell_friends_text))) {
					shareThisApp(activity);
				}else if(rowString.equals(getString(R.string.more_apps_text))){
					openMoreApps(activity);
				}
			}
		});
	}

	private void startSupportRequest() {
		// ACTION_SENDTO with a mailto URI limits the handlers to email apps and prefills the
		// support address.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Constants.SUPPORT_EMAIL, null));
		// The subject resource is a format string, and it is filled with the app name.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.support_request_subject), getString(R.string.app_name)));
		PackageManager packageManager = getActivity().getPackageManager();
		// Defaults to n/a so the body is still built if the package lookup throws.
		String appVersion = "n/a";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (Exception e) {
			// version stays "n/a"
		}
		// Appends the OS version, app version, brand, model and manufacturer below a divider, so
		// each request arrives with its device details.
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_request_body)
				+ "\n\n----------------------------------\n"
				+ " Device OS: Android \n"
				+ " Device OS version: " + Build.VERSION.RELEASE + "\n"
				+ " App Version: " + appVersion + "\n"
				+ " Device Brand: " + Build.BRAND + "\n"
				+ " Device Model: " + Build.MODEL + "\n"
				+ " Device Manufacturer: " + Build.MANUFACTURER);

		startActivity(Intent.createChooser(emailIntent, "Send Support Request"));
	}

	private void rateThisApp(Context context) {
		// The market scheme opens the store app directly. If no app handles it, startActivity
		// throws ActivityNotFoundException, and the store's web page for the same package ID opens
		// instead.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store activity out of the history stack once the user leaves it.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	private void shareThisApp(Context context) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The text is the share string formatted with the app name, then a blank line and the
		// store web link built from this package name.
		sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_string), getString(R.string.app_name)) + "\n\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
		sendIntent.setType("text/plain");
		// Sent without a chooser, so the system resolves the text/plain handler itself.
		context.startActivity(sendIntent);
	}

	private void openMoreApps(Context context){
		// Searches the store by publisher. When no store app can open the market URI, the same
		// fallback pattern as rateThisApp opens the publisher's web page.
		Uri uri = Uri.parse("market://search?q=pub:Example+Studio");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException exc) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
		}
	}

	/**
	 * Requests read and write access to external storage through TedPermission. The listener only
	 * reports the outcome with a toast, and the library shows the denied message when the user
	 * refuses.
	 */
	private void askForPermissions() {
		final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Toast.makeText(activity, "Permission Granted", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				Toast.makeText(activity, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
			}
		};

		TedPermission.with(activity)
				.setPermissionListener(permissionlistener)
				.setDeniedMessage("If you reject permission,you can not use the services\n\nPlease turn on permissions at [Setting] > [Permission]")
				.setPermissions(
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.check();
	}
}
