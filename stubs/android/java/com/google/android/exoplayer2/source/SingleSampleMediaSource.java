// Stand-in for the media player library's single-sample (text track) source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SingleSampleMediaSource {
    private SingleSampleMediaSource() {}

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}

        /**
         * Keeps only the URL, ignoring format and duration.
         */
        public MediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return () -> uri;
        }
    }
}
