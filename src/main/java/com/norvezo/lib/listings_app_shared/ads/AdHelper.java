package com.norvezo.lib.listings_app_shared.ads;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.maps.lib.util.HttpUtils;

import java.net.MalformedURLException;

/**
 * Loads an ad into a WebView and makes the view visible. Remote ads are only
 * shown once their URL has been confirmed to be reachable.
 */
public class AdHelper {
    private final WebView mView;
    private final String mUrl;

    public AdHelper(WebView view, String adUrl) {
        mView = view;
        mUrl = adUrl;
    }

    /**
     * JavaScript is enabled only for non-http(s) ad URLs; remote ads load with the WebView's
     * existing settings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showAdIfExists() {
        // A null or empty URL leaves the view untouched, so it keeps whatever visibility the
        // layout gave it.
        if (mUrl != null && mUrl.length() != 0) {
            if (mUrl.startsWith("http://") || mUrl.startsWith("https://")) {
                // Confirm that URL is accessible
                ShowAdIfExistAsyncTask task = new ShowAdIfExistAsyncTask();
                // The reachability check is network I/O, so it runs off the main thread.
                task.execute(mUrl);
            } else {
                // Not an http(s) URL, so show it without checking
                mView.getSettings().setJavaScriptEnabled(true); // Needed for javascript
                showAd();
            }
        }
    }

    private void showAd() {
        Log.i("AdHelper", "Displaying ad: " + mUrl);
        mView.loadUrl(mUrl);
        mView.setVisibility(View.VISIBLE);
    }

    private class ShowAdIfExistAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... url) {
            // Malformed and unreachable URLs both yield false, which keeps the ad hidden.
            Boolean adExists = false;
            try {
                adExists = HttpUtils.urlExists(url[0]);
                if (!adExists) {
                    Log.i("ShowAdIfExistAsyncTask", String.format("Ad URL %s is unreachable", url[0]));
                }
            } catch (MalformedURLException ex) {
                Log.w("ShowAdIfExistAsyncTask", "Unable to retrieve ad\n" + ex.getMessage());
                adExists = false;
            }
            return adExists;
        }

        @Override
        protected void onPostExecute(Boolean adExists) {
            // Runs on the main thread, where the WebView may be touched.
            if (adExists) {
                showAd();
            }
        }
    }
}
