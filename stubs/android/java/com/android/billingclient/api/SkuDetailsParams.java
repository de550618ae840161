// Stand-in for the Google Play Billing library: answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    final List<String> mSkus;

    private SkuDetailsParams(final List<String> skus)
    {
        mSkus = skus;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> mSkus;

        public Builder setSkusList(final List<String> skus)
        {
            mSkus = skus;
            return this;
        }

        /**
         * Discards the type; the library uses it to pick the product kind.
         */
        public Builder setType(final String type)
        {
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(mSkus);
        }
    }
}
