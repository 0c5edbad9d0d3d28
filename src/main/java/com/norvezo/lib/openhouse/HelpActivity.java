/*
 * Inflates the help layout and loads the help_url string resource into its web view.
 */
package com.norvezo.lib.openhouse;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page from the <code>help_url</code> string resource.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before findViewById, which would otherwise find no web view to load.
        setContentView(R.layout.help);

        ((WebView) findViewById(R.id.help_webview)).loadUrl(getString(R.string.help_url));
    }
}
