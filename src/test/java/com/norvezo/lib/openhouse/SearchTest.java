/*
 * Tests the search form's spinner choices, the hits its search button opens, and saving, restoring
 * and clearing a search. One refresh before each test loads the 12 listings. Spinners are set by
 * value through select, which finds the value's position in the spinner's ArrayAdapter. The hits
 * list and its menu are checked for a search that matches and one that finds nothing. Helpers read
 * spinner items, selections and shown labels, and ids is also used by the intent service test.
 */
package com.norvezo.lib.openhouse;

import static com.norvezo.lib.openhouse.MapScreensTest.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Every criterion spinner, used both to compare a saved form with a reopened one and to read
     * the cleared state.
     */
    private static final int[] SPINNERS = { R.id.low_price, R.id.high_price, R.id.low_beds, R.id.high_beds,
            R.id.low_baths, R.id.high_baths, R.id.type, R.id.day };

    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadListings() throws Exception {
        AndroidHost.fireScheduledRefresh();
    }

    @Test
    public void searchFormOpensTheHitsOfTheChosenCriteria() {
        SearchFormActivity form = Robolectric.buildActivity(SearchFormActivity.class).setup().get();
        // -1 ends the upper-price list and is shown as "any" at position 10.
        assertEquals(List.of(0, 100000, 150000, 200000, 250000, 300000, 400000, 500000, 750000, 1000000, -1),
                items(form, R.id.high_price));
        assertEquals("any", shownText(form, R.id.high_price, 10));
        // Bed choices are floats, and -1f again stands as the open upper bound.
        assertEquals(List.of(0f, 1f, 2f, 3f, 4f, 5f, -1f), items(form, R.id.high_beds));
        // Low baths go up in halves from 0 to 3.5, with no open entry.
        assertEquals(List.of(0f, 1f, 1.5f, 2f, 2.5f, 3f, 3.5f), items(form, R.id.low_baths));
        assertEquals(List.of("any", "Condo", "House", "Townhouse"), items(form, R.id.type));
        // Eight day entries: Sunday is 1, Monday 2 and Saturday 7.
        assertEquals(8, items(form, R.id.day).size());
        assertEquals("Saturday", shownText(form, R.id.day, 7));

        // $250,000 to $500,000, two or three beds, two baths or more, any type, open on Sunday.
        select(form, R.id.low_price, 250000);
        select(form, R.id.high_price, 500000);
        select(form, R.id.low_beds, 2f);
        select(form, R.id.high_beds, 3f);
        select(form, R.id.low_baths, 2f);
        ((Spinner) form.findViewById(R.id.day)).setSelection(1);
        form.findViewById(R.id.search).performClick();
        SearchHitsListActivity hits = Robolectric.buildActivity(SearchHitsListActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // Only 1001 and 1005 meet every criterion, in this order.
        assertEquals(List.of(1001L, 1005L), ids(hits.getListView()));
        assertTrue(AndroidHost.optionsMenu(hits).findItem(R.id.map_menu_item).isEnabled());
        assertTrue(AndroidHost.optionsMenu(hits).findItem(R.id.directions_menu_item).isEnabled());
        // The hits map receives the same criteria extras as the list.
        Intent map = assertOpens(hits, R.id.map_menu_item, SearchHitsMapActivity.class);
        assertEquals(hits.getIntent().getExtras().toString(), map.getExtras().toString());
        assertOpens(hits, R.id.all_sales_menu_item, AllItemsListActivity.class);
        assertOpens(hits, R.id.help_menu_item, HelpActivity.class);
        assertOpens(hits, R.id.settings_menu_item, OptionsActivity.class);

        // The same search on Monday finds nothing.
        ((Spinner) form.findViewById(R.id.day)).setSelection(2);
        form.findViewById(R.id.search).performClick();
        hits = Robolectric.buildActivity(SearchHitsListActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals(0, hits.getListView().getCount());
        // With no hits, map and directions are disabled.
        assertFalse(AndroidHost.optionsMenu(hits).findItem(R.id.map_menu_item).isEnabled());
        assertFalse(AndroidHost.optionsMenu(hits).findItem(R.id.directions_menu_item).isEnabled());
    }

    @Test
    public void savedSearchIsRestoredOnTheNextOpeningAndClearRemovesIt() {
        ListingsDbAdapter db = new ListingsDbAdapter(app).open(false);
        // Nothing is saved yet, so a saved search has no hits.
        assertFalse(db.hasSavedSearchHits(app));
        SearchFormActivity form = Robolectric.buildActivity(SearchFormActivity.class).setup().get();
        select(form, R.id.low_price, 300000);
        select(form, R.id.high_beds, 2f);
        // Type items are strings, so the value here is a String.
        select(form, R.id.type, "Condo");
        ((Spinner) form.findViewById(R.id.day)).setSelection(7);
        form.findViewById(R.id.save_search).performClick();
        assertEquals(app.getString(R.string.saved_your_search), ShadowToast.getTextOfLatestToast());
        // Riverside Loft: a condo from $315,000 with one to two beds, open on Saturday.
        assertTrue(db.hasSavedSearchHits(app));

        // A second form must restore every spinner from the saved search.
        SearchFormActivity reopened = Robolectric.buildActivity(SearchFormActivity.class).setup().get();
        for (int spinner : SPINNERS) {
            assertEquals(selected(form, spinner), selected(reopened, spinner));
        }

        reopened.findViewById(R.id.clear_search).performClick();
        // Clearing removes the saved price key rather than writing a default into it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(app.getString(R.string.pref_key_search_price)));
        // The handle opened before the save sees the cleared search.
        assertFalse(db.hasSavedSearchHits(app));
        db.close();
        // The cleared form is back at its defaults, with lowest values and "any" entries
        // normalised by selections.
        assertEquals(List.of(0, -1, 0f, -1f, 0f, -1f, "any", "any"), selections(reopened));
    }

    @SuppressWarnings("unchecked")
    static void select(Activity form, int spinner, Object value) {
        Spinner view = form.findViewById(spinner);
        int position = ((ArrayAdapter<Object>) view.getAdapter()).getPosition(value);
        assertTrue(position >= 0);
        view.setSelection(position);
    }

    private static Object selected(Activity form, int spinner) {
        return ((Spinner) form.findViewById(spinner)).getSelectedItem();
    }

    /**
     * Maps any item whose text is "any" to that string, so cleared spinners compare equal whatever
     * their item type.
     */
    private static List<Object> selections(Activity form) {
        List<Object> selections = new ArrayList<Object>();
        for (int spinner : SPINNERS) {
            selections.add(selected(form, spinner).toString().equals("any") ? "any" : selected(form, spinner));
        }
        return selections;
    }

    /**
     * Collects the adapter's items in display order.
     */
    private static List<Object> items(Activity form, int spinner) {
        SpinnerAdapter adapter = ((Spinner) form.findViewById(spinner)).getAdapter();
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /**
     * Renders the item view at a position, to check the label shown rather than the stored value.
     */
    private static String shownText(Activity form, int spinner, int position) {
        Spinner view = form.findViewById(spinner);
        return ((TextView) view.getAdapter().getView(position, null, view)).getText().toString();
    }

    /**
     * Reads external ids in list order; also used by ListingsDataIntentServiceTest.
     */
    static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((ListingItem) list.getItemAtPosition(i)).extId);
        }
        return ids;
    }
}
