// Stand-in for the cast button factory: a click on the button starts or ends a session.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        button.setOnClickListener(view -> sessionManager.toggleSession());
    }
}
