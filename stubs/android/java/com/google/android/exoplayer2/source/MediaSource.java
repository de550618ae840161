// Stand-in for the media player library's media source: just the media's URL.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
