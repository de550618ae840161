/*
 * Static helpers with no shared state except one date formatter. They cover TV-mode and Fire TV
 * device detection, a depth-first search of a view tree, a null-or-empty string test, and parsing
 * and formatting of "yyyy-MM-dd HH:mm:ss" timestamps. They also give a MIME type from a URL's
 * extension, and filter or map any Iterable into a new list.
 */
package com.welvinia.channelapp;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.welvinia.channelapp.func.Func;
import com.welvinia.channelapp.func.Predicate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class Util {
    /**
     * Locale.US keeps digits and separators fixed whatever the device locale is; times use the
     * default time zone.
     */
    private static final SimpleDateFormat mysqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static boolean isTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as "not a TV".
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isAmazonFireTV() {
        return Build.MODEL.startsWith("AFT");
    }

    /**
     * Depth-first, pre-order search that tests the root first and returns the first match; it
     * returns null when nothing matches.
     */
    static View findViewRecursive(View view, Predicate<View> predicate) {
        if (predicate.test(view)) {
            return view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = findViewRecursive(group.getChildAt(i), predicate);
                if (child != null) {
                    return child;
                }
            }
        }

        return null;
    }

    static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    static Date parseMysqlDate(String str) throws ParseException {
        if (str == null) {
            return null;
        }

        // Null gives null; malformed text throws ParseException.
        return mysqlDateFormat.parse(str);
    }

    static String formatMysqlDate(Date date) {
        if (date == null) {
            return null;
        }

        return mysqlDateFormat.format(date);
    }

    static String getContentTypeByUrl(String url) {
        // Suffix checks are case-sensitive, so "clip.MP4" falls through to
        // application/octet-stream.
        if (url.endsWith(".m3u8")) {
            return "application/x-mpegURL";
        } else if (url.endsWith(".mp4")) {
            return "application/mp4";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Returns a new list holding the matching elements in input order; the input is left
     * unchanged.
     */
    static <T> List<T> filterList(Iterable<T> input, Predicate<T> predicate) {
        List<T> res = new ArrayList<>();
        for (T val : input) {
            if (predicate.test(val)) {
                res.add(val);
            }
        }
        return res;
    }

    /**
     * The Func type parameters are output first, then input; results keep input order.
     */
    static <TInput, TOutput> List<TOutput> mapList(Iterable<TInput> input, Func<TOutput, TInput> func) {
        List<TOutput> res = new ArrayList<>();
        for (TInput val : input) {
            res.add(func.run(val));
        }
        return res;
    }
}
