package com.welvinia.channelapp;

/**
 * A controller interface for media casting.  This interface is
 * not tied to a particular type of casting.
 */
public interface ICastController
{
    /**
     * Returns whether casting is supported.
     *
     * If the cast provider doesn't support casting then this will
     * always return 'false'.  If this returns false, then you can
     * assume all calls to other methods will fail or will not
     * function.
     *
     * @return Whether casting is supported.
     */
    boolean canCast();

    /**
     * Returns whether casting is currently ongoing.
     *
     * @return true if casting is presently ongoing, otherwise false.
     */
    boolean isCasting();

    /**
     * Returns whether the viewer wants to be casting.
     *
     * Casting can be temporarily disabled to permit locally
     * playing a video.  It can also be disabled during casting
     * edge transitions.
     *
     * For example, a cast provider which connects and disconnects
     * from remote devices as the viewer's desired media route changes
     * may not be casting despite having a desired media route.
     *
     * @return true if the user wants to be casting, false otherwise.
     */
    boolean wantsToBeCasting();

    /**
     * Allows the viewer to toggle whether casting is permitted or not.
     *
     * This could be used, for example, to permit casting a video for
     * which local playback used to be active.  If that video is
     * replaced with a Live video then casting can be re-permitted
     * to keep broadcasting without requiring any user input.
     *
     * @param cast Whether the viewer wants to allow casting.
     */
    void permitCasting(boolean cast);

    void onPlayerCreated();

    /**
     * Sets up casting such that a future video player will attempt
     * to cast immediately.
     *
     * @param playerActivity The activity that is to be used to set
     * up casting.  This is primarily used by some cast providers
     * such as the Google Cast provider to graphically show
     * things like the cast button and an indicator that the player
     * is casting.
     */
    void setUpCasting(VideoPlayerActivity playerActivity);

    /**
     * Detaches from the player.  The player is expected to detach then release.
     * This call also handles pulling remote video state information down to
     * the local device such that a local player picks up where the remote player
     * left off.
     */
    void detach();

    /**
     * Releases all player-specific resources.
     */
    void release();
}
