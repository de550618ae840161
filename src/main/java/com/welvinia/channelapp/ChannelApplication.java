/*
 * Stores the application context statically in onCreate so code without a Context can fetch it;
 * getContext returns null until then.
 */
package com.welvinia.channelapp;

import android.app.Application;
import android.content.Context;

public class ChannelApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
