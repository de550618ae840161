package com.welvinia.channelapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "video.gideo.gaithertv";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "gaithertvGoogleplay";
    public final static int VERSION_CODE = 72;
    public final static String VERSION_NAME = "1.6.2-googleplay";
    // Fields from product flavor: gaithertv
    public final static String FLAVOR_channel = "gaithertv";
    // Fields from product flavor: googleplay
    public final static String FLAVOR_store = "googleplay";
}
