// Stand-in for the media player library's timeline.
package com.google.android.exoplayer2;

public abstract class Timeline {
    public static class Period {
        public Object id;
    }

    public abstract int getPeriodCount();

    public abstract Period getPeriod(int periodIndex, Period period);
}
