/*
 * Parses a KML document with SAX and turns each Placemark into a MarkerData. startElement and
 * endElement set and clear one boolean per tracked element, and characters appends text to
 * whichever fields those flags select, since a SAX parser may deliver one text node in several
 * chunks. Style elements fill a map from style id to icon href. A placemark's styleUrl is resolved
 * against that map as soon as its text arrives, so only styles defined earlier in the document
 * supply icons. Results are read through getMarkerData once parsing ends.
 */
package com.fenrivio.Other;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler {
	private static final String LOG_TAG = "Kml Handler";

	private Activity activity;
	private boolean kml_tag = false;
	private boolean placemark_tag;
	private boolean name_tag;
	private boolean description_tag;
	private boolean styleurl_tag;
	private boolean coordinates_tag;

	private boolean style_tag;
	private boolean icon_tag;
	private boolean href_tag;

	private MarkerData currentMarkerData;
	private String descrizione;
	private HashMap icons;
	private String styleId;
	private List markerData;

	public KmlHandler(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String characters = new String(ch, start, length);
		// Text outside the root kml element is ignored.
		if (kml_tag) {
			if (placemark_tag) {
				if (name_tag) {
					currentMarkerData.setNome(currentMarkerData.getNome() == null ? characters : currentMarkerData.getNome() + characters);
				}
				if (description_tag) {
					descrizione += characters;
					currentMarkerData.setDescrizione(descrizione);
				}
				if (styleurl_tag) {
					// Drops the first character of the reference, so a styleUrl of #pin looks up
					// style id pin.
					String key = characters.substring(1, characters.length());
					String url = (String) icons.get(key);
					if (url != null && !TextUtils.isEmpty(url)) {
						currentMarkerData.setIconFromUrl(url);
					}
				}
				if (coordinates_tag) {
					// KML lists longitude first: the text 12.5,41.9,0 gives lat 41.9 and lng 12.5,
					// while fewer than two parts leaves the position unchanged.
					String[] coordinates = characters.split(",");
					if (coordinates.length > 1) {
						currentMarkerData.setLatLng(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0]));
					}
				}

			}
			if (style_tag && icon_tag && href_tag) {
				// href text is concatenated per style id, so a URL delivered in chunks still ends
				// up as one string.
				icons.put(styleId, icons.get(styleId) == null ? characters : icons.get(styleId) + characters);
			}
		}

	}

	@Override
	public void endDocument() {

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equalsIgnoreCase("kml")) {
			kml_tag = false;
		} else if (localName.equalsIgnoreCase("Placemark")) {
			placemark_tag = false;
			// A marker is stored only when its Placemark closes, after all of its child text has
			// been applied.
			markerData.add(currentMarkerData);
		} else if (localName.equalsIgnoreCase("name")) {
			name_tag = false;
		} else if (localName.equalsIgnoreCase("description")) {
			description_tag = false;
		} else if (localName.equalsIgnoreCase("styleUrl")) {
			styleurl_tag = false;
			styleId = "";
		} else if (localName.equalsIgnoreCase("coordinates")) {
			coordinates_tag = false;
		} else if (localName.equalsIgnoreCase("Style")) {
			style_tag = false;
		} else if (localName.equalsIgnoreCase("Icon")) {
			icon_tag = false;
		} else if (localName.equalsIgnoreCase("href")) {
			href_tag = false;
		}
	}

	public MarkerData[] getMarkerData() {
		// Valid only after startDocument has created the list; the array is empty if the document
		// had no Placemark.
		return (MarkerData[]) markerData.toArray(new MarkerData[0]);
	}

	@Override
	public void startDocument() {
		markerData = new ArrayList();
		icons = new HashMap();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equalsIgnoreCase("kml")) {
			kml_tag = true;
		} else if (localName.equalsIgnoreCase("Placemark")) {
			placemark_tag = true;
			currentMarkerData = new MarkerData(activity);
		} else if (localName.equalsIgnoreCase("name")) {
			name_tag = true;
		} else if (localName.equalsIgnoreCase("description")) {
			description_tag = true;
			// Reset for each description element so that text from an earlier placemark does not
			// carry over.
			descrizione = "";
		} else if (localName.equalsIgnoreCase("styleUrl")) {
			styleurl_tag = true;
		} else if (localName.equalsIgnoreCase("coordinates")) {
			coordinates_tag = true;
		} else if (localName.equalsIgnoreCase("Style")) {
			style_tag = true;
			styleId = atts.getValue("id");
		} else if (localName.equalsIgnoreCase("Icon")) {
			icon_tag = true;
		} else if (localName.equalsIgnoreCase("href")) {
			href_tag = true;
		}
	}
}
