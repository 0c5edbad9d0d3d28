/*
 * Robolectric tests that run the settings, help and ad screens against the local listings web
 * service, which WebServiceRule starts fresh for each test. Each test first checks a screen while
 * the service answers. Most then call the rule's stop() to close the server and check the failure
 * path: an unsuccessful alerts toast, or a hidden ad view with no URL loaded.
 */
package com.norvezo.lib.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.webkit.WebView;

import com.maps.lib.util.HttpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpAdsTest {

    /**
     * Before each test the rule copies stubs/listings.xml to a temporary file and serves it on
     * ListingsWebService.PORT. Calling stop() mid-test leaves that port with no server; after()
     * also calls stop().
     */
    @Rule
    public final WebServiceRule webService = new WebServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInPlace() {
        AndroidHost.runAsyncTasksInPlace();
    }

    @Test
    public void settingsRegisterAlertsWithTheServiceAndToastTheOutcome() {
        OptionsActivity settings = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        CheckBoxPreference alerts = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_alerts));
        EditTextPreference email = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_key_email));

        alerts.setChecked(true);
        AndroidHost.idle();
        // Alerts were turned on with no email set, so the expected toast asks for an email, and
        // exactly one toast has been shown so far.
        assertEquals(app.getString(R.string.set_your_email_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // For a nonempty email the service records the on flag and answers "0"; the test expects
        // the success toast.
        email.setText("buyer@rosecity.example");
        AndroidHost.idle();
        assertEquals(app.getString(R.string.alerts_successful_in), ShadowToast.getTextOfLatestToast());
        alerts.setChecked(false);
        AndroidHost.idle();
        assertEquals(app.getString(R.string.alerts_successful_out), ShadowToast.getTextOfLatestToast());

        // After this the server is closed, so the next registration request cannot connect, and
        // the unsuccessful toast is expected.
        webService.stop();
        alerts.setChecked(true);
        AndroidHost.idle();
        assertEquals(app.getString(R.string.alerts_unsuccessful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl();
        assertEquals(app.getString(R.string.help_url), url);
        // For this path the service returns the file of the same name under stubs/web; a status of
        // 400 or more makes httpGet throw and fail the test.
        assertTrue(HttpUtils.httpGet(url).contains("Open House help"));
    }

    @Test
    public void adsShowWhenTheAdPageIsReachableAndStayHiddenWhenNot() throws Exception {
        AndroidHost.fireScheduledRefresh();
        Intent detail = new Intent(app, ListingItemActivity.class).putExtra(ListingItemActivity.EXTRA_EXT_ID, 1001L);
        // The map, list and detail screens must each show the ad view with the ad URL loaded.
        for (Activity screen : new Activity[] {
                Robolectric.buildActivity(AllListingsMapActivity.class).setup().get(),
                Robolectric.buildActivity(AllItemsListActivity.class).setup().get(),
                Robolectric.buildActivity(ListingItemActivity.class, detail).setup().get() }) {
            AndroidHost.idle();
            WebView ad = screen.findViewById(R.id.ad);
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertEquals(app.getString(R.string.ad_url), shadowOf(ad).getLastLoadedUrl());
        }

        webService.stop();
        // This list screen is built after the server is closed, and the assertions expect its ad
        // view to be gone with no URL ever loaded.
        AllItemsListActivity list = Robolectric.buildActivity(AllItemsListActivity.class).setup().get();
        AndroidHost.idle();
        WebView ad = list.findViewById(R.id.ad);
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(shadowOf(ad).getLastLoadedUrl());
    }
}
