// Stand-in for the media player library's data source (the player reads URLs itself).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
