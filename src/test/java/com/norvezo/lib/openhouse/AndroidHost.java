package com.norvezo.lib.openhouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What Android does for the app that Robolectric leaves to the caller.
 */
final class AndroidHost {

    /**
     * Fires the data refresh that ListingsApplication scheduled, as the alarm does when it comes
     * due, and runs the service it starts.
     */
    static void fireScheduledRefresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ListingsDataIntentService.class, started).create().handleIntent().destroy();
        idle();
    }

    /** Runs each AsyncTask's background work at once, on the caller's thread. */
    static void runAsyncTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The activity's options menu, created and prepared as when the user opens it. */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
