/*
 * Tests the map screens for all listings, saved listings, search hits and a single listing, after
 * each test's setup makes AsyncTasks run in place and fires one refresh. Markers are read as the
 * child views of the map fragment's view, found by content description, and a pin's colour by the
 * drawable resource it was created from. assertOpens, shared with the other screen tests, clicks a
 * menu item and checks which activity it started. Camera state is read from the fragment's
 * GoogleMap.
 */
package com.norvezo.lib.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadListings() throws Exception {
        // Set before any screen is built, so AsyncTasks the screens start finish on this thread
        // before setup returns.
        AndroidHost.runAsyncTasksInPlace();
        AndroidHost.fireScheduledRefresh();
    }

    @Test
    public void allListingsMapPinsEachListingByFeaturedAndRepopulatesOnNewData() {
        AllListingsMapActivity map = Robolectric.buildActivity(AllListingsMapActivity.class).setup().get();
        // One marker per listing: 12 after the refresh.
        assertEquals(12, markers(map).getChildCount());
        // The two pin colours are told apart by the drawable resource each marker was created
        // from.
        assertEquals(R.drawable.red_pin, pinOf(map, "Riverside Loft"));
        assertEquals(R.drawable.green_pin, pinOf(map, "Hawthorne Bungalow"));

        // Idling runs the receiver; the count stays 12, so repopulating replaces the markers
        // rather than adding a second set.
        map.sendBroadcast(new Intent(ListingsDataIntentService.NEW_SALES_DATA));
        AndroidHost.idle();
        assertEquals(12, markers(map).getChildCount());
    }

    @Test
    public void infoWindowShowsTitleAndSnippetAndOpensTheListing() {
        AllListingsMapActivity map = Robolectric.buildActivity(AllListingsMapActivity.class).setup().get();
        ViewGroup markers = markers(map);
        View pin = marker(map, "Riverside Loft");
        // Clicking a pin adds its info window as the next child after it.
        pin.performClick();

        View window = markers.getChildAt(markers.indexOfChild(pin) + 1);
        assertEquals("Riverside Loft", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("1-2 bd, 1-1.5 ba", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        // Clicking the window starts the detail for the listing behind the marker, here 1003.
        window.performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(ListingItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003, detail.getLongExtra(ListingItemActivity.EXTRA_EXT_ID, 0));
    }

    @Test
    public void recreatedMapKeepsItsCamera() {
        ActivityController<AllListingsMapActivity> controller = Robolectric.buildActivity(AllListingsMapActivity.class).setup();
        // Moves the camera off the default position so the restore after recreate can be seen.
        mapOf(controller.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.55, -122.69), 14));

        // Recreation goes through saved state; the new activity's map must report the moved
        // camera.
        controller.recreate();
        CameraPosition camera = mapOf(controller.get()).getCameraPosition();
        assertEquals(45.55, camera.target.latitude, 1e-9);
        assertEquals(-122.69, camera.target.longitude, 1e-9);
        assertEquals(14f, camera.zoom, 0f);
    }

    @Test
    public void savedListingsMapShowsTheSavedOnesAndItsMenu() {
        ListingsDbAdapter db = new ListingsDbAdapter(app).open(true);
        db.setSaved(1004, true);
        db.close();
        SavedListingsMapActivity map = Robolectric.buildActivity(SavedListingsMapActivity.class).setup().get();
        // Only saved listings are pinned: one marker, titled Hawthorne Bungalow.
        assertEquals(1, markers(map).getChildCount());
        assertEquals("Hawthorne Bungalow", markers(map).getChildAt(0).getContentDescription());

        Menu menu = AndroidHost.optionsMenu(map);
        // The saved map shows the all-sales item and hides its own saved item.
        assertTrue(menu.findItem(R.id.all_sales_menu_item).isVisible());
        assertFalse(menu.findItem(R.id.saved_menu_item).isVisible());
        assertOpens(map, R.id.list_menu_item, SavedItemsListActivity.class);
        assertOpens(map, R.id.all_sales_menu_item, AllListingsMapActivity.class);
        // Switching to all sales also finishes this screen.
        assertTrue(map.isFinishing());
    }

    @Test
    public void searchHitsMapShowsTheHitsAndSwitchesToTheirList() {
        // Arguments run low and high price, low and high beds, low and high baths, type and day;
        // -1f leaves an upper bound open, and 7 is Saturday.
        SearchHitsMapActivity.loadMap(app, 300000, 450000, 2f, -1f, 0f, -1f, "House", (byte) 7);
        // loadMap only starts the activity, so the test builds the screen from the captured
        // intent.
        Intent search = shadowOf(app).getNextStartedActivity();
        SearchHitsMapActivity map = Robolectric.buildActivity(SearchHitsMapActivity.class, search).setup().get();
        // Houses from $300,000 to $450,000 with two beds or more, open on Saturday.
        assertEquals(3, markers(map).getChildCount());
        marker(map, "Maple Court Craftsman");
        marker(map, "Hawthorne Bungalow");
        marker(map, "Sellwood Cottage");

        Intent list = assertOpens(map, R.id.list_menu_item, SearchHitsListActivity.class);
        // Extras are compared through toString, so the list must receive exactly the map's
        // criteria.
        assertEquals(search.getExtras().toString(), list.getExtras().toString());

        // With no upper bounds, the map and its list show every listing.
        SearchHitsMapActivity.loadMap(app, 0, null, 0f, null, 0f, null, null, null);
        // With zero lower bounds and null upper bounds, type and day, all 12 listings match on the
        // map and in its list.
        map = Robolectric.buildActivity(SearchHitsMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(12, markers(map).getChildCount());
        list = assertOpens(map, R.id.list_menu_item, SearchHitsListActivity.class);
        assertEquals(12, Robolectric.buildActivity(SearchHitsListActivity.class, list).setup().get().getListView().getCount());
    }

    @Test
    public void listingMapCentresOnTheListingFromItsDetail() {
        ListingsDbAdapter db = new ListingsDbAdapter(app).open(false);
        // The listing is read first so the camera can be checked against its own coordinates.
        ListingItem loft = db.fetchItemByExtId(1003);
        db.close();
        ListingItemActivity.viewItem(app, loft);
        ListingItemActivity detail = Robolectric.buildActivity(ListingItemActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The detail's view_map button starts the single-listing map for that listing.
        detail.findViewById(R.id.view_map).performClick();

        PresentItemMapActivity map = Robolectric.buildActivity(PresentItemMapActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(1, markers(map).getChildCount());
        assertEquals("Riverside Loft", markers(map).getChildAt(0).getContentDescription());
        CameraPosition camera = mapOf(map).getCameraPosition();
        // Only the centre is checked; the zoom is not.
        assertEquals(loft.getLatitude(), camera.target.latitude, 1e-9);
        assertEquals(loft.getLongitude(), camera.target.longitude, 1e-9);
    }

    @Test
    public void mapMenuAndSearchOpenTheirScreens() {
        AllListingsMapActivity map = Robolectric.buildActivity(AllListingsMapActivity.class).setup().get();
        assertOpens(map, R.id.list_menu_item, AllItemsListActivity.class);
        assertOpens(map, R.id.saved_menu_item, SavedItemsListActivity.class);
        assertOpens(map, R.id.help_menu_item, HelpActivity.class);
        assertOpens(map, R.id.settings_menu_item, OptionsActivity.class);

        // The on-screen search button and the search key must each open the search form.
        map.findViewById(R.id.search_button).performClick();
        assertEquals(SearchFormActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // SDK 35's window acts on the search key's tracked release.
        KeyEvent searchKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH);
        // Sent through the decor view so the key reaches the window as a real key-up would.
        map.getWindow().getDecorView().dispatchKeyEvent(KeyEvent.changeFlags(searchKey, KeyEvent.FLAG_TRACKING));
        assertEquals(SearchFormActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the item and takes the next started intent, which removes it from the queue, so each
     * call sees only its own click; it returns the intent for extra checks.
     */
    static Intent assertOpens(Activity activity, int menuItem, Class<? extends Activity> screen) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Each map screen holds its map in the fragment with id map_view.
     */
    private static GoogleMap mapOf(ListingsMapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
    }

    /**
     * Each child of the fragment's view is one marker, described by its listing's title.
     */
    private static ViewGroup markers(ListingsMapActivity activity) {
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map_view).getView();
    }

    /**
     * Returns the first child whose content description equals the title and fails the test if
     * there is none.
     */
    private static View marker(ListingsMapActivity activity, String title) {
        ViewGroup markers = markers(activity);
        for (int i = 0; i < markers.getChildCount(); i++) {
            if (title.equals(markers.getChildAt(i).getContentDescription())) {
                return markers.getChildAt(i);
            }
        }
        throw new AssertionError("No marker " + title);
    }

    /**
     * Casts the marker to ImageView, so every marker checked must be an image view.
     */
    private static int pinOf(ListingsMapActivity activity, String title) {
        return shadowOf(((ImageView) marker(activity, title)).getDrawable()).getCreatedFromResId();
    }
}
