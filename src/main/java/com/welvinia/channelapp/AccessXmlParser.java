/*
 * Reads the access flag from a server XML response whose root is response. It returns true only
 * when an access child holds the text 1 after trimming, skips every other child, and closes the
 * stream whether parsing succeeds or throws.
 */
package com.welvinia.channelapp;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 <response>
   <access>1</access>
   <error>Error Message Text</error>
 </response>
 */

public class AccessXmlParser {
    public Boolean parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = XmlUtil.parseXml(in);
            parser.require(XmlPullParser.START_TAG, null, "response");
            boolean access = false;
            // Walks the root's direct children until the root's closing tag. readTextTag and skip
            // both leave the parser on the child's end tag, so next() moves on to the following
            // sibling.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("access")) {
                    // A later access element overwrites an earlier one, and a missing one leaves
                    // false.
                    access = "1".equals(XmlUtil.readTextTag(parser).trim());
                } else {
                    XmlUtil.skip(parser);
                }
            }
            return access;
        } finally {
            in.close();
        }
    }
}
