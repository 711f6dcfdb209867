/*
 * Shows the subscription screen. It connects a Play Billing client, asks the client for the user's
 * subscription purchases, and then switches the screen between a current-plan panel and a purchase
 * panel with priced buttons. Control runs from onActivityCreated into initIAP, whose connection
 * callback calls queryPurchases. The UI-thread step of that query either keeps the plan panel or
 * calls fetchProductPrices, which fills the monthly and annual SkuDetails fields that the buttons
 * pass to launchBillingFlow. Completed store purchases return through onPurchasesUpdated to
 * handlePurchase, which flags the subscription, acknowledges the purchase and queries again so the
 * screen refreshes.
 */
package com.jallazo.android.hourstracker.SVGFragments.subsettings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.Dashboard;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.common.CommonLib;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionFragment extends Fragment implements PurchasesUpdatedListener {

    /**
     * Set only by fetchProductPrices and null until that price query answers; the purchase buttons
     * read it when clicked, not when their listeners are set.
     */
    private SkuDetails monthlySKUDetails = null;
    private SkuDetails annualSKUDetails = null;
    /**
     * Built in initIAP with this fragment as its purchases listener, so every store purchase
     * result arrives in onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * Shared by every acknowledgement that handlePurchase sends; it only logs the billing result.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    /**
     * Set in onAttach and again in onActivityCreated. onResume skips the title change while it is
     * null, and handlePurchase passes it to CommonLib.
     */
    private Activity parentActivity;

    public SubscriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so nothing is attached here; the fragment manager adds the
        // returned view to its container.
        View view = inflater.inflate(R.layout.subscription_details, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        parentActivity = getActivity();
        // The billing answers look their views up through the activity, so the connection starts
        // once this view is attached: without a store the answer comes at once.
        initIAP(getView());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only an Activity context is kept; any other context leaves parentActivity as it was.
        if (context instanceof Activity){
            parentActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (parentActivity == null) return;

        String title = parentActivity.getResources().getString(R.string.upgrade_to_pro_text);
        // The title text comes from parentActivity, but the action bar comes from getActivity()
        // cast to AppCompatActivity; the cast throws if the host is another kind of activity.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }

    }

    /**
     * Needs the inflated fragment view because both purchase buttons are found in it. Without a
     * host activity it returns before building the client, so billingClient stays null.
     */
    private void initIAP(final View view){
        final Activity activity = getActivity();

        if (activity == null) return;

        // enablePendingPurchases lets the store report purchases that are not yet paid;
        // handlePurchase acts only on those in the PURCHASED state.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        //Start PlayStore connection
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The purchase query runs whatever the setup result code is. A failed setup gives
                // a non-OK answer in queryPurchases, and the UI step still runs with no plan
                // found.
                queryPurchases();
            }

            // Left empty, so a dropped connection is not re-established here.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(Constants.LOG_TAG, "Acknowledged: " + billingResult.toString());
            }
        };

        //Monthly Subscription Click Event
        Button buttonPurchaseMonthly = view.findViewById(R.id.monthly_purchase_button);
        buttonPurchaseMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // monthlySKUDetails is read at click time, so this uses whatever details
                // fetchProductPrices has stored by then.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(monthlySKUDetails)
                        .build();

                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });

        //Annual Subscription Click Event
        Button buttonPurchaseAnnual = view.findViewById(R.id.annual_purchase_button);
        buttonPurchaseAnnual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the monthly button, using the annual details that are current at
                // click time.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(annualSKUDetails)
                        .build();

                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * Called after billing setup and after each handled purchase, and does nothing without a host
     * activity. The response is handled in a callback, and all view changes are posted to the main
     * thread with runOnUiThread.
     */
    private void queryPurchases(){

        Log.d(Constants.LOG_TAG, "QP: Query Purchases");

        final Activity activity = getActivity();

        if (activity != null) {
            Log.d(Constants.LOG_TAG, "QP: Activity Not Null");
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                            Log.d(Constants.LOG_TAG, "QP: onQueryPurchasesResponse");

                            // One-element arrays let the Runnable and click listener below read
                            // values set in this callback, because an inner class can only capture
                            // effectively final locals.
                            final boolean[] subscriptionActive = {false};
                            final boolean[] autoRenewing = {false};
                            // An empty string means no auto-renewing plan was found. Only the
                            // annual SKU is tested later, so an empty value is displayed as
                            // monthly.
                            final String[] planPurchased = {""};

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.d(Constants.LOG_TAG, "QP: BillingResponseCode.OK");
                                if (purchases != null) {
                                    // Walks the list from its end and stops at the first
                                    // auto-renewing monthly or annual purchase, so the last such
                                    // entry wins. For example, a list of [monthly renewing, annual
                                    // renewing] starts at index 1 and gives annual.
                                    for (int i = purchases.size() - 1; i >= 0; i--) {
                                        Purchase purchase = purchases.get(i);
                                        if (purchase != null) {
                                            List<String> skus = purchase.getSkus();
                                            if (purchase.getSkus().contains(Constants.SKU_MONTHLY_SUBSCRIPTION)
                                                    || purchase.getSkus().contains(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                                                // This is overwritten for every matching purchase.
                                                // If none renews, it keeps the value of the
                                                // lowest-index match, because the loop runs
                                                // backwards, and planPurchased stays empty.
                                                autoRenewing[0] = purchase.isAutoRenewing();
                                                if (autoRenewing[0]) {
                                                    subscriptionActive[0] = true;
                                                    // A purchase that lists both SKUs counts as annual.
                                                    if (skus.contains(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                                                        planPurchased[0] = Constants.SKU_ANNUAL_SUBSCRIPTION;
                                                    } else {
                                                        planPurchased[0] = Constants.SKU_MONTHLY_SUBSCRIPTION;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                            // Also runs when the response code is not OK. In that case all three
                            // values keep their defaults and the purchase panel is shown.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(Constants.LOG_TAG, "QP: RunOnUIThread RUN METHOD");

                                    final Activity activity = getActivity();

                                    // The fragment may be detached by the time this runs;
                                    // getString would throw IllegalStateException on a detached
                                    // fragment.
                                    if (!isAdded() || activity == null) {
                                        Log.d(Constants.LOG_TAG, "QP: Returning !isAdded() || activity == null");
                                        return;
                                    }

                                    final LinearLayout layoutPurchase = activity.findViewById(R.id.purchase_subscription_section);
                                    final LinearLayout layoutInfo = activity.findViewById(R.id.subscription_info_section);
                                    final LinearLayout reactivateSubscriptionLayout = activity.findViewById(R.id.reactivate_cancelled_subscription_view);

                                    layoutPurchase.setVisibility(View.GONE);
                                    layoutInfo.setVisibility(View.VISIBLE);

                                    TextView textPlanType = activity.findViewById(R.id.text_active_subscription_type);
                                    TextView textRenew = activity.findViewById(R.id.text_subscription_renew_status);

                                    // Both branches set the same renewal text; only the plan title
                                    // depends on planPurchased, and an empty plan shows the
                                    // monthly title.
                                    if (planPurchased[0].equals(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                                        textPlanType.setText(getString(R.string.title_annual));
                                        textRenew.setText(autoRenewing[0] ?
                                                getString(R.string.subscription_renew_status_auto_renew) :
                                                getString(R.string.subscription_renew_status_cancelled));
                                    } else {
                                        textPlanType.setText(getString(R.string.title_monthly));
                                        textRenew.setText(autoRenewing[0] ?
                                                getString(R.string.subscription_renew_status_auto_renew) :
                                                getString(R.string.subscription_renew_status_cancelled));
                                    }

                                    // Active means an auto-renewing monthly or annual purchase was
                                    // found. Any other result, including no purchase at all, takes
                                    // the else branch.
                                    if (subscriptionActive[0]) {
                                        layoutPurchase.setVisibility(View.GONE);
                                        layoutInfo.setVisibility(View.VISIBLE);
                                        reactivateSubscriptionLayout.setVisibility(View.GONE);
                                    } else {

                                        // Prices are fetched only when the purchase panel is
                                        // shown; the callback sets the button labels and hides the
                                        // progress bar.
                                        fetchProductPrices();

                                        layoutPurchase.setVisibility(View.VISIBLE);
                                        layoutInfo.setVisibility(View.GONE);
                                        reactivateSubscriptionLayout.setVisibility(View.VISIBLE);

                                        Button reactivateButton = activity.findViewById(R.id.reactivate_button);

                                        // For example, the reactivate text plus a space plus the
                                        // annual title when the plan is annual; an empty or
                                        // monthly plan gets the monthly title.
                                        String buttonText = getString(R.string.reactivate_button_text).concat(" ");
                                        if (planPurchased[0].equals(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                                            buttonText = buttonText.concat(getString(R.string.annual_subscription_with_price_title));
                                        } else {
                                            buttonText = buttonText.concat(getString(R.string.monthly_subscription_with_price_title));
                                        }

                                        reactivateButton.setText(buttonText);

                                        reactivateButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Log.d(Constants.LOG_TAG, "Called :" + planPurchased[0]);
                                                // planPurchased is read at click time from this
                                                // query's own array. A later query installs a new
                                                // listener that uses its own array.
                                                if (planPurchased[0].equals(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(annualSKUDetails)
                                                            .build();

                                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                                } else {
                                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(monthlySKUDetails)
                                                            .build();

                                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                                }
                                            }
                                        });
                                    }

                                    // Shows the main content in both branches. When the
                                    // subscription is active, fetchProductPrices is not called,
                                    // and this call is what removes the progress bar.
                                    shouldHideProgressBar(true);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * true hides the progress bar and shows the scroll view, and false does the reverse; this
     * class only ever passes true.
     */
    private void shouldHideProgressBar(boolean value) {
        Activity activity = getActivity();

        if (activity == null) return;

        final LinearLayout layoutProgressBar = activity.findViewById(R.id.subscription_progress_bar);
        final ScrollView layoutMainContent = activity.findViewById(R.id.subscription_main_scrollview);

        if (value) {
            layoutProgressBar.setVisibility(View.GONE);
            layoutMainContent.setVisibility(View.VISIBLE);
        } else {
            layoutProgressBar.setVisibility(View.VISIBLE);
            layoutMainContent.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for both subscription SKUs in one request. The callback stores each SkuDetails object
     * in its field and writes the store-formatted price into the matching button label.
     */
    private void fetchProductPrices(){

        final Activity activity = getActivity();

        if (activity == null) return;

        Log.d(Constants.LOG_TAG, "Start fetch product prices");

        //Query the prices from google
        List<String> skuList = new ArrayList<>();
        skuList.add(Constants.SKU_MONTHLY_SUBSCRIPTION);
        skuList.add(Constants.SKU_ANNUAL_SUBSCRIPTION);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (skuDetailsList != null) {
                            // The response code is not checked. A null list leaves the buttons and
                            // progress bar untouched, while any non-null list, even an empty one,
                            // reaches the progress-bar call below.
                            for (int i = 0; i < skuDetailsList.size(); ++i) {
                                SkuDetails skuDetails = skuDetailsList.get(i);
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();

                                if (sku.equals(Constants.SKU_MONTHLY_SUBSCRIPTION)) {
                                    monthlySKUDetails = skuDetails;
                                    String buttonText = getString(R.string.monthly_subscription_with_price_title);
                                    Button purchaseMonthlySubscriptionButton = activity.findViewById(R.id.monthly_purchase_button);
                                    // For example, a title of "Monthly" and a price of "1.99" give
                                    // "Monthly - 1.99 / month".
                                    buttonText = buttonText.concat(" - ").concat(price).concat(" / month");

                                    purchaseMonthlySubscriptionButton.setText(buttonText);
                                }
                                if (sku.equals(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                                    annualSKUDetails = skuDetails;
                                    String buttonText = getString(R.string.annual_subscription_with_price_title);
                                    Button purchaseAnnualSubscriptionButton = activity.findViewById(R.id.annual_purchase_button);
                                    // Same format with " / year", giving for example "Annual -
                                    // 9.99 / year".
                                    buttonText = buttonText.concat(" - ").concat(price).concat(" / year");

                                    purchaseAnnualSubscriptionButton.setText(buttonText);
                                }
                            }
                            Log.d(Constants.LOG_TAG, skuDetailsList.toString());
                            shouldHideProgressBar(true);
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only OK results that carry a list are processed; for any other code the else branch
        // reads the code and discards it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            billingResult.getResponseCode();
        }
    }

    /**
     * Purchases in a pending or any other state are ignored. A PURCHASED item marks the
     * subscription active when it is a monthly or annual SKU, gets acknowledged if needed and
     * triggers a new query.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The cast throws if the host is not a Dashboard; a null host gives null, and the ad
            // removal below is then skipped.
            Dashboard dashboard = (Dashboard) getActivity();
            List<String> skus = purchase.getSkus();
            if (skus.contains(Constants.SKU_MONTHLY_SUBSCRIPTION)
                    || skus.contains(Constants.SKU_ANNUAL_SUBSCRIPTION)) {
                // Uses parentActivity, which is kept from onAttach and onActivityCreated, rather
                // than getActivity().
                CommonLib.shouldActivateSubscription(parentActivity, true);

                if (dashboard != null) {
                    dashboard.removeAds();
                }
            }
            Log.d(Constants.LOG_TAG, purchase.toString());
            // Play Billing refunds purchases that are left unacknowledged, so each new purchase is
            // acknowledged once; the listener only logs the result.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }

            // Runs for every PURCHASED item, even one with another SKU, so the screen panels are
            // rebuilt from a fresh query.
            queryPurchases();
        }
    }
}
