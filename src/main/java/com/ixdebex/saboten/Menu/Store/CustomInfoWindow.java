/*
 * Builds the inside of a map marker's info window as a vertical stack of two text views, the
 * marker's title above its snippet. Every view is created with the context passed to the
 * constructor.
 */
package com.ixdebex.saboten.Menu.Store;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A branch marker's info window: its title (name and phone) over its snippet (address).
 */
public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public CustomInfoWindow(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, and the map then asks
        // getInfoContents for what goes inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        layout.addView(title);
        TextView snippet = new TextView(context);
        snippet.setText(marker.getSnippet());
        layout.addView(snippet);
        return layout;
    }
}
