/*
 * Builds a search form of eight spinners (low and high price, beds and baths, plus property type
 * and weekday), restores the last saved criteria from default shared preferences, and launches the
 * hit list with the current selections. onCreate builds every adapter first, reading the bed, bath
 * and type options from the listings database, which is opened and closed around that read. It
 * then finds the views and calls initUi, which attaches the adapters before restoring selections.
 * The save and clear buttons write or remove the same eight preference keys that setInitialValues
 * reads. Each high-end spinner ends with a -1 entry shown as "any", which the search screens pass
 * on as null.
 */
package com.norvezo.lib.openhouse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

public class SearchFormActivity extends Activity {

	private ArrayAdapter<Integer> mLowPriceAdapter;
	private ArrayAdapter<Integer> mHighPriceAdapter;
	private ArrayAdapter<Float> mLowBedsAdapter;
	private ArrayAdapter<Float> mHighBedsAdapter;
	private ArrayAdapter<Float> mLowBathsAdapter;
	private ArrayAdapter<Float> mHighBathsAdapter;
	private ArrayAdapter<String> mTypesAdapter;
	/**
	 * Raw adapter over CharSequence labels: "any" at position 0 and the weekdays at 1 to 7, so a
	 * position doubles as the day value sent to the search.
	 */
	private ArrayAdapter mDaysAdapter;
	
	
	/**
	 * Bound in onCreate only after every adapter exists, because initUi attaches adapters to these
	 * views straight away.
	 */
	private Spinner uxLowPrice;
	private Spinner uxHighPrice;
	private Spinner uxLowBeds;
	private Spinner uxHighBeds;
	private Spinner uxLowBaths;
	private Spinner uxHighBaths;
	private Spinner uxType;
	private Spinner uxDay;
	private Button uxSearch;
	private Button uxSaveSearch;
	private Button uxClearSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_form);
		
		// Only the high adapter gets the trailing ITEM_ANY entry, so the low price always has a
		// concrete level.
		mLowPriceAdapter = new PriceAdapter(this, false);
		mHighPriceAdapter = new PriceAdapter(this, true);


		// Put "any" in front of the seven weekday names.
		CharSequence[] dayOpts = new CharSequence[8]; 
		dayOpts[0] = getText(R.string.any);
		// Copies exactly seven entries, so the weekdays array needs at least seven items or
		// arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(getResources().getTextArray(R.array.weekdays), 0, dayOpts, 1, 7);
		
		mDaysAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, dayOpts);
		mDaysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		
		// Set up the bed, bath and type adapters
		// We have to get the bed and bath data from the database.
		// XXX: This really needs to be off the UI thread, but we have to populate
		//  the values, so...
		ListingsDbAdapter db = new ListingsDbAdapter(this);
		db.open(false);
		// The finally block closes the database even if one of the fetches throws.
		try {
			Float[] opts = db.fetchBedOpts();
			// Both bed adapters wrap the same option array; the high one adds "any" after the
			// database values.
			mLowBedsAdapter = new RoomsAdapter(this, opts, false);
			mHighBedsAdapter = new RoomsAdapter(this, opts, true);
	
			opts = db.fetchBathOpts();
			mLowBathsAdapter = new RoomsAdapter(this, opts, false);
			mHighBathsAdapter = new RoomsAdapter(this, opts, true);
			
			String[] typeOpts = db.fetchTypeOpts();
			// One slot longer so "any" sits at index 0 and the database types fill 1 to n; with no
			// types, the spinner offers only "any".
			String[] typeEntries = new String[typeOpts.length+1];
			typeEntries[0] = getText(R.string.any).toString();
			System.arraycopy(typeOpts, 0, typeEntries, 1, typeOpts.length);
			mTypesAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, typeEntries);
			mTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} finally {
			db.close();
		}
		
		uxLowPrice = (Spinner)findViewById(R.id.low_price);
		uxHighPrice = (Spinner)findViewById(R.id.high_price);
		uxLowBeds = (Spinner)findViewById(R.id.low_beds);
		uxHighBeds = (Spinner)findViewById(R.id.high_beds);
		uxLowBaths = (Spinner)findViewById(R.id.low_baths);
		uxHighBaths = (Spinner)findViewById(R.id.high_baths);
		
		uxType = (Spinner)findViewById(R.id.type);		
		uxDay = (Spinner)findViewById(R.id.day);		
		uxSearch = (Button)findViewById(R.id.search);
		uxSaveSearch = (Button)findViewById(R.id.save_search);
		uxClearSearch = (Button)findViewById(R.id.clear_search);
		
		initUi();
	}

	private void initUi() {
		// Adapters must be attached before setInitialValues, because every setSelection position
		// it computes refers to adapter contents.
		populateForm();
		setInitialValues();
		
		uxLowPrice.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
				
		});
		
		uxSearch.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					doSearch();
				}
			});
		
		uxSaveSearch.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				saveSearch();				
			}
		});
		
		uxClearSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearSearch();
			}
		});		
	}
	
	private void populateForm() {

		uxLowPrice.setAdapter(mLowPriceAdapter);
		uxHighPrice.setAdapter(mHighPriceAdapter);
		uxLowBeds.setAdapter(mLowBedsAdapter);
		uxHighBeds.setAdapter(mHighBedsAdapter);
		uxLowBaths.setAdapter(mLowBathsAdapter);
		uxHighBaths.setAdapter(mHighBathsAdapter);
		uxType.setAdapter(mTypesAdapter);
		uxDay.setAdapter(mDaysAdapter);
	}
	
	private void setInitialValues() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// If "Search Price" isn't set, then nothing has been chosen yet, so
		// use the default for the form.
		
		int lowPrice = prefs.getInt(getText(R.string.pref_key_search_price).toString(), -2);		
		// The -2 default tells "never saved" apart from a saved value, since -1 is already
		// ITEM_ANY; saveSearch always writes this key and clearSearch removes it. In this branch
		// the low spinners stay at position 0.
		if (lowPrice == -2) {
			// The price hasn't been set, so use default settings
			uxHighPrice.setSelection(mHighPriceAdapter.getPosition(PriceAdapter.ITEM_ANY));
			uxHighBeds.setSelection(mHighBedsAdapter.getPosition(RoomsAdapter.ITEM_ANY));
			uxHighBaths.setSelection(mHighBathsAdapter.getPosition(RoomsAdapter.ITEM_ANY));
		} else {		
			// getPosition matches with Integer.equals, so the saved price must equal one of the
			// resource price levels exactly.
			uxLowPrice.setSelection(mLowPriceAdapter.getPosition(lowPrice));
			// The -1 default equals PriceAdapter.ITEM_ANY, so a missing key selects the trailing
			// "any" entry.
			int highPrice = prefs.getInt(getText(R.string.pref_key_search_hprice).toString(),-1);
			uxHighPrice.setSelection(mHighPriceAdapter.getPosition(highPrice));
			float beds = prefs.getFloat(getText(R.string.pref_key_search_beds).toString(),-1.0f);
			// Matching is by Float equality: a saved 2.5f finds a 2.5 option, but if the database
			// no longer offers 2.5, getPosition returns -1.
			int lpos = mLowBedsAdapter.getPosition(beds);
			
			// A saved value that is no longer among the options falls back to the first one.
			uxLowBeds.setSelection(lpos >= 0 ? lpos : 0);
			
			// Get the beds.
			beds = prefs.getFloat(getText(R.string.pref_key_search_hbeds).toString(),-1.0f);
			// Unlike the low side, an unmatched high value falls back to "any", which leaves the
			// upper bound open instead of narrowing it.
			lpos = mHighBedsAdapter.getPosition(beds);
			
			// Make sure we is in a valid range.
			uxHighBeds.setSelection(lpos >= 0 ? lpos : mHighBedsAdapter.getPosition(RoomsAdapter.ITEM_ANY));
			
			// Get the baths.
			float baths = prefs.getFloat(getText(R.string.pref_key_search_baths).toString(),-1.0f);
			lpos = mLowBathsAdapter.getPosition(baths);
			
			// A saved value that is no longer among the options falls back to the first one.
			uxLowBaths.setSelection(lpos >= 0 ? lpos : 0);
			
			// Get the highest number of baths
			baths = prefs.getFloat(getText(R.string.pref_key_search_hbaths).toString(),-1.0f);
			lpos = mHighBathsAdapter.getPosition(baths);
			
			// Make sure we is in a valid range.
			uxHighBaths.setSelection(lpos >= 0 ? lpos : mHighBathsAdapter.getPosition(RoomsAdapter.ITEM_ANY));
			
			// Get the type
			String type = prefs.getString(getText(R.string.pref_key_search_type).toString(),"");
			// A saved type that the database no longer lists gives -1 here and falls back to the
			// "any" entry at index 0.
			lpos = mTypesAdapter.getPosition(type);
			
			uxType.setSelection(lpos >= 0 ? lpos : mTypesAdapter.getPosition(getText(R.string.any).toString()));
			
			// The day is stored as a spinner position and restored as-is; the default 0 is the
			// "any" entry.
			lpos = prefs.getInt(getText(R.string.pref_key_search_day).toString(),0);
			uxDay.setSelection(lpos);

		}
	}	
	
	
	/**
	 * The casts rely on each adapter's element type. For an ArrayAdapter the selected item id
	 * equals its position, so Wednesday at position 3 is sent as byte 3 and "any" as 0. High
	 * spinners left on "any" pass -1, and the type spinner may pass the "any" label itself.
	 */
	private void doSearch() {
		SearchHitsListActivity.loadList(	this,
											((Integer)uxLowPrice.getSelectedItem()),
											((Integer)uxHighPrice.getSelectedItem()),
											((Float)uxLowBeds.getSelectedItem()),
											((Float)uxHighBeds.getSelectedItem()),
											((Float)uxLowBaths.getSelectedItem()),
											((Float)uxHighBaths.getSelectedItem()),
		(String)uxType.getSelectedItem(),
		Long.valueOf(uxDay.getSelectedItemId()).byteValue() );
		
	}
	
	/**
	 * Writes all eight keys, including -1 for high spinners left on "any". The day is saved by
	 * position to match setInitialValues.
	 */
	private void saveSearch() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = prefs.edit();
		
		edit.putInt(getText(R.string.pref_key_search_price).toString(), (Integer)uxLowPrice.getSelectedItem());
		edit.putInt(getText(R.string.pref_key_search_hprice).toString(), (Integer)uxHighPrice.getSelectedItem());
		edit.putFloat(getText(R.string.pref_key_search_beds).toString(), (Float)uxLowBeds.getSelectedItem());
		edit.putFloat(getText(R.string.pref_key_search_hbeds).toString(), (Float)uxHighBeds.getSelectedItem());
		edit.putFloat(getText(R.string.pref_key_search_baths).toString(), (Float)uxLowBaths.getSelectedItem());
		edit.putFloat(getText(R.string.pref_key_search_hbaths).toString(), (Float)uxHighBaths.getSelectedItem());
		edit.putString(getText(R.string.pref_key_search_type).toString(), (String)uxType.getSelectedItem());
		edit.putInt(getText(R.string.pref_key_search_day).toString(), uxDay.getSelectedItemPosition());
		
		// commit writes synchronously, so the toast only appears once the values are stored.
		edit.commit();

		Toast.makeText(this, R.string.saved_your_search, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Removing the low-price key sends the next setInitialValues into its defaults branch. The
	 * spinners are then reset to the same defaults: the first entry for low values, type and day,
	 * and "any" for the high values.
	 */
	private void clearSearch() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = prefs.edit();
		
		edit.remove(getText(R.string.pref_key_search_price).toString());
		edit.remove(getText(R.string.pref_key_search_hprice).toString());
		edit.remove(getText(R.string.pref_key_search_beds).toString());
		edit.remove(getText(R.string.pref_key_search_hbeds).toString());
		edit.remove(getText(R.string.pref_key_search_baths).toString());
		edit.remove(getText(R.string.pref_key_search_hbaths).toString());
		edit.remove(getText(R.string.pref_key_search_type).toString());
		edit.remove(getText(R.string.pref_key_search_day).toString());
		
		edit.commit();
		uxLowPrice.setSelection(0);
		uxHighPrice.setSelection(mHighPriceAdapter.getPosition(PriceAdapter.ITEM_ANY));
		uxLowBeds.setSelection(0);
		uxHighBeds.setSelection(mHighBedsAdapter.getPosition(RoomsAdapter.ITEM_ANY));
		uxLowBaths.setSelection(0);
		uxHighBaths.setSelection(mHighBathsAdapter.getPosition(RoomsAdapter.ITEM_ANY));
		uxType.setSelection(0);
		uxDay.setSelection(0);		
	}
	
	/**
	 * Holds the integer price levels from resources, plus a trailing -1 in the high variant.
	 * Negative items display as the "any" label; all others display in the default locale's
	 * currency with no fraction digits, e.g. 250000 shows as $250,000 in a US locale.
	 */
	private class PriceAdapter extends ArrayAdapter<Integer> {
		public static final int ITEM_ANY = -1;
		private final boolean mIncludeAny;	// If true, this is for high prices
		private final int[] mPriceLevels;
		private NumberFormat mFormatter;
		
		public PriceAdapter(Context context, boolean includeAny) {
			super(context, android.R.layout.simple_spinner_item);
			mIncludeAny = includeAny;
			mPriceLevels = context.getResources().getIntArray(R.array.price_level);
			
			for(int pl : mPriceLevels) {
				super.add(pl);
			}
			
			// If this is the high price adapter, add an "ANY" option at end
			if(mIncludeAny) {
				super.add(ITEM_ANY);
			}
			
			// A single formatter is shared by both the closed and the drop-down rendering.
			mFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
			mFormatter.setMaximumFractionDigits(0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;  // This is reused if we are passed it
			
			// Inflates a new row only when the spinner offers no recycled view.
			if(v==null) {
				LayoutInflater l = getLayoutInflater();
				v = l.inflate(android.R.layout.simple_spinner_item, parent, false);
			}
			
			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			// The Integer item is unboxed for the sign test, and only non-negative levels go
			// through the currency formatter.
			tv.setText((int)this.getItem(position) >= 0 ? mFormatter.format(this.getItem(position)) : getText(R.string.any));			
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;  // This is reused if we are passed it
			
			if(v==null) {
				LayoutInflater l = getLayoutInflater();
				v = l.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}
			
			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			// Uses the same text rule as getView; only the inflated layout differs, using the
			// drop-down row style.
			tv.setText((int)this.getItem(position) >= 0 ? mFormatter.format(this.getItem(position)) : getText(R.string.any));
			return v;			
		}
		
	}
	
	/**
	 * Customized to handle floats and "ANY" display
	 *
	 */
	private class RoomsAdapter extends ArrayAdapter<Float> {
		
		public static final float ITEM_ANY = -1.0f;
		NumberFormat mFormatter;
		
		/**
		 * Options come from the database in the order given; a null opts array would make the
		 * for-each throw NullPointerException.
		 */
		public RoomsAdapter(Context context, Float[] opts, boolean includeAny) {
			super(context, android.R.layout.simple_spinner_item);
			
			for(Float f : opts) {
				super.add(f);
			}
			
			// If this is the high beds/baths adapter, add an "ANY" option at end
			if(includeAny) {
				super.add(ITEM_ANY);
			}
			
			// Uses the default-locale number format with 0 to 2 fraction digits, so 2.0 shows as
			// "2", 1.5 as "1.5" and 1.75 as "1.75".
			mFormatter = NumberFormat.getNumberInstance();
			mFormatter.setMinimumFractionDigits(0);
			mFormatter.setMaximumFractionDigits(2);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;  // This is reused if we are passed it
			
			if(v==null) {
				LayoutInflater l = getLayoutInflater();
				v = l.inflate(android.R.layout.simple_spinner_item, parent, false);
			}
		
			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			// Unboxes the Float for the sign test, so the -1.0f ITEM_ANY entry shows the "any"
			// label.
			tv.setText(this.getItem(position) >= 0.0f ? mFormatter.format(this.getItem(position)) : getText(R.string.any));
			
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;  // This is reused if we are passed it
			
			if(v==null) {
				LayoutInflater l = getLayoutInflater();
				v = l.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}

			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(this.getItem(position) >= 0.0f ? mFormatter.format(this.getItem(position)) : getText(R.string.any));
			return v;			
		}
	}
}
