/*
 * Main screen that lists categories and routes a picked category to a player, a web link, search,
 * an about page, a subcategory list or a video list. When the layout shows the videoListFrame
 * pane, the destination is swapped into that pane as a fragment; otherwise a separate activity is
 * started with the same data as intent extras. Search queries arrive through onNewIntent and reuse
 * the video list path. A locale change ends the activity.
 */
package com.welvinia.channelapp;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class CategoryListActivity extends FragmentActivity implements CategoryListFragment.OnCategorySelectedListener {

    /**
     * True when the layout includes a visible videoListFrame, which is the two-pane form; it
     * decides between swapping a fragment and starting a new activity.
     */
    boolean mDualPane = false;
    private BroadcastReceiver mLocaleChangeReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_list_activity);

        LaunchActivity.setLaunched(CategoryListActivity.this);

		View videoListFrame = findViewById(R.id.videoListFrame);
        if (videoListFrame != null
                && videoListFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }

        // Only shows a warning; nothing here stops the rest of startup.
        if (!Connectivity.isConnected(getApplicationContext())) {
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText("Internet connection not found.");
            toast.show();
        }
        
        // Ends the activity when the device locale changes, so its texts are not left in the old
        // language.
        mLocaleChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("locale", "locale changed, terminating");
                finish();
            }
        };
        registerReceiver(mLocaleChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it, the receiver would outlive the
		// activity.
		unregisterReceiver(mLocaleChangeReceiver);
	}
	    
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String action = intent.getAction();

		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// For the query news, the label reads Search Results - "news", and the literal
			// "search" is passed as the category id.
			String label = "Search Results - \"" + query + "\"";
			updateVideoList(label, "search", query);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

    private void replaceVideoList(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Clears the whole back stack first and does not add this swap to it, so Back leaves the
        // activity instead of stepping through earlier selections.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.videoListFrame, fragment).disallowAddToBackStack().commit();
    }
    
	// Resource-configured links override the category's own web URL.
	private String getCategoryWebUrl(Category category) {
		String[] keys = getResources().getStringArray(R.array.category_link_title_keys);
		String[] values = getResources().getStringArray(R.array.category_link_title_values);
		// Keys and values are parallel arrays matched by index: a title equal to keys[2] yields
		// values[2], and the first match wins.
		for (int i=0; i<keys.length; i++) {
			if (keys[i].equals(category.getTitle())) {
				return values[i];
			}
		}
		return category.getWebUrl();
	}
	 
	/**
	 * Checks the cases in a fixed order and acts on the first match: HLS URL, web URL, nonzero
	 * schedule id, search, about, subcategories, and otherwise a plain video list. A category with
	 * both an HLS URL and a web URL therefore plays the stream.
	 */
	@Override
	public void onCategorySelected(Category category) {
		
		String hlsUrl = category.getHLSUrl();
		String webUrl = getCategoryWebUrl(category);
		
		if (!hlsUrl.equals("")) {
			
			String hlsPreRoll = category.getHLSPreRoll();
			
			Intent intent = VideoPlayerActivity.createIntentForVideo(
					getApplicationContext(), 
					new Video.Builder()
						.id("live")
						.title(category.getTitle())
						.url(hlsUrl)
						.preRoll(hlsPreRoll)
						.create(),
					false);			

			startActivity(intent); 
			
		} else if (!webUrl.equals("")) {
			
			WebLinkActivity.goToLink(this, webUrl);
			
		} else if (category.getScheduleId() != 0) {
			
			// No URL is set; the video carries the category's schedule id instead.
			Video video = new Video.Builder()
				.id("live")
				.title(category.getTitle())
				.livePlayoutScheduleId(category.getScheduleId())
				.create();
			
			Intent intent = VideoPlayerActivity.createIntentForVideo(getApplicationContext(), video, false);			
			startActivity(intent); 

		} else if (category.isSearch()) {
			
			onSearchRequested();
			
		} else if (category.isAbout()){
			
			// In two-pane mode the about text goes into the side pane; in single-pane mode
			// AboutActivity opens with the same title and description as extras.
			if (mDualPane){
				replaceVideoList(AboutFragment.newInstance(category.getTitle(),category.getDescription()));
			}else{
				Intent i = new Intent();
				i.setClass(this, AboutActivity.class);
				i.putExtra("label", category.getTitle());
				i.putExtra("description", category.getDescription());
				startActivity(i);
				
			}
			
		} else if (category.hasSubcategories()) {
			updateSubcategoryList(category.getTitle(), category.getId());
		} else {
			updateVideoList(category.getTitle(), category.getId(), "");
		}
	}
	
	/**
	 * In two-pane mode this replaces the side pane; otherwise it starts VideoListActivity with
	 * label, categoryId and searchQuery extras. The query is empty for a normal category.
	 */
	public void updateVideoList(String label, String categoryId, String query) {

		if (mDualPane){
			
			replaceVideoList(VideoListFragment.newInstance(label, categoryId, query, false));
		
        } else {
        	         
        	Intent i = new Intent();
			i.setClass(this, VideoListActivity.class);
			i.putExtra("label", label);
			i.putExtra("categoryId", categoryId);
			i.putExtra("searchQuery", query);
			startActivity(i);
        }
	}
	 
	/**
	 * Same split as updateVideoList, with the parent id passed under the categoryId extra.
	 */
	public void updateSubcategoryList(String label, String parentId) {
				     
		if (mDualPane){

			replaceVideoList(SubcategoryListFragment.newInstance(label, parentId, false));
	
	    	} else {
	     
		    	Intent i = new Intent();
			i.setClass(this, SubcategoryListActivity.class);
			i.putExtra("label", label);
			i.putExtra("categoryId", parentId);
			startActivity(i);
	        }
	}
}
