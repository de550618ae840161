/*
 * Shows the child categories of one category and acts on the one the user picks. When the view is
 * created it shows a progress bar, builds a getCategories request from string resources and the
 * category ID, and fetches and parses it in a background task. When the task ends, the list gets
 * an adapter and a click handler, and the progress bar is hidden. onActivityCreated records
 * whether the host activity has a visible second pane. That flag decides whether a click replaces
 * the fragment in that pane or starts a new activity.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SubcategoryListFragment extends Fragment {
    /**
     * Application context, set in onCreateView; the adapter and every intent built on a click use
     * it.
     */
    private Context mContext;

    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Starts empty, but onCreate replaces it with the "label" argument, which is null if that key
     * is absent.
     */
    private String mLabel = "";
    private String mCategoryId = "";
    /**
     * When true, the list requests focus once the download has filled it; this file's own pane
     * replacements always pass true.
     */
    private boolean mFocus = false;
    /**
     * Set only in onActivityCreated and never reset, so it stays true once a visible second pane
     * has been seen.
     */
    private boolean mDualPane = false;

    /**
     * Packs the values into the arguments bundle so that onCreate can read them back, including
     * when the system recreates the fragment.
     */
    static SubcategoryListFragment newInstance(String label, String categoryId, boolean focus) {
        SubcategoryListFragment fragment = new SubcategoryListFragment();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("categoryId", categoryId);
        args.putBoolean("focus", focus);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Arguments are null when the fragment was built without newInstance, and the fields then
        // keep their defaults.
        if (bundle != null){
            this.mLabel = bundle.getString("label");
            this.mCategoryId = bundle.getString("categoryId");
            this.mFocus = bundle.getBoolean("focus");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Exactly one of the progress bar and the list is visible at any time.
     */
    private void setLoading(boolean loading){
        this.mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        this.mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_list_fragment, container, false);

        this.mListView = v.findViewById(R.id.videoList);
        this.mProgressBar = v.findViewById(R.id.progressBar);
        // The list stays hidden until onPostExecute calls setLoading(false).
        setLoading(true);

        // For a category ID of 12 the query ends in
        // "?cmd=getCategories&AccountID=<accountID>&CategoryID=12", appended to the base URL
        // resource.
        String url = getString(R.string.baseUrl) + "?cmd=getCategories&AccountID=" + getString(R.string.accountID) + "&CategoryID="+ mCategoryId;
        // onPostExecute runs on the main thread, which is busy running this method, so mContext is
        // set below before the results can be used.
        new DownloadXmlTask().execute(url);

        final TextView txtLabel = v.findViewById(R.id.categoryLabel);
        txtLabel.setText(mLabel);

        this.mContext = getActivity().getApplicationContext();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Check to see if we have a second pane on the page
        View view = getActivity().findViewById(R.id.videoListFrame);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }
    }

    /**
     * In dual-pane mode it swaps a VideoListFragment (empty search query, focus on) into the
     * second pane; otherwise it opens VideoListActivity with the same label, category and empty
     * query.
     */
    public void updateVideoList(String label, String catId) {
        if (mDualPane){
            final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.videoListFrame, VideoListFragment.newInstance(label, catId, "", true));
            // Back-stack entry lets Back restore the pane's previous content instead of leaving
            // the activity.
            ft.addToBackStack(null);
            ft.commit();
        }
        else
        {
            // start the VideoList activity with the given parent ID
            Intent intent = new Intent();
            intent.setClass(mContext, VideoListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", catId);
            intent.putExtra("searchQuery", "");
            startActivity(intent);
        }
    }

    /**
     * Same pane-or-activity choice as updateVideoList, but it nests another subcategory list, so
     * drilling down can go any number of levels.
     */
    public void updateSubcategoryList(String label, String catId) {
        if (mDualPane){
            final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.videoListFrame, SubcategoryListFragment.newInstance(label, catId, true));
            ft.addToBackStack(null);
            ft.commit();
        }
        else
        {
            // start the SubcategoryList activity with the given parent ID
            Intent intent = new Intent();
            intent.setClass(mContext, SubcategoryListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", catId);
            startActivity(intent);
        }
    }

    /**
     * Fetches and parses the category XML off the main thread, then wires up the list in
     * onPostExecute on the main thread.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Category>> {
        @Override
        protected List<Category> doInBackground(String... urls) {
            InputStream is = null;
            // On an IOException or XmlPullParserException the error is only printed and this empty
            // list is returned, so the screen shows an empty list.
            List<Category> subcategories = new ArrayList<>();
            CategoryXmlParser xmlParser = new CategoryXmlParser();

            try {
                is = XmlDownloader.getStream(urls[0]);
                subcategories = xmlParser.parse(is);
            } catch (IOException e) {
                e.printStackTrace();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // The stream is null if getStream threw; otherwise it is closed whether or not
                // parsing succeeded.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return subcategories;
        }

        @Override
        protected void onPostExecute(final List<Category> subcategories) {

            // The same list object backs the adapter and is captured by the click listener, so a
            // click position indexes it directly.
            SubcategoryListAdapter adapter = new SubcategoryListAdapter(mContext, subcategories);
            mListView.setAdapter(adapter);

            if (mFocus)
                mListView.requestFocus();

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Category category = subcategories.get(position);

                    final String hlsUrl = category.getHLSUrl();
                    final String webUrl = category.getWebUrl();
                    // Checks run in a fixed priority, and an empty string means "absent". A
                    // category with both an HLS URL and a web URL plays the stream; one with
                    // neither but a schedule ID goes to the live playout branch.
                    if (!hlsUrl.equals("")) {
                        final String preRoll = category.getHLSPreRoll();

                        // Builds a one-off Video with id "live", the category title, the stream
                        // URL and the category's pre-roll.
                        Intent i = VideoPlayerActivity.createIntentForVideo(mContext, new Video.Builder()
                                .id("live")
                                .title(category.getTitle())
                                .url(hlsUrl)
                                .preRoll(preRoll)
                                .create(), false);

                        startActivity(i);
                    }
                    else if (!webUrl.equals("")) {
                        WebLinkActivity.goToLink(getActivity(), webUrl);
                    }
                    else if(category.getScheduleId() != 0) {
                        Intent i = VideoPlayerActivity.createIntentForVideo(mContext, new Video.Builder()
                                .id("live")
                                .title(category.getTitle())
                                .livePlayoutScheduleId(category.getScheduleId())
                                .create(), false);

                        startActivity(i);
                    }
                    else if (category.isSearch()) {
                        getActivity().onSearchRequested();
                    } else if (category.isAbout()) {
                        // In dual-pane mode the About page replaces the second pane without a
                        // back-stack entry, unlike the subcategory and video list replacements.
                        if (mDualPane){
                            final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                            ft.replace(R.id.videoListFrame, AboutFragment.newInstance(category.getTitle(), category.getDescription()));
                            ft.commit();
                        }
                        else {
                            // start the About activity with the given title and description
                            Intent intent = new Intent();
                            intent.setClass(mContext, AboutActivity.class);
                            intent.putExtra("label", category.getTitle());
                            intent.putExtra("description", category.getDescription());
                            startActivity(intent);
                        }
                    } else if (category.hasSubcategories()) {
                        updateSubcategoryList(category.getTitle(), category.getId());
                    } else {
                        updateVideoList(category.getTitle(), category.getId());
                    }
                }
            });

            // The list is shown only after its adapter and click listener are in place.
            setLoading(false);

        }
    }

}
