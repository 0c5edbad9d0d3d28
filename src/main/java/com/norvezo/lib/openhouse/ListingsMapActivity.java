/*
 * Base screen that shows listings as pins on a Google map; subclasses fill it by calling clearMap
 * and addItemToMap. onCreate sets up the layout, the database adapter, the map, the ad view and
 * the search button, then restores any saved camera. initMapIfNeeded fetches the map from its
 * fragment and configures it; onResume calls it again in case the first attempt got no map. Each
 * added marker is recorded with its ListingItem, so a tap on a marker's info window can open that
 * item's details, and clearMap empties the map and that record together.
 */
package com.norvezo.lib.openhouse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.norvezo.lib.listings_app_shared.ads.AdHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.maps.lib.helper.ActivityHelper;

import java.util.HashMap;

/**
 * A map view base class for subclasses to inherit from.
 * 
 */
abstract public class ListingsMapActivity extends FragmentActivity {

	/**
	 * Zoom applied with the default latitude and longitude from string resources when the map is
	 * first set up.
	 */
	private static final int INITIAL_ZOOM_LEVEL = 10;

	/**
	 * Created in onCreate for subclasses, which open it before reading and close it afterwards, as
	 * PresentItemMapActivity does.
	 */
	protected ListingsDbAdapter mDb;
	/**
	 * Stays null until initMapIfNeeded gets a map from the fragment; clearMap and addItemToMap
	 * dereference it without checking.
	 */
	private GoogleMap mMap;
	/**
	 * Links each marker to the listing it shows so the info window click can find the item;
	 * clearMap keeps it in step with the map.
	 */
	private final HashMap<Marker, ListingItem> mMarkerListingItemMap = new HashMap<Marker, ListingItem>();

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
		setContentView(R.layout.map);

		mDb = new ListingsDbAdapter(this);

		// Must run before restoreInstanceState, which needs mMap in order to move the camera.
		initMapIfNeeded();
		initAdView();

		// Runs after the default camera move in initMapIfNeeded, so after a rotation the saved
		// camera replaces the default position.
		restoreInstanceState(icicle);

		ActivityHelper.setSearchButton(this, findViewById(R.id.search_button));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Retries fetching the map if it was still null when onCreate ran.
		initMapIfNeeded();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The key must match the one read in restoreInstanceState. With no map yet there is no
		// camera to save.
		if (mMap != null)
			outState.putParcelable("mapCameraPosition", mMap.getCameraPosition());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing when there is no bundle, no saved position or no map; in that last case the
	 * default camera from initMapIfNeeded stays.
	 */
	private void restoreInstanceState(Bundle bundle) {
		if (bundle != null) {
			final CameraPosition mapCameraPosition = (CameraPosition) bundle
					.getParcelable("mapCameraPosition");
			if (mapCameraPosition != null && mMap != null) {
				mMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(mapCameraPosition));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.options_menu, menu);

		// The map entry is disabled because this screen already is the map.
		MenuItem mapMenu = menu.findItem(R.id.map_menu_item);
		if (mapMenu != null)
			mapMenu.setEnabled(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, including ids not matched below, so no selection is passed on
		// to the superclass.
		final int itemId = item.getItemId();
		if (itemId == R.id.list_menu_item) {
			startActivity(new Intent(this, AllItemsListActivity.class));
		} else if (itemId == R.id.saved_menu_item) {
			// When we switch between Activities in this way, we want the
			// destination activity to be on top, and if it happens to already
			// exist on the stack
			// bring it to the front.
			final Intent intent = new Intent(this, SavedItemsListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else if (itemId == R.id.help_menu_item) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (itemId == R.id.settings_menu_item) {
			startActivity(new Intent(this, OptionsActivity.class));
		}

		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the app's search form in place of the system search; CLEAR_TOP removes activities
		// above an existing form instance, and returning false reports that no system search was
		// started.
		final Intent intent = new Intent(this, SearchFormActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		return false;
	}

	/**
	 * Clears markers and their listing links together so no stale marker stays in
	 * mMarkerListingItemMap.
	 */
	protected void clearMap() {
		mMap.clear();
		mMarkerListingItemMap.clear();
	}

	protected void addItemToMap(ListingItem item) {
		// Featured items get a red pin, all others a green one.
		final BitmapDescriptor icon = BitmapDescriptorFactory
				.fromResource(item.featured ? R.drawable.red_pin
						: R.drawable.green_pin);
		LatLng loc = new LatLng(item.getLatitude(), item.getLongitude());
		MarkerOptions markerOptions = new MarkerOptions().icon(icon)
				.position(loc).title(item.displayName())
				.snippet(item.displayBedBaths());
		Marker newMarker = mMap.addMarker(markerOptions);

		mMarkerListingItemMap.put(newMarker, item);
	}

	protected void addItemToMap(ListingItem item, boolean centerOnItem) {
		addItemToMap(item);

		// Moves only the centre to the listing; newLatLng keeps the current zoom.
		if (centerOnItem) {
			LatLng loc = new LatLng(item.getLatitude(), item.getLongitude());
			CameraUpdate centerOnListing = CameraUpdateFactory.newLatLng(loc);
			mMap.moveCamera(centerOnListing);
		}
	}

	private void initAdView() {
		final String adUrl = getResources().getString(R.string.ad_url);
		WebView adView = (WebView) findViewById(R.id.ad);
		AdHelper adAgent = new AdHelper(adView, adUrl);
		adAgent.showAdIfExists();
	}

	private class ShowDetailsInfoWindowClickListener implements
			GoogleMap.OnInfoWindowClickListener {

		@Override
		public void onInfoWindowClick(Marker marker) {
			// Looks up the listing that addItemToMap recorded for this marker.
			ListingItem item = mMarkerListingItemMap.get(marker);
			ListingItemActivity.viewItem(ListingsMapActivity.this, item);
		}

	}

	private void initMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null, for example when Google Play services is unavailable; then
			// nothing is configured and a later onResume tries again.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_view)).getMap();

			if (mMap != null) {
				mMap.setMyLocationEnabled(true);

				mMap.setInfoWindowAdapter(new DetailButtonInfoWindowAdapter(
						getLayoutInflater()));

				mMap.setOnInfoWindowClickListener(new ShowDetailsInfoWindowClickListener());

				// The default position is parsed from string resources; non-numeric text throws
				// NumberFormatException.
				double lat = Double
						.parseDouble(getString(R.string.default_latitude));
				double lon = Double
						.parseDouble(getString(R.string.default_longitude));

				CameraUpdate initialLocation = CameraUpdateFactory
						.newLatLngZoom(new LatLng(lat, lon), INITIAL_ZOOM_LEVEL);

				mMap.moveCamera(initialLocation);
			}
		}
	}
}
