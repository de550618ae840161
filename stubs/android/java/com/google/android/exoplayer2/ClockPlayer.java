// Stand-in for the playback clock the media players share: nothing is decoded, the position advances with SystemClock.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class ClockPlayer implements Player {
    private static final int DISCONTINUITY_REASON_SEEK = 1;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> mListeners = new ArrayList<>();
    private final ArrayDeque<Runnable> mPending = new ArrayDeque<>();
    private final Runnable mEnd = () -> setState(STATE_ENDED);
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mPosition;
    private long mSince;
    private long mDuration = C.TIME_UNSET;
    private Object mPeriodId;
    private boolean mReleased;

    protected void open(Object periodId, long durationMs, int state, boolean playWhenReady, long positionMs) {
        mPeriodId = periodId;
        mDuration = durationMs;
        change(state, playWhenReady, positionMs);
    }

    protected void setState(int state) {
        change(state, mPlayWhenReady, getCurrentPosition());
    }

    private void change(int state, boolean playWhenReady, long positionMs) {
        if (mReleased) {
            return;
        }
        boolean changed = state != mState || playWhenReady != mPlayWhenReady;
        mState = state;
        mPlayWhenReady = playWhenReady;
        mPosition = clamp(positionMs);
        mSince = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mEnd);
        if (isAdvancing() && mDuration != C.TIME_UNSET) {
            mHandler.postAtTime(mEnd, mSince + mDuration - mPosition);
        }
        if (changed) {
            notifyListeners(listener -> listener.onPlayerStateChanged(playWhenReady, state));
        }
    }

    protected void notifyListeners(Consumer<EventListener> event) {
        if (mReleased) {
            return;
        }
        List<EventListener> listeners = new ArrayList<>(mListeners);
        mPending.add(() -> listeners.forEach(event));
        if (mPending.size() > 1) {
            return;
        }
        while (!mPending.isEmpty()) {
            mPending.peek().run();
            mPending.poll();
        }
    }

    private boolean isAdvancing() {
        return mState == STATE_READY && mPlayWhenReady;
    }

    private long clamp(long positionMs) {
        long position = mDuration == C.TIME_UNSET ? positionMs : Math.min(positionMs, mDuration);
        return Math.max(0, position);
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        change(mState, playWhenReady, getCurrentPosition());
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /**
     * Completes the seek at once, firing both events before returning; ExoPlayer reports
     * onSeekProcessed only after its playback thread has handled the seek.
     */
    @Override
    public void seekTo(long positionMs) {
        change(mState, mPlayWhenReady, positionMs);
        notifyListeners(listener -> listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        notifyListeners(EventListener::onSeekProcessed);
    }

    @Override
    public long getCurrentPosition() {
        return clamp(mPosition + (isAdvancing() ? SystemClock.uptimeMillis() - mSince : 0));
    }

    @Override
    public int getCurrentWindowIndex() {
        return getCurrentPeriodIndex();
    }

    @Override
    public int getCurrentPeriodIndex() {
        return mPeriodId == null ? C.INDEX_UNSET : 0;
    }

    @Override
    public Timeline getCurrentTimeline() {
        Object periodId = mPeriodId;
        return new Timeline() {
            @Override
            public int getPeriodCount() {
                return periodId == null ? 0 : 1;
            }

            // Sets only the id and ignores the index; ExoPlayer's timelines also fill in the
            // period's duration and window index.
            @Override
            public Period getPeriod(int periodIndex, Period period) {
                period.id = periodId;
                return period;
            }
        };
    }

    /**
     * Always false, as this clock never plays ads, unlike ExoPlayer during an ad break.
     */
    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public void release() {
        mPosition = getCurrentPosition();
        mState = STATE_IDLE;
        mReleased = true;
        mHandler.removeCallbacks(mEnd);
        mListeners.clear();
    }
}
