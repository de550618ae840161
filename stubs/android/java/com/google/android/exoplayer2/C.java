// Stand-in for the media player library's constants.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    public static final int SELECTION_FLAG_DEFAULT = 1;

    private C() {}
}
