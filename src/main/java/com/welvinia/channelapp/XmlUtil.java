/*
 * Helpers for walking XML with a pull parser. A namespace-unaware parser is created and moved to
 * the root start tag, then callers step through children, reading the text of leaf elements or
 * skipping whole subtrees. Each helper ends on the element's end tag, so a caller's loop can
 * continue with next().
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlUtil {
    static XmlPullParser parseXml(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        parser.nextTag();
        return parser;
    }

    static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        // An element with no text, such as <a/> or <a></a>, gives an empty string and leaves the
        // parser on its end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a start tag. It returns that element's text and leaves the parser on the
     * matching end tag, and it throws if the element contains child tags.
     */
    static String readTextTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        parser.require(XmlPullParser.START_TAG, null, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return text;
    }

    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting depth. For <a><b/></a> it goes 1, then 2 at b, 1 at b's end and 0 at a's
        // end, stopping on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
