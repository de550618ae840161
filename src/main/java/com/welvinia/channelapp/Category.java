/*
 * Holds one category from the server's category list; its flags and URLs decide what selecting it
 * does. Instances are made through the nested Builder, which fills a private blank Category and
 * hands out copies, so a built Category has no setters and does not change afterwards.
 */
package com.welvinia.channelapp;

public class Category {
	
	private String mId;
	private String mTitle;
	private String mSubtitle;
	private String mDescription;
	private String mImage;
	private String mHLSUrl;
	private String mHLSPreRoll;
	private String mWebUrl;
	private boolean mSearch;
	private boolean mSubcategories;
	private boolean mAbout;
	private long mScheduleId;
	
	/**
	 * Starts every string as empty, every flag as false and the schedule id as 0. Fields the
	 * builder never sets therefore read as "" rather than null, which callers rely on when they
	 * compare with equals("").
	 */
	private Category() {
		mId = "";
		mTitle = "";
		mSubtitle = "";
		mDescription = "";
		mImage = "";
		mHLSUrl = "";
		mHLSPreRoll = "";
		mWebUrl = "";
		mSearch = false;
		mSubcategories = false;
		mAbout = false;
		mScheduleId = 0;
	}
	
	/**
	 * Field-by-field copy used by Builder.create.
	 */
	public Category(Category c) {
		mId = c.mId;
		mTitle = c.mTitle;
		mSubtitle = c.mSubtitle;
		mDescription = c.mDescription;
		mImage = c.mImage;
		mHLSUrl = c.mHLSUrl;
		mHLSPreRoll = c.mHLSPreRoll;
		mWebUrl = c.mWebUrl;
		mSearch = c.mSearch;
		mSubcategories = c.mSubcategories;
		mAbout = c.mAbout;
		mScheduleId = c.mScheduleId;
	}

	@Override
	public String toString() {
		return getTitle();
	}

	public String getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getSubtitle() {
		return mSubtitle;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getImage() {
		return mImage;
	}
	
	public String getHLSUrl() {
		return mHLSUrl;
	}
	
	public String getHLSPreRoll() {
		return mHLSPreRoll;
	}
	
	public String getWebUrl() {
		return mWebUrl;
	}
	
	public boolean isSearch() {
		return mSearch;
	}

	public boolean hasSubcategories() {
		return mSubcategories;
	}
	
	public boolean isAbout() {
		return mAbout;
	}
	
	/**
	 * Zero means no live playout schedule; CategoryListActivity treats only nonzero values as a
	 * schedule.
	 */
	public long getScheduleId() {
		return mScheduleId;
	}
	
   	public static class Builder {
   		
		/**
		 * Working instance changed by the setter methods and never handed out directly.
		 */
		private Category cat;
		
		public Builder() {
			cat = new Category();
		}
		
		/**
		 * Returns a copy, so calling setters after create and then creating again gives a second
		 * Category without altering the first.
		 */
		public Category create() {
			return new Category(cat);
		}
		
		public Builder id(String i) {
			cat.mId = i;
			return this;
		}
		
		public Builder title(String t) {
			cat.mTitle = t;
			return this;
		}
		
		public Builder subtitle(String s) {
			cat.mSubtitle = s;
			return this;
		}
		
		public Builder description(String d) {
			cat.mDescription = d;
			return this;
		}
		
		public Builder image(String i) {
			cat.mImage = i;
			return this;
		}
		
		public Builder hlsUrl(String u) {
			cat.mHLSUrl = u;
			return this;
		}
		
		public Builder hlsPreRoll(String r) {
			cat.mHLSPreRoll = r;
			return this;
		}
		
		public Builder webUrl(String u) {
			cat.mWebUrl = u;
			return this;
		}
		
		public Builder search(boolean s) {
			cat.mSearch = s;
			return this;
		}
		
		public Builder subcategories(boolean s) {
			cat.mSubcategories = s;
			return this;
		}

		public Builder about(boolean a) {
			cat.mAbout = a;
			return this;
		}
		
		public Builder scheduleId(long s) {
			cat.mScheduleId = s;
			return this;
		}
	}
}
