package com.norvezo.lib.openhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;

public class AllListingsMapActivity extends ListingsMapActivity {
	private static final String TAG = "AllListingsMapActivity";
	
	Collection<String> mSpecialTypes;
	NewDataReceiver mReceiver;
	/** The latest population; an earlier one still running is cancelled when it starts. */
	private PopulateMapTask mPopulateTask;
	
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		mSpecialTypes = Arrays.asList(getResources().getStringArray(R.array.special_types));
		mReceiver = new NewDataReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PopulateMapTask t = new PopulateMapTask();
		// Rebuilt on each start so the map reflects the current database contents.
		t.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// map is in the foreground.
		registerReceiver(mReceiver, new IntentFilter(ListingsDataIntentService.NEW_SALES_DATA));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Repopulates the map when new listings data is broadcast.
	 */
	private class NewDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ListingsDataIntentService.NEW_SALES_DATA)) {
				Log.i(TAG, "New Data received. Populating Map");
				PopulateMapTask t = new PopulateMapTask();
				t.execute();
			}
		}
	}
	
	/**
	 * Responsible for querying the database and adding (and displaying) items to the map
	 */
    private class PopulateMapTask extends AsyncTask<Void, ListingItem, Void> {

    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
			// Runs on the main thread before the query, so a repeated population replaces markers
			// instead of duplicating them; an earlier population adds no more of its rows.
			if (mPopulateTask != null)
				mPopulateTask.cancel(false);
			mPopulateTask = this;
			clearMap();
		}

		@Override
		protected Void doInBackground(Void... params) {
			mDb.open(false);
			try {
				Cursor listings = mDb.fetchAllItems();				
				try {
					if (listings.moveToFirst()) {
						do {
							ListingItem itm = ListingItem.fromCursor(listings);
							// Each row goes to the main thread as soon as it is read, so markers
							// appear while the query is still running.
							publishProgress(itm);
						} while(listings.moveToNext());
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
    		
    		for (ListingItem i : items) {
    			if (isCancelled())
    				return;
    			addItemToMap(i);
    		}
    	}
    }
}
