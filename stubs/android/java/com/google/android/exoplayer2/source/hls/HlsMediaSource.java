// Stand-in for the media player library's HLS media source.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}

        /**
         * Only the URL is kept; nothing is loaded.
         */
        public MediaSource createMediaSource(Uri uri) {
            return () -> uri;
        }
    }
}
