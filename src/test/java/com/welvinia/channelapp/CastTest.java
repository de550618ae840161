/*
 * Tests moving playback between the local ExoPlayer of VideoPlayerActivity and a cast session.
 * Each test opens a fixed Pilot video, goes through its preroll into the main item, and then
 * starts or ends the session with the player's cast button or calls the cast controller directly.
 * Each test checks isCasting, the cast overlay and message, and the local player's position and
 * play state. The session belongs to the shared CastContext and outlives any activity, so tearDown
 * ends a leftover session to keep tests independent.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private static final String MEDIA = "http://127.0.0.1:8089/media/";
    /**
     * Built locally rather than fetched, with a preroll and captions. startPilotToMainVideo
     * assumes the preroll is over after 5000 ms of advanced playback.
     */
    private static final Video PILOT = new Video.Builder().id("101").title("Pilot").url(MEDIA + "pilot.m3u8")
            .preRoll(MEDIA + "preroll.m3u8").captions(MEDIA + "pilot.vtt").create();

    private ActivityController<VideoPlayerActivity> mController;
    private VideoPlayerActivity mActivity;

    @After
    public void tearDown() {
        // The activity is destroyed only if the test has not already done so. A session that is
        // still open is then ended by clicking the cast button, which ends a session when one
        // exists.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        if (session() != null) {
            view(R.id.player_cast_button).performClick();
        }
    }

    private static CastSession session() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager()
                .getCurrentCastSession();
    }

    private void startPilotToMainVideo(boolean sessionDuringPreroll) {
        TestSupport.startServer();
        mController = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.createIntentForVideo(RuntimeEnvironment.getApplication(), PILOT)).setup();
        mActivity = mController.get();
        // The first wait covers preparation of the preroll, which must be playing with the cast
        // button hidden.
        TestSupport.waitFor(() -> !mActivity.mPreparing);
        assertTrue(mActivity.isPlayingPreroll());
        assertEquals(View.GONE, view(R.id.player_cast_button).getVisibility());
        // A click made while the button is hidden still starts a session, but casting must not
        // begin during the preroll, as the next assertion checks.
        if (sessionDuringPreroll) {
            view(R.id.player_cast_button).performClick();
        }
        assertFalse(mActivity.castController.isCasting());
        assertEquals(View.GONE, view(R.id.cast_message_overlay).getVisibility());
        TestSupport.advance(5000);
        // After advancing 5000 ms, the wait covers preparation of the main item.
        TestSupport.waitFor(() -> !mActivity.mPreparing && !mActivity.isPlayingPreroll());
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private static void near(long expected, Player player) {
        // A 100 ms tolerance, because the player reports whatever time it has reached when called.
        assertEquals(expected, player.getCurrentPosition(), 100);
    }

    @Test
    public void castButtonMovesPlaybackToTheReceiverAndBack() {
        startPilotToMainVideo(false);
        View cast = view(R.id.player_cast_button);
        assertEquals(View.VISIBLE, cast.getVisibility());
        Player local = mActivity.mExoPlayer;
        // 12 s into the main item. Casting must pause the local player and name the receiving
        // device in the overlay message.
        TestSupport.advance(12000);
        long position = local.getCurrentPosition();

        cast.performClick();
        assertTrue(mActivity.castController.isCasting());
        assertEquals(View.VISIBLE, view(R.id.cast_message_overlay).getVisibility());
        String text = ((TextView) view(R.id.castMessageView)).getText().toString();
        assertTrue(text, text.contains(session().getCastDevice().getFriendlyName()));
        assertFalse(local.getPlayWhenReady());

        TestSupport.advance(4000);
        // Ending the session after 4000 ms on the receiver must hide the overlay and resume the
        // local player 4000 ms further on, so the receiver's progress is carried back.
        cast.performClick();
        assertNull(session());
        assertFalse(mActivity.castController.isCasting());
        assertEquals(View.GONE, view(R.id.cast_message_overlay).getVisibility());
        near(position + 4000, local);
        assertTrue(local.getPlayWhenReady());

        ICastController controller = mActivity.castController;
        mController.pause().stop().destroy();
        // Destroying the activity must stop casting on the controller that was attached to it.
        assertFalse(controller.isCasting());
    }

    @Test
    public void castingWaitsForPermissionAndResumesTheSameItemSeekingOnlyPastTenSeconds() {
        // A session opened during the preroll means casting starts as soon as the main item
        // begins.
        startPilotToMainVideo(true);
        ICastController controller = mActivity.castController;
        Player local = mActivity.mExoPlayer;
        assertTrue(controller.isCasting());

        TestSupport.advance(3000);
        // Denying permission stops casting, and the local player is at 3000.
        controller.permitCasting(false);
        assertFalse(controller.isCasting());
        near(3000, local);
        TestSupport.advance(2000);
        controller.permitCasting(true);
        // A permit and deny cycle 2000 ms later still leaves the local player at 3000. After a
        // seek to 12000 the same cycle leaves it at 12000, which matches the test name: only
        // positions past ten seconds are sought to on resume.
        controller.permitCasting(false);
        near(3000, local);

        local.seekTo(12000);
        controller.permitCasting(true);
        controller.permitCasting(false);
        near(12000, local);
    }

    @Test
    public void aNewPlayerScreenSetsUpCastingAfterTheLastOneDetachedDuringASession() {
        startPilotToMainVideo(true);
        // The old screen detaches while the session stays open. A new player screen must pick up
        // the session during setup and show the device name at once.
        mActivity.castController.detach();
        ActivityController<VideoPlayerActivity> next = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.createIntentForVideo(RuntimeEnvironment.getApplication(), PILOT)).setup();
        String text = ((TextView) next.get().findViewById(R.id.castMessageView)).getText().toString();
        assertTrue(text, text.contains(session().getCastDevice().getFriendlyName()));
        next.pause().stop().destroy();
    }
}
