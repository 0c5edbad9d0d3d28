/*
 * Drives the scheduled refresh against the web service rule and checks what it writes: listings in
 * the database, saved flags, the imported-date preference, NEW_SALES_DATA broadcasts and the
 * new-sales alert. Tests change the feed between refreshes with removeListing, addListing and
 * replace, so a later refresh sees new, changed or departed listings. An alert is checked by
 * opening its saved content intent as the hits screen and counting the rows.
 */
package com.norvezo.lib.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListingsDataIntentServiceTest {

    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refreshReadsEveryPageKeepsSavedFlagsAndDropsListingsThatLeftTheFeed() throws Exception {
        // The first refresh brings in all 12 listings, including 1012, which is removed before the
        // second.
        AndroidHost.fireScheduledRefresh();
        assertEquals(12, listings().size());
        assertTrue(ids(listings()).contains(1012L));

        ListingsDbAdapter db = new ListingsDbAdapter(app).open(true);
        // A saved flag set between refreshes must survive the second import, which also updates
        // 1001's price.
        db.setSaved(1001, true);
        db.close();
        webService.removeListing(1012);
        // Edits the feed text directly; the later check shows this price belongs to listing 1001.
        webService.replace("<price>450000</price>", "<price>440000</price>");
        AndroidHost.fireScheduledRefresh();

        List<ListingItem> listings = listings();
        assertEquals(11, listings.size());
        assertFalse(ids(listings).contains(1012L));
        db.open(false);
        assertEquals(440000, db.fetchItemByExtId(1001).price);
        assertEquals(1001, db.fetchSavedAsList().get(0).extId);
        db.close();
        // After an import the stored date equals the feed's upload time; 0 is only the default for
        // a missing key.
        assertEquals(webService.uploaded(), PreferenceManager.getDefaultSharedPreferences(app)
                .getLong(app.getString(R.string.pref_key_imported_date), 0));
        // One broadcast per refresh: two refreshes give two broadcasts.
        assertEquals(2, salesDataBroadcasts());
    }

    @Test
    public void unreadableClientInfoOnlyBroadcasts() throws Exception {
        // With the service stopped, the refresh stores nothing but still sends one broadcast.
        webService.stop();
        AndroidHost.fireScheduledRefresh();

        assertEquals(0, listings().size());
        assertEquals(1, salesDataBroadcasts());
    }

    @Test
    public void newListingsMatchingTheSavedSearchPostAnAlertThatListsTheHits() throws Exception {
        // removeListing returns the listing's text, so it can be added back later and count as new
        // on that refresh.
        String cottage = webService.removeListing(1008);
        AndroidHost.fireScheduledRefresh();
        // Any type, two beds or more, open on Saturday.
        SearchFormActivity form = Robolectric.buildActivity(SearchFormActivity.class).setup().get();
        // Position 7 of the day spinner is Saturday, as SearchTest checks.
        SearchTest.select(form, R.id.low_beds, 2f);
        ((Spinner) form.findViewById(R.id.day)).setSelection(7);
        form.findViewById(R.id.save_search).performClick();
        // commit writes the alerts setting at once, before the next refresh reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_alerts), true).commit();

        webService.addListing(cottage);
        AndroidHost.fireScheduledRefresh();

        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.new_sales_title), alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.new_sales_detail), alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.new_sales_ticker), alert.tickerText.toString());
        assertEquals(R.drawable.ic_stat_notify_sale, alert.getSmallIcon().getResId());
        // Hits are sorted before comparing, and they are all saved-search matches, not only the
        // re-added 1008.
        assertEquals(List.of(1001L, 1004L, 1008L, 1010L), SearchTest.ids(alertHits()).stream().sorted().toList());

        // With the search cleared, the next alert lists every listing, not the earlier hits.
        String kenton = webService.removeListing(1012);
        // Refreshing without 1012 first makes it new again once it is added back after the search
        // is cleared.
        AndroidHost.fireScheduledRefresh();
        form.findViewById(R.id.clear_search).performClick();
        webService.addListing(kenton);
        AndroidHost.fireScheduledRefresh();
        // With no saved search, the alert's hits screen lists all 12 listings.
        assertEquals(12, alertHits().getCount());
    }

    @Test
    public void alertsFollowTheSettingAndNeedNoSavedSearch() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first refresh runs with alerts off and must post nothing, even though 1012 is new on
        // the later one.
        String kenton = webService.removeListing(1012);
        AndroidHost.fireScheduledRefresh();
        assertNull(shadowOf(notifications).getNotification(0));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_alerts), true).commit();
        webService.addListing(kenton);
        AndroidHost.fireScheduledRefresh();
        // Alerts on and no saved search: the hits list holds every listing.
        assertEquals(12, alertHits().getCount());
    }

    /** Opens the hits screen as a click on the new-sales alert does, and returns its list. */
    private ListView alertHits() {
        // Reads the notification posted under id 0 and the intent its content PendingIntent was
        // built with.
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        Intent opened = shadowOf(alert.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(SearchHitsListActivity.class, opened).setup().get().getListView();
    }

    private List<ListingItem> listings() {
        // Opens, reads and closes in finally, so a failed read does not leave the database open.
        ListingsDbAdapter db = new ListingsDbAdapter(app).open(false);
        try {
            return db.getAllAsList();
        } finally {
            db.close();
        }
    }

    private static List<Long> ids(List<ListingItem> items) {
        List<Long> ids = new ArrayList<Long>();
        for (ListingItem item : items) {
            ids.add(item.extId);
        }
        return ids;
    }

    /**
     * Counts only NEW_SALES_DATA broadcasts among all those the application has sent during the
     * test.
     */
    private int salesDataBroadcasts() {
        int count = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (ListingsDataIntentService.NEW_SALES_DATA.equals(broadcast.getAction())) {
                count++;
            }
        }
        return count;
    }
}
