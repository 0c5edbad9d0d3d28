/*
 * Shows listing items in a scrolling list and lets the user open one, start a search or get
 * driving directions through all of them. Subclasses fill the list through setItemData, and the
 * ItemAdapter installed in onCreate is the only store of the shown items. getDirections reads that
 * adapter, reorders a copy with a nearest-neighbour pass, and hands the chained addresses to the
 * maps site. Starting the screen also clears the new-sales notification.
 */
package com.norvezo.lib.openhouse;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvezo.lib.listings_app_shared.ads.AdHelper;
import com.maps.lib.compatability.CompatibleArrayAdapter;
import com.maps.lib.helper.ActivityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListingsListActivity extends ListActivity {
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_list);
        // The adapter starts empty; 50 is only the initial capacity. setItemData and getDirections
        // cast back to ItemAdapter, so this must stay the list adapter.
        setListAdapter(new ItemAdapter(this, new ArrayList<ListingItem>(50)));
        ActivityHelper.setSearchButton(this, findViewById(R.id.search_button));
        initAdView();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
        //Clear the notification, if there is one
        NotificationManager notMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Only the new-sales notification is cleared.
        notMgr.cancel(ListingsDataIntentService.NOTIFICATION_NEW_SALES);

	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	ListingItemActivity.viewItem(this, (ListingItem)l.getItemAtPosition(position));
    }
    
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Returning false tells the framework not to start its own search UI, since the form
        // activity has already been opened.
        return false;
    }
    
	protected void getDirections() {
		List<ListingItem> items = getDirectionsSortedItems();
		ListingItem itm = items.get(0);
		// The first stop is plain, and each later stop is joined with " to: ", so A, B, C becomes
		// "A to: B to: C" before URL encoding.
		StringBuilder daddr = new StringBuilder(String.format("%s, %s, %s",
				itm.address, itm.city, itm.state));
		for (int index = 1; index < items.size(); index++) {
			itm = items.get(index);
			daddr.append(String.format(" to: %s, %s, %s",
					itm.address, itm.city, itm.state));
		}
    	String url = String.format("http://maps.google.com/maps?daddr=%s", Uri.encode(daddr.toString()));
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    	// Keeps the hand-off to the maps viewer out of the recents list and the back stack.
    	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	startActivity(intent);
	}
    
    protected void setItemData(Collection<ListingItem> data) {
		ItemAdapter adapter = (ItemAdapter)this.getListAdapter();
		// Clearing first makes the call a full replacement, not an append.
		adapter.clear();
		adapter.addAll(data);
    }
    
    /**
     * Initializes the ad web view and shows the ad, if one exists, from the URL
     * in the <code>ad_url</code> string resource.
     */
    private void initAdView() {
    	String adUrl = getResources().getString(R.string.ad_url);
    	WebView ad = (WebView)findViewById(R.id.ad);
    	AdHelper adHelper = new AdHelper(ad, adUrl);
    	adHelper.showAdIfExists();
    }
    
    /**
     * Orders the listed items for a route by inserting each one after the item
     * nearest to it. Without a full map implementation we can't determine actual
     * walking distance, so the straight-line distance is used instead.
     */
    private List<ListingItem> getDirectionsSortedItems() {
    	List<ListingItem> items = ((ItemAdapter)getListAdapter()).getItems();
    	int numItems = items.size();
    	// With two or fewer stops, every order gives the same single leg or none, so the list is
    	// returned unchanged.
    	if (numItems < 3) {
    		return items; //Can't improve on a set that small.
    	}
    	List<ListingItem> sorted = new ArrayList<ListingItem>(numItems);
    	sorted.add(items.get(0));
    	sorted.add(items.get(1));
    	float[] distance = new float[1];
    	float shortest = 0;
    	int nearest = 0;
    	// Items from the end down to index 2 are placed one at a time. For A, B, C, D: sorted
    	// starts as [A, B]; if D is nearest A it becomes [A, D, B]; then if C is nearest B it
    	// becomes [A, D, B, C].
    	for (int j = numItems - 1; j > 1; j--) {
    		ListingItem itm2 = items.get(j);
    		for (int i = 0; i < sorted.size(); i++) {
    			ListingItem itm1 = sorted.get(i);
    			Location.distanceBetween(itm1.getLatitude(), itm1.getLongitude(),
    					itm2.getLatitude(), itm2.getLongitude(), distance);
    			// On i == 0, shortest is reset, so the value from the previous item never carries
    			// over.
    			if (i == 0 || distance[0] < shortest) {
    				nearest = i;
    				shortest = distance[0];
    			}
    		}
    		if (nearest < sorted.size()) {
    			sorted.add(nearest + 1, itm2);
    		} else {
    			sorted.add(itm2);
    		}
    	}
    	return sorted;
    }
    
    private class ItemAdapter extends CompatibleArrayAdapter<ListingItem> {
    	
    	public ItemAdapter(Context context, List<ListingItem> items) {
    		super(context, R.layout.item_list_row, items);
    	}
    	
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.item_list_row, parent, false);
            }
            // A missing row would stop here, since convertView is reused and inflate would only
            // return null on failure.
            assert row != null;
            
            ListingItem itm = getItem(position);
            if( itm != null)  {
				int numImages = itm.getImages().length;
				ImageView imgIcon = (ImageView)row.findViewById(R.id.camera_icon);
				if (numImages == 0) {
					// INVISIBLE keeps the icon's space, so text columns line up whether or not a
					// row has images.
					imgIcon.setVisibility(View.INVISIBLE);
				} else if (numImages == 1) {
					imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera_1));
					imgIcon.setVisibility(View.VISIBLE);
				} else {
					imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera_2));
					imgIcon.setVisibility(View.VISIBLE);
				}
                row.findViewById(R.id.featured_icon).setVisibility(itm.featured ? View.VISIBLE : View.INVISIBLE);
            	((TextView)row.findViewById(R.id.name_field)).setText(itm.displayName());
            	((TextView)row.findViewById(R.id.city_field)).setText(itm.displayBedBaths());
            	((TextView)row.findViewById(R.id.od_field)).setText(itm.od);
            }
            return row;
        }
        
        public List<ListingItem> getItems() {
        	// Copies items into a new list, so reordering for directions leaves the adapter's
        	// order untouched.
        	int count = getCount();
        	List<ListingItem> items = new ArrayList<ListingItem>(count);
        	for (int i = 0; i < count; i++)
        		items.add(getItem(i));
        	return items;
        }
    	
    }
    
}
