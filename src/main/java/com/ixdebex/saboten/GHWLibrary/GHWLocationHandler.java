/*
 * Wraps the Google Play services fused location client as one shared object. It waits until both
 * fine and coarse location permissions are granted, takes the last known location once, then asks
 * for repeated high-accuracy updates. Each new fix replaces the stored Location and is pushed to
 * every registered UpdateDataLocationCallback, with isFirst true only for the last-known-location
 * result. initInstance must run before startLocationUpdates or stopLocationUpdates, since it
 * creates the client and the request they use. stopLocationUpdates also drops all registered
 * callbacks, so listeners have to register again after a restart.
 */
package com.ixdebex.saboten.GHWLibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.ixdebex.saboten.MainTabActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class GHWLocationHandler {
    private Context context = null;
    /**
     * Null until initInstance runs, then a placeholder Location with no fix until the first real
     * result replaces it; getLocation returns whatever is here at the time.
     */
    private Location local = null;
    private PermissionConfirmCallback callback = null;
    private List<UpdateDataLocationCallback> callbacks = new ArrayList<>();
    private static GHWLocationHandler instance = null;
    public static GHWLocationHandler Instance() {
        if (instance == null) instance = new GHWLocationHandler();
        return instance;
    }

    public void setNeedUpdatedLocation(boolean update) {
        mRequestingLocationUpdates = update;
    }

    /**
     * Each permission check either reports the permission as already held, so the if-branch calls
     * cb.granted at once, or later calls the listener when the user grants it. A denial calls
     * nothing, so tracking never starts unless both grants arrive. The context must be an
     * Activity, because cb casts it for the success listener.
     */
    public void initInstance(final Context activity) {
        context = activity;
        local = new Location("SampleProvider");
        mFusedLocationProviderClinet = LocationServices.getFusedLocationProviderClient(context);

        createLocationRequest();

        if (MainTabActivity.getMainTab().checkPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
            new MainTabActivity.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    cb.granted(1);
                }
                @Override
                public void onPermissionDenied() {

                }
        })) cb.granted(1);

        if (MainTabActivity.getMainTab().checkPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
            new MainTabActivity.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    cb.granted(2);
                }
                @Override
                public void onPermissionDenied() {

                }
        })) cb.granted(2);
    }

    // Starts location tracking once both fine (1) and coarse (2) permissions are granted
    final PermissionConfirmCallback cb = new PermissionConfirmCallback() {
        // These flags belong to the field of the shared instance, so grants from separate
        // initInstance calls still add up.
        boolean isfine = false;
        boolean iscoarse = false;
        @Override
        public void granted(int type) {
            if(type == 1) isfine = true;
            if(type == 2) iscoarse = true;
            if(isfine && iscoarse) {
                // The listener is scoped to that Activity's lifecycle; a null result (no cached
                // fix) is ignored, and only the periodic updates will then supply a location.
                mFusedLocationProviderClinet.getLastLocation().addOnSuccessListener((Activity)context, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) return;
                        local = location;
                        runCallback(true);
                    }
                });

                startLocationUpdates();
            }
        }
    };


    private FusedLocationProviderClient mFusedLocationProviderClinet = null;
    /**
     * Defaults to true; setNeedUpdatedLocation only affects later startLocationUpdates calls and
     * does not stop updates already running.
     */
    private boolean mRequestingLocationUpdates = true;
    private LocationRequest mLocationRequest = null;
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // A batched result may hold several fixes; each one is stored in turn and announced
            // with isFirst false, so listeners can get more than one call per result.
            for (final Location location : locationResult.getLocations()) {
                if (location == null) continue;
                Log.e("Robin", "Location : late = " + location.getLatitude() + " long = " + location.getLongitude());
                local = location;
                runCallback(false);
            }
        }
    };

    public void startLocationUpdates() {
        // With a null Looper the client delivers mLocationCallback on the calling thread's looper.
        if(mRequestingLocationUpdates)
            mFusedLocationProviderClinet.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    public void stopLocationUpdates() {
        mFusedLocationProviderClinet.removeLocationUpdates(mLocationCallback);
        clearAllCallback();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 10000 ms and accepts them no more often than every 5000 ms.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    public Location getLocation() {
        return local;
    }

    private interface PermissionConfirmCallback {
        public void granted(int type);
    }

    public interface UpdateDataLocationCallback {
        void onlocation(Location location, boolean isFirst);
    }

    /**
     * Duplicates are detected with equals, so adding the same listener twice registers it once.
     */
    public void addCallback(UpdateDataLocationCallback _callback) {
        for (UpdateDataLocationCallback callback : callbacks) {
            if (callback.equals(_callback)) {
                return;
            }
        }
        callbacks.add(_callback);
    }
    /**
     * Calls listeners in registration order with the current local value, skipping null entries.
     */
    private void runCallback(boolean isfirst) {
        for (UpdateDataLocationCallback callback : callbacks) {
            if (callback != null) {
                if (local == null) continue;
                callback.onlocation(local, isfirst);
            }
        }
    }

    public void clearAllCallback() {
        callbacks.clear();
    }
}
