/*
 * Shows one listing, loaded from the local database by the external id in the launching intent,
 * and offers sharing, directions, saving and a map view. onCreate binds the views, reads the item
 * over a short-lived database connection, then fills the screen in initUx. The save and remove
 * menu actions later use the connection that onStart opens and onStop closes. Most text fields
 * become visible only when their value is non-empty, while links, description and the image
 * gallery are rendered as HTML in WebViews. A modal progress dialog covers the screen while the
 * images page loads.
 */
package com.norvezo.lib.openhouse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvezo.lib.listings_app_shared.ads.AdHelper;
import com.maps.lib.helper.ActivityHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;

public class ListingItemActivity extends Activity {

    /**
     * Key for the listing's external id, a long; viewItem puts it and initItem reads it back.
     */
    public static final String EXTRA_EXT_ID = "norvezo.intent.extra.EXT_ID";

    private static final String TAG = "ListingItemActivity";

    private ListingsDbAdapter mDb;

    private ListingItem mItem;

    private WebView uxImages;

    private ProgressDialog uxProgressDialog;

    private ImageButton uxSearchButton;

    private TextView uxNameField;

    private TextView uxCityField;

    private TextView uxAddressField;

    private TextView uxCompanyField;

    private TextView uxSellerField;

    private TextView uxPhoneField;

    private TextView uxAltPhoneField;

    private WebView uxSiteUrlField;

    private WebView uxMlsField;

    private WebView uxDescriptionField;

    private TextView uxPriceField;

    private TextView uxHouseInfoField;

    private TextView uxOdField;

    private Button uxViewMap;

    private GestureDetector mPrevNextGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.sale);

        uxSearchButton = (ImageButton) findViewById(R.id.search_button);
        uxNameField = (TextView) findViewById(R.id.name_field);
        uxCityField = (TextView) findViewById(R.id.city_field);
        uxAddressField = (TextView) findViewById(R.id.address_field);
        uxCompanyField = (TextView) findViewById(R.id.company_field);
        uxSellerField = (TextView) findViewById(R.id.seller_field);
        uxPhoneField = (TextView) findViewById(R.id.phone_field);
        uxAltPhoneField = (TextView) findViewById(R.id.alt_phone_field);
        uxSiteUrlField = (WebView) findViewById(R.id.site_url_field);
        uxPriceField = (TextView) findViewById(R.id.price_field);
        uxHouseInfoField = (TextView) findViewById(R.id.house_info_field);
        uxOdField = (TextView) findViewById(R.id.od_field);
        uxMlsField = (WebView) findViewById(R.id.mls_field);
        uxDescriptionField = (WebView) findViewById(R.id.description_field);
        uxImages = (WebView) findViewById(R.id.imagesHtml);
        uxViewMap = (Button) findViewById(R.id.view_map);

        // The adapter is created here but not opened; initItem and onStart each open it
        // themselves.
        mDb = new ListingsDbAdapter(this);
        mPrevNextGestureDetector = new GestureDetector(this,
                new PrevNextGestureListener());

        // initItem must run before initUx, which reads mItem throughout.
        initItem();

        initUx();
    }

    @Override
    protected void onStart() {
        // The connection stays open while the activity is visible; save and remove write through
        // it.
        mDb.open(true);

        super.onStart();
    }

    @Override
    protected void onStop() {
        mDb.close();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak the destroyed activity's window.
        uxProgressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sale_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not matched below still return true, so every menu selection counts as handled.
        int itemId = item.getItemId();

        if (itemId == R.id.email_menu_item) {
            share();
        } else if (itemId  == R.id.directions_menu_item) {
            getDirections();
        } else if (itemId  == R.id.save_menu_item) {
            save();
        } else if (itemId  == R.id.remove_menu_item) {
            remove();
        }
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // Replaces the system search UI with the app's own form; CLEAR_TOP reuses an existing form
        // instance in the task and finishes the activities above it, including this one.
        Intent i = new Intent(this, SearchFormActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // false reports that no system search was started.
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches that child views do not consume go only to the fling detector, whose result
        // tells the framework whether the event was handled.
        return mPrevNextGestureDetector.onTouchEvent(event);
    }

    public static void viewItem(Context context, ListingItem itm) {
        Intent i = new Intent(context, ListingItemActivity.class);
        // Only the external id travels in the intent, so the item must already be stored for the
        // opened screen to load it.
        i.putExtra(EXTRA_EXT_ID, itm.extId);
        context.startActivity(i);
    }

    /**
     * Initializes mItem from the database
     */
    private void initItem() {
        // A separate connection is needed because onStart, which opens mDb for the visible
        // lifetime, has not run yet during onCreate; finally closes it even if the fetch throws.
        mDb.open(false);
        try {
            // A missing extra falls back to id 0.
            mItem = mDb.fetchItemByExtId(getIntent().getLongExtra(
                    EXTRA_EXT_ID, 0));
        } finally {
            mDb.close();
        }
    }

    /**
     * Treats a fling faster than 20 pixels per second to the left or right as handled and logs its
     * direction; slower flings return false.
     */
    private class PrevNextGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean result = false;

            if (velocityX < -20) {
                Log.i(TAG, "Left Fling");
                result = true;
            } else if (velocityX > 20) {
                Log.i(TAG, "Right Fling");
                result = true;
            }

            return result;
        }
    }

    private void save() {
        // Sets the saved flag for this item's external id; remove clears the same flag.
        mDb.setSaved(mItem.extId, true);
        Toast.makeText(this, getResources().getString(R.string.sale_saved),
                Toast.LENGTH_SHORT).show();
    }

    private void remove() {
        mDb.setSaved(mItem.extId, false);
        Toast.makeText(this, R.string.sale_removed,
                Toast.LENGTH_SHORT).show();
    }

    private void share() {
        // The shared text is a link made by formatting the view_item_url string with the client
        // code and then the sale number.
        String url = String.format(getString(R.string.view_item_url), getText(
                R.string.client_code), mItem.saleNum);

        // The subject falls back to the address when the name is null or empty.
        String subject = (mItem.name != null && mItem.name.length() > 0) ? mItem.name
                : mItem.address;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(i, getString(R.string.Share) + "..."));
    }

    private void getDirections() {
        // Address, city and state are joined and percent-encoded as one value, so 12 Oak St,
        // Springfield, IL becomes 12%20Oak%20St%2C%20Springfield%2C%20IL in daddr.
        String addr = Uri.encode(String.format("%s, %s, %s", mItem.address,
                mItem.city, mItem.state));
        String uri = String.format("http://maps.google.com/maps?daddr=%s", addr);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NO_HISTORY keeps the maps screen out of the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivity(i);
    }

    private void initUx() {
        // The last two arguments make the dialog indeterminate and not cancelable by the back key.
        uxProgressDialog = ProgressDialog.show(this, "",
                "Loading Images...", true, false);

        String displayName = mItem.displayName();
        // Each block like this shows a field only when its value is non-empty; otherwise the view
        // keeps its layout visibility.
        if (displayName.length() > 0) {
            uxNameField.setVisibility(View.VISIBLE);
            uxNameField.setText(displayName);
        }

        if (mItem.city.length() > 0) {
            uxCityField.setVisibility(View.VISIBLE);
            uxCityField.setText(mItem.city);
        }

        String displayBedBaths = mItem.displayBedBaths();
        if (displayBedBaths.length() > 0) {
            uxHouseInfoField.setVisibility(View.VISIBLE);
            uxHouseInfoField.setText(displayBedBaths);
        }

        if (mItem.address.length() > 0) {
            uxAddressField.setVisibility(View.VISIBLE);
            uxAddressField.setText(mItem.address);
        }

        if (mItem.company.length() > 0) {
            uxCompanyField.setVisibility(View.VISIBLE);
            uxCompanyField.setText(mItem.company);
        }

        if (mItem.seller.length() > 0) {
            uxSellerField.setVisibility(View.VISIBLE);
            uxSellerField.setText(mItem.seller);
        }

        if (mItem.od.length() > 0) {
            uxOdField.setVisibility(View.VISIBLE);
            uxOdField.setText(mItem.od);
        }

        String siteLink = mItem.siteLink();
        if (siteLink.length() > 0) {
            uxSiteUrlField.setVisibility(View.VISIBLE);
            uxSiteUrlField.loadData(siteLink, "text/html", "utf-8");
        }

        String mlsHtml = mItem.mlsHtml();
        if (mlsHtml.length() > 0) {
            uxMlsField.setVisibility(View.VISIBLE);
            uxMlsField.loadData(mlsHtml, "text/html", "utf-8");
        }

        if (mItem.description.length() > 0) {
            try {
                uxDescriptionField.loadData(
                        conditionMarkup(mItem.description), "text/html",
                        "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // Currency format of the device's default locale, rounded to whole units.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(0);

        String price = "";
        // A zero price leaves the text empty. A nonzero hPrice that differs from price is appended
        // as the upper end, so 250000 and 275000 give $250,000 to $275,000 in a US locale, while
        // equal values give just $250,000.
        if (mItem.price != 0) {
            price = formatter.format(mItem.price);
        }
        if (mItem.hPrice != 0 && mItem.hPrice != mItem.price) {
            price += " to " + formatter.format(mItem.hPrice);
        }

        uxPriceField.setText(price);

        if (mItem.phone.length() > 0) {
            uxPhoneField.setVisibility(View.VISIBLE);
            uxPhoneField.setText(mItem.phone);
            // Recognized phone numbers become tappable; the alternate field also links email
            // addresses.
            Linkify.addLinks(uxPhoneField, Linkify.PHONE_NUMBERS);
        }

        if (mItem.altPhone != null && mItem.altPhone.length() > 0) {
            uxAltPhoneField.setVisibility(View.VISIBLE);
            uxAltPhoneField.setText(mItem.altPhone);
            Linkify.addLinks(uxAltPhoneField, Linkify.PHONE_NUMBERS
                    | Linkify.EMAIL_ADDRESSES);
        }

        // The progress dialog from the top of initUx closes when the images page finishes loading,
        // or in onDestroy, and it cannot be cancelled before then.
        uxImages.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (uxProgressDialog.isShowing()) {
                    uxProgressDialog.dismiss();
                }
            }
        });

        // Unlike loadData, this call takes raw HTML, so the generated page needs no
        // percent-encoding; a null base URL loads it as about:blank.
        uxImages.loadDataWithBaseURL(null, buildImagesHtml(), "text/html",
                "UTF-8", null);

        ActivityHelper.setSearchButton(this, uxSearchButton);

        // Ads are set up only when the ad_url resource is non-empty.
        if (getResources().getString(R.string.ad_url).length() > 0) {
            initAdDisplay();
        }
        
        uxViewMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewOnMap();
            }
        });
        
    }
    
    private void viewOnMap() {
        Intent i = new Intent(this, PresentItemMapActivity.class);
        i.putExtra(PresentItemMapActivity.EXTRA_ITEM, mItem.extId);
        startActivity(i);
    }

    private void initAdDisplay() {
        String adUrl = getResources().getString(R.string.ad_url);

        WebView adView = (WebView) findViewById(R.id.ad);

        AdHelper adHelper = new AdHelper(adView, adUrl);
        adHelper.showAdIfExists();
    }

    /**
     * Stacks the item's images vertically, each scaled to at most the screen width. Each URL is
     * HTML-escaped so quotes or ampersands cannot break the src attribute. With no images the body
     * is empty, and the page still finishes and closes the dialog.
     */
    private String buildImagesHtml() {
        StringBuilder imagesHtml = new StringBuilder("<html>");
        imagesHtml.append("<head>");
        imagesHtml.append("<title></title>");
        imagesHtml
                .append("<meta name=\"viewport\" content=\"user-scalable=0, width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\"");
        imagesHtml.append("</head>");

        imagesHtml.append("<body>");

        for (String url : mItem.getImages()) {
            imagesHtml
                    .append(String
                            .format("<img style=\"max-width: 100%%; padding-bottom: 1em\" src=\"%s\">",
                                    TextUtils.htmlEncode(url)));
        }

        imagesHtml.append("</body>");
        imagesHtml.append("</html>");

        return imagesHtml.toString();
    }

    /**
     * Prepends a viewport head that disables zoom, then URL-encodes everything because loadData
     * reads its data as percent-encoded. URLEncoder writes spaces as plus signs, which loadData
     * would show literally, so each one is turned back into a space; a literal plus is already %2B
     * and survives. For example a b#c becomes a+b%23c and then a b%23c.
     */
    private String conditionMarkup(String markup)
            throws UnsupportedEncodingException {
        return URLEncoder
                .encode("<head><meta name='viewport' content='user-scalable=no, initial-scale=1, maximum-scale=1'/></head>"
                        + markup, "utf-8").replaceAll("\\+", " ");
    }

}
