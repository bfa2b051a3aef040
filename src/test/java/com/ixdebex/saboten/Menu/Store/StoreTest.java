/*
 * Drives the store finder from drawer row 5. The map and location calls go through
 * PlayServicesStandIn's shadows, which record markers, camera moves and the open info window.
 * openStore sets the device location, settles the location permission, starts the app, opens the
 * tab and waits for an info window. The tests then work the county dialogs, the list, search and
 * calling. The helpers rows, search and calls read the list through the tab host's current child
 * activity, or read the intents started on the main activity.
 */
package com.ixdebex.saboten.Menu.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.GHWLibrary.GHWLocationHandler;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;
import com.solritia.android.framework.ui.GHWListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import playservices.PlayServicesStandIn;

/** Store finder (drawer row 5): map, county / branch pick, distance list with search, calling a branch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.MapViewShadow.class, PlayServicesStandIn.LocationShadow.class},
        instrumentedPackages = {"com.google.android.gms.maps", "com.google.android.gms.location"})
public class StoreTest {
    /** Beside the Banqiao branch (25.0124, 121.4637). */
    static final double LAT = 25.0130, LNG = 121.4640;

    /**
     * Starts the app at (LAT, LNG) or the given place, taps row 5 and answers the location request (null: granted before), then waits
     * until the map shows its branches.
     */
    static MainTabActivity openStore(Boolean grant) {
        // Uses the default spot beside the Banqiao branch.
        return openStore(grant, LAT, LNG);
    }

    static MainTabActivity openStore(Boolean grant, double lat, double lng) {
        Location here = new Location("fused");
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The location is handed over before the app starts, so the first fix the map receives is
        // this one.
        PlayServicesStandIn.reset(here);
        GHWLocationHandler.Instance().clearAllCallback();   // process-wide; a new app starts without the last test's listeners
        // A null grant gives both location permissions before start, so no request appears. A true
        // or false grant is answered after the row is tapped.
        if (grant == null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainTabActivity main = AppDriver.start();
        AppDriver.tapMenuRow(main, 5);
        if (grant != null) answerPermission(main, grant);
        // The test waits until an info window is open, which happens only once the markers are
        // placed.
        AppDriver.waitFor(() -> PlayServicesStandIn.infoWindow != null);
        return main;
    }

    static void answerPermission(MainTabActivity main, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf((Activity) main).getLastRequestedPermission();
        // Every requested permission gets the same result.
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The grant is also recorded at the application, so a later permission check agrees with
        // the result handed over.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The request was made through the main activity, so the answer is dispatched there.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        AppDriver.idle();
    }

    static LatLng lastCamera() {
        // The newest camera move. This throws if the camera never moved.
        return PlayServicesStandIn.camera.get(PlayServicesStandIn.camera.size() - 1);
    }

    /** Each row the branch list knows of: "name|distance". */
    static List<String> rows(MainTabActivity main) {
        // The list lives in the store tab's child activity, not in the main activity.
        GHWListView list = main.getCurrentActivity().findViewById(R.id.list_store);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh with no convertView. The distance text is empty when no
            // location is known.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.text_name)).getText() + "|" + ((TextView) row.findViewById(R.id.text_distance)).getText());
        }
        return out;
    }

    static void search(MainTabActivity main, String text) {
        ((EditText) main.getCurrentActivity().findViewById(R.id.edit_search)).setText(text);
        // Clicking the search button applies the text. idle then lets the filtered list settle.
        main.getCurrentActivity().findViewById(R.id.btn_search).performClick();
        AppDriver.idle();
    }

    @Test
    public void mapShowsEveryBranchAndOpensTheNearest() throws Exception {
        MainTabActivity main = openStore(true);
        assertEquals("https", StandIn.scheme("getAllBranchInfo"));
        // Tab index 5 matches drawer row 5.
        assertEquals(5, main.getTabHost().getCurrentTab());
        // Comparing as a set ignores marker order and duplicate markers.
        Set<String> titles = new LinkedHashSet<>();
        PlayServicesStandIn.markers.forEach(m -> titles.add(m.getTitle() + " / " + m.getSnippet()));
        assertEquals(Set.of("忠孝復興店 02-2700-0001 / 台北市大安區忠孝東路三段100號", "信義店 02-2700-0002 / 台北市信義區松高路20號",
                "南京東路店 02-2700-0003 / 台北市中山區南京東路二段50號", "板橋中山店 02-2900-0001 / 新北市板橋區中山路一段30號",
                "新店北新店 02-2900-0002 / 新北市新店區北新路二段80號"), titles);
        // The camera is at the Banqiao branch, about 70 m from (LAT, LNG), so the nearest branch
        // is opened.
        assertEquals(new LatLng(25.0124, 121.4637), lastCamera());
        assertEquals("板橋中山店 02-2900-0001", PlayServicesStandIn.infoWindow.getTitle());
    }

    @Test
    public void theNearestBranchWinsWithinTheSameKilometre() {
        openStore(true, 25.0300, 121.5560);   // 信義店 1310 m, 忠孝復興店 1787 m
        // This is also the default place used without location, so only the info window title
        // below proves that the nearest branch was chosen.
        assertEquals(new LatLng(25.0388485, 121.5646129), lastCamera());
        assertEquals("信義店 02-2700-0002", PlayServicesStandIn.infoWindow.getTitle());
    }

    @Test
    public void withoutLocationTheMapStartsAtTheDefaultPlaceAndListHasNoDistance() {
        MainTabActivity main = openStore(false);
        assertEquals(5, main.getTabHost().getCurrentTab());
        assertTrue(ShadowToast.showedToast("未取得定位權限，無法顯示門市距離"));
        assertEquals(new LatLng(25.0388485, 121.5646129), lastCamera());
        main.getCurrentActivity().findViewById(R.id.frame_list).performClick();
        // Without location, every row has an empty distance after the "|".
        assertEquals(List.of("忠孝復興店|", "信義店|", "南京東路店|", "板橋中山店|", "新店北新店|"), rows(main));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(      // allowed later: still no distance
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        search(main, "信義");
        // Granting location after the screen loaded still leaves the distance empty.
        assertEquals(List.of("信義店|"), rows(main));
    }

    @Test
    public void countyThenBranchMovesTheCameraToIt() {
        MainTabActivity main = openStore(true);
        // The search frame opens the county dialog. Picking a county then opens a dialog of that
        // county's branches.
        main.getCurrentActivity().findViewById(R.id.frame_search).performClick();
        AlertDialog counties = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("台北市", "新北市"), itemsOf(counties));
        shadowOf(counties).clickOnItem(0);
        AlertDialog branches = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("忠孝復興店", "信義店", "南京東路店"), itemsOf(branches));
        // Item 2 is the third Taipei branch, so the camera moves to its coordinates.
        shadowOf(branches).clickOnItem(2);
        assertEquals(new LatLng(25.0520, 121.5320), lastCamera());
        assertEquals("南京東路店 02-2700-0003", PlayServicesStandIn.infoWindow.getTitle());
    }

    static List<String> itemsOf(AlertDialog d) {
        List<String> out = new ArrayList<>();
        // Reads the items from the dialog's shadow.
        for (CharSequence c : shadowOf(d).getItems()) out.add(c.toString());
        return out;
    }

    @Test
    public void listIsSortedByDistanceAndARowShowsItOnTheMap() {
        MainTabActivity main = openStore(true);
        main.getCurrentActivity().findViewById(R.id.frame_list).performClick();
        assertEquals(View.VISIBLE, main.getCurrentActivity().findViewById(R.id.linear_list).getVisibility());
        // Rows are ordered by distance. The nearest, at 73 m, is shown in metres, and the rest in
        // whole km.
        assertEquals(List.of("板橋中山店|73m", "南京東路店|8km", "忠孝復興店|8km", "新店北新店|8km", "信義店|10km"), rows(main));
        search(main, "南京");
        GHWListView list = main.getCurrentActivity().findViewById(R.id.list_store);
        // After the search, the only match is row 0. Clicking it hides the list and moves the map
        // to that branch.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(View.GONE, main.getCurrentActivity().findViewById(R.id.linear_list).getVisibility());
        assertEquals(new LatLng(25.0520, 121.5320), lastCamera());
        assertEquals("南京東路店 02-2700-0003", PlayServicesStandIn.infoWindow.getTitle());
    }

    @Test
    public void searchMatchesNameAddressCountyOrPhoneAndEmptyTextRestoresAll() {
        MainTabActivity main = openStore(true);
        main.getCurrentActivity().findViewById(R.id.frame_list).performClick();
        search(main, "復興");
        assertEquals(List.of("忠孝復興店|8km"), rows(main));
        search(main, "松高路");
        assertEquals(List.of("信義店|10km"), rows(main));
        search(main, "新北市");
        // A county match keeps the distance order of the full list.
        assertEquals(List.of("板橋中山店|73m", "新店北新店|8km"), rows(main));
        search(main, "2700-0003");
        assertEquals(List.of("南京東路店|8km"), rows(main));
        search(main, "高雄");
        assertEquals(List.of(), rows(main));
        ((EditText) main.getCurrentActivity().findViewById(R.id.edit_search)).setText("");
        assertEquals(List.of("板橋中山店|73m", "南京東路店|8km", "忠孝復興店|8km", "新店北新店|8km", "信義店|10km"), rows(main));
    }

    @Test
    public void tappingTheInfoWindowAsksThenCallsOnceGranted() throws Exception {
        // Location is granted before start, so the permission request answered later belongs to
        // the call.
        MainTabActivity main = openStore(null);
        PlayServicesStandIn.tapInfoWindow();
        Dialog ask = AppDriver.shownDialog();
        assertEquals("請問您確定要撥打\n02-2900-0001嗎？", ((TextView) ask.findViewById(R.id.text_top)).getText().toString());
        ask.findViewById(R.id.btn_ok).performClick();
        // Confirming places no call until the permission is answered.
        assertEquals(List.of(), calls(main));
        answerPermission(main, true);
        // The call uses a tel: URI built from the branch phone, and the dialog is closed once the
        // call starts.
        assertEquals(List.of("tel:02-2900-0001"), calls(main));
        assertTrue(!ask.isShowing());
    }

    /** The ACTION_CALL intents started since the last look. */
    static List<String> calls(MainTabActivity main) {
        List<String> out = new ArrayList<>();
        // Drains every started intent and keeps only ACTION_CALL data.
        for (Intent i; (i = shadowOf((Activity) main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(i.getAction())) out.add(i.getData().toString());
        return out;
    }
}
