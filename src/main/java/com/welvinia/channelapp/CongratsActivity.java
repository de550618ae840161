/*
 * Shows a congratulations screen whose button opens the category list as the start of a fresh
 * task.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CongratsActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.congrats_activity);
    }
    
    public void ButtonOnClick(View v) {
        if (v.getId() == R.id.congratsButton) {
            Intent categoryListActivityIntent = new Intent(getApplicationContext(), CategoryListActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, this one
            // included, so Back from the category list does not return here.
            categoryListActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            categoryListActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(categoryListActivityIntent);
        }
    }
       
}
