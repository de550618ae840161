/*
 * Shows an about page. It reads a label and a description from the launching intent's extras and
 * puts an AboutFragment built from them into the videoListFrame container of the video list
 * layout.
 */
package com.welvinia.channelapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class AboutActivity extends FragmentActivity {

	String mLabel;
	String mDescription;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.video_list_activity);
		
		Bundle extras = getIntent().getExtras();
		mLabel = extras.getString("label");
		mDescription = extras.getString("description");
		
		AboutFragment fragment =
				(AboutFragment) getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
		
		// A fragment that is already present, such as one the system restores after a
		// configuration change, is kept rather than replaced.
		if (fragment == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.videoListFrame, AboutFragment.newInstance(mLabel, mDescription));
			transaction.commit();
		}
	}
}
