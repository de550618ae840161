/*
 * With the "large" qualifier, the category screen shows the list and a detail pane side by side.
 * Clicks then swap the fragment in the pane instead of starting activities, which is why click()
 * returns null here.
 */
package com.welvinia.channelapp;

import static com.welvinia.channelapp.BrowseTest.click;
import static com.welvinia.channelapp.BrowseTest.loaded;
import static com.welvinia.channelapp.BrowseTest.pane;
import static com.welvinia.channelapp.BrowseTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class DualPaneTest {
    @Test
    public void firstPlainCategoryFillsTheRightPaneAndClicksReplaceIt() {
        CategoryListActivity activity = start(CategoryListActivity.class, null);
        ListView list = loaded(activity, R.id.categoryList);
        // No click is needed: the pane fills by itself with the video list for the first plain
        // category, id 10, and that row is checked.
        TestSupport.waitFor(() -> pane(activity) != null);
        assertTrue(pane(activity) instanceof VideoListFragment);
        assertEquals("10", pane(activity).getArguments().getString("categoryId"));
        assertEquals(0, list.getCheckedItemPosition());

        // Series puts a SubcategoryListFragment in the pane, and About Us puts an AboutFragment
        // there showing the label.
        assertNull(click(list, 7));
        assertTrue(pane(activity) instanceof SubcategoryListFragment);
        assertNull(click(list, 6));
        assertTrue(pane(activity) instanceof AboutFragment);
        TextView label = pane(activity).getView().findViewById(R.id.aboutLabel);
        assertEquals("About Us", label.getText().toString());
    }

    @Test
    public void categoryClickClearsWhatSubcategoriesStackedInThePane() {
        CategoryListActivity activity = start(CategoryListActivity.class, null);
        ListView list = loaded(activity, R.id.categoryList);
        click(list, 7);
        // The seasons are found through the videoList id in the activity's view, which means the
        // list inside the pane.
        ListView seasons = loaded(activity, R.id.videoList);
        // Opening a season in the pane adds one back stack entry.
        click(seasons, 0);
        assertEquals("171", pane(activity).getArguments().getString("categoryId"));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // A category click replaces the pane and must empty the back stack, so back cannot return
        // to the old seasons.
        click(list, 8);
        assertEquals("19", pane(activity).getArguments().getString("categoryId"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
