// Stand-in for the media player library's subtitle view (draws nothing).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

public class SubtitleView extends View {
    public SubtitleView(Context context) {
        super(context);
    }
}
