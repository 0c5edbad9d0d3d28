package com.norvezo.lib.openhouse;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class AllItemsListActivity extends ListingsListActivity {

	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every start so that items changed on other screens appear on return.
		ListingsDbAdapter db = new ListingsDbAdapter(this);

		db.open(false);
		try {
			setItemData(db.getAllAsList());
		} finally {
			// Closed in finally so a failed query does not leave the database open.
			db.close();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sales_list_menu, menu);
        
        // Disable the "current" line item
        MenuItem item = menu.findItem(R.id.list_menu_item);
    	// This screen is the list, so its own menu entry is disabled.
    	item.setEnabled(false);
    	
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int id = item.getItemId();
		if (id == R.id.map_menu_item) {
			
			// Navigate all the way back to the map
			// Set FLAG_ACTIVITY_CLEAR_TOP do ensure that when the AllListingsMapActivity appears
			// self will finish (remove from history)
			Intent mapsIntent = new Intent(this, AllListingsMapActivity.class);
			mapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(mapsIntent);
		} else if (id == R.id.saved_menu_item) {
			
			Intent favoritesIntent = new Intent(this, SavedItemsListActivity.class);
			// Moves an existing saved-items screen to the front instead of stacking a new one.
			favoritesIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(favoritesIntent);
		} else if (id == R.id.help_menu_item) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (id == R.id.settings_menu_item) {
			startActivity(new Intent(this, OptionsActivity.class));
		}
		return false;
	}
}
