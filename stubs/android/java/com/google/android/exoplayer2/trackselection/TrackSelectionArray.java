// Stand-in for the media player library's track selections (none are exposed).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
