/*
 * Lists the listings that match search criteria passed as intent extras, re-running the database
 * query each time the screen starts. Callers launch it through loadList, which adds the optional
 * high bounds, type and day only when they are non-null. onCreate reads them back with Bundle.get,
 * which yields null for any that are absent. The options menu can switch to the map screen with
 * the same criteria, and it disables map and directions when the list is empty.
 */
package com.norvezo.lib.openhouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class SearchHitsListActivity extends ListingsListActivity {

	/**
	 * These key strings are identical to SearchHitsMapActivity's, so an intent built by either
	 * launcher carries the same extras.
	 */
	public static final String EXTRA_PRICE = "norvezo.intent.extra.PRICE";
	public static final String EXTRA_HPRICE = "norvezo.intent.extra.HPRICE";
	public static final String EXTRA_BEDS = "norvezo.intent.extra.BEDS";
	public static final String EXTRA_HBEDS = "norvezo.intent.extra.HBEDS";
	public static final String EXTRA_BATHS = "norvezo.intent.extra.BATHS";
	public static final String EXTRA_HBATHS = "norvezo.intent.extra.HBATHS";
	public static final String EXTRA_TYPE = "norvezo.intent.extra.TYPE";
	public static final String EXTRA_DAY = "norvezo.intent.extra.DAY";
	
	/**
	 * Low bounds are primitives and always sent; high bounds, type and day are boxed or nullable
	 * because loadList may omit them.
	 */
	private int mPrice;
	private Integer mHPrice;
	private float mBeds;
	private Float mHBeds;
	private float mBaths;
	private Float mHBaths;
	private String mType;
	private Byte mDay;
	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Bundle extras = getIntent().getExtras();
		mPrice = extras.getInt(EXTRA_PRICE);
		mHPrice = (Integer) extras.get(EXTRA_HPRICE);
		mBeds = extras.getFloat(EXTRA_BEDS);
		mHBeds = (Float) extras.get(EXTRA_HBEDS);
		mBaths = extras.getFloat(EXTRA_BATHS);
		mHBaths = (Float) extras.get(EXTRA_HBATHS);
		mType = extras.getString(EXTRA_TYPE);
		// getByte returns 0 when the extra is missing, which is the same value as the "any" day
		// position.
		mDay = extras.getByte(EXTRA_DAY);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// A fresh database adapter is opened on each start and closed in the finally block even if
		// the search throws.
		ListingsDbAdapter db = new ListingsDbAdapter(this);
		db.open(false);
		try {
			// Negative high bounds (the -1 "any" entries), the "any" type label and day 0 are all
			// passed to search as null. For example, a high price of -1 becomes null, while 400000
			// is passed through.
			setItemData(db.search(mPrice, (mHPrice != null && mHPrice >= 0 ? mHPrice : null),
								mBeds, (mHBeds != null && mHBeds >= 0.0f ? mHBeds : null),
								mBaths, (mHBaths != null && mHBaths >= 0.0f ? mHBaths : null),
								(mType != null && ! mType.equals(getText(R.string.any)) ? mType : null),
								(mDay != null && mDay > 0 ? mDay : null) ));
		} finally {
			db.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.saved_sales_list_menu, menu);
		
		MenuItem currentItem = menu.findItem(R.id.list_menu_item);
		// The list entry is disabled because this screen already is the list.
		currentItem.setEnabled(false);			

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checked each time the menu is shown, so map and directions follow the current hit count.
		boolean enable = ! getListAdapter().isEmpty();

		menu.findItem(R.id.directions_menu_item).setEnabled(enable);
		menu.findItem(R.id.map_menu_item).setEnabled(enable);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		int itemId = item.getItemId();
		
		if( itemId == R.id.all_sales_menu_item) {
			Intent intent = new Intent(this, AllItemsListActivity.class);
			// REORDER_TO_FRONT brings an existing all-items activity forward rather than stacking
			// a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);								
			startActivity(intent);
			wasHandled = true;
		} else if( itemId == R.id.map_menu_item) {
			SearchHitsMapActivity.loadMap(this, mPrice, mHPrice, mBeds, mHBeds, mBaths, mHBaths, mType, mDay);
			wasHandled = true;
		} else if( itemId == R.id.directions_menu_item) {
			getDirections();
			wasHandled = true;
		} else if( itemId == R.id.help_menu_item) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			wasHandled = true;
		} else if( itemId == R.id.settings_menu_item) {
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
			wasHandled = true;			
		}
		
		// Items not matched above return false without being passed to the superclass.
		return wasHandled;
	}
	
	/**
	 * Only non-null optional values become extras, so the receiving onCreate sees null for each
	 * one left out.
	 */
	public static void loadList(Context context, int price, Integer hPrice, float beds, Float hBeds,
			float baths, Float hBaths, String type, Byte day) {
		
		Intent intent = new Intent(context, SearchHitsListActivity.class);
		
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
}
