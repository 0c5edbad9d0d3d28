/*
 * Refreshes the local listings table from a remote XML feed on a worker thread and can notify the
 * user of new listings. Each run first compares the publisher's upload time with the stored import
 * date, but goes on to process the feed either way. Every parsed item is upserted, and stored
 * items missing from the feed are deleted. New items raise a notification only when alerts are
 * enabled and, if a price search is saved, at least one new item passes it. A NEW_SALES_DATA
 * broadcast is sent at the end of a run, including when the client info request fails.
 */
package com.norvezo.lib.openhouse;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.norvezo.lib.listings_app_shared.publishers.PublisherMetadata;
import com.google.gson.Gson;
import com.maps.lib.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ListingsDataIntentService extends IntentService {

    /**
     * Broadcast action sent when a run finishes, whether or not anything changed.
     */
    public static final String NEW_SALES_DATA = "com.maps.ACTION_SALES_DATA";

    public static final String EXTRA_URL = "url";

    /**
     * Notification id; each new alert replaces the previous one because the id is reused.
     */
    public static final int NOTIFICATION_NEW_SALES = 0;

    public static final String TAG = "ListingsDataIntentService";

    /**
     * Assigned at the start of every onHandleIntent; all the helpers below read it, so they must
     * run after that.
     */
    private SharedPreferences mPrefs;

    public ListingsDataIntentService() {
        // The name is used for the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, TAG + " Fired");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // The result is only logged; an IOException here ends the run before the feed is
            // fetched, yet listeners still get the broadcast.
            if (!isDataNew()) {
                Log.i(TAG, "isDataNew popped false but processing data anyway");
            }
        } catch (IOException ex) {
            Log.e(TAG,
                    "IOException occurred while retrieving client info.  Aborting data retrieval.",
                    ex);
            sendBroadcast(new Intent(ListingsDataIntentService.NEW_SALES_DATA));
            return;
        }

        Log.i(TAG, "Processing data file");
        ListingsXmlParser parser = new ListingsXmlParser(
                intent.getStringExtra(EXTRA_URL));
        ListingsDbAdapter db = new ListingsDbAdapter(
                getApplicationContext());
        List<ListingItem> newSales = new ArrayList<ListingItem>(50);

        db.open(true);
        try {
            List<Long> feedItemIds = new ArrayList<Long>(50);

            // parseNext returns null once the feed is exhausted, which ends the loop.
            parser.moveToFirst();
            ListingItem itm = null;
            do {
                itm = parser.parseNext();

                if (itm == null) {
                    break;
                }

                // dupes will return false on a save.
                if (db.upsert(itm)) {
                    // upsert returns true only for items that were not stored before, so newSales
                    // holds just those.
                    newSales.add(itm);
                }

                // Every parsed id is recorded, duplicates included, so pruning keeps all items
                // present in the feed.
                feedItemIds.add(itm.extId);
            } while (true);

            // Drop stored items that are no longer in the feed.
            Cursor dbItems = db.fetchAllItems();
            try {
                if (dbItems.moveToFirst()) {
                    do {
                        ListingItem dbItm = ListingItem
                                .fromCursor(dbItems);

                        // contains is a linear scan of the list for each stored row; boxed Long
                        // equality matches the ids by value.
                        if (!feedItemIds.contains(dbItm.extId)) {
                            db.delete(dbItm.extId);
                        }
                    } while (dbItems.moveToNext());
                }
            } finally {
                dbItems.close();
            }
        } catch (XmlPullParserException e) {
            // A parse or network failure mid-feed skips pruning, but items already upserted stay
            // stored and in newSales, so a notification can still follow.
            Log.e(TAG, "Couldn't parse XML from data feed.", e);
        } catch (IOException e) {
            Log.e(TAG, "Communication error while querying data feed.", e);
        } finally {
            db.close();
        }

        if (!newSales.isEmpty()) {
            boolean alertsEnabled = mPrefs.getBoolean(
                            getText(R.string.pref_key_alerts).toString(),
                            false);
            if (alertsEnabled) {
                int lowPrice = mPrefs.getInt(getText(
                        R.string.pref_key_search_price).toString(), -2);
                // -2 is the default when no price search is saved, so the user is alerted about
                // every new item; a saved -1 means no price bound, and the filter still runs.
                if (lowPrice == -2) {
                    doNewSalesNotification();
                } else {
                    Collection<ListingItem> results = filterBySavedSearch(newSales);
                    if (!results.isEmpty()) {
                        doNewSalesNotification();
                    }
                }
            }
        }

        sendBroadcast(new Intent(NEW_SALES_DATA));
    }

    /**
     * Keeps the items that pass every saved criterion; -1 or -1.0f marks a bound as unset, and set
     * bounds are inclusive. With price 200000 and hPrice 300000, an item at 250000 passes and one
     * at 310000 is skipped.
     */
    private Collection<ListingItem> filterBySavedSearch(
        Collection<ListingItem> items) {
        int price = mPrefs.getInt(getText(R.string.pref_key_search_price)
                .toString(), -1);
        int hPrice = mPrefs.getInt(getText(R.string.pref_key_search_hprice)
                .toString(), -1);

        float beds = mPrefs.getFloat(getText(R.string.pref_key_search_beds)
                .toString(), -1.0f);
        float hBeds = mPrefs.getFloat(getText(R.string.pref_key_search_hbeds)
                .toString(), -1.0f);
        float baths = mPrefs.getFloat(getText(R.string.pref_key_search_baths)
                .toString(), -1.0f);
        float hBaths = mPrefs.getFloat(getText(R.string.pref_key_search_hbaths)
                .toString(), -1.0f);

        String type = mPrefs.getString(getString(R.string.pref_key_search_type), "");

        byte day = (byte) mPrefs.getInt(getText(R.string.pref_key_search_day)
                .toString(), -1);

        List<ListingItem> hits = new ArrayList<ListingItem>(items.size());

        for (ListingItem itm : items) {
            if ((price != -1)
                    && (itm.price < price))
                continue;
            if ((hPrice != -1)
                    && (itm.price > hPrice))
                continue;
            if (beds != -1.0f) {
                // The negated comparison also rejects a NaN bed count, which fails every
                // comparison.
                if (!(itm.beds >= beds)) {
                    continue;
                }
            }
            if (hBeds != -1.0f) {
                if (!(itm.beds <= hBeds)) {
                    continue;
                }
            }
            if (baths != -1.0f) {
                if (!(itm.baths >= baths)) {
                    continue;
                }
            }
            if (hBaths != -1.0f) {
                if (!(itm.baths <= hBaths)) {
                    continue;
                }
            }
            // An empty type or the string for any disables the type check.
            if (type.length() != 0 && !type.equals(getString(R.string.any))) {
                if (!itm.type.equals(type)) {
                    continue;
                }
            }
            // day is the search form's position: 0 for any day, 1 to 7 for getDays()[day - 1]. An
            // empty entry means the item has nothing on that day.
            if (day > 0) {
                if (itm.getDays()[day - 1].length() <= 0) {
                    continue;
                }
            }

            hits.add(itm);
        }
        return hits;
    }

    private void doNewSalesNotification() {
        int price = mPrefs.getInt(getText(R.string.pref_key_search_price)
                .toString(), -1);
        int hPrice = mPrefs.getInt(getText(R.string.pref_key_search_hprice)
                .toString(), -1);

        float beds = mPrefs.getFloat(
                getText(R.string.pref_key_search_beds).toString(), -1);
        float hBeds = mPrefs.getFloat(
                getText(R.string.pref_key_search_hbeds).toString(), -1);
        float baths = mPrefs.getFloat(
                getText(R.string.pref_key_search_baths).toString(), -1);
        float hBaths = mPrefs.getFloat(
                getText(R.string.pref_key_search_hbaths).toString(), -1);

        String type = mPrefs.getString(getText(R.string.pref_key_search_type).toString(), "");

        byte day = (byte) mPrefs.getInt(getText(R.string.pref_key_search_day)
                .toString(), -1);

        // If the user has specified that they WANT to be alerted and the user
        // hasn't saved a search, alert them with SearchHitsListActivity showing
        // all
        // sales.
        // If the user has specified they WANT to be alerted, and they have
        // saved a search with >0 results, alert them with SearchHitsListActivity
        // showing the results
        // of the query.
        // If the user has specified they want to be alerted, and they have
        // saved a search and the search has no results, do not notify the user.
        Intent i = new Intent(this, SearchHitsListActivity.class);
        // Unset minimums are sent as 0. Maximums are always sent, -1 for no upper bound. Type and
        // day are added only when set.
        i.putExtra(SearchHitsListActivity.EXTRA_PRICE, price > 0 ? price : 0);
        i.putExtra(SearchHitsListActivity.EXTRA_HPRICE, hPrice);
        i.putExtra(SearchHitsListActivity.EXTRA_BEDS, beds >= 0.0f ? beds : 0.0f);
        i.putExtra(SearchHitsListActivity.EXTRA_HBEDS, hBeds);
        i.putExtra(SearchHitsListActivity.EXTRA_BATHS, baths >= 0.0f ? baths
                : 0.0f);
        i.putExtra(SearchHitsListActivity.EXTRA_HBATHS, hBaths);
        if (type.length() > 0) {
        	i.putExtra(SearchHitsListActivity.EXTRA_TYPE, type);
        }
        if (day >= 0) {
            i.putExtra(SearchHitsListActivity.EXTRA_DAY, day);
        }
        Context c = getApplicationContext();
        assert c != null;
        // Cancelling the current PendingIntent keeps an earlier alert's extras out of this one.
        PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // Built with the legacy constructor for icon, ticker and timestamp, then rebuilt through a
        // Builder to add the title, text and tap intent.
        Notification saleNotification = new Notification(
                R.drawable.ic_stat_notify_sale,
                getText(R.string.new_sales_ticker),
                System.currentTimeMillis());

        // set notification params & fire it
        saleNotification = Notification.Builder.recoverBuilder(c, saleNotification)
                .setContentTitle(getText(R.string.new_sales_title))
                .setContentText(getText(R.string.new_sales_detail))
                .setContentIntent(pi).build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces any earlier new-sales notification.
        nm.notify(NOTIFICATION_NEW_SALES, saleNotification);
    }

    /**
     * Fetches the publisher's client info JSON, parses it with Gson and compares its upload time
     * with the stored import date. It returns false only when both dates exist and the stored one
     * is equal or later. With stored 10:00 and uploaded 10:00 it returns false; with uploaded
     * 11:00 it returns true.
     */
    private boolean isDataNew() throws IOException {
        Gson gson = new Gson();

        String clientInfoJson = HttpUtils
                .httpGet(getString(R.string.client_info_url));
        Log.d(TAG,
                       "Checking data upload timestamp from "
                               + getString(R.string.client_info_url));

        PublisherMetadata publisherInfo = gson.fromJson(
                clientInfoJson,
                PublisherMetadata.class);

        Date dataUploaded = publisherInfo.getTimeUploaded();

        Log.i(TAG, "dataUploaded: "
                + (dataUploaded != null ? DateFormat.getLongDateFormat(this)
                        .format(dataUploaded) : "null"));

        // Read before the save below, so the comparison uses the previous run's value.
        Date dataImported = fetchImportDate();

        Log.i(TAG, "dataImported: "
                + (dataImported != null ? DateFormat.getLongDateFormat(this)
                        .format(dataImported) : "null"));

        if (dataUploaded != null) {
            saveImportDate(dataUploaded);
        }
        if (dataImported != null && dataUploaded != null
                && (dataImported.after(dataUploaded) || dataImported.equals(dataUploaded))) {

            // Data isn't new; still tell listeners that data is available.
            sendBroadcast(new Intent(
                    ListingsDataIntentService.NEW_SALES_DATA));
            return false;
        }

        return true;
    }

    private void saveImportDate(Date date) {
        SharedPreferences.Editor editor = mPrefs.edit();

        Log.i(TAG, "Saving imported date " + date.getTime());
        editor.putLong(getString(R.string.pref_key_imported_date),
                date.getTime());

        // commit writes synchronously, which is acceptable on this worker thread.
        editor.commit();
    }

    private Date fetchImportDate() {
        long ms = mPrefs.getLong(
                getString(R.string.pref_key_imported_date), 0);

        // 0 means nothing was ever saved; null then makes isDataNew return true.
        return ms != 0 ? new Date(ms) : null;
    }

}
