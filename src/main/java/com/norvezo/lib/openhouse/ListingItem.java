package com.norvezo.lib.openhouse;

import android.database.Cursor;
import android.text.TextUtils;

import com.maps.lib.location.LatLng;

import java.security.InvalidParameterException;
import java.text.NumberFormat;

public class ListingItem {

	public String address = "";
	public String city = "";
	public String description = "";
	public String od = "";
	public String opts = "";
	public boolean featured = false;
	public String phone = "";
	public String altPhone = "";
	public String state = "";
	public String name = "";

	/**
	 * Identifier of the listing, used to compare items for equality
	 */
	public long extId = -1;
	public String saleNum = "";

	public double beds = 0;
	public double baths = 0;
	public int price = 0;

	public double hBeds = 0;
	public double hBaths = 0;
	public int hPrice = 0;

	public String seller = "";
	public String company = "";

	public String type = "";
	public String mlsNum = "";
	public String mlsLink = "";
	public String siteUrl = "";

	public void setLat(double lat) {
		mLat = lat;
	}

	public double getLatitude() {
		return mLat;
	}

	private double mLat = 0;

	public void setLon(double lon) {
		mLon = lon;
	}

	public double getLongitude() {
		return mLon;
	}

	private double mLon = 0;

	public LatLng getLocation() {
		return new LatLng(mLat, mLon);
	}

	/**
	 * Set the images for this listing from a ';' delimited string. Null or
	 * empty input leaves the images unchanged.
	 */
	public void setImages(String images) {
		if (images != null && images.length() > 0) {
			mImages = images.split(";");
		}
	}

	/**
	 * Image locations of this listing.
	 */
	private String[] mImages;

	/**
	 * Retrieve the images associated with this listing, or an empty array
	 * if there are none.
	 */
	public String[] getImages() {
		if (mImages != null) {
			return mImages;
		} else {
			return new String[0];
		}
	}

	/**
	 * Inverse of setImages: {"a.jpg", "b.jpg"} becomes "a.jpg;b.jpg". The capacity assumes about
	 * 100 characters per image.
	 */
	public String getImagesString() {
		final String images;
		if (mImages == null || mImages.length == 0) {
			images = "";
		} else {
			StringBuilder str = new StringBuilder(mImages.length * 100);
			str.append(mImages[0]);
			for (int i = 1; i < mImages.length; ++i) {
				str.append(';');
				str.append(mImages[i]);
			}
			images = str.toString();
		}
		return images;
	}

	/**
	 * Initialized to a length of 7, one element for each day of the week.
	 */
	private String[] mDays = new String[7];

	/**
	 * Set the entries for each day of the week.
	 * @param days List containing exactly seven elements, one for each day of the week.
	 */
	public void setDays(String[] days) {
		if (days.length != 7) {
			throw new InvalidParameterException("days must contain seven elements. One for each day of the week.");
		}
		// Copies into the existing seven-element array, so later changes to the caller's array do
		// not affect this item.
		System.arraycopy(days, 0, mDays, 0, 7);
	}
	
	public void setDays(String days) {
		// The -1 limit keeps trailing empty entries, so "Sat;;;;;;" yields seven elements instead
		// of one.
		String[] splitDays = days.split(";", -1);
		if (splitDays.length != 7) {
			throw new InvalidParameterException("days must contain seven elements. One for each day of the week.");
		}
		// Unlike the array overload, this replaces the array with the split result.
		mDays = splitDays;
	}

	public String[] getDays() {
		// Returns the internal array, so writes to it change this item.
		return mDays;
	}
	
	public String getDaysString() {
		// Days are joined with ';', the form setDays(String) accepts.
		if (mDays == null) {
			return "";
		} else {
			int len = mDays.length;
			StringBuilder sb = new StringBuilder();
			sb.append(mDays[0]);
			for (int i = 1; i < len; ++i) {
				sb.append(";");
				sb.append(mDays[i]);
			}
			
			return sb.toString();
		}
	}

	public String displayName() {
		return (name.length() > 0 ? name : address);
	}

	/**
	 * Creates the display text 'x bd, x ba'
	 */
	public String displayBedBaths() {
		// All four values at zero means there is no bed or bath data, which gives an empty string.
		if (beds == 0 && baths == 0 && hBeds == 0 && hBaths == 0) {
			return "";
		} else {

			final StringBuilder sb = new StringBuilder();
			// Uses the default locale with up to two fraction digits, so 2.0 prints as "2".
			final NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(0);

			// Beds
			if (beds != 0 || hBeds != 0) {
				sb.append(format.format(beds));
				// A high value is shown only when set and different from the low one. For example,
				// beds 2, hBeds 3, baths 1.5 and hBaths 1.5 give "2-3 bd, 1.5 ba" in an English
				// locale.
				if (hBeds != 0 && hBeds != beds) {
					sb.append("-").append(format.format(hBeds));
				}
				sb.append(" bd");
			}

			// Baths
			if (baths != 0 || hBaths != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(format.format(baths));
				if (hBaths != 0 && hBaths != baths) {
					sb.append("-").append(format.format(hBaths));
				}
				sb.append(" ba");
			}

			return sb.toString();
		}
	}

	/**
	 * Creates the MLS number as html, linked to the listing if an MLS link is
	 * set. Empty if there is no MLS number.
	 */
	public String mlsHtml() {
		String html;
		// An MLS number of "0", even with surrounding spaces, counts as none.
		if (mlsNum.length() == 0 || mlsNum.trim().equals("0")) {
			html = "";
		} else {
			StringBuilder sb = new StringBuilder("MLS:&nbsp;");
			if (mlsLink.length() > 0) {
				sb.append("<a href=\"")
						.append(TextUtils.htmlEncode(mlsLink))
						.append("\">")
						.append(mlsNum)
						.append("</a>");
			} else {
				sb.append(mlsNum);
			}
			html = sb.toString();
		}

		return html;
	}

	/**
	 * HTML link to the listing's website, or empty if there is none.
	 */
	public String siteLink() {

		if (siteUrl.length() == 0) {
			return "";
		} else {
			return "<a href=\"" + TextUtils.htmlEncode(siteUrl) + "\">"
					+ "Website</a>";
		}
	}

	@Override
	public int hashCode() {
		// Any call throws, so items cannot be keys in HashMap or HashSet.
		throw new RuntimeException("hashcode not supported");
	}

	@Override
	public boolean equals(Object o) {
		// Two items are equal when their extId matches, whatever their other fields hold.
		return (o instanceof ListingItem ? extId == ((ListingItem) o).extId
				: super.equals(o));
	}

	/**
	 * Creates a ListingItem from the cursor's current row
	 * 
	 * @param c
	 *            The cursor containing the row for the item
	 * @return The created item, or null if the cursor is not on a valid row
	 */
	public static ListingItem fromCursor(Cursor c) {
		ListingItem item;

		// move(0) stays in place and returns false when the cursor is empty, before the first row
		// or after the last.
		if (!c.move(0)) {
			item = null;
		} else {

			item = new ListingItem();
			item.address = c.getString(c.getColumnIndex("addr"));
			item.city = c.getString(c.getColumnIndex("city"));
			item.description = c.getString(c.getColumnIndex("descr"));
			item.od = c.getString(c.getColumnIndex("od"));
			item.opts = c.getString(c.getColumnIndex("opts"));
			item.featured = c.getInt(c.getColumnIndex("featured")) != 0;
			item.phone = c.getString(c.getColumnIndex("phone"));
			item.altPhone = c.getString(c.getColumnIndex("alt_phone"));
			item.state = c.getString(c.getColumnIndex("state"));
			item.name = c.getString(c.getColumnIndex("name"));
			item.extId = c.getLong(c.getColumnIndex("ext_id"));
			item.saleNum = c.getString(c.getColumnIndex("sale_num"));
			item.mLat = c.getDouble(c.getColumnIndex("lat"));
			item.mLon = c.getDouble(c.getColumnIndex("lon"));

			// A null or empty img column leaves the item with no images.
			item.setImages(c.getString(c.getColumnIndex("img")));

			item.beds = c.getDouble(c.getColumnIndex("beds"));
			item.hBeds = c.getDouble(c.getColumnIndex("hbeds"));
			item.baths = c.getDouble(c.getColumnIndex("baths"));
			item.hBaths = c.getDouble(c.getColumnIndex("hbaths"));
			item.price = c.getInt(c.getColumnIndex("price"));
			item.hPrice = c.getInt(c.getColumnIndex("hprice"));
			item.company = c.getString(c.getColumnIndex("company"));
			item.seller = c.getString(c.getColumnIndex("seller"));

			item.type = c.getString(c.getColumnIndex("type"));
			item.mlsNum = c.getString(c.getColumnIndex("mls_num"));
			item.mlsLink = c.getString(c.getColumnIndex("mls_link"));
			item.siteUrl = c.getString(c.getColumnIndex("siteUrl"));

			// Throws InvalidParameterException unless the column splits into exactly seven
			// entries.
			item.setDays(c.getString(c.getColumnIndex("days")));
		}

		return item;
	}
}
