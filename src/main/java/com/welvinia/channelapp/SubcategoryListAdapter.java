/*
 * Adapts a list of Category objects into rows showing an image, title, subtitle and description,
 * refilling recycled row views when the list passes them in.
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

public class SubcategoryListAdapter extends BaseAdapter {
	private final List<Category> mCategories;
	private Context mContext;
	
	public SubcategoryListAdapter(Context context, List<Category> categories) {
		mContext = context;
		mCategories = categories;
	}
	
	/**
	 * Null or empty text hides the view; setting VISIBLE otherwise matters because a recycled row
	 * may have been hidden for an earlier category.
	 */
	private static void setText(TextView textView, String text) {
		text = text == null ? "" : text;
		textView.setText(text);
		textView.setVisibility(text.equals("") ? TextView.GONE : TextView.VISIBLE);
	}
	
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView = view;
        Category category;
        LayoutInflater inflater;
    
        if (itemView == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when no recycled view is given; otherwise the old row is
            // refilled below.
            itemView = inflater.inflate(R.layout.subcategory_list_item, null);
        }
        
        category = mCategories.get(i);
        
        ImageView image = itemView.findViewById(R.id.subcategoryListItemImage);
        ImageDownloader.getInstance().download(category.getImage(), image, ImageDownloader.Callbacks.wrapHeight);
        
        ((TextView) itemView.findViewById(R.id.subcategoryListItemTitle)).setText(category.getTitle());
        // Unlike the title, which stays visible even when empty, subtitle and description collapse
        // when absent; for example, a null subtitle sets that row's subtitle to GONE.
        setText(itemView.findViewById(R.id.subcategoryListItemSubtitle), category.getSubtitle());
        setText(itemView.findViewById(R.id.subcategoryListItemDescription), category.getDescription());
        
        return itemView;
    }
	
	public int getCount() {
		return mCategories.size();
	}
	
	public Category getItem(int i) {
		return mCategories.get(i);
	}
	
	public long getItemId(int i) {
		 return 0;
	}
}
