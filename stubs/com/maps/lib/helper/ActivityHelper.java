// Stand-in for the maps library's activity helper (outside code no registry serves): the one
// call the project makes.
package com.maps.lib.helper;

import android.app.Activity;
import android.view.View;

public class ActivityHelper {

    /** A click on the button asks the activity for its search, as the search key does. */
    public static void setSearchButton(final Activity activity, View button) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.onSearchRequested();
            }
        });
    }
}
