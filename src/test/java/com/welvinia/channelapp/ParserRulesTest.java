/*
 * Runs the XML parsers and the schedule parser on small inline documents. Each body is wrapped in
 * a response root, and unknown elements, nested or not, are mixed in to check that parsing skips
 * them. The tests also check the defaults for missing or unreadable values and the date and
 * content-type helpers in Util.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    private static InputStream xml(String body) {
        // Each body is wrapped in the response root element the parsers are given here.
        return new ByteArrayInputStream(("<response>" + body + "</response>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The meta element and category 1's nested extra element must be skipped. Category 1's
     * non-numeric liveplayout "abc" must give schedule id 0, and category 3 sets the search flag
     * with schedule 7.
     */
    private static final String CATEGORIES = "<meta><x>1</x></meta>"
            + "<category id=\"1\"><title>A</title><extra><deep>q</deep></extra><search>0</search>"
            + "<subcategories>1</subcategories><about>0</about><liveplayout>abc</liveplayout><weburl>w</weburl></category>"
            + "<category id=\"3\"><title>Find</title><search>1</search><liveplayout>7</liveplayout></category>";

    @Test
    public void categoryParserSkipsUnknownsAndReadsFlags() throws Exception {
        List<Category> list = new CategoryXmlParser().parse(xml(CATEGORIES));
        assertEquals(2, list.size());
        Category a = list.get(0);
        assertEquals("1", a.getId());
        assertEquals("w", a.getWebUrl());
        assertFalse(a.isSearch());
        assertTrue(a.hasSubcategories());
        assertFalse(a.isAbout());
        assertEquals(0, a.getScheduleId());
        assertTrue(list.get(1).isSearch());
        assertEquals(7, list.get(1).getScheduleId());
    }

    @Test
    public void videoParserAppliesDefaultsBehavioursAspectRatiosAndTrailer() throws Exception {
        // The junk element is skipped. The trailer is a nested video with its own id and title,
        // and the url that follows it must still go to the outer video.
        List<Video> videos = new VideoXmlParser().parse(xml("<junk><a/></junk>"
                + "<video id=\"1\"><title>T</title><dar>16:9</dar><freebehavior>hide</freebehavior>"
                + "<subscriberbehavior>maybe</subscriberbehavior><notes><n>x</n></notes>"
                + "<trailer id=\"9\"><title>TT</title><dar>4/3</dar></trailer><url>u</url></video>"
                + "<video id=\"2\"><dar>a:b</dar></video>"));
        assertEquals(2, videos.size());
        Video v = videos.get(0);
        assertEquals("T", v.getTitle());
        assertEquals("u", v.getUrl());
        // "16:9" becomes the ratio 16/9. "4/3" and "a:b" are not two colon-separated numbers, so
        // they give NaN.
        assertEquals(16f / 9f, v.getDar(), 1e-6);
        // "hide" maps to HIDE, and the unrecognised "maybe" gives null.
        assertSame(Video.Access.HIDE, v.getFreeAccess());
        assertNull(v.getSubscriberAccess());

        Video trailer = v.getTrailer();
        assertEquals("9", trailer.getId());
        assertEquals("TT", trailer.getTitle());
        assertTrue(Float.isNaN(trailer.getDar()));
        // The trailer has no behaviour elements, so both accesses default to ALLOW_WITH_ADS.
        assertSame(Video.Access.ALLOW_WITH_ADS, trailer.getFreeAccess());
        assertSame(Video.Access.ALLOW_WITH_ADS, trailer.getSubscriberAccess());

        assertEquals("2", videos.get(1).getId());
        assertTrue(Float.isNaN(videos.get(1).getDar()));
    }

    @Test
    public void loginAndAccessParsersReadTokenErrorAndAccess() throws Exception {
        LoginResponse ok = new LoginXmlParser().parse(xml("<x><y/></x><authtoken>tok</authtoken>"));
        assertEquals("tok", ok.getAuthToken());
        // A missing element reads as an empty string rather than null, and so does an empty
        // authtoken.
        assertEquals("", ok.getError());
        LoginResponse bad = new LoginXmlParser().parse(xml("<authtoken></authtoken><error>Wrong password</error>"));
        assertEquals("", bad.getAuthToken());
        assertEquals("Wrong password", bad.getError());

        // A response with only an error element parses as no access.
        assertFalse(new AccessXmlParser().parse(xml("<error>Bad token</error>")));
    }

    @Test
    public void livePlayoutScheduleReadsTimesFilesAndPlaceholder() throws Exception {
        // The count element is skipped. In the first video, note is skipped among the file
        // elements, and both a self-closing file and one with an end tag are read. The second
        // video has only a placeholder flag.
        LivePlayoutSchedule schedule = LivePlayoutSchedule.parse(XmlUtil.parseXml(xml("<count>2</count>"
                + "<video><title>One</title><starttime>2024-05-01 10:00:00</starttime><length>5</length>"
                + "<files><file url=\"a.m3u8\"/><note/><file url=\"b.mp4\"></file></files><image>i.png</image>"
                + "<liveplayoutscheduleitemid>11</liveplayoutscheduleitemid><placeholder>0</placeholder></video>"
                + "<video><placeholder>1</placeholder></video>")));
        List<LivePlayoutSchedule.Video> videos = schedule.getVideos();
        assertEquals(2, videos.size());
        LivePlayoutSchedule.Video one = videos.get(0);
        assertEquals("One", one.getTitle());
        long start = Util.parseMysqlDate("2024-05-01 10:00:00").getTime();
        assertEquals(start, one.getStartTime().getTime());
        // The end time is the start time plus the length in seconds: 5 gives start + 5000 ms.
        assertEquals(start + 5000, one.getEndTime().getTime());
        assertEquals(Arrays.asList("a.m3u8", "b.mp4"), one.getFiles());
        assertEquals("i.png", one.getImage());
        assertEquals(11, one.getItemId());
        assertFalse(one.isPlaceholder());
        assertTrue(videos.get(1).isPlaceholder());
        // A video without files gives an empty list rather than null.
        assertEquals(Collections.emptyList(), videos.get(1).getFiles());
    }

    @Test
    public void utilDatesAndContentTypes() throws Exception {
        String date = "2024-02-29 23:59:58";
        // Formatting a parsed date must give back the same string, and null passes through both
        // helpers.
        assertEquals(date, Util.formatMysqlDate(Util.parseMysqlDate(date)));
        assertNull(Util.parseMysqlDate(null));
        assertNull(Util.formatMysqlDate(null));

        // The content type is chosen from the URL's ending. A query string after ".mp4" stops the
        // match, so that URL falls back to application/octet-stream.
        assertEquals("application/x-mpegURL", Util.getContentTypeByUrl("http://h/a.m3u8"));
        assertEquals("application/mp4", Util.getContentTypeByUrl("http://h/a.mp4"));
        assertEquals("application/octet-stream", Util.getContentTypeByUrl("http://h/a.mp4?x=1"));
    }
}
