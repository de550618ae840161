// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        /**
         * Discards the token, which the library stores.
         */
        public Builder setPurchaseToken(final String purchaseToken)
        {
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return new AcknowledgePurchaseParams();
        }
    }
}
