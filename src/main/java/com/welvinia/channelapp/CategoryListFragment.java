/*
 * Loads the category list from the server in the background and shows it in a single-choice list.
 * Each click is passed to the hosting activity, which must implement OnCategorySelectedListener.
 * onCreateView starts the download, and onPostExecute installs the adapter and the click handler.
 * In the two-pane layout it also auto-selects a first category so the side pane is not left empty.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CategoryListFragment extends Fragment {

	private ListView mListView;
	private OnCategorySelectedListener mListener;
	/**
	 * Index of the last checked non-search row, or -1 when there is none; used to restore the
	 * check mark after the search row is tapped.
	 */
	private int mPriorSelection = -1;
    private boolean mDualPane = false;
		
	public interface OnCategorySelectedListener {
		public void onCategorySelected(Category category);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.category_list_fragment, container, false);

		mListView = view.findViewById(R.id.categoryList);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		loadCategories();

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentActivity activity = getActivity();
		View videoListFrame = activity
				.findViewById(R.id.videoListFrame);
        // Same two-pane test as the activity's, repeated here because onPostExecute needs it.
        if (videoListFrame != null
                && videoListFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Replaces the cast failure with one that names the missing interface.
			mListener = (OnCategorySelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
		}
	}
	
	public void loadCategories() {
		
		// The request URL is the configured base URL with cmd=getCategories and the account id as
		// query parameters.
		String url = this.getString(R.string.baseUrl) + "?cmd=getCategories&AccountID=" + this.getString(R.string.accountID);
		(new DownloadXmlTask()).execute(url);
	}

	private class DownloadXmlTask extends AsyncTask<String, Void, List<Category>> {

		@Override
		protected List<Category> doInBackground(String... urls) {

			// Stays empty if downloading or parsing throws, so the list shows no rows instead of
			// failing.
			List<Category> categories = new ArrayList<Category>();
			CategoryXmlParser parser = new CategoryXmlParser();
			InputStream stream = null; 

			try {

				stream = XmlDownloader.getStream(urls[0]);
				categories = parser.parse(stream);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}


			return categories;
		}

		@Override
		protected void onPostExecute(final List<Category> categories) {
			CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), categories);
			mListView.setAdapter(adapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					/* Special case the "Search..." category, treat it more like a button. */
					if (categories.get(position).isSearch()) {
						// The search row does not stay checked; the previous real selection, if
						// there is one, is checked again.
						mListView.setItemChecked(position, false);
						if (mPriorSelection != -1) {
							mListView.setItemChecked(mPriorSelection, true);
						}
					} else {
						mPriorSelection = position;
					}
					mListener.onCategorySelected(categories.get(position));
				}
			});

            if (mDualPane){		
    			FragmentActivity activity = getActivity();
    			if (activity != null) {
    			    // Runs only when the side pane is still empty, so a restored or already chosen
    			    // fragment is not replaced.
    			    if (activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame) == null) {
    			        // Auto-select the first category that is neither search nor a live stream.
    			        for (int i=0; i<categories.size(); i++) {
    			            // With rows Search, a stream with an HLS URL, and Sermons, index 2 is
    			            // checked, stored as the prior selection and reported.
    			            Category category = categories.get(i);
    			            if (!category.isSearch() && category.getHLSUrl().equals("") && category.getScheduleId() == 0) {
                            	mListView.setItemChecked(i, true);
                            	mPriorSelection = i;
                            	mListener.onCategorySelected(category);
                            	break;
    			            }
    			        }
    			    }
    			}
            }
		}		
	}
}
