/*
 * Opens HTTP connections with a 10 second connect timeout and a 15 second read timeout. It returns
 * the response body stream for a GET or a form-encoded POST, and callers must close that stream.
 */
package com.welvinia.channelapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class XmlDownloader {
    static InputStream getStream(String url) throws IOException {
        return open(url, "GET").getInputStream();
    }

    /**
     * params must already be URL-encoded, for example a=1&b=2. It is written as UTF-8, and the
     * output stream is closed before the response is requested, which ends the request body.
     */
    static InputStream postStream(String url, String params) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getInputStream();
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        return connection;
    }
}
