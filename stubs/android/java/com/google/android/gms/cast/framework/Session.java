// Stand-in for a cast framework session.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
