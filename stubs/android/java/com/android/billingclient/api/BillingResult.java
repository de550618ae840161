// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

public final class BillingResult
{
    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(final int responseCode, final String debugMessage)
    {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public String getDebugMessage()
    {
        return mDebugMessage;
    }
}
