/*
 * Hosts a SubcategoryListFragment for the category named in the launching intent, and turns search
 * intents delivered to the running activity into a new VideoListActivity that shows search
 * results.
 */
package com.welvinia.channelapp;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class SubcategoryListActivity extends FragmentActivity {
    String mLabel, mCategoryId;

    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.video_list_activity);

        // The launching intent must carry extras; its "label" and "categoryId" are passed on to
        // the fragment.
        Bundle extras = getIntent().getExtras();
        mLabel = extras.getString("label");
        mCategoryId = extras.getString("categoryId");

        // After recreation the fragment manager restores the existing fragment, so this check
        // keeps it from being replaced by a fresh one.
        if (!(getSupportFragmentManager().findFragmentById(R.id.videoListFrame) instanceof SubcategoryListFragment)) {
            FragmentTransaction categoryListTransaction = getSupportFragmentManager().beginTransaction();
            categoryListTransaction.replace(R.id.videoListFrame, SubcategoryListFragment.newInstance(mLabel, mCategoryId, false));
            categoryListTransaction.disallowAddToBackStack();
            categoryListTransaction.commit();
        }
	}

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent searchIntent = new Intent();
            searchIntent.setClass(this, VideoListActivity.class);
            // A query of cats yields the label Search Results - "cats" with category ID "search".
            searchIntent.putExtra("label", "Search Results - \"" + query + "\"");
            searchIntent.putExtra("categoryId", "search");
            searchIntent.putExtra("searchQuery", query);
            startActivity(searchIntent);
        }
    }
}
