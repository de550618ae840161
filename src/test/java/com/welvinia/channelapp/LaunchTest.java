/*
 * Checks where the launcher entry goes. On the first launch it opens IntroActivity; after the
 * intro's browse button has led to the category list, a second launch in the same test must go
 * straight to the category list, so the route depends on state left by the first pass.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static Intent launch() {
        // Builds LaunchActivity and returns the activity it starts, without running that activity.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup().get();
        return shadowOf(launch).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsIntroThenBrowsingGoesStraightToCategories() {
        TestSupport.startServer();
        Intent first = launch();
        assertEquals(IntroActivity.class.getName(), first.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, first).setup().get();
        intro.findViewById(R.id.browseButton).performClick();
        Intent browse = shadowOf(intro).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), browse.getComponent().getClassName());

        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class, browse).setup().get();
        ListView list = categories.findViewById(R.id.categoryList);
        // The category list must actually load, with Featured first, before the second launch is
        // checked.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals("Featured", ((Category) list.getAdapter().getItem(0)).getTitle());

        assertEquals(CategoryListActivity.class.getName(), launch().getComponent().getClassName());
    }
}
