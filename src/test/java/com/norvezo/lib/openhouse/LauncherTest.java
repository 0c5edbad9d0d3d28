package com.norvezo.lib.openhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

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
    public void launcherOpensTheMapAtTheDefaultPosition() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ListingsApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AllListingsMapActivity.class.getName(), launch.getComponent().getClassName());

        AllListingsMapActivity map = Robolectric.buildActivity(AllListingsMapActivity.class, launch).setup().get();

        CameraPosition camera = ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.map_view)).getMap().getCameraPosition();
        assertEquals(45.5231, camera.target.latitude, 1e-9);
        assertEquals(-122.6765, camera.target.longitude, 1e-9);
        assertEquals(10f, camera.zoom, 0f);
    }
}
