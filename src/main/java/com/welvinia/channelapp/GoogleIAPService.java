/*
 * Sells and checks subscriptions through the Play Billing client, with this object acting as the
 * listener for every billing callback. Three promise fields, all guarded by one monitor, hold the
 * shared state: the connection, the cached SKU details and the single pending purchase. Each
 * operation first awaits ensureBillingConnection, then issues an asynchronous billing call, and
 * the matching callback method settles the pending promise. The subscription status comes from a
 * memoized query that is overwritten with true when a purchase update shows an honored purchase.
 * Honored purchases that have not been acknowledged are acknowledged whenever purchases are
 * processed.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvinia.channelapp.func.MemoizedPromiseFunction;
import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.Period;

public class GoogleIAPService implements IAPService, PurchasesUpdatedListener, BillingClientStateListener,
        AcknowledgePurchaseResponseListener, SkuDetailsResponseListener
{
    /**
     * Active SKUs are the ones queried and offered for sale, while honored SKUs are the ones
     * accepted as a valid subscription. Both are read through the application context when the
     * class loads.
     */
    private static final Set<String> activeSkus = getSkusFromResource(R.array.googleIAPActiveSkus);
    private static final Set<String> honoredSkus = getSkusFromResource(R.array.googleIAPHonoredSkus);

    private static Set<String> getSkusFromResource(final int resourceID)
    {
        return new HashSet<>(Arrays.asList(ChannelApplication.getContext().getResources().getStringArray(resourceID)));
    }

    /**
     * This block runs after both field initializers above it, so honoredSkus always contains every
     * active SKU and any SKU offered for sale is also recognized when purchases are checked.
     */
    static
    {
        honoredSkus.addAll(activeSkus);
    }

    /**
     * Adapts one SkuDetails to Subscription, parsing both period strings once in the constructor
     * and keeping the original details so purchase can start a billing flow with them.
     */
    private static class SkuSubscription implements Subscription
    {
        /**
         * Null or empty input returns null, which the Subscription contract reads as no recurring
         * period or no free trial. Other input is parsed as an ISO 8601 period, for example "P1M"
         * becomes a one month Period.
         */
        private static Period parsePeriod(final String period)
        {
            if (period == null || period.length() == 0)
                return null;
            else
                return Period.parse(period);
        }

        public SkuSubscription(final SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            this.subscriptionPeriod = parsePeriod(skuDetails.getSubscriptionPeriod());
            this.freeTrialPeriod = parsePeriod(skuDetails.getFreeTrialPeriod());
        }

        @Override
        public String getID()
        {
            return skuDetails.getSku();
        }

        @Override
        public String getTitle()
        {
            return skuDetails.getTitle();
        }

        @Override
        public String getDescription()
        {
            return skuDetails.getDescription();
        }

        @Override
        public String getPrice()
        {
            return skuDetails.getPrice();
        }

        @Override
        public Period getSubscriptionPeriod()
        {
            return subscriptionPeriod;
        }

        @Override
        public Period getFreeTrialPeriod()
        {
            return freeTrialPeriod;
        }

        public SkuDetails getSkuDetails()
        {
            return skuDetails;
        }

        private final SkuDetails skuDetails;
        private final Period subscriptionPeriod;
        private final Period freeTrialPeriod;
    }

    @Override
    public boolean isConfigured()
    {
        // honoredSkus includes the active SKUs, so this is true when either resource array has an
        // entry. When it is false, getActiveSkuDetails returns an empty list without connecting.
        return !honoredSkus.isEmpty();
    }

    @Override
    public boolean handlesMultipleSubscriptions()
    {
        return false;
    }

    @Override
    public PromiseFuture<List<Subscription>> getSubscriptions()
    {
        // Each queried SkuDetails becomes one SkuSubscription, in query order, inside an
        // unmodifiable list.
        return getActiveSkuDetails().then(skus -> Collections.unmodifiableList(Util.mapList(skus, SkuSubscription::new)));
    }

    /**
     * Guards activeSkuDetailsPromise, billingConnectionPromise and purchasePromise, which the
     * public methods and the billing callbacks both read and replace.
     */
    private final Object monitor = new Object();
    /**
     * Null means no query has been made or the last one failed. After a successful response the
     * promise stays here, so later calls reuse the list without querying again.
     */
    private SimplePromiseFuture<List<SkuDetails>> activeSkuDetailsPromise;

    /**
     * Null means a new connection must be started. A resolved promise means the client is
     * connected. Failure and disconnect clear it so that the next call retries.
     */
    private SimplePromiseFuture<Void> billingConnectionPromise;

    private PromiseFuture<List<SkuDetails>> getActiveSkuDetails()
    {
        if (!isConfigured())
        {
            return SimplePromiseFuture.resolve(Collections.emptyList());
        }

        synchronized(monitor)
        {
            // The first caller creates the promise and starts the query. Callers that arrive while
            // it is pending or after it has resolved all get the same promise.
            SimplePromiseFuture<List<SkuDetails>> promise = activeSkuDetailsPromise;
            if (promise == null)
            {
                activeSkuDetailsPromise = promise = new SimplePromiseFuture<>();

                ensureBillingConnection()
                    .then(__ -> {
                        // Note that this call runs asynchronously and may result in this.onSkuDetailsResponse being invoked
                        // prior to this call returning.
                        billingClient.querySkuDetailsAsync(
                            SkuDetailsParams
                                .newBuilder()
                                .setSkusList(new ArrayList<>(activeSkus))
                                .setType(BillingClient.SkuType.SUBS)
                                .build(),
                            this);
                        return (Void) null;
                    })
                    .catchError(error -> {
                        // The field is taken and cleared under the lock but failed outside it, so
                        // a later getSubscriptions starts a new query instead of returning this
                        // failure again.
                        final SimplePromiseFuture<List<SkuDetails>> cancelledPromise;
                        synchronized(monitor) {
                            cancelledPromise = activeSkuDetailsPromise;
                            activeSkuDetailsPromise = null;
                        }

                        if (cancelledPromise != null)
                            cancelledPromise.fail(error);

                        return null;
                    });
            }

            return promise.getSecured();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        synchronized(monitor)
        {
            if (activeSkuDetailsPromise != null)
            {
                // A non-OK response fails the promise and clears the field so that a retry is
                // possible. An OK response leaves the resolved promise cached for the lifetime of
                // this service.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    activeSkuDetailsPromise.fail(new RuntimeException("Unable to get subscriptions"));
                    activeSkuDetailsPromise = null;
                }
                else
                {
                    activeSkuDetailsPromise.set(Collections.unmodifiableList(skuDetailsList));
                }
            }
        }
    }

    /**
     * Non-null while a purchase is in progress. This enforces at most one outstanding purchase,
     * and the field is cleared once the purchase is settled.
     */
    private SimplePromiseFuture<PurchaseResult> purchasePromise;

    /**
     * Does nothing when no purchase is pending or the pending one has already finished. For
     * example, an onPurchasesUpdated that arrives without a purchase started here settles nothing.
     */
    private void settlePurchasePromise(final PromiseFuture<PurchaseResult> promiseFuture)
    {
        synchronized(monitor)
        {
            if (purchasePromise != null && !purchasePromise.isDone())
            {
                purchasePromise.adopt(promiseFuture);
                purchasePromise = null;
            }
        }
    }

    @Override
    public PromiseFuture<PurchaseResult> purchase(final Activity sourceActivity, final Subscription toBuy)
    {
        final SkuDetails skuDetails;
        try
        {
            // A Subscription made by Subscription.Builder fails this cast, and the caller gets a
            // rejected promise instead of an exception.
            skuDetails = ((SkuSubscription)toBuy).getSkuDetails();
        }
        catch(ClassCastException ex)
        {
            return SimplePromiseFuture.reject(new IllegalArgumentException("subscription must be a SkuSubscription"));
        }

        synchronized(monitor)
        {
            if (purchasePromise != null)
                return SimplePromiseFuture.reject(new IllegalStateException("There is already an outstanding purchase request."));

            final SimplePromiseFuture<PurchaseResult> promise = purchasePromise = new SimplePromiseFuture<>();

            ensureBillingConnection()
                .then(__ -> {
                    // The OK code only means the flow was shown. The real outcome arrives later in
                    // onPurchasesUpdated, which settles the promise. A non-OK code settles it at
                    // once as a failure.
                    final BillingResult billingResult = billingClient.launchBillingFlow(
                        sourceActivity,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        Log.e("GOOGLEIAP", "Unable to launch billing flow: " + billingResult.getDebugMessage());
                        settlePurchasePromise(SimplePromiseFuture.reject(new RuntimeException("Unable to launch billing flow")));
                    }

                    return (Void) null;
                })
                .catchError(error -> {
                    // Reached when the connection fails. The pending purchase is failed and
                    // cleared so that a new purchase can be attempted.
                    final SimplePromiseFuture<PurchaseResult> cancelledPromise;
                    synchronized(monitor) {
                        cancelledPromise = purchasePromise;
                        purchasePromise = null;
                    }

                    if (cancelledPromise != null)
                        cancelledPromise.fail(error);

                    return null;
                });

            // The callbacks above may already have cleared purchasePromise, so return the local reference
            return promise.getSecured();
        }
    }

    // Go through the purchases.  For each honored subscription purchase that has not
    // been acknowledged, acknowledge it.  Returns whether any honored purchase is
    // in the purchased state.
    private boolean processPurchases(final Collection<Purchase> purchases)
    {
        // The acknowledgements are sent without waiting for them, so this method returns before
        // they finish, and onAcknowledgePurchaseResponse only logs their results.
        boolean isActive = false;

        for (final Purchase purchase: purchases)
        {
            if (!honoredSkus.contains(purchase.getSku()))
                continue;

            if (!purchase.isAcknowledged())
            {
                final String purchaseToken = purchase.getPurchaseToken();

                ensureBillingConnection()
                    .then(__ -> {
                        this.billingClient.acknowledgePurchase(
                           AcknowledgePurchaseParams.newBuilder()
                               .setPurchaseToken(purchaseToken)
                               .build(),
                           this);
                        return null;
                    });
            }

            // Once true, it stays true. For example, a pending honored purchase followed by a
            // purchased honored one gives true, while a purchased SKU that is not honored leaves
            // it false.
            if (isActive || purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                isActive = true;
        }

        return isActive;
    }

    @Override
    public void onAcknowledgePurchaseResponse(final BillingResult result)
    {
        // A failed acknowledgement is only logged. The purchase stays unacknowledged and is sent
        // again the next time processPurchases sees it.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.e("GOOGLEIAP", "Failed to acknowledge purchase: " + result.getDebugMessage());
        }
    }

    /**
     * Takes a 300000 ms argument (5 * 60 * 1000) and is always keyed on null, because
     * hasSubscription and forcePurchased both pass null.
     */
    private final MemoizedPromiseFunction<Boolean, Void> hasSubscriptionFn = new MemoizedPromiseFunction<>(
        5 * 60 * 1000L
        /* 5 minutes */,
        __ -> ensureBillingConnection()
            .thenAwait(ignored -> {
                final SimplePromiseFuture<Boolean> promise = new SimplePromiseFuture<>();

                // The history callback's own result and list are never read. The callback only
                // marks the point where queryPurchases runs to read the current subscriptions.
                this.billingClient.queryPurchaseHistoryAsync(
                    BillingClient.SkuType.SUBS,
                    (billingResult, purchaseHistoryRecordList) -> {
                    try
                    {
                        Purchase.PurchasesResult result = this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        // Any exception, including the one thrown here for a non-OK code, fails
                        // the promise, so it never stays pending after the callback runs.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            throw new RuntimeException("Unable to query purchases");

                        // Process any purchases and resolve the promise
                        promise.set(processPurchases(result.getPurchasesList()));
                    }
                    catch (Exception ex)
                    {
                        promise.fail(ex);
                    }
                });

                // thenAwait chains this inner promise, so hasSubscription completes only when the
                // history callback sets or fails it.
                return promise;
            }));

    @Override
    public PromiseFuture<Boolean> hasSubscription()
    {
        return hasSubscriptionFn.run(null);
    }

    /**
     * The connection is started lazily and at most once while a promise is held, and concurrent
     * callers share that attempt. Java locks are reentrant, so a setup callback that runs on this
     * thread inside startConnection can still take the monitor.
     */
    private PromiseFuture<Void> ensureBillingConnection()
    {
        synchronized(monitor)
        {
            SimplePromiseFuture<Void> promise = this.billingConnectionPromise;
            if (promise == null)
            {
                this.billingConnectionPromise = promise = new SimplePromiseFuture<>();
                billingClient.startConnection(this);
            }

            return promise.getSecured();
        }
    }

    /**
     * Replaces the memoized result for the null key, so hasSubscription reports true at once
     * instead of waiting for a new purchase query.
     */
    private void forcePurchased()
    {
        // Replace the cached subscription status with a positive result
        hasSubscriptionFn.supplant(null, SimplePromiseFuture.resolve(true));
    }

    @Override
    public void onPurchasesUpdated(
        final BillingResult billingResult,
        final List<Purchase> purchases)
    {
        switch (billingResult.getResponseCode()) {
            // If purchases is null, or no honored purchase is in the PURCHASED state (for example
            // one that is only pending), the result is FAILURE and the cache is left untouched.
            case BillingClient.BillingResponseCode.OK: {
                boolean isSubscribed = false;
                if (purchases != null)
                    isSubscribed = processPurchases(purchases);

                if (isSubscribed)
                    forcePurchased();

                settlePurchasePromise(SimplePromiseFuture.resolve(isSubscribed ? PurchaseResult.SUCCESS : PurchaseResult.FAILURE));
                break;
            }

            // An already owned item counts as success and also marks the cached status as
            // subscribed.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                // The user already owns the subscription, so treat it as purchased.
                forcePurchased();
                settlePurchasePromise(SimplePromiseFuture.resolve(PurchaseResult.SUCCESS));
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                settlePurchasePromise(SimplePromiseFuture.resolve(PurchaseResult.CANCELED));
                break;
            }
            // Codes other than OK, ITEM_ALREADY_OWNED and USER_CANCELED resolve with FAILURE
            // rather than rejecting. Rejection is kept for connection and launch errors.
            default: {
                // Any other response code is treated as a failed purchase.
                Log.e(
                    "GOOGLEIAP",
                    "Purchase flow failed: " + billingResult.getDebugMessage());

                settlePurchasePromise(SimplePromiseFuture.resolve(PurchaseResult.FAILURE));
                break;
            }
        }
    }

    // Called when we get a billing connection result
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        // On success the resolved promise stays in the field, so later ensureBillingConnection
        // calls skip startConnection. On failure it is failed and cleared so the next call
        // reconnects.
        synchronized(monitor)
        {
            if (billingConnectionPromise != null)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (!billingConnectionPromise.isDone())
                        billingConnectionPromise.set(null);
                }
                else
                {
                    Log.e(
                        "GOOGLEIAP",
                        "Billing setup failed: " + billingResult.getDebugMessage());

                    if (!billingConnectionPromise.isDone())
                        billingConnectionPromise.fail(new RuntimeException("Billing setup failed"));

                    billingConnectionPromise = null;
                }
            }
        }
    }

    // Called when we either fail to get a billing connection
    // result or lose the connection.
    @Override
    public void onBillingServiceDisconnected()
    {
        // Failing the pending attempt passes the error to the catchError handlers in
        // getActiveSkuDetails and purchase. Clearing the field makes the next
        // ensureBillingConnection call startConnection again.
        synchronized(monitor)
        {
            if (billingConnectionPromise != null && !billingConnectionPromise.isDone())
                billingConnectionPromise.fail(new RuntimeException("Billing service disconnected"));

            billingConnectionPromise = null;
        }
    }

    /**
     * All purchase updates for this client are sent to onPurchasesUpdated. Pending purchases are
     * enabled, which is why processPurchases checks for the PURCHASED state rather than treating
     * every honored purchase as active.
     */
    private final BillingClient billingClient = BillingClient
        .newBuilder(ChannelApplication.getContext())
        .setListener(this)
        .enablePendingPurchases()
        .build();
}
