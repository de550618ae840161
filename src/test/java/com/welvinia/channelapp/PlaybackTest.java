/*
 * End-to-end tests of VideoPlayerActivity covering prerolls, captions, saved resume positions,
 * error dialogs, the live stream, the playout schedule and seconds_watched pings. Videos are
 * fetched from the server and parsed the same way as in ParserRulesTest. Playback time moves with
 * TestSupport.advance, and pings are read back from TestSupport.pings(). Every player opened
 * through play() is recorded in mOpen. leaveAll() destroys them, either in the middle of a test,
 * where leaving the screen is what saves a position or sends pending pings, or in tearDown.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final List<ActivityController<VideoPlayerActivity>> mOpen = new ArrayList<>();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Video video(String category, String title) throws Exception {
        // Returns the first video in the category whose title matches; an AssertionError carrying
        // the title means none did.
        TestSupport.startServer();
        String url = app().getString(R.string.baseUrl) + "?cmd=getVideos&CategoryID=" + category;
        for (Video video : new VideoXmlParser().parse(XmlDownloader.getStream(url))) {
            if (video.getTitle().equals(title)) {
                return video;
            }
        }
        throw new AssertionError(title);
    }

    private static Intent categoryIntent(String title) {
        TestSupport.startServer();
        // Clicks the category row with the given title, passing the position as the id, and
        // returns the intent it started. This gives the player exactly the intent the category
        // list builds.
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView list = categories.findViewById(R.id.categoryList);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        int i = 0;
        while (!((Category) list.getAdapter().getItem(i)).getTitle().equals(title)) {
            i++;
        }
        list.performItemClick(null, i, i);
        return shadowOf(categories).getNextStartedActivity();
    }

    private static LivePlayoutSchedule schedule() throws Exception {
        // The current schedule is fetched with id 1 and the current time, URL-encoded, so the test
        // knows which item should be on air.
        String url = app().getString(R.string.baseUrl) + "?cmd=getVideos&ScheduleID=1&Now="
                + URLEncoder.encode(Util.formatMysqlDate(new Date()), "utf-8");
        return LivePlayoutSchedule.parse(XmlUtil.parseXml(XmlDownloader.getStream(url)));
    }

    private static List<Long> pingedSeconds(String videoId) {
        List<Long> seconds = new ArrayList<>();
        // An empty task is queued on the serial AsyncTask executor, which runs tasks one at a time
        // in order, and the test waits for it. Any task queued there earlier has therefore run
        // before the pings are read.
        FutureTask<Void> sent = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(sent);
        try {
            sent.get();
            for (String ping : TestSupport.pings()) {
                JSONObject json = new JSONObject(ping);
                // Only seconds_watched pings for this video are kept, in the order they were
                // recorded.
                if (videoId.equals(json.optString("video_id")) && "seconds_watched".equals(json.optString("type"))) {
                    seconds.add(json.getLong("value"));
                }
            }
        } catch (JSONException | ExecutionException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return seconds;
    }

    private VideoPlayerActivity play(Intent intent) {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent);
        // Recorded before setup(), so the controller is still torn down if setup throws.
        mOpen.add(controller);
        return controller.setup().get();
    }

    private void leaveAll() {
        for (ActivityController<VideoPlayerActivity> controller : mOpen) {
            controller.pause().stop().destroy();
        }
        mOpen.clear();
    }

    @After
    public void tearDown() {
        leaveAll();
    }

    private static VideoPlayerActivity ready(VideoPlayerActivity activity) {
        // Waits both for the activity's preparation flag to clear and for the player to reach
        // STATE_READY.
        TestSupport.waitFor(() -> !activity.mPreparing && activity.getPlayer().getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    private static long position(VideoPlayerActivity activity) {
        return activity.getPlayer().getCurrentPosition();
    }

    private static int castButton(VideoPlayerActivity activity) {
        return activity.findViewById(R.id.player_cast_button).getVisibility();
    }

    @Test
    public void pilotPlaysPrerollWithoutCastingThenMainThenFinishesAndClearsResume() throws Exception {
        Video pilot = video("10", "Pilot");
        // Pings may already be recorded before this test, so only those after this count are
        // compared.
        int before = pingedSeconds("101").size();
        VideoPlayerActivity activity = ready(play(VideoPlayerActivity.createIntentForVideo(app(), pilot)));
        assertTrue(activity.isPlayingPreroll());
        assertEquals(View.GONE, castButton(activity));

        // After 5000 ms the preroll gives way to the main item, and the cast button appears.
        TestSupport.advance(5000);
        ready(activity);
        assertFalse(activity.isPlayingPreroll());
        assertEquals(View.VISIBLE, castButton(activity));
        TestSupport.advance(10000);
        // Pausing and resuming after 10 s of the main item. The activity must still be open after
        // 19 s more and must finish 1 s later.
        mOpen.get(0).pause().resume();
        TestSupport.advance(19000);
        assertFalse(activity.isFinishing());
        TestSupport.advance(1000);
        assertTrue(activity.isFinishing());
        List<Long> seconds = pingedSeconds("101");
        // The three pings recorded for this playback, in order.
        assertEquals(Arrays.asList(10L, 10L, 6L), seconds.subList(before, seconds.size()));
        leaveAll();

        // Reaching the end clears the saved position, so reopening the same video does not resume.
        assertEquals(Tristate.FALSE, play(VideoPlayerActivity.createIntentForVideo(app(), pilot)).mResume);
    }

    @Test
    public void subtitleToggleShowsAndHidesCaptionsOnlyForVideosWithCaptions() throws Exception {
        VideoPlayerActivity activity = ready(play(VideoPlayerActivity.createIntentForVideo(app(), video("10", "Pilot"))));
        // The toggle is hidden during the preroll.
        assertEquals(View.GONE, activity.mSubtitleToggle.getVisibility());
        TestSupport.advance(5000);
        ready(activity);
        View subtitles = ((PlayerView) activity.findViewById(R.id.playerView)).getSubtitleView();
        assertEquals(View.VISIBLE, activity.mSubtitleToggle.getVisibility());
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        // Each click switches the subtitle view between VISIBLE and GONE. Old Film has no
        // captions, so its toggle stays hidden.
        activity.mSubtitleToggle.performClick();
        assertEquals(View.GONE, subtitles.getVisibility());
        activity.mSubtitleToggle.performClick();
        assertEquals(View.VISIBLE, subtitles.getVisibility());

        activity = ready(play(VideoPlayerActivity.createIntentForVideo(app(), video("10", "Old Film"))));
        assertEquals(View.GONE, activity.mSubtitleToggle.getVisibility());
    }

    @Test
    public void leavingSavesPositionThatAutoplayResumesAndLaterReadyKeeps() throws Exception {
        Video film = video("10", "Old Film");
        ready(play(VideoPlayerActivity.createIntentForVideo(app(), film)));
        TestSupport.advance(8000);
        // Leaving after 8000 ms saves the position, and the next open resumes within 500 ms of it.
        leaveAll();

        VideoPlayerActivity activity = play(VideoPlayerActivity.createIntentForVideo(app(), film));
        assertEquals(Tristate.TRUE, activity.mResume);
        assertEquals(8000, position(ready(activity)), 500);
        TestSupport.advance(2000);
        long at = position(activity);
        activity.getPlayer().setPlayWhenReady(false);
        // Toggling playWhenReady must not seek back to the saved position.
        activity.getPlayer().setPlayWhenReady(true);
        assertEquals(at, position(activity));

        // The intent built with false asks for no resume, so playback starts near 0.
        activity = play(VideoPlayerActivity.createIntentForVideo(app(), film, false));
        assertEquals(Tristate.FALSE, activity.mResume);
        assertEquals(0, position(ready(activity)), 500);
    }

    @Test
    public void unreadableVideoShowsErrorDialogAndOkCloses() throws Exception {
        VideoPlayerActivity activity = play(VideoPlayerActivity.createIntentForVideo(app(), video("10", "Broken Reel")));
        // The loading dialog comes first. The wait ends once the latest dialog is something else,
        // which must be a showing error dialog whose neutral button finishes the activity.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveStreamCategoryPlaysPrerollThenStreamThatNeverEndsOrResumes() throws Exception {
        int before = pingedSeconds("live").size();
        VideoPlayerActivity activity = ready(play(categoryIntent("Live Stream")));
        assertTrue(activity.isPlayingPreroll());
        TestSupport.advance(5000);
        ready(activity);
        // After the preroll the live URL plays, and 600 s later it is still READY and not
        // finishing.
        assertEquals("http://127.0.0.1:8089/media/live.m3u8", activity.getVideoDetails().getUrl());
        TestSupport.advance(600000);
        assertEquals(Player.STATE_READY, activity.getPlayer().getPlaybackState());
        assertFalse(activity.isFinishing());
        Video live = activity.mVideo;
        leaveAll();
        // Leaving and then advancing 60 s more must not add pings. Exactly 59 pings of 10 are
        // expected.
        TestSupport.advance(60000);
        List<Long> seconds = pingedSeconds("live");
        assertEquals(Collections.nCopies(59, 10L), seconds.subList(before, seconds.size()));

        // A live stream never records a resume position.
        assertEquals(Tristate.FALSE, play(VideoPlayerActivity.createIntentForVideo(app(), live)).mResume);
    }

    @Test
    public void playoutSchedulePlaysOnAirItemAtItsOffsetThenTheNextItem() throws Exception {
        Intent intent = categoryIntent("On Air");
        List<LivePlayoutSchedule.Video> items;
        long before;
        // The schedule runs on wall-clock time, so the loop sleeps for real until the on-air item
        // has played at least 500 ms and has at least 2500 ms left. The player's start offset can
        // then be checked against the elapsed time before and after opening, with 100 ms of slack,
        // without the item changing during the check.
        do {
            Thread.sleep(100);
            items = schedule().getVideos();
            before = System.currentTimeMillis() - items.get(0).getStartTime().getTime();
        } while (before < 500 || items.get(0).getDuration() * 1000 - before < 2500);
        VideoPlayerActivity activity = ready(play(intent));
        long after = System.currentTimeMillis() - items.get(0).getStartTime().getTime();
        long offset = position(activity);
        assertEquals(items.get(0).getFiles().get(0), activity.getVideoDetails().getUrl());
        assertTrue(before + " <= " + offset + " <= " + after, before <= offset && offset <= after + 100);

        String next = items.get(1).getFiles().get(0);
        long left = items.get(0).getDuration() * 1000 - offset;
        // Real time and player time are stepped together in 100 ms steps until the next item's
        // file plays. The loop is bounded by the remaining time plus 500 ms.
        for (long t = 0; t < left + 500 && !next.equals(activity.getVideoDetails().getUrl()); t += 100) {
            Thread.sleep(100);
            TestSupport.advance(100);
        }
        assertEquals(next, ready(activity).getVideoDetails().getUrl());
        // The next item keeps playing without finishing the activity.
        TestSupport.advance(7000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void watchingOverTenSecondsSendsSecondsWatchedPing() throws Exception {
        int before = pingedSeconds("191").size();
        ready(play(VideoPlayerActivity.createIntentForVideo(app(), video("19", "Night Drive"))));
        // 12 s of playback must produce a first ping of 10.
        TestSupport.advance(12000);
        TestSupport.waitFor(() -> pingedSeconds("191").size() > before);
        assertEquals(10L, (long) pingedSeconds("191").get(before));
    }

    @Test
    public void seekRestartsWatchTrackingAndPauseSendsTheRest() throws Exception {
        int before = pingedSeconds("192").size();
        VideoPlayerActivity activity = ready(play(VideoPlayerActivity.createIntentForVideo(app(), video("19", "Harbour Lights"))));
        TestSupport.advance(8000);
        // The seek after 8 s closes the first span, which is reported as 6. Pausing 8 s later
        // sends the second span, expected to be 8 within 1.
        activity.getPlayer().seekTo(20000);
        TestSupport.advance(8000);
        activity.getPlayer().setPlayWhenReady(false);
        TestSupport.waitFor(() -> pingedSeconds("192").size() >= before + 2);
        List<Long> seconds = pingedSeconds("192");
        assertEquals(6, (long) seconds.get(before));
        assertEquals(8, seconds.get(before + 1), 1);
    }
}
