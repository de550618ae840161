/*
 * Opens the URL given in the launching intent inside this activity's WebView.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebLinkActivity extends Activity {
    static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebLinkActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Started from the caller's activity, so Back returns to it.
     */
    static void goToLink(Activity activity, String url) {
        activity.startActivity(createIntent(activity, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_link_activity);

        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps followed links loading inside this WebView instead of
        // opening another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
