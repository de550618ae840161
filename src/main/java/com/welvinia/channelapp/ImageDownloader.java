/*
 * Downloads images on a two-thread pool and sets them on the main thread, all through one shared
 * instance. mWantedUrls keeps the last URL asked for each view, so a download that finishes after
 * its view was given another URL is thrown away. An optional Callback runs once a bitmap is set.
 */
package com.welvinia.channelapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {
    public interface Callback {
        void run(ImageView imageView, Bitmap bitmap);
    }

    public static class Callbacks {
        /**
         * Keeps the bitmap's aspect ratio at the view's width, or at the bitmap width before
         * layout. For example, width 300 with a 640x360 bitmap gives height 300*360/640 = 168 in
         * integer division.
         */
        public static final Callback wrapHeight = (imageView, bitmap) -> {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            int width = imageView.getWidth() > 0 ? imageView.getWidth() : bitmap.getWidth();
            if (params != null && bitmap.getWidth() > 0) {
                params.height = width * bitmap.getHeight() / bitmap.getWidth();
                imageView.setLayoutParams(params);
            }
        };
    }

    private static ImageDownloader mInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> mWantedUrls = new WeakHashMap<>();

    public static synchronized ImageDownloader getInstance() {
        if (mInstance == null) {
            mInstance = new ImageDownloader();
        }
        return mInstance;
    }

    public void download(String url, ImageView imageView) {
        download(url, imageView, null);
    }

    public void download(String url, ImageView imageView, Callback callback) {
        // put returns the previous URL, so asking again for the URL the view already wants returns
        // at once, without clearing the image or downloading again.
        if (url != null && url.equals(mWantedUrls.put(imageView, url))) {
            return;
        }
        // An empty URL stops after clearing, and because it was put in the map, any pending
        // download for the view is then dropped. A null URL skips the put, leaving the earlier
        // wanted URL in place.
        imageView.setImageDrawable(null);
        if (Util.isNullOrEmpty(url)) {
            return;
        }
        mExecutor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream stream = XmlDownloader.getStream(url)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            mHandler.post(() -> {
                // Checked on the main thread just before display, so a failed decode or a view
                // that has since been asked for another URL shows nothing.
                if (result == null || !url.equals(mWantedUrls.get(imageView))) {
                    return;
                }
                imageView.setImageBitmap(result);
                if (callback != null) {
                    callback.run(imageView, result);
                }
            });
        });
    }
}
