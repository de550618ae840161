// Stand-in for a session with a cast receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public class CastSession extends Session {
    private final CastDevice mCastDevice;

    CastSession(CastDevice castDevice) {
        mCastDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return mCastDevice;
    }
}
