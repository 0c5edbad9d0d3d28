/*
 * Shows the user's saved listings with the list screen inherited from AllItemsListActivity,
 * reloading them from the database each time the activity starts. Its options menu disables map
 * and directions while the list is empty, and each remaining item opens another screen or asks for
 * directions.
 */
package com.norvezo.lib.openhouse;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

public class SavedItemsListActivity extends AllItemsListActivity {
	
	@Override
	protected void onStart() {
		super.onStart();
		
		((TextView)findViewById(android.R.id.empty)).setText(getText(R.string.no_saved_items));
		
    	// Reloading on every start picks up listings saved or removed on other screens; the
    	// finally closes the database even if the fetch throws.
    	ListingsDbAdapter db = new ListingsDbAdapter(this);
    	db.open(false);
    	try {
    		setItemData(db.fetchSavedAsList());
    	} finally {
    		db.close();
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.saved_sales_list_menu, menu);
    	return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// With no saved rows there is nothing to route to or plot, so both items are disabled.
		menu.findItem(R.id.directions_menu_item).setEnabled(!getListAdapter().isEmpty());
		menu.findItem(R.id.map_menu_item).setEnabled(!getListAdapter().isEmpty());
		
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.all_sales_menu_item) {
            Intent i = new Intent(this, AllItemsListActivity.class);
            // Brings an existing all-items list forward instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            
        } else if (itemId == R.id.map_menu_item) {
			Intent i = new Intent(this, SavedListingsMapActivity.class);
			startActivity(i);
			
		} else if (itemId == R.id.directions_menu_item) {
			getDirections();
			
		} else if (itemId == R.id.help_menu_item) {
            Intent i = new Intent(this, HelpActivity.class);
            startActivity(i);
            
        } else if (itemId == R.id.settings_menu_item) {
            Intent i = new Intent(this, OptionsActivity.class);
            startActivity(i);
        }
        // Every id is reported as handled, including unmatched ones, so the parent's menu handling
        // is never reached.
        return true;
    }

}
