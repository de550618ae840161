/*
 * Parses the XML reply of the login and sign-up commands into a LoginResponse, reading the
 * authtoken and error children of the root response element and skipping any others.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 <response>
   <authtoken>WebsecurityAuthToken</authtoken>
   <error>Error Message Text</error>
 </response>
 */

public class LoginXmlParser {
	private static final String ns = null;

    public LoginResponse parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work it out from the XML declaration or byte order.
            parser.setInput(in, null);
            parser.nextTag();
            return readResponse(parser);
        } finally {
            // The stream is closed here even when parsing throws.
            in.close();
        }
    }

	private LoginResponse readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "response");

        // Missing elements leave "" here, which callers read as no token or no error.
        String authToken = "";
        String error = "";

        // The loop stops at the first END_TAG event, so readText and skip must leave the parser on
        // the end of the element they consume for that event to be </response>.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("authtoken")) {
                authToken = XmlUtil.readText(parser);
            } else if (name.equals("error")) {
            	error = XmlUtil.readText(parser);
            } else {
                XmlUtil.skip(parser);
            }
        }

        return new LoginResponse(authToken, error);
    }
}
