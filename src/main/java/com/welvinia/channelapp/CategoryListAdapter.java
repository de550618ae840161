/*
 * Binds a list of Category objects to category_list_item rows. Each row shows the title, an
 * optional subtitle and an optional icon chosen from resources by matching the title.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CategoryListAdapter extends BaseAdapter {

	private Context mContext;
	private final List<Category> mCategories;

	public CategoryListAdapter(Context context, List<Category> categories) {
		mContext = context;
		mCategories = categories;
	}

	/**
	 * Looks the title up in a string array of keys and returns the drawable at the same index of a
	 * parallel typed array, or null when no key matches. The typed array is recycled before
	 * returning, as TypedArray requires.
	 */
	private static Drawable getCategoryIcon(Resources resources, String categoryTitle) {
		Drawable icon = null;
		String[] keys = resources.getStringArray(R.array.category_icon_title_keys);
		TypedArray values = resources.obtainTypedArray(R.array.category_icon_title_values);
		for (int i=0; i<keys.length; i++) {
			if (keys[i].equals(categoryTitle)) {
				icon = values.getDrawable(i);
				break;
			}
		}
		values.recycle();
		return icon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row when one is given, so every field below is set or hidden on each
		// call to clear values left over from the previous category.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.category_list_item, null);
		}
		
		Category category = mCategories.get(position);

		ImageView categoryIconView = convertView.findViewById(R.id.categoryIconView);
		Drawable categoryIcon = getCategoryIcon(convertView.getResources(), category.getTitle());
		categoryIconView.setImageDrawable(categoryIcon);
		categoryIconView.setVisibility((categoryIcon != null) ? View.VISIBLE : View.GONE);
		
		TextView title = convertView.findViewById(R.id.categoryListItemTitle);
		title.setText(category.getTitle());

		TextView subtitle = convertView.findViewById(R.id.categoryListItemSubtitle);
		String text = category.getSubtitle();
		// An empty subtitle hides the view so that it takes no space.
		if (!text.equals("")) {
			subtitle.setText(text);
			subtitle.setVisibility(View.VISIBLE);
		} else {
			subtitle.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Category getItem(int position) {
		return mCategories.get(position);
	}

	/**
	 * Every row reports id 0; the click handler in CategoryListFragment works from the position
	 * instead.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

}
