/*
 * Draws the user's saved listings on a map, refilling it each time the activity starts. A
 * background task clears the map on the UI thread, reads saved rows from the inherited database
 * adapter off the UI thread, and passes each row back as a ListingItem for addItemToMap to draw.
 * The menu shows the all-sales choice in place of the saved one and switches between the saved
 * list, the all-listings map, help and settings.
 */
package com.norvezo.lib.openhouse;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Collection;

public class SavedListingsMapActivity extends ListingsMapActivity {
	
	Collection<String> mSpecialTypes;
	
	@Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	mSpecialTypes = Arrays.asList(getResources().getStringArray(R.array.special_types));
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// An AsyncTask instance can run only once, so each start builds a new one.
		PopulateMapTask t = new PopulateMapTask();
		t.execute();
	}
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.findItem(R.id.all_sales_menu_item).setVisible(true);
		// The saved entry is hidden because this screen already shows saved listings.
		menu.findItem(R.id.saved_menu_item).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.list_menu_item) {
			Intent i = new Intent(this, SavedItemsListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);

		} else if (itemId == R.id.all_sales_menu_item) {
			// Finishing first keeps this saved map off the back stack once the all-listings map
			// opens.
			finish();
			Intent i = new Intent(this, AllListingsMapActivity.class);
			startActivity(i);

		} else if (itemId == R.id.help_menu_item) {
			Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);

		} else if (itemId == R.id.settings_menu_item) {
			Intent i = new Intent(this, OptionsActivity.class);
			startActivity(i);

		}
		return true;
	}

	private class PopulateMapTask extends AsyncTask<Void, ListingItem, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the query, so markers from the previous start are
			// removed rather than duplicated.
			clearMap();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			mDb.open(false);
			try {
				Cursor listings = mDb.getSaved();
				// The inner finally closes the cursor and the outer one the database, so both are
				// released even if a row fails to convert.
				try {
					if (listings.moveToFirst()) {
						do {
							ListingItem itm = ListingItem.fromCursor(listings);
							// Each row goes to the UI thread as soon as it is read, so markers
							// appear while the query is still being walked.
							publishProgress(itm);

						} while (listings.moveToNext());
					}
				} finally {
					listings.close();
				}
			} finally {
				mDb.close();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(ListingItem... items) {
			super.onProgressUpdate(items);
			for (ListingItem itm : items) {
				addItemToMap(itm);
			}
		}

	}
}
