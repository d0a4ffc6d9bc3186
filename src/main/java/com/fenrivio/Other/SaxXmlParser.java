/*
 * Parses a KML string with a namespace-aware SAX parser driving KmlHandler and keeps the handler's
 * marker data; any failure is printed and leaves an empty array.
 */
package com.fenrivio.Other;

import android.app.Activity;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SaxXmlParser {

	private MarkerData[] markerData;

	public SaxXmlParser(String kml, Activity activity) {
		KmlHandler kmlHandler = new KmlHandler(activity);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// KmlHandler reads the local names of the elements
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(kml)), kmlHandler);
			markerData = kmlHandler.getMarkerData();
		} catch (Exception e) {
			e.printStackTrace();
			// On an error callers get an empty array, not null.
			markerData = new MarkerData[0];
		}
	}

	public MarkerData[] getMarkerData() {
		return markerData;
	}
}
