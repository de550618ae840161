/*
 * Shows an intro screen whose three buttons open the subscription flow, the login screen or the
 * category list. At creation it also asks SubscriptionUtil for the status asynchronously and goes
 * straight to browsing when the user is subscribed. A failed check is only logged, and the intro
 * stays visible.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

public class IntroActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.intro_activity);

    Button subscribeButton = findViewById(R.id.subscribeButton);
    Button loginButton = findViewById(R.id.loginButton);
    Button browseButton = findViewById(R.id.browseButton);

    subscribeButton.setOnClickListener(v -> startActivity(new Intent(this, WelcomeActivity.class)));
    loginButton.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
    browseButton.setOnClickListener(v -> browse());

    SubscriptionUtil.hasSubscription().then(status -> {
      if (status == SubscriptionUtil.Status.SUBSCRIBED) {
        browse();
      }
      return null;
    }).catchError((e) -> {
      Log.e("INTRO", "Error checking subscription status: " + e.toString());
      return null;
    });
  }

  /**
   * finish() drops the intro from the back stack, so Back from the category list leaves the app
   * instead of returning here.
   */
  private void browse()
  {
    startActivity(new Intent(this, CategoryListActivity.class));
    finish();
  }
}
