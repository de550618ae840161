// Stand-in for the media player: decodes nothing; reading the main source's URL tells whether it plays and how long it is.
package com.google.android.exoplayer2;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the library's player, prepare decodes nothing: a new thread downloads the source's URL
 * and, for an HLS playlist with an end tag, sums its segment durations as the length; a later
 * prepare discards earlier results.
 */
public class SimpleExoPlayer extends ClockPlayer {
    private int mGeneration;

    SimpleExoPlayer() {}

    public void prepare(MediaSource source) {
        int generation = ++mGeneration;
        Uri uri = source.getUri();
        open(0, C.TIME_UNSET, STATE_BUFFERING, getPlayWhenReady(), 0);
        new Thread(() -> {
            Runnable result;
            try {
                long length = readLength(uri);
                result = () -> open(0, length, STATE_READY, getPlayWhenReady(), getCurrentPosition());
            } catch (IOException e) {
                result = () -> {
                    notifyListeners(listener -> listener.onPlayerError(ExoPlaybackException.createForSource(e)));
                    setState(STATE_IDLE);
                };
            }
            Runnable finish = result;
            mHandler.post(() -> {
                if (generation == mGeneration) {
                    finish.run();
                }
            });
        }).start();
    }

    private static long readLength(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        String body;
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
        if (!body.startsWith("#EXTM3U") || !body.contains("#EXT-X-ENDLIST")) {
            return C.TIME_UNSET;
        }
        double seconds = 0;
        for (String line : body.split("\n")) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8, line.indexOf(',')).trim());
            }
        }
        return Math.round(seconds * 1000);
    }
}
