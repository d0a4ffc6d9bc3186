/*
 * Pulls a video title and video source urls out of an HTML fragment by running one XmlPullParser
 * pass in the constructor. The src attribute of a source tag is collected only between a video
 * start tag and its end tag. The text of an h3 becomes the title. getVideoUrls rebuilds an ordered
 * array from the collected list on each call.
 */
package com.fenrivio.Other;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlVideoParser {
	private final String LOG_TAG = "HtmlVideoParser";
	private String htmlToParse;
	private boolean video;
	private ArrayList videoUrls;
	private String videoTitle;

	public HtmlVideoParser(String videoData) {
		// A bare ampersand, common in url query strings, is not valid XML and would stop the pull
		// parser.
		htmlToParse = videoData.replace("&", "&amp;");
		video = false;
		videoUrls = new ArrayList();
		parse();
	}

	// Slot 0 holds the .mp4 url, slot 1 the .3gp url, the rest follow from slot 2
	private String[] orderedVideoUrls() {
		// Two extra slots let every url go into the array. Example: [a.webm, b.mp4, c.3gp] gives
		// [b.mp4, c.3gp, a.webm, null, null]. A missing .mp4 or .3gp leaves that slot null, and a
		// later match replaces an earlier one.
		String[] ordered = new String[videoUrls.size() + 2];
		int i = 2;
		for (Object obj : videoUrls) {
			String url = (String) obj;
			if (url.contains(".mp4")) {
				ordered[0] = url;
			} else if (url.contains(".3gp")) {
				ordered[1] = url;
			} else {
				ordered[i] = url;
				i++;
			}
		}
		return ordered;
	}

	/**
	 * Parse errors are only printed, so the fields keep whatever was gathered before the error;
	 * the return value is always true and the constructor ignores it.
	 */
	private boolean parse() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(htmlToParse));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// Document started
					break;

				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if (tagName.equals("video")) {
						video = true;
					} else if (tagName.equals("source")) {
						if (video) {
							for (int w = 0; w < xpp.getAttributeCount(); w++) {
								if (xpp.getAttributeName(w).equals("src")) {
									String videoUrl = xpp.getAttributeValue(w);
									videoUrls.add(videoUrl);
								}
							}
						}
					} else if (tagName.equals("h3")) {
						// nextText reads the h3 text; a later h3 replaces an earlier title.
						videoTitle = xpp.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagName = xpp.getName();
					if (endTagName.equals("video")) {
						video = false;
					}
					break;

				case XmlPullParser.TEXT:
					break;

				case XmlPullParser.END_DOCUMENT:
					break;
				}
				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;

	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public String[] getVideoUrls() {
		return orderedVideoUrls();
	}

}
