/*
 * Parses the getVideos XML, a response root holding video elements, into Video objects built with
 * Video.Builder. Unknown elements at either level are skipped. A nested trailer element is parsed
 * recursively with the same rules, access behaviour strings go through a lookup table, and a "w:h"
 * aspect ratio becomes a float or NaN.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoXmlParser {
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Maps behaviour text to access levels; text missing from the table looks up as null, and that
     * null is passed to the builder.
     */
    private static final Map<String, Video.Access> videoAccessMap = new HashMap<>();
    static {
        videoAccessMap.put("allow", Video.Access.ALLOW);
        videoAccessMap.put("allow_ads", Video.Access.ALLOW_WITH_ADS);
        videoAccessMap.put("disallow", Video.Access.DISALLOW);
        videoAccessMap.put("hide", Video.Access.HIDE);
    }

    public List<Video> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser determine the encoding from the input.
            parser.setInput(in, null);
            // Advances to the root start tag, which readResponse then requires to be "response".
            parser.nextTag();
            return readResponse(parser);
        } finally {
            // The caller's stream is closed here even when parsing throws.
            in.close();
        }
    }

    private List<Video> readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Video> entries = new ArrayList<Video>();

        parser.require(XmlPullParser.START_TAG, ns, "response");
        // The loop ends at the response END_TAG because readVideo and skip each consume their
        // child element completely.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for video tags and skips everything else
            if (name.equals("video")) {
                entries.add(readVideo(parser));
            } else {
                XmlUtil.skip(parser);
            }
        }
        return entries;
    }

    private Video readVideo(XmlPullParser parser) throws XmlPullParserException, IOException {
        Video.Builder builder = new Video.Builder();

        // The id attribute is read before advancing, while the parser still sits on the video
        // start tag; it is null if absent.
        final String id = parser.getAttributeValue(null, "id");
        // Both access levels default to ALLOW_WITH_ADS until a behaviour element overrides them.
        builder.id(id)
               .freeAccess(Video.Access.ALLOW_WITH_ADS)
               .subscriberAccess(Video.Access.ALLOW_WITH_ADS);

        // Stops at this video's own end tag, because each nested element is fully consumed by
        // readTextTag, skip or a recursive readVideo.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("title")) {
                builder.title(XmlUtil.readTextTag(parser));
            } else if (name.equals("subtitle")) {
                builder.subtitle(XmlUtil.readTextTag(parser));
            } else if (name.equals("description")) {
                builder.description(XmlUtil.readTextTag(parser));
            } else if (name.equals("image")) {
                builder.image(XmlUtil.readTextTag(parser));
            } else if (name.equals("url")) {
                builder.url(XmlUtil.readTextTag(parser));
            } else if (name.equals("captions")) {
                builder.captions(XmlUtil.readTextTag(parser));
            } else if (name.equals("duration")) {
                builder.duration(XmlUtil.readTextTag(parser));
            } else if (name.equals("preroll")) {
                builder.preRoll(XmlUtil.readTextTag(parser));
            } else if (name.equals("dar")) {
                String darString = XmlUtil.readTextTag(parser);
                // For example "16:9" gives 1.777…, while "4/3" splits into a single part and "a:b"
                // fails to parse, and both of those give NaN.
                String[] vals = darString.split(":");
                if (vals.length == 2) {
                    try {
                        float dar = Float.parseFloat(vals[0]) / Float.parseFloat(vals[1]);
                        builder.dar(dar);
                    } catch (NumberFormatException e) {
                        builder.dar(Float.NaN);
                    }
                } else {
                    builder.dar(Float.NaN);
                }
            } else if (name.equals("freebehavior")) {
                // A value that is not exactly one of the four table keys sets a null access.
                final Video.Access access = videoAccessMap.get(XmlUtil.readTextTag(parser));
                builder.freeAccess(access);
            } else if (name.equals("subscriberbehavior")) {
                final Video.Access access = videoAccessMap.get(XmlUtil.readTextTag(parser));
                builder.subscriberAccess(access);
            } else if (name.equals("midrollcuepoints")) {
                builder.midrollCuePoints(XmlUtil.readTextTag(parser));
            } else if (name.equals("trailer")) {
                // The trailer is built as a full Video with its own defaults and its own id
                // attribute.
                builder.trailer(readVideo(parser));
            } else {
                XmlUtil.skip(parser);
            }
        }
        return builder.create();
    }
}
