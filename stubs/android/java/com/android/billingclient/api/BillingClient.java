// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient
{
    // Empty here; only test code adds to it.
    public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    public static final class SkuType
    {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(final PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mListener);
        }
    }

    /**
     * The context is ignored and no connection to Google Play is made.
     */
    public static Builder newBuilder(final Context context)
    {
        return new Builder();
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BillingClient(final PurchasesUpdatedListener listener)
    {
        mListener = listener;
    }

    private static BillingResult ok()
    {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Always reports OK on the next main-looper turn, without binding to the Play service as the
     * library does.
     */
    public void startConnection(final BillingClientStateListener listener)
    {
        mHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    /**
     * Reads products from the billing-catalogue.json resource rather than asking Google Play.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        mHandler.post(() -> {
            final List<SkuDetails> found = new ArrayList<>();
            try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("billing-catalogue.json"))
            {
                final JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < catalogue.length(); i++)
                {
                    final JSONObject entry = catalogue.getJSONObject(i);
                    if (params.mSkus.contains(entry.getString("productId")))
                        found.add(new SkuDetails(entry));
                }
            }
            catch (Exception ex)
            {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, "Catalogue unreadable: " + ex), null);
                return;
            }
            listener.onSkuDetailsResponse(ok(), found);
        });
    }

    /**
     * Shows no purchase screen; later reports ITEM_ALREADY_OWNED or ERROR, never a completed
     * purchase.
     */
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params)
    {
        boolean owned = false;
        for (final Purchase purchase : ownedPurchases)
            owned |= purchase.getSku().equals(params.mSkuDetails.getSku());

        final BillingResult result = owned
            ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
            : new BillingResult(BillingResponseCode.ERROR, "Billing flow closed with no payment taken");
        mHandler.post(() -> mListener.onPurchasesUpdated(result, null));
        return ok();
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    /**
     * History is always empty.
     */
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener)
    {
        mHandler.post(() -> listener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }

    public Purchase.PurchasesResult queryPurchases(final String skuType)
    {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(ownedPurchases));
    }
}
