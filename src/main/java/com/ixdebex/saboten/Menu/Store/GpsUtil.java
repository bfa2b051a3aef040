package com.ixdebex.saboten.Menu.Store;

import android.content.Context;

public class GpsUtil {
    /**
     * True when the device's location service is switched on.
     */
    public static boolean isOPen(Context context) {
        return StoreFragment.isLocationEnabled(context);
    }
}
