/*
 * Robolectric tests of the browsing screens. Each test builds the category, subcategory or video
 * list activity, waits for its adapter, then checks what an item click leads to: the next started
 * intent, the checked row, or the fragment placed in the video list frame. The static helpers here
 * are also used by other test classes through static imports, so changing their signatures affects
 * those classes too. The SearchManager shadow records which component asked for search, so a
 * search click that starts no activity can still be checked.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTest.RecordingSearchManager.class)
public class BrowseTest {
    /**
     * Prefix of every URL the assertions expect to read back from catalogue items and player
     * intents.
     */
    static final String HOST = "http://127.0.0.1:8089/";

    @Implements(SearchManager.class)
    public static class RecordingSearchManager extends ShadowSearchManager {
        /**
         * Static, so its value survives between tests; a test that checks it must reset it to null
         * first, as the first test does.
         */
        static ComponentName sStartedFor;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName activity, Bundle data, boolean global) {
            sStartedFor = activity;
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The server is started before the activity is built, so the load triggered during setup()
        // has something to reach.
        TestSupport.startServer();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent list(String label, String categoryId) {
        // The extras a list screen reads. searchQuery is empty here; the search test instead gets
        // an intent carrying the typed query.
        return new Intent().putExtra("label", label).putExtra("categoryId", categoryId).putExtra("searchQuery", "");
    }

    static ListView loaded(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // The adapter is only set once the list's data has been loaded, so reading items before
        // this point would find a null adapter.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Videos map to their titles; other items, such as categories and subcategories, fall
            // back to toString, so the expected title lists depend on what that returns.
            titles.add(item instanceof Video ? ((Video) item).getTitle() : item.toString());
        }
        return titles;
    }

    static Intent click(ListView list, int position) {
        // The click passes a null view and id 0. idle() lets the click's work run, and the next
        // started activity is then taken off the application's queue, so each click sees only what
        // it started. A null result means nothing was started, as with a search click or a
        // fragment swap.
        list.performItemClick(null, position, 0);
        TestSupport.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent opened(Class<?> type, Intent intent) {
        // Returns the same intent so its extras can be read inline. A null intent fails here with
        // a NullPointerException rather than an assertion message.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Video player(Intent intent, boolean autoplay) {
        // The default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing "autoplay" extra fails the check instead of passing by default.
        assertEquals(autoplay, opened(VideoPlayerActivity.class, intent).getBooleanExtra("autoplay", !autoplay));
        return (Video) intent.getSerializableExtra("video");
    }

    static void assertList(Intent intent, String label, String categoryId) {
        assertEquals(label, intent.getStringExtra("label"));
        assertEquals(categoryId, intent.getStringExtra("categoryId"));
    }

    static Fragment pane(FragmentActivity activity) {
        // Whatever fragment currently sits in the video list frame; null until something has been
        // placed there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void categoriesComeFromCatalogueAndClicksRouteByKind() {
        // Cleared so that the assertion after the search click can only pass because of this
        // test's click.
        RecordingSearchManager.sStartedFor = null;
        CategoryListActivity activity = start(CategoryListActivity.class, null);
        ListView list = loaded(activity, R.id.categoryList);
        assertNull(ShadowToast.getLatestToast());
        // These positions are used by the clicks below: 1 Live Stream, 2 Web Link, 3 Shop, 4 On
        // Air, 5 Search..., 6 About Us, 7 Series, 8 Movies.
        assertEquals(Arrays.asList("Featured", "Live Stream", "Web Link", "Shop", "On Air", "Search...", "About Us",
                "Series", "Movies"), titles(list));
        // Row 0 must show both its icon and its subtitle text, while row 1 must set both views to
        // GONE rather than leave them empty but visible.
        View featured = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, visibility(featured, R.id.categoryIconView));
        assertEquals("New this week", ((TextView) featured.findViewById(R.id.categoryListItemSubtitle)).getText().toString());
        assertEquals(View.VISIBLE, visibility(featured, R.id.categoryListItemSubtitle));
        View live = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, visibility(live, R.id.categoryIconView));
        assertEquals(View.GONE, visibility(live, R.id.categoryListItemSubtitle));

        // Live Stream opens the player without autoplay, with the stream URL and a preroll; On Air
        // also opens the player without autoplay, carrying playout schedule id 1.
        Video stream = player(click(list, 1), false);
        assertEquals(HOST + "media/live.m3u8", stream.getUrl());
        assertEquals(HOST + "media/preroll.m3u8", stream.getPreRoll());
        assertEquals(1, player(click(list, 4), false).getLivePlayoutScheduleId());
        assertEquals(HOST + "web.html", opened(WebLinkActivity.class, click(list, 2)).getStringExtra("url"));
        assertEquals(HOST + "shop.html", opened(WebLinkActivity.class, click(list, 3)).getStringExtra("url"));
        // The search row starts no activity; instead startSearch is called with this activity's
        // component.
        assertNull(click(list, 5));
        assertEquals(activity.getComponentName(), RecordingSearchManager.sStartedFor);
        Intent about = opened(AboutActivity.class, click(list, 6));
        assertEquals("About Us", about.getStringExtra("label"));
        assertTrue(about.getStringExtra("description").startsWith("We are"));
        // A category with subcategories opens the subcategory list, while Movies goes straight to
        // the video list. Both carry the label and the category id.
        assertList(opened(SubcategoryListActivity.class, click(list, 7)), "Series", "17");
        assertList(opened(VideoListActivity.class, click(list, 8)), "Movies", "19");

        // A locale-change broadcast must make the list finish; idle() lets the receiver run before
        // the check.
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchClickKeepsThePriorSelectionChecked() {
        ListView list = loaded(start(CategoryListActivity.class, null), R.id.categoryList);
        click(list, 5);
        // A search click on its own leaves no row checked.
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        click(list, 8);
        click(list, 5);
        // Once Movies is checked, a later search click must leave that check in place.
        assertEquals(8, list.getCheckedItemPosition());
    }

    @Test
    public void televisionDropsTheSearchCategory() {
        // In television UI mode the Search... row is removed, so the nine catalogue rows become
        // eight.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        List<String> titles = titles(loaded(start(CategoryListActivity.class, null), R.id.categoryList));
        assertFalse(titles.contains("Search..."));
        assertEquals(8, titles.size());
    }

    @Test
    public void subcategoriesListWithImagesAndOpenTheirVideos() {
        SubcategoryListActivity activity = start(SubcategoryListActivity.class, list("Series", "17"));
        ListView list = loaded(activity, R.id.videoList);
        assertEquals(Arrays.asList("Season One", "Season Two"), titles(list));
        ImageView image = list.getAdapter().getView(0, null, list).findViewById(R.id.subcategoryListItemImage);
        // The subcategory image loads asynchronously, so the test waits for a drawable to appear.
        TestSupport.waitFor(() -> image.getDrawable() != null);
        // Clicking a season starts no activity; instead a VideoListFragment for category 171
        // replaces the pane, and the single back stack entry lets back return to the seasons.
        assertNull(click(list, 0));
        assertEquals("171", pane(activity).getArguments().getString("categoryId"));
        assertTrue(pane(activity) instanceof VideoListFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void videoListDropsHiddenVideosAndOpensDetails() {
        ListView list = loaded(start(VideoListActivity.class, list("Featured", "10")), R.id.videoList);
        // Hidden videos are left out of this list. Pilot shows a duration and Members Only does
        // not, and clicking the second row opens details for video 102.
        assertEquals(Arrays.asList("Pilot", "Members Only", "Old Film", "Broken Reel"), titles(list));
        assertEquals(View.VISIBLE, visibility(list.getAdapter().getView(0, null, list), R.id.videoListItemDuration));
        assertEquals(View.GONE, visibility(list.getAdapter().getView(1, null, list), R.id.videoListItemDuration));
        Intent details = opened(VideoDetailsActivity.class, click(list, 1));
        assertEquals("102", ((Video) details.getSerializableExtra("video")).getId());
    }

    @Test
    public void searchFromEitherListShowsMatchingVideos() {
        // The controllers below are built directly rather than through start(), so the server has
        // to be started here.
        TestSupport.startServer();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "night");
        Intent result = null;
        // The same ACTION_SEARCH intent is delivered through newIntent to both list screens. Each
        // must forward it to VideoListActivity with a quoted results label, the "search" category
        // id and the query. The last forwarded intent is then started to check which videos match.
        for (ActivityController<?> controller : Arrays.asList(Robolectric.buildActivity(CategoryListActivity.class),
                Robolectric.buildActivity(SubcategoryListActivity.class, list("Series", "17")))) {
            controller.setup().newIntent(search);
            result = opened(VideoListActivity.class, shadowOf(controller.get()).getNextStartedActivity());
            assertList(result, "Search Results - \"night\"", "search");
            assertEquals("night", result.getStringExtra("searchQuery"));
        }
        ListView list = loaded(start(VideoListActivity.class, result), R.id.videoList);
        assertEquals(Arrays.asList("Night Drive"), titles(list));
    }
}
