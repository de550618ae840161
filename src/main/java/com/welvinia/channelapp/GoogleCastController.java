/*
 * Moves playback between the activity's local player and a CastPlayer, depending on whether a cast
 * session is available and casting is permitted. setUpCasting must run first: it gets the shared
 * CastContext, adds the cast button and message overlay to the activity, registers for session
 * events and creates the CastPlayer. Availability callbacks and onPlayerCreated set
 * wantsToBeCasting, and syncCastingState turns that flag into a target player. transferPlayerState
 * then copies position and play state from the old player, loads a queue item when switching to
 * cast, and gives the new player to the activity. Session events only refresh the overlay text,
 * and release returns every field to its starting state.
 */
package com.welvinia.channelapp;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleCastController implements ICastController, SessionAvailabilityListener, SessionManagerListener<CastSession> {

    private VideoPlayerActivity activity;
    private CastContext castContext;
    private CastPlayer castPlayer;
    /**
     * The player currently wired to the activity's controls: castPlayer, the activity's local
     * player, or null before the first transfer and after detach.
     */
    private Player player;
    private boolean castingPermitted;
    private boolean wantsToBeCasting;


    /**
     * reset sets the defaults, so casting starts out permitted and not wanted.
     */
    public GoogleCastController() {
        reset();
    }

    @Override
    public void setUpCasting(VideoPlayerActivity activity) {
        //Catch accidental double calls
        if (this.activity != null) {
            // Blocks a second setup while attached, which would add duplicate views. detach clears
            // activity, so setup can run again for a new activity.
            return;
        }

        this.activity = activity;

        // Stays true when a CastContext is kept from an earlier attach, so the session listener is
        // registered only once per context. reset removes the listener and nulls the context, so
        // setup after release registers it again.
        boolean castContextExists = true;
        try{
            if(castContext == null){
                this.castContext = CastContext.getSharedInstance(activity.getApplicationContext());
                castContextExists = false;
            }
        } catch(Exception ex) {
            // castPlayer stays null here, so later syncCastingState and onPlayerCreated calls
            // return without doing anything.
            Log.w("CAST", "Cast not supported on this platform: "+ex.toString());
            //The shared cast context is not supported on this device
            return;
        }

        LinearLayout additionalControls = activity.findViewById(R.id.additionalControls);
        View castButton = activity.getLayoutInflater().inflate(R.layout.cast_button, additionalControls, false);
        additionalControls.addView(castButton);

        FrameLayout overlay = activity.findViewById(R.id.exo_overlay);
        View castOverlay = activity.getLayoutInflater().inflate(R.layout.cast_message, overlay, false);
        overlay.addView(castOverlay);

        // Applies the stored permission to the button that was just added. On the first setup
        // castPlayer is still null, so only the visibility changes.
        permitCasting(castingPermitted);

        if(!castContextExists){
            castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
        }

        // Sets the overlay text from any session that already exists, rather than waiting for a
        // session callback.
        castSessionChanged(castContext.getSessionManager().getCurrentCastSession());
        CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), activity.findViewById(R.id.player_cast_button));

        // The CastPlayer survives detach and is reused; only release clears it.
        if (castPlayer == null) {
            castPlayer = new CastPlayer(castContext);
            castPlayer.setSessionAvailabilityListener(this);
        }
    }

    private void reset() {
        this.castingPermitted = true;
        this.wantsToBeCasting = false;
        this.castPlayer = null;
        player = null;
        if (castContext != null) {
            // The listener is removed before castContext is nulled, because the context is needed
            // to reach its session manager.
            castContext.getSessionManager().removeSessionManagerListener(this, CastSession.class);
        }
        castContext = null;
    }

    @Override
    public void release(){
        if(castPlayer != null){
            // Clears the availability listener first, so this controller gets no further callbacks
            // from a player that is being released.
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.release();
        }

        detach();

        reset();

    }

    @Override
    public void detach() {
        activity = null;
        // castContext and castPlayer are kept. Clearing player means the next transfer has no old
        // player to copy state from.
        player = null;
    }

    @Override
    public boolean canCast() {
        // True only while attached and when the castAppId resource is non-empty.
        return this.activity != null && this.activity.getString(R.string.castAppId).length() != 0;
    }

    /**
     * Syncs the casting state with the cast player's current session availability.
     */
    @Override
    public void onPlayerCreated() {
        if(castPlayer == null){
            //Casting hasn't been set up
            return;
        }
        // Chooses the cast player when a session is already available, otherwise the local player.
        setWantsToBeCasting(castPlayer.isCastSessionAvailable());
    }

    private void setWantsToBeCasting(boolean wantsToBeCasting) {
        this.wantsToBeCasting = wantsToBeCasting;

        syncCastingState();
    }

    private void syncCastingState() {
        if (activity == null || castPlayer == null) {
            return;
        }

        // Both flags must hold to cast. For example, wantsToBeCasting true with castingPermitted
        // false selects activity.getPlayer(), so withdrawing permission brings playback back to
        // the device.
        Player sourcePlayer =
                wantsToBeCasting && castingPermitted
                        ? castPlayer
                        : activity.getPlayer();

         transferPlayerState(sourcePlayer);
    }

    @Override
    public boolean wantsToBeCasting() {
        return wantsToBeCasting;
    }

    @Override
    public void permitCasting(boolean canCast) {
        castingPermitted = canCast;
        if(activity != null) {
            View castButton = activity.findViewById(R.id.player_cast_button);
            if(castButton != null) {
                castButton.setVisibility(canCast ? View.VISIBLE : View.GONE);
                // Re-evaluates the target player at once, because castingPermitted feeds the
                // choice made in syncCastingState.
                syncCastingState();
            }

        }
    }

    @Override
    public boolean isCasting() {
        return player != null && player == castPlayer;
    }

    private String getCurrentCastItemUrl() {
        Timeline.Period period = new Timeline.Period();
        // The period id is read as the Integer queue item id. A missing period, a missing item or
        // a non-Integer id gives null, and the caller then treats the item as different and loads
        // it again.
        int periodIndex = castPlayer.getCurrentPeriodIndex();
        if (periodIndex != C.INDEX_UNSET && periodIndex < castPlayer.getCurrentTimeline().getPeriodCount()) {
            castPlayer.getCurrentTimeline().getPeriod(periodIndex, period);
            MediaQueueItem qi;
            try {
                qi = castPlayer.getItem((Integer) period.id);
                if (qi == null) {
                    return null;
                }
            } catch (ClassCastException ex) {
                return null;
            }
            JSONObject json = qi.getMedia().getCustomData();
            if (json != null) {
                // Reads back the stream URL that transferPlayerState stored in the item's custom
                // data when it loaded it.
                return json.optString("smUrl", null);
            }
        }

        return null;
    }

    private void transferPlayerState(Player target) {
        // Does nothing when the target is already active, or when it is null, as when the activity
        // has no local player yet.
        if (player == target || target == null) {
            return;
        }

        long position = C.TIME_UNSET;
        int windowIndex = C.INDEX_UNSET;
        boolean playWhenReady = false;

        if (player != null) {
            //Track the state of the old Player (One that won't do anything after this). Also stop playing on it.
            if (player.getPlaybackState() != Player.STATE_ENDED) {
                // State is captured only if the old player has not ended. An ended player leaves
                // windowIndex unset, so the new player is not repositioned.
                position = player.getCurrentPosition();
                windowIndex = player.getCurrentWindowIndex();
                playWhenReady = player.getPlayWhenReady();
            }
            // The old player is always paused, so two players never play at the same time.
            player.setPlayWhenReady(false);
        }

        player = target;

        //Only restore the state if the old player had a valid position
        if (windowIndex != C.INDEX_UNSET) {
            // windowIndex and position are set together, so position is a real value inside this
            // block.
            if (player == castPlayer) {
                //We're starting to Cast. Set up the new media queue item. Maybe seek to target.
                VideoPlayerActivity.VideoDetails details = activity.getVideoDetails();

                //If it already is the cast item, don't set again.
                if (details.getUrl().equals(getCurrentCastItemUrl())) {
                    // Seeks only to positions of 10000 ms or more. At 4000 ms, for example, the
                    // receiver keeps its own position.
                    if (position != C.TIME_UNSET && position >= 10000) {
                        target.seekTo(position);
                    }
                } else {
                    MediaMetadata meta = new MediaMetadata();
                    meta.putString(MediaMetadata.KEY_TITLE, activity.getMediaTitle());

                    //Store the stream url so the current cast item can be identified later
                    JSONObject customData = new JSONObject();
                    try {
                        customData.put("smUrl", details.getUrl());
                    } catch (JSONException e) {
                        Log.e("GoogleCastController", "JSON exception: " + e.toString());
                    }

                    MediaInfo info = new MediaInfo.Builder(details.getUrl())
                            .setStreamType(activity.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                            .setContentType(Util.getContentTypeByUrl(details.getUrl()))
                            .setMetadata(meta)
                            .setCustomData(customData)
                            .build();

                    MediaQueueItem item = new MediaQueueItem.Builder(info).build();
                    // Replaces the receiver's queue with the current stream and starts it at the
                    // local position.
                    castPlayer.loadItem(item, position);
                }

            } else {
                // Seeks within the current window; windowIndex is only used to decide whether to
                // restore state.
                target.seekTo(position);
                target.setPlayWhenReady(playWhenReady);
            }
        }

        View castOverlay = activity.findViewById(R.id.cast_message_overlay);
        // The overlay hides the video area while playback runs on the cast device.
        castOverlay.setVisibility(isCasting() ? View.VISIBLE : View.GONE);

        // The activity's controls follow whichever player is now active.
        activity.setPlayerControl(player);
    }

    // Cast Player control
    @Override
    public void onCastSessionAvailable() {
        setWantsToBeCasting(true);
    }

    @Override
    public void onCastSessionUnavailable() {
        setWantsToBeCasting(false);
    }

    // Session Manager callback support
    private void castSessionChanged(CastSession castSession) {
        // The message view exists only after setUpCasting has inflated it into an attached
        // activity.
        if (this.activity == null) {
            return;
        }

        CastDevice device = castSession == null ? null : castSession.getCastDevice();
        String displayName = device == null ? null : device.getFriendlyName();
        TextView castMessageView = this.activity.findViewById(R.id.castMessageView);
        // Uses the device's friendly name when there is one; otherwise shows the fallback message.
        castMessageView.setText(displayName != null ? this.activity.getString(R.string.castingMessage, displayName) : this.activity.getString(R.string.castingMessageNull));
    }

    @Override
    public void onSessionStarting(CastSession castSession) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionStarted(CastSession castSession, String s) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {
        castSessionChanged(null);
    }

    @Override
    public void onSessionEnding(CastSession castSession) {

    }

    @Override
    public void onSessionEnded(CastSession castSession, int i) {
        castSessionChanged(null);
    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean b) {
        castSessionChanged(castSession);
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {
        castSessionChanged(null);
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int i) {
        // A suspended session is shown the same way as having no session.
        castSessionChanged(null);
    }
}
