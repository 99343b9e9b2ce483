package com.epson.lwprint.sdk.formdata;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
* Parses plist XML. Supported element types are
* dict, array, integer, real, string, date, true, false, data
*/
public class PlistParser {
	private static final String TagPlist = "plist";
	private static final String TagDict = "dict";
	private static final String TagArray = "array";
	private static final String TagKey = "key";
	private static final String TagInteger = "integer";
	private static final String TagReal = "real";
	private static final String TagString = "string";
	private static final String TagDate = "date";
	private static final String TagTrue = "true";
	private static final String TagFalse = "false";
	private static final String TagData = "data";
	

	
	/**
	 * Returns the text of a leaf element only if the parser is at its start tag and the next event
	 * is TEXT, so an empty element such as an empty string yields null. The parser is left on the
	 * next start tag.
	 */
	private static String getText(XmlPullParser xmlPullParser, String elementTag) {
		String ret = null;
		try {			
			int event = xmlPullParser.getEventType();
			String tag = xmlPullParser.getName();
			if (!TextUtils.equals(tag, elementTag) || event != XmlPullParser.START_TAG){
				return null;
			}
			
			try {
				event = xmlPullParser.next();
				if (event != XmlPullParser.TEXT) {
					return null;
				}
				ret = xmlPullParser.getText();
			}
			catch (XmlPullParserException e) {
				e.printStackTrace();
				ret = null;
			}
			
			try {
				event = xmlPullParser.next();
				
				// Forward to the next tag if needed.
				moveToNextTag(xmlPullParser);
				
				// This compares the saved start-tag name with itself, so only the event type is
				// really checked. That event was read before moveToNextTag, so it is the event
				// right after the text.
				if (!TextUtils.equals(tag, elementTag) || event != XmlPullParser.END_TAG) {
					return null;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Move to the next tag start in the plist XML if we aren't already at one. If there are no more tags, return
	 * false.
	 */
	private static boolean moveToNextTag(XmlPullParser xmlPullParser) {
		int event = 0;
		try {
			event = xmlPullParser.getEventType();
            // If the parser is already at a start tag, it does not move. Callers must call next()
            // first to get past the current tag.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            	event = xmlPullParser.next();
            }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return event != XmlPullParser.END_DOCUMENT;
	}
	
	/**
	 * Parses a plist XML. Returns an instance of {@link Boolean}, {@link String}, {@link Float}, {@link Time},
	 * byte[], {@link List}, or {@link Map}, or null if there was a failure parsing the XML.
	 */
	public static Object parse(InputStream is, boolean closeIs) {
		Object ret = null;
		try{
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(is, "UTF-8");
			
			// Find first <plist> node. Advance through all initial XML nodes we don't understand
			while (!TextUtils.equals(xmlPullParser.getName(), TagPlist)) {
				xmlPullParser.next();
			}
			xmlPullParser.next();
			moveToNextTag(xmlPullParser);
			
			// First node in the plist should be the <dict> or <array> for the top-level object
			ret = parseRecursively(xmlPullParser);
			
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		} finally {
			if (closeIs) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * XmlPullParser should be pointing to the <array> tag. Parses until it gets to the </array> tag, handles this array
	 * as a List object and returns it.
	 */	
	private static List<Object> parseArray(XmlPullParser xmlPullParser) throws Exception {
		List<Object> retList = new ArrayList<Object>();
		// The array's children sit one level below its tag. The loop ends when moveToNextTag
		// reaches a start tag at a different depth, which happens after the closing array tag, at
		// once for an empty array. Null elements are dropped.
		int arrayDepth = xmlPullParser.getDepth() + 1;
		xmlPullParser.next();
		if (!moveToNextTag(xmlPullParser)) {
			return null;
		}
		while (xmlPullParser.getDepth() == arrayDepth) {
			Object elementObject = parseRecursively(xmlPullParser);
			if (elementObject != null) {
				retList.add(elementObject);
			}
		}
		return retList;
	}

	/**
	 * Expects XmlPullParser to be pointing to the <dict> tag. Parses until it gets to the </dict> tag and handles this
	 * dictionary as a Map object.
	 */
	private static Map<String, Object> parseDict(XmlPullParser xmlPullParser) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		int dictDepth = xmlPullParser.getDepth() + 1;
		xmlPullParser.next();
		if (!moveToNextTag(xmlPullParser)) {
			return null;
		}
		// Each pass reads a key and then its value. A pair is stored only when both are non-null,
		// and a repeated key keeps the last value.
		while (xmlPullParser.getDepth() == dictDepth) {
			String key = getText(xmlPullParser, TagKey);
			Object value = parseRecursively(xmlPullParser);
			if (key != null && value != null) {
				retMap.put(key, value);
			}
		}
		return retMap;
	}

	/**
	 * Passed the XmlPullParser pointing at a tag. Recursively parses the tag, constructs an appropriate object for its
	 * XML element type, and returns that object after advancing to the next tag.
	 */
	private static Object parseRecursively(XmlPullParser xmlPullParser) {
		Object obj = null;
		try {
			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				return null;
			}
			
			String name = xmlPullParser.getName();
			if (TextUtils.equals(name, TagDict)) {
				obj = parseDict(xmlPullParser);
				
			} else if (TextUtils.equals(name, TagArray)) {
				obj = parseArray(xmlPullParser);
				
			} else {
				String text = getText(xmlPullParser, name);
				if (TextUtils.equals(name, TagString)) {
					obj = text;
					
				} else if (TextUtils.equals(name, TagInteger)) {
					// Integers are read as Float too, so large values lose precision. For example,
					// 16777217 becomes 16777216.0.
					obj = Float.parseFloat(text);
				
				} else if (TextUtils.equals(name, TagReal)) {
					obj = Float.parseFloat(text);
					
				} else if (TextUtils.equals(name, TagData)) {
					obj = Base64.decode(text, Base64.DEFAULT);
					
				} else if (TextUtils.equals(name, TagDate)) {
					// Removing ':' and '-' turns an ISO date such as 2001-01-01T00:00:00Z into
					// 20010101T000000Z, the compact form that Time.parse accepts.
					obj = new Time();
					((Time) obj).parse(text.replaceAll("[:-]", ""));
						
				} else if (TextUtils.equals(name, TagTrue) || TextUtils.equals(name, TagFalse)) {
					// The value comes from the tag name, so <true/> gives TRUE and <false/> gives
					// FALSE.
					obj = Boolean.parseBoolean(name);
				}
			}
			
			// Advance XmlPullParser to the next tag
			moveToNextTag(xmlPullParser);
		
		} catch (Exception e) {
			obj = null;
			e.printStackTrace();
			// An empty integer, real, data or date fails to convert; move past it all the same.
			moveToNextTag(xmlPullParser);
		}
		return obj;
	}
}
