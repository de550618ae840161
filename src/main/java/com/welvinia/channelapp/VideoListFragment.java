/*
 * Builds a getVideos request URL from either a category id or a search query and downloads and
 * parses the XML on an AsyncTask. Back on the main thread, it waits for the cached subscription
 * status, filters out videos whose access is HIDE, and shows the rest in a list whose clicks open
 * VideoDetailsActivity. onCreate reads the arguments that newInstance stored, onCreateView starts
 * the download, and setLoading swaps between the progress bar and the list.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvinia.channelapp.func.PromiseFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class VideoListFragment extends Fragment {

    Context mContext;

    private ListView mListView;
    private ProgressBar mProgressBar;

    private String mLabel = "";
    private String mCategoryId = "";
    private String mSearchQuery = "";
    private boolean mFocus = false;

    /**
     * The inputs are stored in the arguments bundle so that onCreate can read them, including
     * after the fragment is recreated.
     */
    static VideoListFragment newInstance(String label, String categoryId, String searchQuery, boolean focus) {
        VideoListFragment f = new VideoListFragment();

        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("categoryId", categoryId);
        args.putString("searchQuery", searchQuery);
        args.putBoolean("focus", focus);
        f.setArguments(args);

        return f;
    }

    private PromiseFuture<SubscriptionUtil.Status> hasSubscriptionPromise;
    /**
     * The promise is created lazily and kept, so the subscription lookup runs at most once per
     * fragment instance.
     */
    private PromiseFuture<SubscriptionUtil.Status> hasSubscription() {
        // Cache
        if (this.hasSubscriptionPromise == null) {
            this.hasSubscriptionPromise = SubscriptionUtil.hasSubscription();
        }
        return this.hasSubscriptionPromise;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mLabel = args.getString("label");
            mCategoryId = args.getString("categoryId");
            mFocus = args.getBoolean("focus");
            try {
                // The search query is URL-encoded because it is appended raw into the query
                // string; for example "cat videos" becomes "cat+videos".
                mSearchQuery = URLEncoder.encode(args.getString("searchQuery"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setLoading(boolean loading) {
        // The progress bar and the list are always shown mutually exclusively.
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.video_list_fragment, container, false);

        // Now do something with the views
        mListView = view.findViewById(R.id.videoList);
        mProgressBar = view.findViewById(R.id.progressBar);

        setLoading(true);

        String urlString = getString(R.string.baseUrl) + "?cmd=getVideos&";

        // The special category id "search" switches to search mode, which adds the query and
        // account id; otherwise the URL ends with, for example, "CategoryID=12".
        if (mCategoryId.equals("search")) {
            urlString +=  "Search=" + mSearchQuery + "&AccountID=" + getString(R.string.accountID);
        } else {
            urlString +=  "CategoryID=" + mCategoryId;
        }

        // Started only after mListView and mProgressBar are assigned, because onPostExecute uses
        // them.
        new DownloadXmlTask().execute(urlString);

        TextView title = view.findViewById(R.id.categoryLabel);
        title.setText(mLabel);

        // This is assigned after execute, yet it is still in place before onPostExecute runs,
        // since that callback is posted to the main thread and cannot run until this method
        // returns.
        mContext = getActivity().getApplicationContext();

        //return view object
        return view;
    }

    //Implementation of AsyncTask, to fetch the data in the background away from the UI thread
    class DownloadXmlTask extends AsyncTask<String, Void, List<Video>> {
            @Override
                protected List<Video> doInBackground(String... urls) {
                // The result starts as an empty list, so on an I/O or parse error the method
                // returns no videos instead of throwing.
                InputStream is = null;

                List<Video> videos = new ArrayList<Video>();
                VideoXmlParser vxp = new VideoXmlParser();
                try {
                    is = XmlDownloader.getStream(urls[0]);
                    videos = vxp.parse(is);
                    return videos;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed here whether or not parsing succeeded.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return videos;
            }

        @Override
        protected void onPostExecute(List<Video> allVideos) {
            // Runs on the main thread. Filtering happens only after the subscription status
            // resolves, because visibility depends on it.
            hasSubscription().then((subscriptionStatus) -> {
                List<Video> videos = Util.filterList(allVideos, (video) -> video.getAccess(subscriptionStatus) != Video.Access.HIDE);

                mListView.setAdapter(new VideoListAdapter(mContext, videos));

                if (mFocus) {
                    mListView.requestFocus();
                }

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Indexes the filtered list, which is the same list given to the adapter,
                        // so positions match.
                        Video video = videos.get(position);
                        startActivity(VideoDetailsActivity.createIntent(mContext, video));
                    }
                });

                // The progress bar is removed only after the adapter and click listener are in
                // place.
                setLoading(false);
                return null;
            });
        }
    }
}
