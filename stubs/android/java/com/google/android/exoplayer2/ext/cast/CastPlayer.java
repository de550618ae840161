// Stand-in for the cast player: plays nothing; keeps the loaded queue item and a clock-driven position.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ClockPlayer;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Unlike the library's cast player, nothing reaches a receiver: loadItem just keeps the item and
 * runs a clock from the given position in the ready state, and getItem finds only the last loaded
 * item.
 */
public class CastPlayer extends ClockPlayer {
    private final SessionManager mSessionManager;
    private final SessionManagerListener<CastSession> mSessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mItem = null;
            open(null, C.TIME_UNSET, STATE_IDLE, false, 0);
            if (mAvailabilityListener != null) {
                mAvailabilityListener.onCastSessionAvailable();
            }
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            setState(STATE_IDLE);
            if (mAvailabilityListener != null) {
                mAvailabilityListener.onCastSessionUnavailable();
            }
        }
    };
    private SessionAvailabilityListener mAvailabilityListener;
    private MediaQueueItem mItem;

    public CastPlayer(CastContext castContext) {
        mSessionManager = castContext.getSessionManager();
        mSessionManager.addSessionManagerListener(mSessionListener, CastSession.class);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        mAvailabilityListener = listener;
    }

    public boolean isCastSessionAvailable() {
        return mSessionManager.getCurrentCastSession() != null;
    }

    public void loadItem(MediaQueueItem item, long positionMs) {
        mItem = item;
        open(item.getItemId(), C.TIME_UNSET, STATE_READY, true, positionMs);
    }

    public MediaQueueItem getItem(int itemId) {
        return mItem != null && mItem.getItemId() == itemId ? mItem : null;
    }

    @Override
    public void release() {
        super.release();
        mSessionManager.removeSessionManagerListener(mSessionListener, CastSession.class);
    }
}
