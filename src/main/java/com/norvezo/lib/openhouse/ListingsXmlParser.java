/*
 * Reads listings one at a time from a paged XML feed fetched over HTTP, turning each InfoObj
 * element into a ListingItem. moveToFirst opens the page starting at index 1 on a single shared
 * pull parser, and parseNext continues from wherever that parser stopped. When a page's document
 * ends, parseNext advances the starting index by ten and, if resultCount says more results exist,
 * opens the next page and keeps reading; otherwise it returns null. resultCount fetches the total
 * once, through its own request and parser, and caches it.
 */
package com.norvezo.lib.openhouse;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pull-style XML parser for parsing the open house XML data.
 * 
 */
public class ListingsXmlParser {

	/**
	 * Base query URL; paging parameters are appended as "&si=", so it is expected to already carry
	 * a query string.
	 */
	private final String mDataUrl;

	// XML Node Tags
	private static final String TAG_SALE_OBJECT = "InfoObj";
	private static final String TAG_DESCR = "descr";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LON = "lon";
	private static final String TAG_ADDR = "addr";
	private static final String TAG_CITY = "city";
	private static final String TAG_STATE = "state";
	private static final String TAG_BEDS = "beds";
	private static final String TAG_HBEDS = "hbeds";
	private static final String TAG_BATHS = "baths";
	private static final String TAG_HBATHS = "hbaths";
	private static final String TAG_IMG = "img";
	private static final String TAG_PRICE = "price";
	private static final String TAG_HPRICE = "hprice";
	private static final String TAG_ID = "id";
	private static final String TAG_SELLER = "seller";
	private static final String TAG_NAME = "name";
	private static final String TAG_COMPANY = "company";
	private static final String TAG_NUMBER = "number";
	private static final String TAG_TYPE = "type";
	private static final String TAG_PHONE = "phone";
	private static final String TAG_ALT_PHONE = "altPhone";
	private static final String TAG_MLS_NUM = "mlsNum";
	private static final String TAG_MLS_LINK = "mlsLink";
	private static final String TAG_SITE_URL = "siteUrl";
	private static final String TAG_DAYS = "days";
	/**
	 * Tag of each of the seven entries inside a days element.
	 */
	private static final String TAG_DAY_STRING = "string";
	private static final String TAG_OD = "od";
	private static final String TAG_FEATURED = "featured";
	private static final String TAG_OPTS = "opts";
	/**
	 * Read only by resultCount, from its separate request at index 0.
	 */
	private static final String TAG_RESULT_COUNT = "resultCount";

	/**
	 * Set only on the page connections opened in resetConnection; the resultCount request sets no
	 * timeout.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000; // Connect timeout in
															// milliseconds
	private static final int RESULTS_PER_PAGE = 10;

	/**
	 * One parser is reused for every page. resetConnection() replaces its input, and closes the
	 * previous page's stream.
	 */
	private final XmlPullParser mParser = Xml.newPullParser();
	/**
	 * Stream of the current page; closed and replaced by resetConnection.
	 */
	private InputStream mInput;
	/**
	 * 1-based index of the first result on the current page, sent as the si parameter.
	 */
	private long mStartingIndex = 1;
	/**
	 * -1 until resultCount has read the total, after which the value is cached.
	 */
	private int mResultCount = -1;

	/**
	 * Constructor
	 * 
	 * @param salesDataUrl
	 *            URL string to fetch the XML data from.
	 */
	public ListingsXmlParser(String salesDataUrl) {
		mDataUrl = salesDataUrl;
	}

	/**
	 * Attempts to parse the next listing from the XML. If the current search
	 * result has been exhausted, we retrieve the next result set of 10
	 * listings.
	 * 
	 * @return the parsed ListingItem
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public ListingItem parseNext() throws XmlPullParserException, IOException {
		// Resumes from the parser's current position, which carries over between calls, so each
		// call picks up after the previously returned item.
		int eventType = mParser.getEventType();
		ListingItem currentItem = null;

		// Collects the seven day strings of the current item; reset whenever a days tag starts.
		byte dayIndex = 0;
		String[] days = new String[7];

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String xmlTag = mParser.getName();
				// Tags that appear before an InfoObj starts in this call are skipped because
				// currentItem is still null.
				if (xmlTag.equals(TAG_SALE_OBJECT))
					currentItem = new ListingItem();

				else if (currentItem != null) {
					// Each field is read with nextText, which leaves the parser on the field's end
					// tag; numeric fields throw NumberFormatException on non-numeric text.
					if (xmlTag.equals(TAG_ID))
						currentItem.extId = Integer.parseInt(mParser.nextText());
					else if (xmlTag.equals(TAG_NUMBER))
						currentItem.saleNum = mParser.nextText();
					else if (xmlTag.equals(TAG_ADDR))
						currentItem.address = mParser.nextText();
					else if (xmlTag.equals(TAG_CITY))
						currentItem.city = mParser.nextText();
					else if (xmlTag.equals(TAG_LAT))
						currentItem.setLat(Double.parseDouble(mParser
								.nextText()));
					else if (xmlTag.equals(TAG_LON))
						currentItem.setLon(Double.parseDouble(mParser
								.nextText()));
					else if (xmlTag.equals(TAG_DESCR))
						currentItem.description = mParser.nextText();
					else if (xmlTag.equals(TAG_OD))
						currentItem.od = mParser.nextText();
					else if (xmlTag.equals(TAG_FEATURED))
						currentItem.featured = mParser.nextText().equals(
								"true");
					else if (xmlTag.equals(TAG_IMG))
						currentItem.setImages(mParser.nextText());
					else if (xmlTag.equals(TAG_OPTS))
						currentItem.opts = mParser.nextText();
					else if (xmlTag.equals(TAG_PHONE))
						currentItem.phone = mParser.nextText();
					else if (xmlTag.equals(TAG_ALT_PHONE))
						currentItem.altPhone = mParser.nextText();
					else if (xmlTag.equals(TAG_STATE))
						currentItem.state = mParser.nextText();
					else if (xmlTag.equals(TAG_NAME))
						currentItem.name = mParser.nextText();
					else if (xmlTag.equals(TAG_BEDS))
						currentItem.beds = Double.parseDouble(mParser
								.nextText());
					else if (xmlTag.equals(TAG_HBEDS))
						currentItem.hBeds = Double.parseDouble(mParser
								.nextText());
					else if (xmlTag.equals(TAG_BATHS))
						currentItem.baths = Double.parseDouble(mParser
								.nextText());
					else if (xmlTag.equals(TAG_HBATHS))
						currentItem.hBaths = Double.parseDouble(mParser
								.nextText());
					else if (xmlTag.equals(TAG_PRICE))
						currentItem.price = Integer.parseInt(mParser
								.nextText());
					else if (xmlTag.equals(TAG_HPRICE))
						currentItem.hPrice = Integer.parseInt(mParser
								.nextText());
					else if (xmlTag.equals(TAG_SELLER))
						currentItem.seller = mParser.nextText();
					else if (xmlTag.equals(TAG_COMPANY))
						currentItem.company = mParser.nextText();
					else if (xmlTag.equals(TAG_TYPE))
						currentItem.type = mParser.nextText();
					else if (xmlTag.equals(TAG_MLS_NUM))
						currentItem.mlsNum = mParser.nextText();
					else if (xmlTag.equals(TAG_MLS_LINK))
						currentItem.mlsLink = mParser.nextText();
					else if (xmlTag.equals(TAG_SITE_URL))
						currentItem.siteUrl = mParser.nextText();
					else if (xmlTag.equals(TAG_DAYS)) {
						// A new days element starts a fresh buffer, so values from an earlier item
						// cannot leak in.
						dayIndex = 0;
						days = new String[7];
					} else if (xmlTag.equals(TAG_DAY_STRING)) {
						// Days are stored on the item only once the seventh string has been read;
						// with fewer strings the item gets no days.
						days[dayIndex++] = mParser.nextText();
						if (dayIndex == 7)
							currentItem.setDays(days);

						if (dayIndex > 7)
							throw new RuntimeException("Malformed Days XML");
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// Reaching the end of InfoObj completes one item, which is returned at once.
				if (mParser.getName().equals(TAG_SALE_OBJECT)) {
					// Need to be sure to call next() to prevent parser from
					// getting stuck on the object we just finished with.
					mParser.next();

					return currentItem;
				}
				break;
			}
			
			// Advances past events that carry no listing data, such as text and unknown tags.
			eventType = mParser.next();
		}
		// We've made it here meaning we've reached the end of the document.
		// See if we have any more results we can fetch.
		mStartingIndex += RESULTS_PER_PAGE;
		// Example: with 25 results, pages start at 1, 11 and 21; after the third page the index
		// becomes 31, which is above 25, so null is returned. If resultCount stayed -1, the test
		// fails and null is returned straight away.
		if (mStartingIndex <= resultCount()) {
			// We've got more results to fetch
			resetConnection();
			// Recurses into the new page; a page without items leads to another advance, until the
			// index passes the count.
			currentItem = parseNext();
		} else {
			currentItem = null;
		}
		return currentItem;
	}

	/**
	 * 
	 * @return number of search results the current XML data set contains.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public int resultCount() throws IOException, XmlPullParserException {
		// The total is fetched only while no count has been read yet.
		if (mResultCount < 0) {
			final URL url;
			InputStream in = null;
			try {
				// Uses si=0 and its own parser, so mParser's position in the current page is left
				// untouched.
				url = new URL(mDataUrl + "&si=0");
				final XmlPullParser parser = Xml.newPullParser();
				in = url.openConnection().getInputStream();
				parser.setInput(in, null);
				int eventType = parser.getEventType();

				// Stops at the first resultCount tag; if none appears the count stays -1, and the
				// next call fetches again.
				while (eventType != XmlPullParser.END_DOCUMENT
						&& mResultCount < 0) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals(TAG_RESULT_COUNT)
								&& mResultCount < 0)
							mResultCount = Integer
									.parseInt(parser.nextText());
						break;
					}
					eventType = parser.next();
				}
			} catch (MalformedURLException e) {
				// An invalid URL is rethrown unchecked, since callers only declare IOException and
				// XmlPullParserException.
				throw new RuntimeException(e);
			} finally {
				// Closes the stream whether the count was read or parsing failed.
				if (in != null)
					in.close();
			}
		}

		return mResultCount;
	}

	/**
	 * Sets the page start and reopens the feed there; the next parseNext reads from this page.
	 */
	private void moveToIndex(int idx) throws IOException, XmlPullParserException {
		mStartingIndex = idx;
		resetConnection();
	}

	/**
	 * Move to the 1st ListingItem in the XML data.
	 * 
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void moveToFirst() throws IOException, XmlPullParserException {
		moveToIndex(1);
	}

	/**
	 * Closes the previous page's stream before opening the next one, then points the shared parser
	 * at it; a null encoding lets the parser detect it from the document.
	 */
	private void resetConnection() throws IOException, XmlPullParserException {
		final URL url;
		try {
			url = new URL(mDataUrl + "&si=" + mStartingIndex);
			final URLConnection connection = url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			if (mInput != null)
				mInput.close();
			mInput = connection.getInputStream();
			mParser.setInput(mInput, null);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
