/*
 * Tests the simple pages: the about screen shows the label and description from its intent, the
 * web link screen loads its URL into the WebView, and three screens show the same toast when there
 * is no active network.
 */
package com.welvinia.channelapp;

import static com.welvinia.channelapp.BrowseTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Test
    public void aboutPageShowsLabelAndDescription() {
        Intent intent = new Intent().putExtra("label", "About Us").putExtra("description", "A small channel.");
        AboutActivity activity = start(AboutActivity.class, intent);
        assertEquals("About Us", ((TextView) activity.findViewById(R.id.aboutLabel)).getText().toString());
        assertEquals("A small channel.", ((TextView) activity.findViewById(R.id.aboutDescription)).getText().toString());
    }

    @Test
    public void webLinkPageLoadsItsUrl() {
        String url = "http://127.0.0.1:8089/web.html";
        WebLinkActivity activity = start(WebLinkActivity.class,
                WebLinkActivity.createIntent(RuntimeEnvironment.getApplication(), url));
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void screensThatNeedTheNetworkNoticeWhenOffline() {
        // A null active network info makes the device offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : Arrays.asList(CategoryListActivity.class, LoginActivity.class,
                SignUpActivity.class)) {
            // Cleared for each screen so the toast checked is the one this screen showed. The
            // screen name is the failure message.
            ShadowToast.reset();
            start(screen, null);
            assertEquals(screen.getName(), "Internet connection not found.", ShadowToast.getTextOfLatestToast());
        }
    }
}
