// Stand-in for the media player library's merged source: the first source is the one played.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class MergingMediaSource implements MediaSource {
    private final MediaSource mMain;

    public MergingMediaSource(MediaSource... sources) {
        mMain = sources[0];
    }

    @Override
    public Uri getUri() {
        return mMain.getUri();
    }
}
