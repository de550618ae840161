// Stand-in for a cast queue item; each built item gets the next item id.
package com.google.android.gms.cast;

public class MediaQueueItem {
    private static int sLastItemId;

    private final MediaInfo mMedia;
    private final int mItemId;

    private MediaQueueItem(MediaInfo media) {
        mMedia = media;
        mItemId = ++sLastItemId;
    }

    public MediaInfo getMedia() {
        return mMedia;
    }

    public int getItemId() {
        return mItemId;
    }

    public static class Builder {
        private final MediaInfo mMedia;

        public Builder(MediaInfo media) {
            mMedia = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(mMedia);
        }
    }
}
