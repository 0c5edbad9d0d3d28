/*
 * Runs once per process start: it schedules the recurring background feed refresh, then fills in
 * preference defaults.
 */
package com.norvezo.lib.openhouse;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class ListingsApplication extends Application {
    public static final String TAG = "NorveZoApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        Intent i = new Intent(this, ListingsDataIntentService.class);
        i.putExtra(ListingsDataIntentService.EXTRA_URL,
                getResources().getString(R.string.data_url));

        // Request code 0 and no flags yield an equal PendingIntent on each start, so the alarm
        // below replaces any earlier one rather than adding another.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);

        // Set recurring alarm to try to get a new data feed.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the first trigger time is one hour of uptime.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }
}
