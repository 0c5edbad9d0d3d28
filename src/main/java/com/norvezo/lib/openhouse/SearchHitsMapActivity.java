/*
 * Plots on a map the listings that match the same search criteria as the list screen. Criteria
 * arrive as intent extras under the same key strings SearchHitsListActivity uses, and loadMap
 * writes them just as loadList does, so the two screens can hand the criteria back and forth
 * unchanged. Each start clears the map and re-runs the search through the inherited database
 * adapter, passing every hit to addItemToMap.
 */
package com.norvezo.lib.openhouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SearchHitsMapActivity extends ListingsMapActivity {

	public static final String EXTRA_PRICE = "norvezo.intent.extra.PRICE";
	public static final String EXTRA_HPRICE = "norvezo.intent.extra.HPRICE";
	public static final String EXTRA_BEDS = "norvezo.intent.extra.BEDS";
	public static final String EXTRA_HBEDS = "norvezo.intent.extra.HBEDS";
	public static final String EXTRA_BATHS = "norvezo.intent.extra.BATHS";
	public static final String EXTRA_HBATHS = "norvezo.intent.extra.HBATHS";
	public static final String EXTRA_TYPE = "norvezo.intent.extra.TYPE";
	public static final String EXTRA_DAY = "norvezo.intent.extra.DAY";
	
	private int mPrice;
	private Integer mHPrice;
	private float mBeds;
	private Float mHBeds;
	private float mBaths;
	private Float mHBaths;
	private String mType;
	private Byte mDay;
	Collection<String> mSpecialTypes;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mSpecialTypes = Arrays.asList(getResources().getStringArray(R.array.special_types));
		Bundle extras = getIntent().getExtras();
		mPrice = extras.getInt(EXTRA_PRICE);
		mHPrice = (Integer) extras.get(EXTRA_HPRICE);
		mBeds = extras.getFloat(EXTRA_BEDS);
		mHBeds = (Float) extras.get(EXTRA_HBEDS);
		mBaths = extras.getFloat(EXTRA_BATHS);
		mHBaths = (Float) extras.get(EXTRA_HBATHS);
		mType = extras.getString(EXTRA_TYPE);
		// A missing day extra reads as 0, the "any" position, which populateMap turns into null.
		mDay = extras.getByte(EXTRA_DAY);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Reload the map every time the activity starts.
		populateMap();
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		int itemId = item.getItemId();
		
		// Opens the list screen with the unchanged criteria; all other items return false.
		if( itemId == R.id.list_menu_item) {
			SearchHitsListActivity.loadList(this, mPrice, mHPrice, mBeds, mHBeds, mBaths, mHBaths, mType, mDay);
			wasHandled = true;
		} 
		return wasHandled;
	}
	
	public static final void loadMap(Context context, int price, Integer hPrice, float beds, Float hBeds,
			float baths, Float hBaths, String type, Byte day) {
		
		Intent intent = new Intent(context, SearchHitsMapActivity.class);
		
		intent.putExtra(EXTRA_PRICE,price);
		if(hPrice != null) {
			intent.putExtra(EXTRA_HPRICE,hPrice);
		}
		intent.putExtra(EXTRA_BEDS,beds);
		if(hBeds != null) {
			intent.putExtra(EXTRA_HBEDS,hBeds);
		}
		
		intent.putExtra(EXTRA_BATHS,baths);
		if(hBaths != null) {
			intent.putExtra(EXTRA_HBATHS,hBaths);
		}
		if(type != null) {
			intent.putExtra(EXTRA_TYPE,type);		
		}
		if(day != null) {
			intent.putExtra(EXTRA_DAY, day);
		}
		
		context.startActivity(intent);
	}	
	
	 /**
	  * clearMap runs first so a repeated start does not leave the previous hits on the map.
	  */
	 private void populateMap() {
		clearMap();

		// mDb is inherited and reused; it is opened for each populate and closed in the finally
		// block.
		mDb.open(false);
		try {
			// Applies the same null conversions as the list screen: negative high bounds, the
			// "any" type label and day 0 become null.
			List<ListingItem> items =
				mDb.search(mPrice, (mHPrice != null && mHPrice >= 0 ? mHPrice : null),
						mBeds, (mHBeds != null && mHBeds >= 0.0f ? mHBeds : null),
						mBaths, (mHBaths != null && mHBaths >= 0.0f ? mHBaths : null),
						(mType != null && ! mType.equals(getText(R.string.any)) ? mType : null),
						(mDay != null && mDay > 0 ? mDay : null) );

			for(ListingItem itm : items) {
				addItemToMap(itm);
			}

		} finally {
			mDb.close();
		}
	}
}
