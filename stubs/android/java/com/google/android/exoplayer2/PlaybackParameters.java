// Stand-in for the media player library's playback parameters (none are used).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
