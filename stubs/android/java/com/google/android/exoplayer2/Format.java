// Stand-in for the media player library's track format (a text track here; nothing is decoded).
package com.google.android.exoplayer2;

public final class Format {
    private Format() {}

    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format();
    }
}
