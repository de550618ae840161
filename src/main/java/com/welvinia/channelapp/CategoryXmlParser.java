/*
 * Turns the category XML response into Category objects by streaming it through a pull parser.
 * parse positions on the root response element, readResponse walks its children, and readCategory
 * maps the known child tags of each category element onto a Category.Builder. Search categories
 * are dropped on TV devices, titles listed in a hidden-titles resource are dropped everywhere, and
 * unknown elements are skipped.
 */
package com.welvinia.channelapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryXmlParser {

	// We don't use namespaces
	private static final String ns = null;
	
	/**
	 * Built from resources on first use and shared by all parser instances.
	 */
	private static Set<String> hiddenCategoryTitleSet;
	
	public List<Category> parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(in, null);
			parser.nextTag();
			return readResponse(parser);
		} finally {
			// The stream is closed here even when parsing throws.
			in.close();
		}
	}
	
	private static Set<String> getHiddenCategoryTitleSet() {
		if (hiddenCategoryTitleSet == null) {
			String[] titles = ChannelApplication.getContext().getResources().getStringArray(R.array.category_hidden_titles);
			hiddenCategoryTitleSet = new HashSet<String>(Arrays.asList(titles));
		}
		return hiddenCategoryTitleSet;
	}
	
	// Parses the contents of a response.
	// If it encounters a category tag, it hands it off to the category parser.
	private List<Category> readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
	
		List<Category> categories = new ArrayList<Category>();
		
		parser.require(XmlPullParser.START_TAG, ns, "response");
		// Each child start tag must be fully consumed by readCategory or XmlUtil.skip, so the next
		// END_TAG this loop sees is the one that closes response.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("category")) {
				Category category = readCategory(parser);
				if (category.isSearch() && Util.isTV(ChannelApplication.getContext())) {
					// do nothing, skip search on TV
				} else if (getHiddenCategoryTitleSet().contains(category.getTitle())) {
					// do nothing, skip hidden categories
				} else {
					categories.add(category);
				}
				
			} else {
				XmlUtil.skip(parser);
			}
		}
		
		return categories;
	}

	// Parses the contents of a category.
	private Category readCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		parser.require(XmlPullParser.START_TAG, ns, "category");
		
		// The id comes from the category element's id attribute; the child tags then fill in the
		// rest.
		Category.Builder catBuilder = new Category.Builder()
			.id(parser.getAttributeValue(null, "id"));
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("title")){
				catBuilder.title(XmlUtil.readTextTag(parser));
			} else if (name.equals("subtitle")){
				catBuilder.subtitle(XmlUtil.readTextTag(parser));
			} else if (name.equals("description")){
				catBuilder.description(XmlUtil.readTextTag(parser));
			} else if (name.equals("image")){
				catBuilder.image(XmlUtil.readTextTag(parser));
			} else if (name.equals("hlsurl")){
				catBuilder.hlsUrl(XmlUtil.readTextTag(parser));
			} else if (name.equals("hlspreroll")){
				catBuilder.hlsPreRoll(XmlUtil.readTextTag(parser));
			} else if (name.equals("weburl")){
				catBuilder.webUrl(XmlUtil.readTextTag(parser));
			} else if (name.equals("search")) {
				// Any text other than "0" counts as true, so both "1" and "yes" set the flag.
				catBuilder.search(!"0".equals(XmlUtil.readTextTag(parser)));
			} else if (name.equals("subcategories")) {
				catBuilder.subcategories(!"0".equals(XmlUtil.readTextTag(parser)));
			} else if (name.equals("about")) {
				catBuilder.about(!"0".equals(XmlUtil.readTextTag(parser)));
			} else if (name.equals("liveplayout")) {
				// A non-numeric value such as "abc" falls back to 0, which callers treat as no
				// schedule.
				try {
					catBuilder.scheduleId(Long.parseLong(XmlUtil.readTextTag(parser)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					catBuilder.scheduleId(0);
				}
			} else {
				XmlUtil.skip(parser);
			}
		}
		
		return catBuilder.create();
	}

}
