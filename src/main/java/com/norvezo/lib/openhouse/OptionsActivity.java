/*
 * Preferences screen that registers or unregisters the user for email alerts when the alerts
 * setting or the email address changes. The change listener is registered only while the screen is
 * resumed, so changes made elsewhere don't trigger it. An alerts change with no email shows a
 * reminder; otherwise, and for any non-empty email change, an AsyncTask sends the current alerts
 * flag, client code and email to a URL built from a string resource, and reports the outcome with
 * a toast.
 */
package com.norvezo.lib.openhouse;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.maps.lib.util.HttpUtils;

import java.io.IOException;

/**
 * Displays a simple options preferences screen.
 * 
 */
public class OptionsActivity extends PreferenceActivity {

	private static final String TAG = "OptionsActivity";

	/**
	 * Held in a field so the same instance can be unregistered in onPause; SharedPreferences keeps
	 * listeners only weakly, so one not referenced elsewhere could be collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangeListener;

	/**
	 * Standard Lifecycle OnCreate method.
	 * 
	 * @param icicle
	 *            if not null, this is the bundle from which previously saved
	 *            state will be retrieved.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);

		mPrefsChangeListener = new OnSharedPreferenceChangedListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(mPrefsChangeListener);
	}

	@Override
	protected void onPause() {
		super.onPause();

		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(
						mPrefsChangeListener);
	}

	private class OnSharedPreferenceChangedListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			// Only the alerts and email keys are handled; changes to any other preference are
			// ignored.
			if (key.equals(getText(R.string.pref_key_alerts))) {
				String emailAddr = sharedPrefs.getString(getText(
						R.string.pref_key_email).toString(), "");
				// With no email set, a reminder is shown and nothing is sent, so toggling alerts
				// has no server effect until an email exists.
				if (emailAddr.length() == 0) {
					Toast.makeText(OptionsActivity.this,
							R.string.set_your_email_settings, Toast.LENGTH_LONG)
							.show();
				} else {
					final AlertsRegisterTask task = new AlertsRegisterTask();
					task.execute();
				}
			} else if (key.equals(getText(R.string.pref_key_email))) {
				String emailAddr = sharedPrefs.getString(getText(
						R.string.pref_key_email).toString(), "");
				// Clearing the email sends nothing; a non-empty email is re-registered with the
				// current alerts flag.
				if (emailAddr.length() != 0) {
					final AlertsRegisterTask task = new AlertsRegisterTask();
					task.execute();
				}
			}
		}

	}

	private class AlertsRegisterTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Obtained when the task is created; the values themselves are read in doInBackground, so
		 * they reflect the settings at the time the request is built.
		 */
		private final SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(OptionsActivity.this);

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean sendAlerts = mPrefs
					.getBoolean(
							getText(R.string.pref_key_alerts)
									.toString(), false);
			String emailAddr = mPrefs.getString(getText(R.string.pref_key_email)
					.toString(), "");
			String clientCode = getText(R.string.client_code).toString();

			boolean succeeded = false;

			// The format string receives the alerts flag as 1 or 0, then the URL-encoded client
			// code and email address.
			final String url = String.format(getText(R.string.alert_setter_url)
					.toString(), sendAlerts ? 1 : 0, Uri.encode(clientCode),
					Uri.encode(emailAddr));
			try {
				final String result = HttpUtils.httpGet(url);
				// Only a reply of "0", ignoring surrounding whitespace, counts as success; any
				// other text or an IOException leaves the result false.
				if (result.trim().equals("0")) {
					succeeded = true;
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException occurred while trying to register for updates", e);
				// Nothing to do here, return values are default values.
			}
			
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				// The message is chosen from the alerts setting as it stands after the request,
				// not from the value that was sent.
				if (mPrefs.getBoolean(
						getText(R.string.pref_key_alerts)
								.toString(), false)) {
					Toast.makeText(OptionsActivity.this,
							R.string.alerts_successful_in, Toast.LENGTH_SHORT)
							.show();
				} else
					Toast.makeText(OptionsActivity.this,
							R.string.alerts_successful_out, Toast.LENGTH_SHORT)
							.show();
			}
			else {
				Toast.makeText(OptionsActivity.this, R.string.alerts_unsuccessful, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
