/*
 * Exercises the three list screens against the listings that one scheduled refresh loads before
 * each test: all listings, saved listings, and one listing's detail. The all-listings test checks
 * row order, icons and text, the item click and the menu targets. The saved test sets saved flags
 * straight in the database and restarts the screen to see them. The detail test checks each field
 * and then the share, directions, save and remove menu items. Helpers find a row by external id
 * and read its icons and text.
 */
package com.norvezo.lib.openhouse;

import static com.norvezo.lib.openhouse.MapScreensTest.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Each test gets its own rule instance, and the refresh in the before-method reads the
     * listings from it.
     */
    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadListings() throws Exception {
        // Runs the alarm-started service to completion, so the database is filled before any
        // screen opens.
        AndroidHost.fireScheduledRefresh();
    }

    @Test
    public void allListingsListShowsFeaturedFirstWithRowIconsAndOpensTheDetail() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posts a new-sales notification first, so the next check can show that opening the list
        // cancels it.
        notifications.notify(ListingsDataIntentService.NOTIFICATION_NEW_SALES, new Notification());
        AllItemsListActivity list = Robolectric.buildActivity(AllItemsListActivity.class).setup().get();
        assertEquals(0, shadowOf(notifications).size());

        ListView rows = list.getListView();
        assertEquals(12, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            // Featured listings come first: for the 12 rows, positions 0 to 3 must be featured and
            // 4 to 11 not, so i=3 expects true and i=4 false.
            assertEquals(i < 4, ((ListingItem) rows.getItemAtPosition(i)).featured);
        }
        // Rows are looked up by external id, so the checks do not depend on order within the
        // featured or unfeatured group.
        View maple = row(rows, 1001);
        // Listings 1001 and 1003 show different camera drawables, and 1002 hides the icon.
        assertEquals(R.drawable.camera_2, cameraOf(maple));
        assertEquals(View.VISIBLE, maple.findViewById(R.id.featured_icon).getVisibility());
        assertEquals("Maple Court Craftsman", text(maple, R.id.name_field));
        // The row's city_field view holds the beds-and-baths summary here, not a city.
        assertEquals("3 bd, 2 ba", text(maple, R.id.city_field));
        assertEquals("Sun 1-4pm; Sat 12-3pm", text(maple, R.id.od_field));
        assertEquals(R.drawable.camera_1, cameraOf(row(rows, 1003)));
        View irving = row(rows, 1002);
        // INVISIBLE rather than GONE, so hidden icons keep their place in the row layout.
        assertEquals(View.INVISIBLE, irving.findViewById(R.id.camera_icon).getVisibility());
        assertEquals(View.INVISIBLE, irving.findViewById(R.id.featured_icon).getVisibility());
        assertEquals("88 NW Irving St #4", text(irving, R.id.name_field));

        // The click goes by position, found from the external id, and the started intent must
        // carry that id as a long extra.
        shadowOf(rows).performItemClick(position(rows, 1003));
        assertEquals(1003, shadowOf(list).getNextStartedActivity().getLongExtra(ListingItemActivity.EXTRA_EXT_ID, 0));
        assertOpens(list, R.id.map_menu_item, AllListingsMapActivity.class);
        assertOpens(list, R.id.saved_menu_item, SavedItemsListActivity.class);
        assertOpens(list, R.id.help_menu_item, HelpActivity.class);
        assertOpens(list, R.id.settings_menu_item, OptionsActivity.class);
    }

    @Test
    public void savedListShowsSavedListingsAndRoutesThroughThemNearestFirst() {
        ActivityController<SavedItemsListActivity> controller = Robolectric.buildActivity(SavedItemsListActivity.class).setup();
        SavedItemsListActivity saved = controller.get();
        assertEquals(0, saved.getListView().getCount());
        assertEquals(app.getString(R.string.no_saved_items), ((TextView) saved.findViewById(android.R.id.empty)).getText().toString());
        // With no saved rows, both directions and map are disabled; a new menu is built for each
        // check.
        assertFalse(AndroidHost.optionsMenu(saved).findItem(R.id.directions_menu_item).isEnabled());
        assertFalse(AndroidHost.optionsMenu(saved).findItem(R.id.map_menu_item).isEnabled());

        // Saves three listings directly in the database, without going through the detail screen.
        ListingsDbAdapter db = new ListingsDbAdapter(app).open(true);
        db.setSaved(1001, true);
        db.setSaved(1008, true);
        db.setSaved(1012, true);
        db.close();
        // Stop then restart must reload the list, so the three rows and the enabled items appear
        // without recreating the activity.
        controller.stop().restart();
        assertEquals(3, saved.getListView().getCount());
        assertTrue(AndroidHost.optionsMenu(saved).findItem(R.id.directions_menu_item).isEnabled());
        assertTrue(AndroidHost.optionsMenu(saved).findItem(R.id.map_menu_item).isEnabled());

        shadowOf(saved).clickMenuItem(R.id.directions_menu_item);
        Intent route = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // Kenton is nearer to Maple Court than Sellwood is, so it is the second stop.
        assertEquals("1420 SE Maple Ct, Portland, OR to: 8230 N Denver Ave, Portland, OR to: 7805 SE 17th Ave, Portland, OR",
                route.getData().getQueryParameter("daddr"));
        assertOpens(saved, R.id.all_sales_menu_item, AllItemsListActivity.class);
        assertOpens(saved, R.id.map_menu_item, SavedListingsMapActivity.class);
        assertOpens(saved, R.id.help_menu_item, HelpActivity.class);
        assertOpens(saved, R.id.settings_menu_item, OptionsActivity.class);
    }

    @Test
    public void detailShowsTheListingAndSharesRoutesSavesAndRemovesIt() {
        // The detail is opened by external id alone and looks the listing up itself.
        Intent open = new Intent(app, ListingItemActivity.class).putExtra(ListingItemActivity.EXTRA_EXT_ID, 1003L);
        ListingItemActivity detail = Robolectric.buildActivity(ListingItemActivity.class, open).setup().get();
        View page = detail.getWindow().getDecorView();
        assertEquals("Riverside Loft", text(page, R.id.name_field));
        assertEquals("2100 N River Dr", text(page, R.id.address_field));
        assertEquals("1-2 bd, 1-1.5 ba", text(page, R.id.house_info_field));
        assertEquals("$315,000 to $340,000", text(page, R.id.price_field));
        assertEquals("Sat 10am-12pm", text(page, R.id.od_field));
        assertEquals("Rose City Realty", text(page, R.id.company_field));
        assertEquals(View.VISIBLE, page.findViewById(R.id.phone_field).getVisibility());
        // Web view fields are checked through the data last loaded into them; the description is
        // decoded first because it is loaded URL-encoded.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.mls_field)).getLastLoadData().data
                .contains("<a href=\"http://mls.rosecity.example/23001003\">23001003</a>"));
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.site_url_field)).getLastLoadData().data
                .contains("http://www.rosecity.example/listing/1003"));
        assertTrue(Uri.decode(shadowOf((android.webkit.WebView) page.findViewById(R.id.description_field)).getLastLoadData().data)
                .contains("Open house at Riverside Loft."));
        // The images view is loaded with a base URL, so its data is read through
        // getLastLoadDataWithBaseURL.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.imagesHtml)).getLastLoadDataWithBaseURL().data
                .contains("src=\"http://photos.rosecity.example/1003-1.jpg\""));

        shadowOf(detail).clickMenuItem(R.id.email_menu_item);
        // The email item starts a chooser, and the share intent it wraps travels in EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a link to the web service's listing page, not the site URL shown on
        // the page.
        assertEquals("http://localhost:8765/listing?client=tcd&sale=TCD-1003", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(detail).clickMenuItem(R.id.directions_menu_item);
        assertEquals("2100 N River Dr, Portland, OR",
                shadowOf(detail).getNextStartedActivity().getData().getQueryParameter("daddr"));
        // Save then remove on the same screen: each shows its own toast, and the saved count goes
        // from 1 to 0.
        shadowOf(detail).clickMenuItem(R.id.save_menu_item);
        assertEquals(app.getString(R.string.sale_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedCount());
        shadowOf(detail).clickMenuItem(R.id.remove_menu_item);
        assertEquals(app.getString(R.string.sale_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedCount());
    }

    /**
     * Opens the database, counts saved rows and closes it in finally, so a failed fetch does not
     * leave it open.
     */
    private int savedCount() {
        ListingsDbAdapter db = new ListingsDbAdapter(app).open(false);
        try {
            return db.fetchSavedAsList().size();
        } finally {
            db.close();
        }
    }

    /**
     * Scans the adapter items linearly and fails the test when the id is absent, rather than
     * returning -1.
     */
    private static int position(ListView rows, long extId) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (((ListingItem) rows.getItemAtPosition(i)).extId == extId) {
                return i;
            }
        }
        throw new AssertionError("No row for " + extId);
    }

    /**
     * Builds a fresh row view through the adapter with no recycled view, so it shows that item's
     * binding alone.
     */
    private static View row(ListView rows, long extId) {
        return rows.getAdapter().getView(position(rows, extId), null, rows);
    }

    /**
     * Asserts the icon is visible before reading which drawable resource it was created from, so a
     * hidden icon fails here.
     */
    private static int cameraOf(View row) {
        ImageView camera = row.findViewById(R.id.camera_icon);
        assertEquals(View.VISIBLE, camera.getVisibility());
        return shadowOf(camera.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the text of a TextView found by id inside the given row or page.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
