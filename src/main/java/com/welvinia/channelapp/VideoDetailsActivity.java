/*
 * Shows the details of one Video that arrives as a serialized intent extra: the poster, title,
 * description and an optional trailer button, plus a warning when the video's aspect ratio differs
 * from the screen's. It then asynchronously resolves the viewer's subscription status through
 * canWatchVideo. Once that resolves, it shows either a play button or subscribe and login buttons.
 * The activity must be started with an intent from createIntent, because onCreate reads the video
 * back under the same "video" key.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinia.channelapp.func.PromiseFuture;

public class VideoDetailsActivity extends Activity {
    /**
     * Packs the video as a Serializable under the "video" key, which is the key onCreate reads
     * back, so the Video passed in must be serializable.
     */
    public static Intent createIntent(Context context, Video video) {
        Intent intent = new Intent(context, VideoDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("video", video);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_details_activity);

        Bundle extras = getIntent().getExtras();
        // Relies on the intent having been built by createIntent; there is no fallback if the
        // extras or the "video" entry are absent.
        Video video = (Video) extras.getSerializable("video");

        // Show image if available
        ImageView videoPoster = this.findViewById(R.id.videoPoster);
        if (!Util.isNullOrEmpty(video.getImage())) {
            ImageDownloader.getInstance().download(video.getImage(), videoPoster);
            videoPoster.setVisibility(View.VISIBLE);
        } else {
            videoPoster.setVisibility(View.GONE);
        }

        // Show title
        ((TextView)this.findViewById(R.id.videoTitle)).setText(video.getTitle());

        // Show description if non-empty
        TextView videoDescView = this.findViewById(R.id.videoDescription);
        if (!Util.isNullOrEmpty(video.getDescription())) {
            videoDescView.setText(video.getDescription());
            videoDescView.setVisibility(View.VISIBLE);
        } else {
            videoDescView.setVisibility(View.GONE);
        }

        // Show trailer button with trailer
        Button playTrailerButton = this.findViewById(R.id.playTrailerButton);
        final Video trailer = video.getTrailer();
        if (trailer != null) {
            playTrailerButton.setVisibility(View.VISIBLE);
            playTrailerButton.setOnClickListener((l) -> startActivity(
                    VideoPlayerActivity.createIntentForVideo(this, trailer, false)));
        } else {
            playTrailerButton.setVisibility(View.GONE);
        }

        final View allButtons = this.findViewById(R.id.allButtons);
        final Button playVideoButton = this.findViewById(R.id.playVideoButton);
        final Button subscribeButton = this.findViewById(R.id.subscribeButton);
        final Button loginButton = this.findViewById(R.id.loginButton);

        // NaN marks an absent or unparseable aspect ratio (VideoXmlParser sets it that way), and
        // in that case no comparison is made.
        if (!Float.isNaN(video.getDar())) {
            // Compare video DAR with screen DAR
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float screenWidth = dm.widthPixels;
            float screenHeight = dm.heightPixels;
            // Screen ratio divided by video ratio. On a 1920x1080 screen (1.778), a 4:3 video
            // (1.333) gives 1.333, which lies outside 0.9–1.1 and shows the warning. A 16:9 video
            // gives 1.0 and shows no warning.
            double dar = screenWidth / screenHeight / video.getDar();

            if ((dar > 1.1) || (dar < 0.9)) {
                View warningView = this.findViewById(R.id.videoAspectWarning);
                // The null check lets layouts without a videoAspectWarning view still work.
                if (warningView != null) {
                    warningView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Check if they can watch // Show appropriate buttons
        canWatchVideo(video).then((canWatch) -> {
            // Runs only after the subscription check completes, so the button container is made
            // visible only once the access decision is known.
            allButtons.setVisibility(View.VISIBLE);
            if (canWatch) {
                playVideoButton.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                playVideoButton.setOnClickListener((l) -> startActivity(
                        VideoPlayerActivity.createIntentForVideo(this, video)));
                // Focus moves to the single available action so that D-pad navigation starts on
                // it.
                playVideoButton.requestFocus();
            } else {
                playVideoButton.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener((l) -> startActivity(new Intent(this, LoginActivity.class)));
                subscribeButton.setOnClickListener((l) -> startActivity(new Intent(this, WelcomeActivity.class)));
                subscribeButton.requestFocus();
            }
            return null;
        });
    }

    /**
     * Chains the subscription status into the video's access rule: ALLOW and ALLOW_WITH_ADS both
     * count as watchable, and any other access value yields false.
     */
    private static PromiseFuture<Boolean> canWatchVideo(Video video) {
        return SubscriptionUtil.hasSubscription().then((subscriptionStatus) -> {
            switch (video.getAccess(subscriptionStatus)) {
                case ALLOW: return true;
                case ALLOW_WITH_ADS: return true;
                default: return false;
            }
        });
    }
}
