// Stand-in for the media player library's progressive media source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource {
    private ProgressiveMediaSource() {}

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}

        public MediaSource createMediaSource(Uri uri) {
            return () -> uri;
        }
    }
}
