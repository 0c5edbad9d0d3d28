package com.norvezo.lib.openhouse;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, under Robolectric: the application from the manifest, then the
 * launcher activity that the manifest names; then the hourly data refresh that the application
 * scheduled comes due. Start the web service stand-in first. Run by name: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends ListingsMapActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(ListingsMapActivity.class);
        AndroidHost.runAsyncTasksInPlace();
        ListingsMapActivity map = Robolectric.buildActivity(launcher, launch).setup().get();
        AndroidHost.fireScheduledRefresh();

        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_view);
        CameraPosition camera = fragment.getMap().getCameraPosition();
        System.out.println(launcher.getSimpleName() + ": camera at " + camera.target.latitude + ", "
                + camera.target.longitude + ", zoom " + camera.zoom);
        ViewGroup markers = (ViewGroup) fragment.getView();
        System.out.println(markers.getChildCount() + " listings on the map");
        for (int i = 0; i < markers.getChildCount(); i++) {
            System.out.println("  " + markers.getChildAt(i).getContentDescription());
        }
    }
}
