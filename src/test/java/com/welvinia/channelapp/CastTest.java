package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastButtonFactory;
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
    private static final Video PILOT = new Video.Builder().id("101").title("Pilot").url(MEDIA + "pilot.m3u8")
            .preRoll(MEDIA + "preroll.m3u8").captions(MEDIA + "pilot.vtt").create();

    private ActivityController<VideoPlayerActivity> mController;
    private VideoPlayerActivity mActivity;

    @After
    public void tearDown() {
        if (mController != null && !mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        if (session() != null) {
            toggleSession();
        }
    }

    private static CastSession session() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager()
                .getCurrentCastSession();
    }

    private static void toggleSession() {
        MediaRouteButton button = new MediaRouteButton(RuntimeEnvironment.getApplication());
        CastButtonFactory.setUpMediaRouteButton(button.getContext(), button);
        button.performClick();
    }

    private void startPilotToMainVideo() {
        TestSupport.startServer();
        mController = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.createIntentForVideo(RuntimeEnvironment.getApplication(), PILOT)).setup();
        mActivity = mController.get();
        TestSupport.waitFor(() -> !mActivity.mPreparing);
        assertTrue(mActivity.isPlayingPreroll());
        assertEquals(View.GONE, view(R.id.player_cast_button).getVisibility());
        assertSame(mActivity.mExoPlayer, shown());
        assertEquals(View.GONE, view(R.id.cast_message_overlay).getVisibility());
        TestSupport.advance(5000);
        TestSupport.waitFor(() -> !mActivity.mPreparing && !mActivity.isPlayingPreroll());
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private Player shown() {
        return ((PlayerView) view(R.id.playerView)).getPlayer();
    }

    private static Integer itemId(Player cast) {
        return (Integer) cast.getCurrentTimeline().getPeriod(cast.getCurrentPeriodIndex(), new Timeline.Period()).id;
    }

    private static void near(long expected, Player player) {
        assertEquals(expected, player.getCurrentPosition(), 100);
    }

    @Test
    public void castButtonMovesPlaybackToTheReceiverAndBack() {
        startPilotToMainVideo();
        View cast = view(R.id.player_cast_button);
        assertEquals(View.VISIBLE, cast.getVisibility());
        Player local = mActivity.mExoPlayer;
        TestSupport.advance(12000);
        long position = local.getCurrentPosition();

        cast.performClick();
        CastPlayer remote = (CastPlayer) shown();
        assertEquals(View.VISIBLE, view(R.id.cast_message_overlay).getVisibility());
        String text = ((TextView) view(R.id.castMessageView)).getText().toString();
        assertTrue(text, text.contains(session().getCastDevice().getFriendlyName()));
        assertEquals(PILOT.getUrl(), remote.getItem(itemId(remote)).getMedia().getCustomData().optString("smUrl"));
        near(position, remote);
        assertFalse(local.getPlayWhenReady());

        TestSupport.advance(4000);
        cast.performClick();
        assertNull(session());
        assertEquals(View.GONE, view(R.id.cast_message_overlay).getVisibility());
        assertSame(local, shown());
        near(position + 4000, local);
        assertTrue(local.getPlayWhenReady());
    }

    @Test
    public void castingWaitsForPermissionAndResumesTheSameItemSeekingOnlyPastTenSeconds() {
        toggleSession();
        startPilotToMainVideo();
        Player local = mActivity.mExoPlayer;
        CastPlayer remote = (CastPlayer) shown();
        Integer item = itemId(remote);
        near(0, remote);

        ICastController controller = mActivity.castController;
        TestSupport.advance(3000);
        controller.permitCasting(false);
        assertSame(local, shown());
        near(3000, local);
        TestSupport.advance(2000);
        controller.permitCasting(true);
        assertSame(remote, shown());
        assertEquals(item, itemId(remote));
        near(3000, remote);

        controller.permitCasting(false);
        local.seekTo(12000);
        controller.permitCasting(true);
        assertEquals(item, itemId(remote));
        near(12000, remote);
    }
}
