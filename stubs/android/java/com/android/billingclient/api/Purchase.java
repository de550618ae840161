// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }

    public static final class PurchasesResult
    {
        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(final int responseCode, final List<Purchase> purchasesList)
        {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode()
        {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList()
        {
            return mPurchasesList;
        }
    }

    private final JSONObject mJson;

    /**
     * The signature is discarded, while the library keeps it for getSignature.
     */
    public Purchase(final String jsonPurchaseInfo, final String signature) throws JSONException
    {
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku()
    {
        return mJson.optString("productId");
    }

    public String getPurchaseToken()
    {
        return mJson.optString("purchaseToken");
    }

    public int getPurchaseState()
    {
        return mJson.optInt("purchaseState");
    }

    public boolean isAcknowledged()
    {
        return mJson.optBoolean("acknowledged");
    }
}
