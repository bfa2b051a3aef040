// Stand-in for Google Play services on the device (map module, fused location), which this host lacks.
// Test class path only; the real play-services-maps / play-services-location client packages stay. Two Robolectric
// shadows: MapView.getMapAsync hands its callback a GoogleMap over a delegate that records markers, camera moves and
// the open info window; LocationServices.getFusedLocationProviderClient gives a client whose last location is the one
// the run sets. Register on a test class with
// @Config(shadows = {PlayServicesStandIn.MapViewShadow.class, PlayServicesStandIn.LocationShadow.class},
//         instrumentedPackages = {"com.google.android.gms.maps", "com.google.android.gms.location"})
package playservices;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class PlayServicesStandIn {
    /** The device's last known location, as the run sets it (null: no fix yet). */
    public static Location location;
    /** Markers added to the map, in order. */
    public static final List<MarkerOptions> markers = new ArrayList<>();
    /** Camera targets (moveCamera and animateCamera), in order. */
    public static final List<LatLng> camera = new ArrayList<>();
    /** The marker whose info window is open. */
    public static MarkerOptions infoWindow;
    private static Object openMarker, infoWindowClick;
    private static Method infoWindowClickMethod;

    private PlayServicesStandIn() {
    }

    public static void reset(Location where) {
        location = where;
        markers.clear();
        camera.clear();
        infoWindow = null;
        openMarker = infoWindowClick = null;
    }

    /** The user taps the open info window. */
    public static void tapInfoWindow() throws Exception {
        infoWindowClickMethod.invoke(infoWindowClick, openMarker);
    }

    @Implements(MapView.class)
    public static class MapViewShadow extends ShadowViewGroup {
        private GoogleMap map;

        /** Like the real one: the same map each time, handed over later on the main thread. */
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> ObjectWrapper.wrap(a[0])));
                map = new GoogleMap(proxy(IGoogleMapDelegate.class, PlayServicesStandIn::map));
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(LocationServices.class)
    public static class LocationShadow {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return proxy(FusedLocationProviderClient.class, (p, m, a) -> m.getName().equals("getLastLocation")
                    ? Tasks.forResult(location) : m.getReturnType() == Task.class ? Tasks.forResult(null) : null);
        }
    }

    private static Object map(Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "addMarker":
                MarkerOptions options = (MarkerOptions) a[0];
                markers.add(options);
                // Marker (maps 19.0.0) reads its title through zzm and shows its info window through zzD
                return proxy(m.getReturnType(), (p, mm, aa) -> {
                    if (mm.getName().equals("zzD")) {
                        infoWindow = options;
                        openMarker = p;
                    }
                    return mm.getName().equals("zzm") ? options.getTitle() : null;
                });
            case "moveCamera":
            case "animateCamera":
                camera.add((LatLng) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                return null;
            case "setOnInfoWindowClickListener":
                infoWindowClick = a[0];
                infoWindowClickMethod = m.getParameterTypes()[0].getDeclaredMethods()[0];
                return null;
            case "getUiSettings":
                return proxy(m.getReturnType(), (p, mm, aa) -> null);
            default:
                return null;
        }
    }

    /** An interface answered by the handler; Object's methods by identity, unanswered primitives as zero. */
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return type.getSimpleName() + " stand-in";
                default:
                    Object r = h.invoke(p, m, a);
                    Class<?> t = m.getReturnType();
                    if (r != null || !t.isPrimitive() || t == void.class) return r;
                    return t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d
                            : t == long.class ? (Object) 0L : (Object) 0;
                }
        }));
    }
}
