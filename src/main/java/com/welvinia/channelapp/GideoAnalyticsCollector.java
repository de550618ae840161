package com.welvinia.channelapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GideoAnalyticsCollector implements Player.EventListener {
    private final Player player;
    private final Video video;
    private final boolean hasSubscription;

    private final URL endpoint;

    private final String userId;
    private final String platform;
    private final String channelId;

    private final Handler handler = new Handler();

    private boolean positionKnown = false;
    private long lastSeenPosition;
    private long lastPingedPosition;

    private final Runnable pingPosition;

    public GideoAnalyticsCollector(URL endpoint, Player player, Video video, boolean hasSubscription) {
        Context context = ChannelApplication.getContext();

        SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        if (prefs.contains("userId")) {
            userId = prefs.getString("userId", null);
        } else {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }

        Resources res = context.getResources();
        platform = res.getBoolean(R.bool.isAmazon) ? "android_amazon" : "android_google";
        channelId = res.getString(R.string.accountID);

        this.endpoint = endpoint;
        this.player = player;
        this.video = video;
        this.hasSubscription = hasSubscription;

        pingPosition = () -> {
            long position = player.getCurrentPosition();
            // If we're watching ads then the main video won't be playing, so extrapolation goes berserk.
            if (player.isPlayingAd()) {
                // Send out the ping immediately
                sendPing();
                // Stop pinging until the next discontinuity event
                positionKnown = false;
            } else {
                // Detect forwards progression on the main video
                if (!positionKnown || lastPingedPosition > position) {
                    lastPingedPosition = position;
                    lastSeenPosition = position;
                    // Start pinging
                    positionKnown = true;
                } else {
                    // Update the cached current position
                    lastSeenPosition = position;
                    // Send out a ping if sufficient time has passed
                    long elapsedSinceLastPing = position - lastPingedPosition;
                    if (elapsedSinceLastPing >= 10000) {
                        // Send the ping out immediately
                        sendPing();
                        // NB: Continue pinging
                    }
                }
            }
            // Update the pinger state
            syncPingerState();
        };

        player.addListener(this);
    }

    private void sendPing() {
        synchronized (this) {
            // We don't have a known position, so we can't accurately track the change in position
            if (!positionKnown) {
                return;
            }
            // Calculate the number of whole seconds we've been watching for
            long elapsedSeconds = (lastSeenPosition - lastPingedPosition) / 1000;
            // Make sure we actually have a positive number of seconds to ping, to avoid sending the
            // same ping multiple times
            if (elapsedSeconds < 1) {
                return;
            }
            Log.v("analytics", "Pinging " + elapsedSeconds + " second(s) watched");
            // Construct the JSON ping
            JSONObject data = new JSONObject();
            try {
                data.put("type", "seconds_watched");
                data.put("value", elapsedSeconds);
                data.put("platform", platform);
                data.put("channel_id", channelId);
                data.put("video_id", video.getId());
                data.put("video_title", video.getTitle());
                data.put("was_subscriber", hasSubscription);
                data.put("user_id", userId);
            } catch (JSONException e) {
                Log.e("analytics", "Unexpected JSON exception: " + e.toString());
            }
            // Send the JSON ping
            new SendPingTask(endpoint).execute(data);
            // Update the pinged position by the number of whole seconds we just pinged for
            lastPingedPosition += elapsedSeconds * 1000;
        }
    }

    private void syncPingerState() {
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            handler.postDelayed(pingPosition, 2000);
        } else {
            handler.removeCallbacks(pingPosition);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        sendPing();
        syncPingerState();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        sendPing();
        positionKnown = false;
    }

    @Override
    public void onSeekProcessed() {
        // We've just seeked to a new position--restart tracking from here
        long position = player.getCurrentPosition();
        lastPingedPosition = position;
        lastSeenPosition = position;
        positionKnown = true;
    }

    private static class SendPingTask extends AsyncTask<JSONObject, Void, Void> {
        private final URL endpoint;

        public SendPingTask(URL endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        protected Void doInBackground(JSONObject... objects) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)endpoint.openConnection();

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");

                try(Writer writer = new OutputStreamWriter(connection.getOutputStream(), "utf-8")) {
                    writer.write(objects[0].toString());
                }

                Log.v("analytics", "Ping response code: " + connection.getResponseCode());
            } catch (IOException e) {
                Log.e("analytics", "Unexpected IO exception: " + e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }
}
