/*
 * Checks what a cold start leaves behind: the manifest's application class, an hourly repeating
 * alarm, a stored alerts preference and a launcher intent naming the all-listings map. The test
 * then opens that map from the launch intent and checks that its camera sits at the default
 * position and zoom.
 */
package com.norvezo.lib.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startSchedulesTheHourlyRefreshAndOpensTheMapAtTheDefaultPosition() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ListingsApplication);
        // Only the next scheduled alarm is peeked, so this checks its repeat interval and not its
        // trigger time.
        assertEquals(AlarmManager.INTERVAL_HOUR,
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().interval);
        // Checks only that startup wrote some value under the alerts key, not what the value is.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains(app.getString(R.string.pref_key_alerts)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is resolved through the package manager, so a manifest change to the
        // launcher activity fails here.
        assertEquals(AllListingsMapActivity.class.getName(), launch.getComponent().getClassName());

        AllListingsMapActivity map = Robolectric.buildActivity(AllListingsMapActivity.class, launch).setup().get();

        CameraPosition camera = ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.map_view)).getMap().getCameraPosition();
        // Coordinates are compared within 1e-9 degrees and zoom exactly, so any change to the
        // default camera breaks this test.
        assertEquals(45.5231, camera.target.latitude, 1e-9);
        assertEquals(-122.6765, camera.target.longitude, 1e-9);
        assertEquals(10f, camera.zoom, 0f);
    }
}
