package com.norvezo.lib.openhouse;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A wrapper for an SQL data base of marker items. The general SQL
 * caveats apply:
 * <dl>
 * <dt>Call <code>open</code>
 * <dd>before attempting to use the DB.</dd>
 * <dt>Call <code>close</code>
 * <dd>If you change the DB or won't be using it for a while.</dd>
 * </dl>
 */
public class ListingsDbAdapter {
	private static final String DB_NAME = "classified_concepts.db";
	/**
	 * Changing this number runs onUpgrade on existing installs, and onUpgrade only acts when the
	 * new version is 4, so a higher version needs its own branch there.
	 */
	private static final int DB_VERSION = 4;
	private static final String TABLE_NAME = "items";

	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_EXT_ID = "ext_id";
	public static final String KEY_ADDR = "addr";
	public static final String KEY_CITY = "city";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_DESCR = "descr";
	public static final String KEY_OD = "od";
	public static final String KEY_FEATURED = "featured";
	public static final String KEY_IMG = "img";
	public static final String KEY_OPTS = "opts";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_ALT_PHONE = "alt_phone";
	public static final String KEY_STATE = "state";
	public static final String KEY_NAME = "name";
	public static final String KEY_NUM = "sale_num";
	public static final String KEY_BEDS = "beds";
	public static final String KEY_HBEDS = "hbeds";
	public static final String KEY_BATHS = "baths";
	public static final String KEY_HBATHS = "hbaths";
	public static final String KEY_PRICE = "price";
	public static final String KEY_HPRICE = "hprice";
	public static final String KEY_SELLER = "seller";
	public static final String KEY_COMPANY = "company";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DAYS = "days";
	public static final String KEY_MLS_NUM = "mls_num";
	public static final String KEY_MLS_LINK = "mls_link";
	public static final String KEY_SITE_URL = "siteUrl";
	public static final String KEY_SAVED = "saved";

	private static final String TAG = "ListingsDbAdapter";

	final Context mContext;
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;

	/**
	 * ext_id is not declared UNIQUE, so upsert checks for an existing row before choosing between
	 * insert and update.
	 */
	private static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
		    KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		    KEY_EXT_ID + " INTEGER NOT NULL, " +
		    KEY_ADDR + " STRING, " +
		    KEY_CITY + " STRING, " +
		    KEY_LAT + " REAL NOT NULL, " +
		    KEY_LON + " REAL NOT NULL, " +
		    KEY_DESCR + " TEXT, " +
		    KEY_OD + " TEXT, " +
		    KEY_FEATURED + " INTEGER NOT NULL, " +
		    KEY_IMG + " TEXT, " +
		    KEY_OPTS + " TEXT, " +
		    KEY_PHONE + " TEXT, " +
		    KEY_ALT_PHONE + " TEXT, " +
		    KEY_STATE + " TEXT, " +
		    KEY_NAME + " TEXT, " +
		    KEY_NUM + " TEXT NOT NULL, " +
		    KEY_BEDS + " REAL, " +
		    KEY_HBEDS + " REAL, " +
		    KEY_BATHS + " REAL, " +
		    KEY_HBATHS + " REAL, " +
		    KEY_PRICE + " INTEGER, " +
		    KEY_HPRICE + " INTEGER, " +
		    KEY_SELLER + " TEXT, " +
		    KEY_COMPANY + " TEXT, " +
		    KEY_TYPE + " TEXT, " +
		    KEY_DAYS + " TEXT, " +
		    KEY_MLS_NUM + " TEXT, " +
		    KEY_MLS_LINK + " TEXT, " +
		    KEY_SITE_URL + " TEXT," +
		    KEY_SAVED + " INTEGER" +
		  ");";

    public ListingsDbAdapter(Context context) {
        this.mContext = context;
    }
    
    /**
     * Adds or updates a market item in the DB.
     * 
     * @param item
     *            the item to add or update
     * @return true if the item was added; false if it was updated
     */
    public boolean upsert(ListingItem item) {
    	// An existing row is matched by external ID, not by _id, so every row with that ext_id is
    	// updated.
    	String[] whereArgs = new String[] { String.valueOf(item.extId) };
    	ContentValues values = contentValues(item, false);
        if (containsExtId(item.extId)) {
        	// Dropping the saved column from the update keeps the user's saved flag across data
        	// refreshes; only new rows get saved = 0.
        	values.remove(KEY_SAVED);
        	mDb.update(TABLE_NAME, values, KEY_EXT_ID + " = ?", whereArgs);
        	return false;
        }
        else {
        	mDb.insert(TABLE_NAME, null, values);
        	return true;
        }
    }
    
    /**
     * Leaves out the saved column so callers choose whether to write it; the overload below adds
     * it.
     */
    private static ContentValues contentValues(ListingItem item) {
		ContentValues v = new ContentValues();
		v.put(KEY_EXT_ID, item.extId);
		v.put(KEY_ADDR, item.address);
		v.put(KEY_CITY, item.city);
		v.put(KEY_LAT, item.getLatitude());
		v.put(KEY_LON, item.getLongitude());
		v.put(KEY_DESCR, item.description);
		v.put(KEY_OD, item.od);
		// The featured column is INTEGER NOT NULL, so the flag is stored as 1 or 0; "featured
		// DESC" then lists featured items first.
		v.put(KEY_FEATURED, item.featured ? 1 : 0);
		v.put(KEY_IMG, item.getImagesString());
		v.put(KEY_OPTS, item.opts);
		v.put(KEY_PHONE, item.phone);
		v.put(KEY_ALT_PHONE, item.altPhone);
		v.put(KEY_STATE, item.state);
		v.put(KEY_NAME, item.name);
		v.put(KEY_NUM, item.saleNum);
		v.put(KEY_BEDS, item.beds);
		v.put(KEY_HBEDS, item.hBeds);
		v.put(KEY_BATHS, item.baths);
		v.put(KEY_HBATHS, item.hBaths);
		v.put(KEY_PRICE, item.price);
		v.put(KEY_HPRICE, item.hPrice);
		v.put(KEY_SELLER, item.seller);
		v.put(KEY_COMPANY, item.company);
		v.put(KEY_TYPE, item.type);
		v.put(KEY_MLS_NUM, item.mlsNum);
		v.put(KEY_MLS_LINK, item.mlsLink);
		v.put(KEY_SITE_URL, item.siteUrl);
		v.put(KEY_DAYS, item.getDaysString());
		return v;
    }
    
    private static ContentValues contentValues(ListingItem item, boolean saved) {
		ContentValues v = contentValues(item);
		v.put(KEY_SAVED, saved ? 1 : 0);
		return v;
    }
    
    /**
     * Whether the DB already contains an item with the given ID.
     * 
     * @param extId
     *            the external ID of the item in question.
     * @return true if an item with the given ID is already in the DB; false otherwise
     */
    public boolean containsExtId(long extId) {
    	String[] p = new String[] { String.valueOf(extId) };
    	// Only the presence of a row matters here; its columns are never read.
    	Cursor c = mDb.query(TABLE_NAME, null, KEY_EXT_ID + " = ?", p, null, null, null);
    	try {
    		return c.moveToFirst();
    	}
    	finally {
    		c.close();
    	}
    }
    
    /**
     * Marks a listing as saved or not.
     * 
     * @param extId the external ID of the listing who's saved-ness should be set
     * 				(<code>KEY_EXT_ID</code>)
     * @param saved whether the item is to be marked as saved or not
     */
    public void setSaved(long extId, boolean saved) {
    	// extId is a long, so the concatenated clause holds only digits and an optional minus
    	// sign.
    	String where = KEY_EXT_ID + " = " + extId;
    	ContentValues cv = new ContentValues();
    	cv.put(KEY_SAVED, saved ? 1 : 0);
    	mDb.update(TABLE_NAME, cv, where, null);
    }
    
    /**
     * Deletes the item with the given external ID from the data set.
     * 
     * @param extId the external ID of the item to delete
     */
	public void delete(long extId) {
		mDb.delete(TABLE_NAME, KEY_EXT_ID + " = " + extId, null);
	}
    
    /**
     * Fetches an item with the given external ID.
     * 
     * @param extId the external ID of the item to fetch (<code>KEY_EXT_ID</code>)
     * @return the <code>ListingItem</code> from the DB with the given external ID;
     * 		   <code>null</code> if not found
     */
    public ListingItem fetchItemByExtId(long extId) {
    	Cursor c = mDb.query(TABLE_NAME, null, KEY_EXT_ID + " = " + extId, null, null, null, null);
    	try {
    		// The null check guards the cursor before moveToFirst; a missing row returns null
    		// rather than throwing.
    		if (c != null && c.moveToFirst()) {
        		return ListingItem.fromCursor(c);
        	} else {
        		return null;
        	}
    	}
    	finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    }
    
    /**
     * @return a cursor over all saved Listing Items
     */
	public Cursor getSaved() {
		// mDb is only set by open, so calling this first fails here with a clear message instead
		// of a NullPointerException.
		if (mDb == null) throw new RuntimeException("Can't get saved items. Did " +
				"you remember to open the Database?");
        // Any positive saved value counts as saved; results list featured items first.
        return mDb.query(TABLE_NAME, null, KEY_SAVED + " > 0", null, null, null, KEY_FEATURED + " DESC");
    }
    
    /**
     * @return a list of all saved Listing Items
     */
    public List<ListingItem> fetchSavedAsList() {
    	Cursor c = getSaved();
    	try {
    		// An empty result yields an empty list, never null.
    		if (!c.moveToFirst()) {
    			return new ArrayList<ListingItem>(0);
    		}
    		List<ListingItem> list = new ArrayList<ListingItem>(c.getCount());
    		do {
    			list.add(ListingItem.fromCursor(c));
    		} while(c.moveToNext());
    		return list;
    	} finally {
    		c.close();
    	}
    }
    
    /**
     * @return a list of all Listing Items
     */
    public List<ListingItem> getAllAsList() {
		if (mDb == null) throw new RuntimeException("Can't get items. Did " +
				"you remember to open the Database?");
        Cursor c = mDb.query(TABLE_NAME, null, null, null, null, null, KEY_FEATURED + " DESC");
        List<ListingItem> sales = new ArrayList<ListingItem>(c.getCount());
        try {
        	if (c.moveToFirst()) {
        		do {
        			sales.add(ListingItem.fromCursor(c));
        		} while (c.moveToNext());
        	}
        } finally {
        	c.close();
        }
        return sales;
    }
    
    /**
     * Searches the database for items that match the criteria.
     * 
     * @param price 	the minimum price
     * @param hPrice 	the maximum price (<code>null</code> indicates any)
     * @param beds 		the minimum number of beds
     * @param hBeds 	the maximum number of beds (<code>null</code> indicates any)
     * @param baths 	the minimum number of baths
     * @param hBaths 	the maximum number of baths (<code>null</code> indicates any)
     * @param type 		the type of property (<code>null</code> indicates any)
     * @param day 		the 1-based day index into the item's days
     * 					(<code>null</code> indicates any day)
     * @return a list of items matching the criteria (will not be <code>null</code>, but may be empty)
     */
    public List<ListingItem> search(int price, Integer hPrice, float beds, Float hBeds,
    		float baths, Float hBaths, String type, Byte day) {
    	// Numeric bounds are appended as literals, for example "price >= 100000 AND beds >= 2.5";
    	// only the type string goes through a "?" argument. A row whose price, beds or baths is
    	// NULL never matches, because an SQL comparison with NULL is not true.
    	StringBuilder where = new StringBuilder(KEY_PRICE).append(" >= ").append(price);
    	if (hPrice != null) {
    		where.append(" AND ").append(KEY_PRICE).append(" <= ").append(hPrice);
    	}
    	where.append(" AND ").append(KEY_BEDS).append(" >= ").append(beds);
    	if (hBeds != null) {
    		where.append(" AND ").append(KEY_BEDS).append(" <= ").append(hBeds);
    	}
    	where.append(" AND ").append(KEY_BATHS).append(" >= ").append(baths);
    	if (hBaths != null) {
    		where.append(" AND ").append(KEY_BATHS).append(" <= ").append(hBaths);
    	}
    	if (type != null) {
    		where.append(" AND ").append(KEY_TYPE).append(" = ?");
    	}
    	// The argument array is supplied only when the clause contains the single "?" added for
    	// type.
    	Cursor c = mDb.query(TABLE_NAME, null, where.toString(),
    			type != null ? new String[] { type } : null, null, null, KEY_FEATURED + " DESC");
    	try {
    		List<ListingItem> hits = new ArrayList<ListingItem>(c.getCount());
    		if (c.moveToFirst()) {
    			do {
    				ListingItem itm = ListingItem.fromCursor(c);
    				if (day == null) {
    					hits.add(itm);
    				}
    				else {
    					// day is 1-based, so day 1 reads index 0 of the item's days; the item is
    					// kept only if that entry is non-empty.
    					String itmDay = itm.getDays()[day - 1];
    					if (itmDay != null && itmDay.length() > 0) {
    						hits.add(ListingItem.fromCursor(c));
    					}
    				}
    			} while (c.moveToNext());
    		}
    		return hits;
    	} finally {
    		c.close();
    	}
    }
    
    /**
     * 
     * @param context the context used to read the saved search preferences
     * @return whether the search settings saved from a previous run match any items
     */
    public boolean hasSavedSearchHits(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -2 marks that no search was ever saved, and then there are no hits. The other numeric
		// defaults of -1 mean no upper bound once mapped to null below.
		int price = prefs.getInt(context.getText(R.string.pref_key_search_price).toString(), -2);
		if (price == -2) return false;
		int hPrice = prefs.getInt(context.getText(R.string.pref_key_search_hprice).toString(), -1);
		float beds = prefs.getFloat(context.getText(R.string.pref_key_search_beds).toString(), -1f);
		float hBeds = prefs.getFloat(context.getText(R.string.pref_key_search_hbeds).toString(), -1f);
		float baths = prefs.getFloat(context.getText(R.string.pref_key_search_baths).toString(), -1f);
		float hBaths = prefs.getFloat(context.getText(R.string.pref_key_search_hbaths).toString(), -1f);
		String type = prefs.getString(context.getText(R.string.pref_key_search_type).toString(), "");
		// The stored int is narrowed to a byte; 0 means any day and becomes null below.
		byte day = (byte)prefs.getInt(context.getText(R.string.pref_key_search_day).toString(), 0);
		// A type equal to the "any" string resource is passed as null so no type filter is
		// applied.
		return search(price, hPrice >= 0 ? hPrice : null, beds, hBeds >= 0 ? hBeds : null,
				baths, hBaths >= 0 ? hBaths : null,
				!type.equals(context.getText(R.string.any)) ? type : null,
				day > 0 ? day : null).size() > 0;
    }
    
    /**
     * @return a cursor over all the Listing Items, sorted by the featured flag
     */
    public Cursor fetchAllItems() {
        // Ascending order puts non-featured items (0) before featured ones (1), the reverse of the
        // other queries.
        return mDb.query(TABLE_NAME, null, null, null, null, null, KEY_FEATURED);
    }
    
    /**
     * Generates a sorted, unique set of all bedroom options from the available items,
     * including the upper ends of ranges.
     * 
     * @return a sorted array of all possible bedroom options
     */
    public Float[] fetchBedOpts() {
    	// The TreeSet merges low and high values into one sorted set without duplicates; GROUP BY
    	// already returns each distinct value once per column.
    	Set<Float> opts = new TreeSet<Float>();
    	Cursor cLows = mDb.query(TABLE_NAME, new String[] { KEY_BEDS }, null, null, KEY_BEDS, null, KEY_BEDS);
    	try {
    		if (cLows.moveToFirst()) {
    			do {
    				opts.add(cLows.getFloat(cLows.getColumnIndex(KEY_BEDS)));
    			} while (cLows.moveToNext());
    		}
    	} finally {
    		cLows.close();
    	}
    	// Upper ends of ranges are added so a value that appears only as a maximum is still
    	// offered.
    	Cursor cHighs = mDb.query(TABLE_NAME, new String[] { KEY_HBEDS }, null, null, KEY_HBEDS, null, KEY_HBEDS);
    	try {
    		if (cHighs.moveToFirst()) {
    			do {
    				opts.add(cHighs.getFloat(cHighs.getColumnIndex(KEY_HBEDS)));
    			} while (cHighs.moveToNext());
    		}
    	} finally {
    		cHighs.close();
    	}
    	return opts.toArray(new Float[opts.size()]);
    }
    
    /**
     * Generates a sorted, unique set of all bathroom options from the available items,
     * including the upper ends of ranges.
     * 
     * @return a sorted array of all possible bathroom options
     */
    public Float[] fetchBathOpts() {
    	Set<Float> opts = new TreeSet<Float>();
    	Cursor cLows = mDb.query(TABLE_NAME, new String[] { KEY_BATHS }, null, null, KEY_BATHS, null, KEY_BATHS);
    	try {
    		if (cLows.moveToFirst()) {
    			do {
    				opts.add(cLows.getFloat(cLows.getColumnIndex(KEY_BATHS)));
    			} while (cLows.moveToNext());
    		}
    	} finally {
    		cLows.close();
    	}
    	// Same merge as the bed options: upper ends of ranges are added to the set.
    	Cursor cHighs = mDb.query(TABLE_NAME, new String[] { KEY_HBATHS }, null, null, KEY_HBATHS, null, KEY_HBATHS);
    	try {
    		if (cHighs.moveToFirst()) {
    			do {
    				opts.add(cHighs.getFloat(cHighs.getColumnIndex(KEY_HBATHS)));
    			} while (cHighs.moveToNext());
    		}
    	} finally {
    		cHighs.close();
    	}
    	return opts.toArray(new Float[opts.size()]);
    }
    
    /**
     * Generates a sorted, unique set of item types from the available items.
     * 
     * @return a sorted array of all possible item types
     */
    public String[] fetchTypeOpts() {
    	Cursor c = mDb.query(TABLE_NAME, new String[] { KEY_TYPE }, null, null, KEY_TYPE, null, KEY_TYPE);
    	try {
    		// The array is sized from the number of distinct types, so each group fills exactly
    		// one slot.
    		String[] opts = new String[c.getCount()];
    		if (c.moveToFirst()) {
    			int index = 0;
    			do {
    				opts[index++] = c.getString(c.getColumnIndex(KEY_TYPE));
    			} while (c.moveToNext());
    		}
    		return opts;
    	} finally {
    		c.close();
    	}
    }

    /**
	 * Opens the database--must be called before database access is possible.
	 * 
	 * @param writable
	 *            whether the database should be opened for writing, as opposed
	 *            to only reading
	 * @return this (to allow this alternate syntax:
	 *         <code>dbAdapter = new ListingsDbAdapter(mContext).open(true);</code>)
	 */
	public ListingsDbAdapter open(boolean writable) {
		// A new helper is created on each call; getting the database may create the file or run
		// onUpgrade.
		mDbHelper = new DatabaseHelper(mContext);
		mDb = writable ? mDbHelper.getWritableDatabase() : mDbHelper.getReadableDatabase();
		return this;
	}
    
    /**
     * Only the helper is closed; mDb keeps its reference, so open must be called again before
     * further use.
     */
    public void close() {
    	mDbHelper.close();
    }
    
    /**
     * A helper class to access the custom database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	final private Context mContext;

    	public DatabaseHelper(Context context) {
    		super(context, DB_NAME, null, DB_VERSION);
    		mContext = context;
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating DB");
    		// The drop makes creation start from an empty table even if one is already present.
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    		db.execSQL(DB_CREATE);
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// Moving from any earlier version to 4 discards all rows, including saved flags,
    		// instead of migrating them. Other version pairs leave the table unchanged.
    		if (oldVersion < 4 && newVersion == 4) {
				Log.i(TAG, "Dropping old DB and creating new DB");
    			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    			db.execSQL(DB_CREATE);
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        		SharedPreferences.Editor editor = prefs.edit();
        		// Removing the import date lets the data be imported again into the empty table.
        		editor.remove(mContext.getString(R.string.pref_key_imported_date));
        		editor.commit();
        		// Starts a fresh download from the data_url resource to refill the table.
        		Intent intent = new Intent(mContext, ListingsDataIntentService.class);
        		intent.putExtra(ListingsDataIntentService.EXTRA_URL, mContext.getResources().getString(R.string.data_url));
        		mContext.startService(intent);
    		}
    	}

    }

}
