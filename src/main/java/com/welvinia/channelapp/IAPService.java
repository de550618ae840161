package com.welvinia.channelapp;

import android.app.Activity;
import android.util.Log;

import com.welvinia.channelapp.func.PromiseFuture;

import java.util.List;

import org.joda.time.Period;

public interface IAPService
{
    // Returns if the IAP service is configured
    boolean isConfigured();

    /**
     * Returns the list of subscriptions available for this service.
     * If this service handles multiple subscriptions (has multiple active SKUs) then
     * the returned list should contain all active SKUs with the lowest tier subscriptions
     * at the start of the list and the most expensive subscriptions at the end of the
     * list.
     *
     * If this service does not handle multiple subscriptions (has exactly one SKU) then
     * the size of the list must be exactly one.
     *
     * @return A PromiseFuture containing the list of subscriptions available from this
     * service.
     */
    PromiseFuture<List<Subscription>> getSubscriptions();

    /**
     * Returns whether or not the IAP service handles multiple subscriptions.  If
     * it does not then the viewer is expected to only display one subscription.
     *
     * Services which do not handle multiple subscriptions are only expected to have
     * a *single* active subscription.
     *
     * Multi-subscription UXes are expected to have a primary upgrade button and
     * a secondary list of subscription options from the cheapest to the most
     * expensive.
     *
     * @return A boolean value indicating whether or not the IAP service handles
     * multiple subscriptions.
     */
    boolean handlesMultipleSubscriptions();

    /**
     * Executes a query to the IAP merchant's servers to determine
     * if the user has a currently active subscription.
     *
     * @return A PromiseFuture which will contain either
     * true if the user has an active subscription or false if
     * the user has no active subscription.
     */
    PromiseFuture<Boolean> hasSubscription();

    enum PurchaseResult
    {
        SUCCESS, FAILURE, CANCELED,
    }

    /**
     * Initiates a subscription purchase with the given IAP service.
     *
     * @param activity The activity to use when dispatching a request
     * to the IAP merchant.
     * @param subscription The subscription to buy.  This must be
     * one of the subscription options returned from the getSubscriptions
     * method for this IAP Service.
     * @return A PromiseFuture which will complete when the purchase
     * flow ends.
     */
    PromiseFuture<PurchaseResult> purchase(Activity activity, Subscription subscription);

    interface Subscription
    {
        /**
         * Returns the ID of this subscription.  This ID is service specific.
         * @return The opaque identifier associated with this subscription.
         */
        String getID();

        /**
         * Gets the title of the subscription.
         */
        String getTitle();

        /**
         * Gets the long form description of the subscription.
         */
        String getDescription();

        /**
         * Gets the localized price of the subscription in the viewer's
         * preferred currency.
         */
        String getPrice();

        /**
         * Returns the time-period between billing cycles (if the subscription
         * involves a recurring payment).
         *
         * @return the subscription period or null if this is not a recurring subscription
         */
        Period getSubscriptionPeriod();

        /**
         * Returns the free trial period (if any).  A returned result of null signals that the subscription
         * does not have a free trial period.
         *
         * @return the free trial period
         */
        Period getFreeTrialPeriod();

        /**
         * Subscription.Builder allows a client of the Subscription interface to construct
         * arbitrary subscriptions.
         */
        class Builder
        {
            private String id = "";
            private String title = "";
            private String description = "";
            private String price;
            private Period subPeriod;
            private Period freeTrialPeriod;

            public Subscription build()
            {
                if (price == null)
                    throw new IllegalStateException("Price is not set");

                BuiltSubscription subscription = new BuiltSubscription();
                subscription.id = this.id;
                subscription.title = this.title;
                subscription.description = this.description;
                subscription.price = this.price;
                subscription.subPeriod = this.subPeriod;
                subscription.freeTrialPeriod = this.freeTrialPeriod;
                return subscription;
            }

            public Builder setId(final String id)
            {
                this.id = id;
                return this;
            }

            public Builder setTitle(final String title)
            {
                this.title = title;
                return this;
            }

            public Builder setDescription(final String description)
            {
                this.description = description;
                return this;
            }

            public Builder setPrice(final String price)
            {
                this.price = price;
                return this;
            }

            public Builder setSubscriptionPeriod(final Period subPeriod)
            {
                this.subPeriod = subPeriod;
                return this;
            }

            public Builder setFreeTrialPeriod(final Period trialPeriod)
            {
                this.freeTrialPeriod = trialPeriod;
                return this;
            }

            private static class BuiltSubscription implements Subscription
            {
                @Override
                public String getID() {
                    return id;
                }

                @Override
                public String getTitle() {
                    return title;
                }

                @Override
                public String getDescription() {
                    return description;
                }

                @Override
                public String getPrice() {
                    return price;
                }

                @Override
                public Period getSubscriptionPeriod() {
                    return subPeriod;
                }

                @Override
                public Period getFreeTrialPeriod() {
                    return freeTrialPeriod;
                }

                private String id;
                private String title;
                private String description;
                private String price;
                private Period subPeriod;
                private Period freeTrialPeriod;
            }
        }

        static Builder newBuilder() { return new Builder(); }
    }

    /**
     * Creates the default IAP service.
     *
     * Valid return values are:
     * * null - Signifies that IAP is not available.
     * * An IAPService.  This does not mean that IAPService is configured right now (and thus its methods
     *                   may return failures) but an IAPService instance means it is an active part of
     *                   this app.
     */
    class Factory
    {
        private Factory() { }

        public static IAPService getInstance()
        {
            if (!initialized)
            {
                synchronized(monitor)
                {
                    if (!initialized)
                    {
                        final String iapClassName = ChannelApplication.getContext().getString(R.string.iapService);
                        if (!iapClassName.isEmpty())
                        {
                            try
                            {
                                instance = (IAPService)Class.forName(iapClassName).newInstance();
                            }
                            catch(Exception ex)
                            {
                                Log.e("IAP", "Unable to create IAP service class: " + ex.toString());
                            }
                        }

                        initialized = true;
                    }
                }
            }

            return instance;
        }

        private static IAPService instance;

        private static boolean initialized = false;

        private static final Object monitor = new Object();
    }
}
