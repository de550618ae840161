/*
 * Shows the sign-up screen and fills its button container based on the in-app purchase service. If
 * the service is missing or not configured, one button starts the sign-up that does not use in-app
 * purchase. If the service handles several subscriptions itself, one button starts a purchase with
 * no subscription chosen. Otherwise the subscriptions are fetched asynchronously and one button is
 * added for each subscription that has a period. Every purchase goes through iapPurchase, which
 * reports success to SubscriptionUtil or shows an error dialog.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends Activity {
    /**
     * May be null; onCreate checks for null before any other use.
     */
    final IAPService iap = IAPService.Factory.getInstance();

    /**
     * Maps period strings to the word shown in button text, e.g. P1M becomes month and P1Y becomes
     * year.
     */
    private static final Map<String, String> periodDescriptions = createPeriodDescriptions();
    private static Map<String, String> createPeriodDescriptions() {
        HashMap<String, String> map = new HashMap<>();
        map.put("P1M", "month");
        map.put("P1Y", "year");
        return Collections.unmodifiableMap(map);
    }

    private LinearLayout.LayoutParams makeButtonLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 5 density-independent pixels to whole pixels for this screen; the result is the
        // top margin between stacked buttons.
        int margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())); // 5dp

        params.setMargins(0, margin, 0, 0);

        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        final LinearLayout buttonContainer = findViewById(R.id.subscriptionButtonContainer);
        final ProgressBar buttonProgressBar = findViewById(R.id.subscriptionButtonProgressBar);

        // A null or unconfigured service falls back to the sign-up flow outside in-app purchase.
        if(iap == null || !iap.isConfigured()) {
            setUpSingleButton(view -> SubscriptionUtil.startNonIAPSignUp(this));
        } else {
            if(iap.handlesMultipleSubscriptions()) {
                setUpSingleButton(view -> iapPurchase(null));
                buttonProgressBar.setVisibility(View.GONE);
            } else {
                // Buttons are built in the success callback, so the progress bar stays visible
                // until the list arrives or the error dialog appears.
                iap.getSubscriptions().then(subscriptions -> {
                    if (subscriptions.size() == 0) {
                        // Throwing here rejects the chained promise, so an empty list reaches the
                        // same catchError dialog as a failed fetch.
                        throw new RuntimeException("There are no active skus that can be subscribed.");
                    } else {
                        // One params object is shared by every subscription button.
                        LinearLayout.LayoutParams params = makeButtonLayoutParams();

                        for (IAPService.Subscription subscription : subscriptions) {
                            // Subscriptions without a period are skipped.
                            if (subscription.getSubscriptionPeriod() == null) {
                                continue;
                            }

                            Button subbutton = new Button(this);
                            subbutton.setLayoutParams(params);

                            // The period is converted to a string and looked up in
                            // periodDescriptions; e.g. a title, a price and P1Y fill the summary
                            // with year.
                            subbutton.setText(getString(
                                    R.string.iapSubscriptionSummary,
                                    subscription.getTitle(),
                                    subscription.getPrice(),
                                    periodDescriptions.get(subscription.getSubscriptionPeriod().toString())));

                            subbutton.setOnClickListener(view -> iapPurchase(subscription));

                            buttonContainer.addView(subbutton);
                        }

                        buttonProgressBar.setVisibility(View.GONE);
                    }
                    return null;
                }).catchError(e -> {
                    // Dismissing the dialog finishes the activity, since no subscription button
                    // can be offered.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.iapGetSubscriptionsFailureTitle)
                            .setMessage(R.string.iapGetSubscriptionsFailureText)
                            .setNeutralButton("OK", null)
                            .setOnDismissListener(dialogInterface -> finish()).show();
                    return null;
                });
            }
        }
    }

    /**
     * Adds a single get-started button with the given listener and hides the progress bar; both
     * paths that need no subscription list use it.
     */
    private void setUpSingleButton(View.OnClickListener listener) {
        Button button = new Button(this);
        button.setLayoutParams(makeButtonLayoutParams());
        button.setText(R.string.getStartedButton);
        button.setOnClickListener(listener);

        ((LinearLayout) findViewById(R.id.subscriptionButtonContainer)).addView(button);
        findViewById(R.id.subscriptionButtonProgressBar).setVisibility(View.GONE);
    }

    /**
     * A null subscription is passed straight to the service on the path where the service handles
     * several subscriptions itself.
     */
    private void iapPurchase(IAPService.Subscription subscription) {
        iap.purchase(this, subscription).then(result -> {
            // Results other than SUCCESS and FAILURE reach default and do nothing: no sign-up and
            // no dialog.
            switch(result) {
                case SUCCESS:
                    SubscriptionUtil.signUpSuccessful(this);
                    break;
                case FAILURE:
                    // something failed.
                    throw new RuntimeException("Purchase failed");
                default:
                    break;
            }
            return null;
        }).catchError(e -> {
            // Unlike the fetch failure, this dialog leaves the activity open, so the buttons stay
            // usable.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.iapPurchaseFailureTitle)
                    .setMessage(R.string.iapPurchaseFailureMessage)
                    .setNeutralButton("OK", null)
                    .show();
            return null;
        });
    }
}
