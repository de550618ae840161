// Stand-in for the media player library's player view: holds its layout children and a subtitle view, draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SubtitleView mSubtitleView;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSubtitleView = new SubtitleView(context);
        addView(mSubtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
    }

    public SubtitleView getSubtitleView() {
        return mSubtitleView;
    }
}
