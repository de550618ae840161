/*
 * Shows the static sign_up_link layout and does nothing else.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.Bundle;

public class SignUpLinkActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_up_link);
    }
}
