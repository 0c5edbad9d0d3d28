package com.norvezo.lib.openhouse;

import android.os.Bundle;

/**
 * Displays a single requested item on the map.
 * 
 */
public class PresentItemMapActivity extends ListingsMapActivity {

	public static final String EXTRA_ITEM = "norvezo.intent.extra.ITEM";

	/**
	 * Standard activity lifecycle OnCreate method.
	 * 
	 * @param icicle
	 *            the bundle from which save state will be retrieved if it
	 *            exists.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ListingItem item = fetchRequestedItem();
		
		// The camera is centered only on first creation. On recreation, the camera restored by
		// super.onCreate is kept.
		addItemToMap(item, (icicle == null));
	}
	
	private ListingItem fetchRequestedItem() {
		mDb.open(false);
		
		try {
			// If the extra is missing, 0 is looked up.
			return mDb.fetchItemByExtId(getIntent().getLongExtra(
					EXTRA_ITEM, 0));
		} finally {
			// The database is closed even if the fetch throws.
			mDb.close();
		}
	}
}
