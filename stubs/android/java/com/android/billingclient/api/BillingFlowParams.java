// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams
{
    final SkuDetails mSkuDetails;

    private BillingFlowParams(final SkuDetails skuDetails)
    {
        mSkuDetails = skuDetails;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SkuDetails mSkuDetails;

        public Builder setSkuDetails(final SkuDetails skuDetails)
        {
            mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
