/*
 * Plays a Video from the launching intent with ExoPlayer, optionally after a pre-roll clip, and
 * lets a cast controller take part. onCreate restores a saved position and waits for the
 * subscription status. Then startPlayback chooses between a live playout schedule, the pre-roll
 * and the main video, and prepareVideo builds the media source for whichever is chosen. Positions
 * are saved per video id on pause, and a handler re-checks the live schedule when the current item
 * ends.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class VideoPlayerActivity extends Activity {

    /**
     * Pairs a media URL with an optional captions URL; the pre-roll and live items use an empty
     * captions string, so no subtitle track is merged.
     */
    static class VideoDetails {
        private final String mUrl;
        private final String mCaptions;

        VideoDetails(String url, String captions) {
            mUrl = url;
            mCaptions = captions;
        }

        String getUrl() {
            return mUrl;
        }

        String getCaptions() {
            return mCaptions;
        }
    }

    Video mVideo;
    VideoDetails mVideoDetails;
    SimpleExoPlayer mExoPlayer;
    /**
     * Set by prepareVideo whenever a source starts loading.
     */
    boolean mPreparing = false;
    /**
     * False only when the video has a pre-roll still to play; isPlayingPreroll is its negation.
     */
    boolean mPreRollComplete = true;
    /**
     * Whether playback should seek to mResumePosition. It is TRUE when autoplay is on and a saved
     * position exists, or when joining a live item part-way through.
     */
    Tristate mResume = Tristate.UNKNOWN;
    /**
     * Milliseconds into the media; for a live item, the time elapsed since the item's scheduled
     * start.
     */
    long mResumePosition = 0;
    CompoundButton mSubtitleToggle;
    ICastController castController;

    private PlayerView mPlayerView;
    private ProgressDialog mProgressDialog;
    /**
     * Id of the live schedule item now loaded, so re-evaluating while the same item is current
     * does not prepare it again; 0 means none yet.
     */
    private long mLiveItemId = 0;
    private boolean mSubscribed;
    /**
     * Keeps the analytics collector from being created more than once per activity.
     */
    private boolean mCollecting;
    private final Handler mHandler = new Handler();
    /**
     * Held in one field so stopLivePlayoutSync removes exactly the runnable that was posted.
     */
    private final Runnable mLivePlayoutSync = this::evaluateLivePlayoutSchedule;

    static Intent createIntentForVideo(Context context, Video video) {
        return createIntentForVideo(context, video, true);
    }

    /**
     * Passing false for autoplay makes mResume FALSE even when a saved position exists.
     */
    static Intent createIntentForVideo(Context context, Video video, boolean autoplay) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("autoplay", autoplay);
        return intent;
    }

    /**
     * Per-video resume positions in milliseconds, keyed by video id.
     */
    private SharedPreferences getResumePositions() {
        return getSharedPreferences("resume", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);

        mPlayerView = findViewById(R.id.playerView);
        mSubtitleToggle = findViewById(R.id.subtitleToggle);
        mSubtitleToggle.setOnCheckedChangeListener((button, checked) -> setSubtitlesEnabled(checked));

        mVideo = (Video) getIntent().getSerializableExtra("video");
        mVideoDetails = new VideoDetails(mVideo.getUrl(), mVideo.getCaptions());
        // A missing or empty pre-roll counts as already complete.
        mPreRollComplete = Util.isNullOrEmpty(mVideo.getPreRoll());
        mResumePosition = getResumePositions().getLong(mVideo.getId(), 0);
        // For example, autoplay true with a saved 90000 gives TRUE, while a saved 0 gives FALSE
        // whatever autoplay is.
        mResume = getIntent().getBooleanExtra("autoplay", true) && mResumePosition > 0 ? Tristate.TRUE : Tristate.FALSE;

        castController = CastControllerFactory.getCastController(this);
        castController.setUpCasting(this);

        // The player must exist before onPlayerCreated and before the subscription callback, which
        // tests it for null.
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this);
        mExoPlayer.addListener(new PlayerEventListener(this));
        mPlayerView.setPlayer(mExoPlayer);
        castController.onPlayerCreated();
        // Casting stays blocked while the pre-roll plays.
        if (isPlayingPreroll()) {
            castController.permitCasting(false);
        }

        showProgressDialog();
        // A null player here means onDestroy ran before the status arrived, so nothing starts. The
        // subscription flag is stored first because the analytics collector receives it.
        SubscriptionUtil.hasSubscription().then(status -> {
            if (mExoPlayer == null) {
                return null;
            }
            mSubscribed = status == SubscriptionUtil.Status.SUBSCRIBED;
            startPlayback();
            return null;
        });
    }

    /**
     * Builds the collector with the player, the video and the subscription flag. A malformed
     * analytics URL is only logged, and mCollecting is still set, so it is not attempted again.
     */
    private void collectAnalytics() {
        try {
            new GideoAnalyticsCollector(new URL(getString(R.string.analyticsUrl)), mExoPlayer, mVideo, mSubscribed);
        } catch (MalformedURLException e) {
            Log.e("analytics", e.toString());
        }
        mCollecting = true;
    }

    /**
     * A non-zero live schedule id comes first, so a scheduled video never prepares its pre-roll
     * here.
     */
    private void startPlayback() {
        if (mVideo.getLivePlayoutScheduleId() != 0) {
            evaluateLivePlayoutSchedule();
        } else if (isPlayingPreroll()) {
            prepareVideo(new VideoDetails(mVideo.getPreRoll(), ""));
        } else {
            prepareVideo(mVideoDetails);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the main, non-live video saves its position, so pausing during the pre-roll keeps
        // the earlier saved value.
        if (mExoPlayer != null && !isPlayingPreroll() && !isLive()) {
            getResumePositions().edit().putLong(mVideo.getId(), mExoPlayer.getCurrentPosition()).apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending schedule check so it does not run again after the player is
        // released.
        stopLivePlayoutSync();
        dismissProgressDialog();
        castController.detach();
        castController.release();
        if (mExoPlayer != null) {
            mExoPlayer.release();
            // The null player tells the pending subscription and schedule callbacks that the
            // activity is gone.
            mExoPlayer = null;
        }
    }

    void prepareVideo(VideoDetails details) {
        mPreparing = true;
        showProgressDialog();
        // Analytics begin with the first source that is not the pre-roll.
        if (!mCollecting && !isPlayingPreroll()) {
            collectAnalytics();
        }

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));
        Uri uri = Uri.parse(details.getUrl());
        // HLS is chosen only by a .m3u8 suffix; any other URL, including one with a query after
        // .m3u8, is loaded as a progressive file.
        MediaSource source = details.getUrl().endsWith(".m3u8")
                ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                : new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        // Captions are treated as WebVTT and merged as a side-loaded text track with the default
        // selection flag and unset duration.
        if (!Util.isNullOrEmpty(details.getCaptions())) {
            Format format = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, null);
            source = new MergingMediaSource(source, new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(details.getCaptions()), format, C.TIME_UNSET));
        }
        mExoPlayer.prepare(source);
    }

    boolean isPlayingPreroll() {
        return !mPreRollComplete;
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            // Indeterminate dialog; the null check keeps repeated calls from stacking dialogs.
            mProgressDialog = ProgressDialog.show(this, "", "Loading...", true);
        }
    }

    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    void showErrorMessage() {
        dismissProgressDialog();
        // Closing the dialog in any way also finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("Playback Error")
                .setMessage("This video could not be played.")
                .setNeutralButton("OK", null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    /**
     * Fetches the schedule and takes the first item that has started, has not ended and has files.
     * It switches to that item's first file only when the item is new, then re-posts itself for
     * the item's end. If no item is current, nothing is rescheduled.
     */
    void evaluateLivePlayoutSchedule() {
        if (mVideo.getLivePlayoutScheduleId() == 0) {
            return;
        }
        LivePlayoutSchedule.fetchAsync(mVideo.getLivePlayoutScheduleId(), schedule -> {
            if (mExoPlayer == null || schedule == null) {
                return;
            }
            Date now = new Date();
            for (LivePlayoutSchedule.Video item : schedule.getVideos()) {
                // An end time equal to now counts as ended, and a start time equal to now counts
                // as started.
                if (item.getStartTime().after(now) || !item.getEndTime().after(now) || item.getFiles().isEmpty()) {
                    continue;
                }
                if (item.getItemId() != mLiveItemId) {
                    mLiveItemId = item.getItemId();
                    mVideoDetails = new VideoDetails(item.getFiles().get(0), "");
                    mResume = Tristate.TRUE;
                    // For example, joining 3.5 minutes after the item's start gives a resume
                    // position of 210000 ms.
                    mResumePosition = now.getTime() - item.getStartTime().getTime();
                    prepareVideo(mVideoDetails);
                }
                // Removes any earlier timer so only one check is pending.
                stopLivePlayoutSync();
                // The delay is the time left in the item, so the next item is picked up at its
                // start.
                mHandler.postDelayed(mLivePlayoutSync, item.getEndTime().getTime() - now.getTime());
                return;
            }
        });
    }

    void stopLivePlayoutSync() {
        mHandler.removeCallbacks(mLivePlayoutSync);
    }

    boolean hasSubtitles() {
        // No subtitles during the pre-roll, even when the main video has captions.
        return !isPlayingPreroll() && !Util.isNullOrEmpty(mVideoDetails.getCaptions());
    }

    void setSubtitlesEnabled(boolean enabled) {
        // Only hides or shows the subtitle view; the text track itself is left as it is.
        mPlayerView.getSubtitleView().setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    void clearResumePosition() {
        getResumePositions().edit().remove(mVideo.getId()).apply();
        // Clears the stored position and the in-memory one together.
        mResumePosition = 0;
    }

    void setKeepScreenOn(boolean keepScreenOn) {
        mPlayerView.setKeepScreenOn(keepScreenOn);
    }

    VideoDetails getVideoDetails() {
        return mVideoDetails;
    }

    String getMediaTitle() {
        return mVideo.getTitle();
    }

    boolean isLive() {
        // Live is decided by the video id live alone, separately from the schedule id.
        return "live".equals(mVideo.getId());
    }

    Player getPlayer() {
        return mExoPlayer;
    }

    void setPlayerControl(Player player) {
        mPlayerView.setPlayer(player);
    }
}
