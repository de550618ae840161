/*
 * Downloads and parses the list of videos for one live playout schedule. fetchAsync starts a
 * FetchTask, whose background step builds the request URL from the schedule id and the current
 * time, streams the XML and hands it to parse. parse reads each video element through Video.parse.
 * The callback then runs in onPostExecute with either the schedule or null.
 */
package com.welvinia.channelapp;

import android.os.AsyncTask;

import com.welvinia.channelapp.func.Action;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class LivePlayoutSchedule
{
  /**
   * One schedule item; any field whose tag is absent keeps its Java default (null, 0 or false).
   */
  static class Video
  {
    private String mTitle;
    private long mDuration;
    private Date mStartTime;
    private String mImage;
    private long mItemId;
    private boolean mPlaceholder;

    private List<String> mFiles = new ArrayList<>();

    /**
     * The parser must sit on a video start tag. The loop stops at the first end tag at this level,
     * so every branch must consume its whole child element, which is why unknown tags go through
     * XmlUtil.skip.
     */
    static Video parse(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
      Video output = new Video();
      parser.require(XmlPullParser.START_TAG, null, "video");
      while (parser.next() != XmlPullParser.END_TAG)
      {
        if (parser.getEventType() != XmlPullParser.START_TAG)
          continue;
        String name = parser.getName();
        if ("title".equals(name))
          output.setTitle(XmlUtil.readTextTag(parser));
        else if ("length".equals(name))
          output.setDuration(Long.parseLong(XmlUtil.readTextTag(parser)));
        else if ("starttime".equals(name))
          output.setStartTime(Util.parseMysqlDate(XmlUtil.readTextTag(parser)));
        else if ("image".equals(name))
          output.setImage(XmlUtil.readTextTag(parser));
        else if ("liveplayoutscheduleitemid".equals(name))
          output.setItemId(Long.parseLong(XmlUtil.readTextTag(parser)));
        else if ("placeholder".equals(name))
          output.setPlaceholder(Integer.parseInt(XmlUtil.readTextTag(parser)) != 0);
        else if ("files".equals(name))
          parseFiles(parser, output.mFiles);
        else XmlUtil.skip(parser);
      }
      return output;
    }

    /**
     * Collects the url attribute of each file child in order. The attribute is read before skip
     * because skip moves the parser past the tag; a file without url adds null.
     */
    private static void parseFiles(XmlPullParser parser, List<String> output) throws XmlPullParserException, IOException
    {
      parser.require(XmlPullParser.START_TAG, null, "files");
      while (parser.next() != XmlPullParser.END_TAG)
      {
        if (parser.getEventType() != XmlPullParser.START_TAG)
          continue;
        if ("file".equals(parser.getName()))
        {
          output.add(parser.getAttributeValue(null, "url"));
          XmlUtil.skip(parser);
        }
        else XmlUtil.skip(parser);
      }
    }

    public String getTitle()
    {
      return mTitle;
    }

    public void setTitle(String title)
    {
      mTitle = title;
    }

    public long getDuration()
    {
      return mDuration;
    }

    public void setDuration(long duration)
    {
      mDuration = duration;
    }

    public Date getStartTime()
    {
      return mStartTime;
    }

    /**
     * Length is taken as seconds, so a 10:00:00 start with length 90 ends at 10:01:30. The start
     * time must already be set.
     */
    public Date getEndTime()
    {
      return new Date(mStartTime.getTime() + mDuration * 1000);
    }

    public void setStartTime(Date startTime)
    {
      mStartTime = startTime;
    }

    public String getImage()
    {
      return mImage;
    }

    public void setImage(String image)
    {
      mImage = image;
    }

    public long getItemId()
    {
      return mItemId;
    }

    public void setItemId(long itemId)
    {
      mItemId = itemId;
    }

    public boolean isPlaceholder()
    {
      return mPlaceholder;
    }

    public void setPlaceholder(boolean placeholder)
    {
      mPlaceholder = placeholder;
    }

    public List<String> getFiles()
    {
      return mFiles;
    }
  }

  private List<Video> mVideos = new ArrayList<>();

  List<Video> getVideos()
  {
    return mVideos;
  }

  /**
   * Instances come only from parse.
   */
  private LivePlayoutSchedule() {}

  /**
   * The callback runs on the main thread and receives null when building the URL, downloading or
   * parsing fails.
   */
  static void fetchAsync(long id, Action<LivePlayoutSchedule> callback)
  {
    FetchTask task = new FetchTask();
    task.setCallback(callback);
    task.execute(id);
  }

  static class FetchTask extends AsyncTask<Long, Void, LivePlayoutSchedule>
  {
    private Action<LivePlayoutSchedule> mCallback;

    Action<LivePlayoutSchedule> getCallback()
    {
      return mCallback;
    }

    void setCallback(Action<LivePlayoutSchedule> callback)
    {
      mCallback = callback;
    }

    @Override
    protected LivePlayoutSchedule doInBackground(Long... params)
    {
      String url;
      try
      {
        // The current time is URL-encoded as UTF-8 before it is appended. For example, id 42
        // yields "...?cmd=getVideos&ScheduleID=42&Now=" followed by the encoded date.
        url = ChannelApplication.getContext().getString(R.string.baseUrl) + "?cmd=getVideos&ScheduleID=" + params[0] + "&Now=" + URLEncoder.encode(Util.formatMysqlDate(new Date()), "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
        return null;
      }
      InputStream stream = null;
      try
      {
        stream = XmlDownloader.getStream(url);
        XmlPullParser parser = XmlUtil.parseXml(stream);
        return parse(parser);
      }
      catch (IOException | XmlPullParserException | ParseException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // The finally block closes the stream on success and on failure alike, even after the
        // return inside try.
        if (stream != null)
        {
          try
          {
            stream.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(LivePlayoutSchedule result)
    {
      if (mCallback != null)
      {
        mCallback.run(result);
      }
    }
  }

  /**
   * The root element must be response; video children are appended in document order and all other
   * children are skipped.
   */
  static LivePlayoutSchedule parse(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
  {
    LivePlayoutSchedule output = new LivePlayoutSchedule();
    parser.require(XmlPullParser.START_TAG, null, "response");
    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;
      if ("video".equals(parser.getName()))
        output.mVideos.add(Video.parse(parser));
      else XmlUtil.skip(parser);
    }

    return output;
  }
}
