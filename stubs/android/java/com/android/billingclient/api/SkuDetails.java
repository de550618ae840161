// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails
{
    private final JSONObject mJson;

    /**
     * Takes a JSONObject; the library's public constructor takes the JSON string.
     */
    SkuDetails(final JSONObject json)
    {
        mJson = json;
    }

    public String getSku()
    {
        return mJson.optString("productId");
    }

    public String getTitle()
    {
        return mJson.optString("title");
    }

    public String getDescription()
    {
        return mJson.optString("description");
    }

    public String getPrice()
    {
        return mJson.optString("price");
    }

    public String getSubscriptionPeriod()
    {
        return mJson.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod()
    {
        return mJson.optString("freeTrialPeriod");
    }
}
