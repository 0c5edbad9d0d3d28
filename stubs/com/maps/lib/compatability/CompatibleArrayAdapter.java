// Stand-in for the maps library's array adapter (outside code no registry serves): the platform
// ArrayAdapter, with the constructor the project calls.
package com.maps.lib.compatability;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class CompatibleArrayAdapter<T> extends ArrayAdapter<T> {

    public CompatibleArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
