/*
 * Adapts a list of Video objects to rows of the video_list_item layout, recycling rows the list
 * hands back. Each call fills in the image, title, subtitle, description and duration for the
 * requested position.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

    ImageDownloader mImageDownloader;

    private Context mContext;
    /**
     * The adapter keeps the caller's list by reference, and positions index it directly.
     */
    private final List<Video> mVideos;

    public VideoListAdapter(Context context, List<Video> videos) {
        mContext = context;
        mVideos = videos;
    }

    @Override
    public int getCount() {
        return mVideos.size();
    }

    @Override
    public Video getItem(final int position) {
        return mVideos.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so item ids cannot tell rows apart; callers have to use the
        // position instead.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is being recycled. Because a recycled row still carries
        // the previous video's data, every field and visibility below is set again on each call.
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.video_list_item, null);
        }
        final Video video = mVideos.get(position);

        ImageView videoListItemImage = convertView.findViewById(R.id.videoListItemImage);
        ImageDownloader.getInstance().download(video.getImage(), videoListItemImage, ImageDownloader.Callbacks.wrapHeight);

        ((TextView)convertView.findViewById(R.id.videoListItemTitle)).setText(video.getTitle());

        TextView subtitleView = convertView.findViewById(R.id.videoListItemSubtitle);
        String subtitle = video.getSubtitle();
        // Expects a non-null subtitle; an empty subtitle hides the view so that it takes no space.
        if (!subtitle.equals("")) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        ((TextView)convertView.findViewById(R.id.videoListItemDescription)).setText(video.getDescription());
        
        TextView durationView = convertView.findViewById(R.id.videoListItemDuration);
        durationView.setText(video.getDuration());
        // The text is always set, but a duration of exactly "00:00" hides the view.
        durationView.setVisibility("00:00".equals(video.getDuration()) ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
