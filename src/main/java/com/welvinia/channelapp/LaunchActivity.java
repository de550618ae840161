/*
 * Decides the first screen at app start and then finishes itself, so it never stays in the back
 * stack. The category list opens when the private "launch" preferences flag has been set through
 * setLaunched or when introText is empty; otherwise the intro opens.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class LaunchActivity extends Activity
{
  private static SharedPreferences getSettings(Context context)
  {
    return context.getSharedPreferences("launch", MODE_PRIVATE);
  }

  public static void setLaunched(Context context)
  {
    getSettings(context).edit().putBoolean("launched", true).apply();
  }

  public static boolean getLaunched(Context context)
  {
    return getSettings(context).getBoolean("launched", false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // An empty introText skips the intro even on a first launch.
    Class<? extends Activity> dest = getLaunched(this) || getString(R.string.introText).isEmpty()
        ? CategoryListActivity.class
        : IntroActivity.class;

    startActivity(new Intent(this, dest));
    finish();
  }
}
