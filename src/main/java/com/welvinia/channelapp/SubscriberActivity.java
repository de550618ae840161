package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SubscriberActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscriber_activity );
    }

    /**
     * This function is for the yes and no buttons.
     * If a user is a subscriber and clicks yes then it calls the login activity. If no, then the welcome activity is started.
     */

    public void ButtonOnClick(View v){
        switch(v.getId()){
            case R.id.yesButton:
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                break;
            case R.id.noButton:
                startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
                break;
        }
    }
}
