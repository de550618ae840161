/*
 * Works out a user's subscription status asynchronously and starts the sign-up flow.
 * hasSubscription asks the in-app purchase service when one is configured. An error there is
 * logged and treated as "not subscribed", and any "not subscribed" answer falls back to the legacy
 * check. The legacy check reads a stored auth token, builds a hasAccess request and runs
 * HasAccessTask, which downloads and parses the reply in the background and resolves a promise in
 * onPostExecute.
 */
package com.welvinia.channelapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParserException;

class SubscriptionUtil {
    /**
     * NONE means no check was possible: no token, no base URL, or the URL could not be built.
     * EXPIRED means the server check ran and returned false, which also covers a failed request.
     */
    public enum Status {
        NONE,
        SUBSCRIBED,
        EXPIRED
    }

    public static PromiseFuture<Status> hasSubscription() {
        IAPService service = IAPService.Factory.getInstance();
        if (service != null && service.isConfigured()) {
            return service.hasSubscription()
                .catchError(error -> {
                    Log.e("SubscriptionUtil", error.toString());
                    Log.w("SubscriptionUtil", "IAPService failed to check subscription status. Falling back to legacy subscription check.");
                    return false;
                })
                .thenAwait(hasSubscription -> hasSubscription ? SimplePromiseFuture.resolve(Status.SUBSCRIBED) : hasLegacySubscription());
        } else {
            return hasLegacySubscription();
        }
    }

    private static PromiseFuture<Status> hasLegacySubscription() {

        Context context = ChannelApplication.getContext();
        Resources res = context.getResources();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("Subscription", 0);
        String authToken = prefs.getString("AuthToken", "");
        String baseUrl = res.getString(R.string.iwsBaseUrl);
        // With no stored token or no configured base URL, it answers NONE without any network
        // request.
        if ("".equals(authToken) || "".equals(baseUrl)) {
            return SimplePromiseFuture.resolve(Status.NONE);
        }

        String url;
        try {
            // Only the token is URL-encoded, as form data, so a token "a b" is sent as "a+b"; the
            // site ID is appended as is.
            url = baseUrl + "?cmd=hasAccess&Type=subscriber&SiteID=" + res.getString(R.string.iwsSiteID) + "&AuthToken=" + URLEncoder.encode(authToken, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("subscription", e.toString());
            return SimplePromiseFuture.resolve(Status.NONE);
        }

        // A false access answer, including one caused by a download or parse error, maps to
        // EXPIRED rather than NONE.
        return HasAccessTask.executePromise(url).then(hasAccess ->  hasAccess ? Status.SUBSCRIBED : Status.EXPIRED);
    }

    private static class HasAccessTask extends AsyncTask<String, Void, Boolean> {
        private SimplePromiseFuture<Boolean> promise = new SimplePromiseFuture<>();

        HasAccessTask() {
        }

        public PromiseFuture<Boolean> getPromise() {
            return promise.getSecured();
        }

        /**
         * Each call creates a new task, because an AsyncTask instance can be executed only once.
         */
        public static PromiseFuture<Boolean> executePromise(String... params) {
            HasAccessTask task = new HasAccessTask();
            task.execute(params);
            return task.getPromise();
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            InputStream is = null;
            AccessXmlParser xmlParser = new AccessXmlParser();
            // Stays false if downloading or parsing throws, so errors read as "no access".
            Boolean hasAccess = false;

            try {
                is = XmlDownloader.getStream(urls[0]);
                hasAccess = xmlParser.parse(is);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return hasAccess;
        }

        @Override
        protected void onPostExecute(Boolean hasAccess) {
            super.onPostExecute(hasAccess);
            // Resolves the promise on the main thread once the background work has finished.
            promise.set(hasAccess);
        }
    }

    /**
     * Picks the sign-up route. It uses the in-app screen when in-app sign-ups are on and the build
     * is not Amazon. Otherwise, on a TV with non-empty fireTvSubscribeText, it uses the link
     * screen. In any other case it opens subscribeUrl in an external viewer.
     */
    public static void startNonIAPSignUp(Context context) {
        Resources res = context.getResources();

        if (res.getBoolean(R.bool.inAppSignups) && !res.getBoolean(R.bool.isAmazon)) {
            // start in-app signups
            Intent intent = new Intent(context, SignUpActivity.class);
            context.startActivity(intent);
        } else if (Util.isTV(context) && res.getString(R.string.fireTvSubscribeText).length() != 0) {
            //open url activity that will give the sign up information
            Intent intent = new Intent(context, SignUpLinkActivity.class);
            context.startActivity(intent);
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.subscribeUrl)));
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                if (res.getString(R.string.fireTvSubscribeText).length() != 0) {
                    //open url activity that will give the sign up information
                    Intent intent = new Intent(context, SignUpLinkActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent i = WebLinkActivity.createIntent(context, res.getString(R.string.subscribeUrl));
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * The application context only names the target component; the given context starts the
     * activity.
     */
    public static void signUpSuccessful(Context context) {
        Intent i = new Intent(context.getApplicationContext(), CongratsActivity.class);
        context.startActivity(i);
    }
}
