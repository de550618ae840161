// Stand-in for the cast session manager: one stand-in receiver, sessions started and ended by the route button.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mSession;
    private int mSessionCount;

    SessionManager() {}

    /**
     * Every listener gets every session's events whatever sessionClass is passed, and a null
     * listener or a call off the main thread is accepted; the Cast SDK filters events by session
     * class and throws in those cases.
     */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    void toggleSession() {
        List<SessionManagerListener<CastSession>> listeners = new ArrayList<>(mListeners);
        CastSession session = mSession;
        if (session == null) {
            session = new CastSession(new CastDevice("Stand-in receiver"));
            mSession = session;
            String sessionId = Integer.toString(++mSessionCount);
            for (SessionManagerListener<CastSession> listener : listeners) {
                listener.onSessionStarting(session);
            }
            for (SessionManagerListener<CastSession> listener : listeners) {
                listener.onSessionStarted(session, sessionId);
            }
        } else {
            for (SessionManagerListener<CastSession> listener : listeners) {
                listener.onSessionEnding(session);
            }
            mSession = null;
            for (SessionManagerListener<CastSession> listener : listeners) {
                listener.onSessionEnded(session, 0);
            }
        }
    }
}
