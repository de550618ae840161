/*
 * Opens VideoDetailsActivity for videos read from the stub server's video feed and checks what the
 * screen shows and which activity each button starts. details fetches category 10 through
 * XmlDownloader, finds the video by id and starts the activity through BrowseTest.start; clickOn
 * then reads the next started intent from the Robolectric shadow. Poster and button checks go
 * through TestSupport.waitFor because that state is filled in after asynchronous work.
 */
package com.welvinia.channelapp;

import static com.welvinia.channelapp.BrowseTest.opened;
import static com.welvinia.channelapp.BrowseTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailsTest {
    private static VideoDetailsActivity details(String id) throws Exception {
        TestSupport.startServer();
        String url = RuntimeEnvironment.getApplication().getString(R.string.baseUrl) + "?cmd=getVideos&CategoryID=10";
        // The feed is fetched and parsed again on every call; an id not in it ends in an
        // AssertionError carrying that id.
        for (Video video : new VideoXmlParser().parse(XmlDownloader.getStream(url))) {
            if (video.getId().equals(id)) {
                Intent intent = VideoDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), video);
                return BrowseTest.start(VideoDetailsActivity.class, intent);
            }
        }
        throw new AssertionError(id);
    }

    private static Intent clickOn(VideoDetailsActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertButtons(VideoDetailsActivity activity, int play, int subscribe) {
        // Waits until the allButtons container is shown before reading its children; the login
        // button is expected to share the subscribe button's visibility.
        TestSupport.waitFor(() -> activity.findViewById(R.id.allButtons).getVisibility() == View.VISIBLE);
        assertEquals(play, activity.findViewById(R.id.playVideoButton).getVisibility());
        assertEquals(subscribe, activity.findViewById(R.id.subscribeButton).getVisibility());
        assertEquals(subscribe, activity.findViewById(R.id.loginButton).getVisibility());
    }

    private static int warning(String id) throws Exception {
        return details(id).findViewById(R.id.videoAspectWarning).getVisibility();
    }

    @Test
    public void detailsShowTheVideoItsTrailerAndPlay() throws Exception {
        VideoDetailsActivity activity = details("101");
        ImageView poster = activity.findViewById(R.id.videoPoster);
        TestSupport.waitFor(() -> poster.getDrawable() != null);
        assertEquals("Pilot", ((TextView) activity.findViewById(R.id.videoTitle)).getText().toString());
        TextView description = activity.findViewById(R.id.videoDescription);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(description.getText().toString().startsWith("A driver takes"));
        // Trailer and full video both open the player, with ids 1011 and 101 and the flags false
        // and true passed to BrowseTest.player.
        assertEquals("1011", player(clickOn(activity, R.id.playTrailerButton), false).getId());
        assertButtons(activity, View.VISIBLE, View.GONE);
        assertEquals("101", player(clickOn(activity, R.id.playVideoButton), true).getId());
    }

    @Test
    public void accessDecidesBetweenPlayAndSubscribeOrLogIn() throws Exception {
        // Video 104 offers Play, while 102 hides it and offers Subscribe and Log in, which lead to
        // WelcomeActivity and LoginActivity.
        assertButtons(details("104"), View.VISIBLE, View.GONE);
        VideoDetailsActivity members = details("102");
        assertButtons(members, View.GONE, View.VISIBLE);
        opened(WelcomeActivity.class, clickOn(members, R.id.subscribeButton));
        opened(LoginActivity.class, clickOn(members, R.id.loginButton));
    }

    @Test
    public void aspectWarningShowsWhenTheVideoDoesNotFitTheScreen() throws Exception {
        assertEquals(View.VISIBLE, warning("104"));
        // On a 640x360 dp screen the warning hides for 101 yet stays for 104, so it depends on
        // each video against the screen size; 104 also warns under the default qualifiers.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        assertEquals(View.GONE, warning("101"));
        assertEquals(View.VISIBLE, warning("104"));
    }
}
