/*
 * Receives player callbacks and drives the owning VideoPlayerActivity by reading and writing its
 * fields directly. The first READY after preparing applies any resume position, closes the
 * progress dialog, evaluates the live playout schedule, starts playback, configures subtitles and,
 * when no preroll is playing, enables casting. On ENDED, a finished preroll leads to preparing the
 * main video, a live-scheduled video is re-evaluated, and anything else releases the player and
 * finishes the activity. Of the other callbacks, only errors are handled.
 */
package com.welvinia.channelapp;

import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

class PlayerEventListener implements Player.EventListener {
    final VideoPlayerActivity owner;
    
    PlayerEventListener(VideoPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // GENERIC
        owner.setKeepScreenOn(playWhenReady);

        if (playbackState == Player.STATE_READY) {
            // mPreparing separates the first READY after preparation from later READY transitions,
            // so the one-time setup below runs once per prepare.
            if (owner.mPreparing) {
                owner.mPreparing = false;

                Log.v("MESSAGE", owner.mResume == Tristate.TRUE ? "Resuming..." : "Playing from beginning...");

                // The resume seek is skipped while the preroll plays, so the saved position is
                // applied to the main video; it applies only when mResume is TRUE.
                if (!owner.isPlayingPreroll())
                    if (owner.mResume == Tristate.TRUE) {
                        owner.mExoPlayer.seekTo(owner.mResumePosition);
                    }
                owner.dismissProgressDialog();

                Log.v("MESSAGE", "Evaluating (state ready, done preparing)");
                owner.evaluateLivePlayoutSchedule();

                // Playback is switched on explicitly after setup, regardless of the earlier
                // playWhenReady value.
                owner.mExoPlayer.setPlayWhenReady(true);

                // SUBTITLE-SPECIFIC
                if (owner.hasSubtitles()) {
                    // The subtitle toggle appears only when subtitles exist, and its current
                    // checked state is applied immediately.
                    owner.mSubtitleToggle.setVisibility(View.VISIBLE);
                    owner.setSubtitlesEnabled(owner.mSubtitleToggle.isChecked());
                } else {
                    owner.mSubtitleToggle.setVisibility(View.GONE);
                    owner.setSubtitlesEnabled(false);
                }

                // CASTING-SPECIFIC
                if (!owner.isPlayingPreroll())
                    owner.castController.permitCasting(true);
            } else if (playWhenReady) {
                // Later READY transitions with playback intended re-evaluate the schedule again.
                Log.v("MESSAGE", "Evaluating (state ready, playing)");
                owner.evaluateLivePlayoutSchedule();
            }
        } else if(playbackState == Player.STATE_ENDED) {
            if (owner.isPlayingPreroll()) {
                // The completion flag is set before the main video is prepared from mVideoDetails.
                owner.mPreRollComplete = true;
                owner.prepareVideo(owner.mVideoDetails);
            } else if (owner.mVideo.getLivePlayoutScheduleId() != 0) {
                // A nonzero schedule id means a live-scheduled video, whose end triggers
                // re-evaluation instead of closing the player.
                Log.v("MESSAGE", "Evaluating (state ended)");
                owner.evaluateLivePlayoutSchedule();
            } else {
                // The player is released and nulled, and the resume position is cleared before the
                // activity finishes.
                owner.mExoPlayer.release();
                owner.mExoPlayer = null;
                owner.clearResumePosition();
                owner.dismissProgressDialog();
                owner.finish();
            }
        }

        // GENERIC
        if (!playWhenReady) {
            // Any pause or stop, in every playback state, stops live playout sync.
            owner.stopLivePlayoutSync();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e("MESSAGE", "Playback exception: " + error.toString());
        // Errors are logged and surfaced through showErrorMessage; no retry is attempted here.
        owner.showErrorMessage();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
}
