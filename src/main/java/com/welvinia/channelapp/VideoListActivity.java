/*
 * Hosts a VideoListFragment in the videoListFrame container, forwarding the label, categoryId and
 * searchQuery from the intent extras and always passing false for focus.
 */
package com.welvinia.channelapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class VideoListActivity extends FragmentActivity {

    String mLabel;
    String mCategoryId;
    String mSearchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list_activity);

        Bundle bundle = getIntent().getExtras();
        mLabel = bundle.getString("label");
        mCategoryId = bundle.getString("categoryId");
        mSearchQuery = bundle.getString("searchQuery");

        VideoListFragment f = (VideoListFragment)getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
        // A new fragment is added only when none is present, so after the activity is recreated
        // the restored fragment is reused instead of being stacked a second time.
        if (f == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.videoListFrame, VideoListFragment.newInstance(mLabel, mCategoryId, mSearchQuery, false));
            ft.disallowAddToBackStack();
            ft.commit();
        }
    }
}
