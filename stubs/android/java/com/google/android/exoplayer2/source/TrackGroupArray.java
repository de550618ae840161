// Stand-in for the media player library's track groups (none are exposed).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
