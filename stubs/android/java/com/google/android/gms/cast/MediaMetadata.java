// Stand-in for the cast media metadata: the stand-in receiver shows no metadata, so nothing is kept.
package com.google.android.gms.cast;

public class MediaMetadata {
    public static final String KEY_TITLE = "title";

    public void putString(String key, String value) {
    }
}
