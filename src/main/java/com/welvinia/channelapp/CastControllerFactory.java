/*
 * Supplies one shared cast controller. When a cast app id is configured, it creates by reflection
 * the class named in string resources. If no id is configured, or creation fails for any reason,
 * it uses a DummyCastController that never casts.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.util.Log;

public class CastControllerFactory {
    private static ICastController castController = null;

    public static ICastController createCastController(Context context) {
        if (context.getResources().getString(R.string.castAppId).length() > 0) {
            try {
                return (ICastController) Class.forName(context.getResources().getString(R.string.castController)).newInstance();
            } catch (Exception e) {
                Log.e("CAST", "Unable to create cast controller, falling back to dummy controller. " + e.toString());
            }
        }
        return new DummyCastController();
    }

    /**
     * Creates the controller on the first call and returns that same instance afterwards, so the
     * context is read only on the first call.
     */
    public static ICastController getCastController(Context context) {
        if (castController == null)
            castController = createCastController(context);
        return castController;
    }

}
