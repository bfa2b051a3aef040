/*
 * Fetches a JSON list of counties, each holding its branches, and shows the branches both as a
 * list and as markers on a Google map. requestGetAllBranchInfo keeps the raw response, and
 * parseJSON rebuilds the nested county list and a flat, search-filtered branch list from it each
 * time. Search, clearing the search box and the first location fix all re-run parseJSON and then
 * sortData, so the flat list is always rebuilt before it is reordered by distance and the list
 * view is reloaded. The map is created only after data has loaded, and onMapReady places one
 * marker per branch and centres on the nearest one. Two tab frames switch between the map and the
 * list, and the search tab opens a county picker followed by a branch picker.
 */
package com.ixdebex.saboten.Menu.Store;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.GHWLibrary.GHWLocationHandler;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;
import com.solritia.android.framework.ui.GHWIndexPath;
import com.solritia.android.framework.ui.GHWListView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the store screen; it is its own map-ready callback, list scroll listener and
 * pull-to-refresh listener.
 */
public class StoreFragment extends GHWFragment implements OnMapReadyCallback, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = "DEVDEBUG";
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * Host activity, used as the Context for dialogs, inflation and settings lookups.
     */
    private Activity act = null;
    private GHWListView list_store = null;
    /**
     * County entries in response order, each with county_id, county_name and a "branches" list
     * holding every branch of that county, search filter or not.
     */
    private List<DataObject> arr_data = new ArrayList<>();
    /**
     * Flat list of branches that pass the current search key, possibly sorted by distance; the
     * list view's rows and selection indices refer to this list.
     */
    private List<DataObject> arr_data_allbranches = new ArrayList<>();
    private AlertDialog dialog;

    private SwipeRefreshLayout mSwipeLayout = null;
    private FrameLayout frameList = null, frameSearch = null;
    private LinearLayout linearList = null;
    private ImageView imgLine = null;
    private Button btnSearch = null;
    private EditText editSearch = null;
    /**
     * county_id and branch_name hold the county and branch picked in the two selection dialogs.
     */
    private String county_id = null, branch_name = null;

    private MapView view_map = null;
    private GoogleMap mMap = null;
    /**
     * Markers keyed by their exact position, so a camera move to the same coordinates can find and
     * open that branch's info window.
     */
    private HashMap<LatLng, Marker> mHashMap = new HashMap<>();
    private GHWLocationHandler location = null;
    /**
     * Saved map state from the restored instance state, passed to MapView.onCreate; it stays null
     * on a fresh start.
     */
    private Bundle mapViewBundle = null;
    private LatLng cLocation = null;
    /**
     * Coordinates of the nearest branch found in onMapReady; reset to 0.0 on each call, so they
     * stay 0.0 when no distance is measured.
     */
    private Double latitude_near = 0.0, longitude_near = 0.0;
    private Dialog gpsDialog = null, callDialog = null;

    /**
     * Caches the three text views of a recycled list cell, so getItemView skips findViewById for
     * reused rows.
     */
    static class ListViewHolder
    {
        TextView textName, textAddress, textDistance;
    }

    /**
     * Shared holder field, overwritten on every getItemView call; only the current row's holder is
     * valid.
     */
    private ListViewHolder holder;
    /**
     * Raw body of the last successful branch response; search and the first location fix re-parse
     * it instead of fetching again.
     */
    private String json_Stringdata;

    @Override
    protected void viewDidLoad(ViewGroup rootParent, ViewGroup internalParent, Bundle savedInstanceState)
    {
        super.viewDidLoad(rootParent, internalParent, savedInstanceState);
        act = getActivity();

        // On first creation there is no saved state, and mapViewBundle stays null.
        if(savedInstanceState != null)
        {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
    }

    @Override
    protected void viewDidAppear(ViewGroup view)
    {
        super.viewDidAppear(view);

        // This screen hides the fragment's own bar and uses the main tab toolbar, set up below.
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout) ;
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setEnabled(true);

        linearList = (LinearLayout) view.findViewById(R.id.linear_list);
        frameList = (FrameLayout) view.findViewById(R.id.frame_list);
        frameSearch = (FrameLayout) view.findViewById(R.id.frame_search);
        imgLine = (ImageView) view.findViewById(R.id.img_line);
        list_store = (GHWListView) view.findViewById(R.id.list_store);

        frameSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doShowSearchTab();
            }
        });

        frameList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doShowListTab();
            }
        });

        editSearch = (EditText) view.findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // An emptied search box re-parses with an empty key, which brings every branch
                // back, then re-sorts by distance if a location is available.
                if(s.toString().equals(""))
                {
                    parseJSON(json_Stringdata);
                    if(checkGPS(act) && location != null)
                        sortData(location.getLocation().getLatitude(), location.getLocation().getLongitude());
                    list_store.reloadData();
                }
            }
        });

        btnSearch = (Button) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doSearch();
            }
        });

        // Clearing both lists before the request means the list view starts empty until the
        // response is parsed.
        arr_data.clear();
        arr_data_allbranches.clear();

        setListView();
        requestGetAllBranchInfo();

        // Starts on the map tab; the map view may not exist yet, so only the list is hidden at
        // this point.
        doShowTabInit();

        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.store_title));

        // Without location services and permission the screen still loads, but with no distances
        // and with the map centred on fixed fallback coordinates.
        if(!checkGPS(act))
        {
            Toast.makeText(act, getString(R.string.store_gps_open), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when device location is switched on and the main tab reports both coarse and fine
     * location permissions; every distance and my-location feature here depends on it.
     */
    public boolean checkGPS(Context context)
    {
        return isLocationEnabled(context) &&
                MainTabActivity.getMainTab().onlycheckPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * From KitKat on, the single LOCATION_MODE setting is read and any mode other than off counts
     * as enabled; a missing setting gives false.
     */
    public static boolean isLocationEnabled(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            // Older releases list the allowed providers as one string; a null or empty string
            // means no provider is enabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The map view has to be driven by hand through onCreate, onStart and onResume; getMapAsync
     * later calls onMapReady on this fragment.
     */
    private void setupMap()
    {
        view_map = (MapView) view.findViewById(R.id.map_main);
        view_map.onCreate(mapViewBundle);
        view_map.getMapAsync(StoreFragment.this);
        view_map.onStart();
        view_map.onResume();

    }

    /**
     * Does nothing unless checkGPS passes, so location stays null and every distance-based branch
     * checks for that.
     */
    private void setupLocation()
    {
        if(checkGPS(act))
        {
            location = GHWLocationHandler.Instance();
            // The handler is set not to keep tracking updates; this screen only uses the first
            // fix.
            location.setNeedUpdatedLocation(false);
            location.initInstance(act);
            location.addCallback(new GHWLocationHandler.UpdateDataLocationCallback()
            {
                @Override
                public void onlocation(Location lastLocation, boolean isFirst)
                {
                    // Only the first fix builds the map and re-sorts the list; later callbacks are
                    // ignored.
                    if(isFirst)
                    {
                        if(checkGPS(act))
                            setupMap();

                        // The list is re-parsed before sorting so that distances are computed on
                        // the filtered list for the current search key.
                        parseJSON(json_Stringdata);
                        sortData(lastLocation.getLatitude(), lastLocation.getLongitude());
                        list_store.reloadData();
                    }
                }
            });
        }
    }

    /**
     * Shows a confirmation dialog for a phone call whose text puts the number on its own line
     * between two fixed text parts.
     */
    private void doCall(final String telNumber)
    {
        callDialog = new Dialog(act);
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        callDialog.setContentView(R.layout.dialog_call);

        TextView textTop = (TextView) callDialog.findViewById(R.id.text_top);
        textTop.setText("請問您確定要撥打\n" + telNumber + "嗎？");

        Button btnCancel = (Button) callDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callDialog.dismiss();
            }
        });

        Button btnOK = (Button) callDialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If checkPermissions returns true the call starts at once; otherwise the grant
                // callback starts it, and a denial leaves the dialog open.
                if(MainTabActivity.getMainTab().checkPermissions(new String[]{Manifest.permission.CALL_PHONE}, new MainTabActivity.OnPermissionListener()
                {
                    @Override
                    public void onPermissionGranted()
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
                        act.startActivity(intent);
                        callDialog.dismiss();
                    }

                    @Override
                    public void onPermissionDenied()
                    {

                    }
                }))
                {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
                    act.startActivity(intent);
                    callDialog.dismiss();
                }
            }
        });

        callDialog.show();
    }

    private void setListView()
    {
        // Selecting a row switches to the map and centres it on that branch; the row index reads
        // the same flat list the cells were drawn from.
        list_store.delegate = new GHWListView.Delegate()
        {
            @Override
            public void didSelectRowAtIndexPath(View view, GHWIndexPath indexPath)
            {
                doShowMap();

                DataObject dataObject = arr_data_allbranches.get(indexPath.row);

                // These coordinate strings are the ones onMapReady used for the marker, so the
                // parsed LatLng equals the marker key and its info window opens.
                LatLng gpsNear = new LatLng(Double.parseDouble(String.format("%s", dataObject.getVariable("latitude").toString())),
                        Double.parseDouble(String.format("%s", dataObject.getVariable("longitude").toString())));

                baseOnLocationOfMap(gpsNear.latitude, gpsNear.longitude);
            }
        };


        list_store.dataSource = new GHWListView.DataSource()
        {
            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int section)
            {
                // The row count follows the filtered flat list, so a search with no matches shows
                // an empty list.
                return arr_data_allbranches.size();
            }

            @Override
            public View getItemView(GHWListView listView, View convertView, GHWIndexPath indexPath)
            {
                View view;
                // A new cell is inflated only when there is no view to recycle; a recycled view
                // brings its holder back through its tag.
                if (convertView == null)
                {
                    view = act.getLayoutInflater().inflate(R.layout.cell_store, null);
                    holder = new ListViewHolder();

                    holder.textName = (TextView) view.findViewById(R.id.text_name);
                    holder.textAddress = (TextView) view.findViewById(R.id.text_address);
                    holder.textDistance = (TextView) view.findViewById(R.id.text_distance);

                    view.setTag(holder);
                }
                else
                {
                    view = convertView;
                    holder = (ListViewHolder) convertView.getTag();
                }

                DataObject dataObject = arr_data_allbranches.get(indexPath.row);
                holder.textName.setText(String.format("%s", dataObject.getVariable("branch_name").toString()));
                holder.textAddress.setText(String.format("%s", dataObject.getVariable("address").toString()));

                // Distance is shown only when location is usable and the handler exists; otherwise
                // the field is cleared, so a recycled row never keeps an old value.
                if(checkGPS(act) && location != null)
                {
                    // parseJSON stores a "null" coordinate as "0", so a parsed branch always takes
                    // the measuring path here.
                    if(!dataObject.getVariable("longitude").toString().equals("null"))
                    {
                        LatLng gpsNear = new LatLng(Double.parseDouble(String.format("%s", dataObject.getVariable("latitude").toString())),
                                Double.parseDouble(String.format("%s", dataObject.getVariable("longitude").toString())));

                        Location startLocation = new Location("");
                        startLocation.setLatitude(location.getLocation().getLatitude());
                        startLocation.setLongitude(location.getLocation().getLongitude());

                        Location endLocation = new Location("");
                        endLocation.setLatitude(gpsNear.latitude);
                        endLocation.setLongitude(gpsNear.longitude);

                        // distanceTo gives metres along the earth's surface between the current
                        // fix and the branch.
                        float distance = startLocation.distanceTo(endLocation);
                        // The int cast binds before the division, so kilometres are truncated:
                        // 850.7 m shows "850m", 2600.5 m becomes 2600 / 1000 = 2 and shows "2km".
                        holder.textDistance.setText(distance < 1000 ? String.format("%sm", (int) distance) : String.format("%skm", (int) distance / 1000));

                    }
                    else
                    {
                        holder.textDistance.setText("0m");
                    }
                }
                else
                    holder.textDistance.setText("");

                return view;
            }

            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter)
            {
                return 0;
            }

            @Override
            public View getSectionView(GHWListView listView, View convertView, int section)
            {
                return null;
            }
        };

        list_store.setOnScrollListener(StoreFragment.this);
    }

    /**
     * Builds a dialog whose "open" button dismisses it and asks for both location permissions; the
     * permission callbacks take no further action.
     */
    private void doCheckGPS()
    {
        gpsDialog = new Dialog(act);
        gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        gpsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        gpsDialog.setContentView(R.layout.dialog_gps);

        Button btnNoOpen = (Button) gpsDialog.findViewById(R.id.btn_noopen);
        btnNoOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                gpsDialog.dismiss();
            }
        });

        Button btnOpen = (Button) gpsDialog.findViewById(R.id.btn_open);
        btnOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                gpsDialog.dismiss();
                MainTabActivity.getMainTab().checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new MainTabActivity.OnPermissionListener()
                {
                    @Override
                    public void onPermissionGranted()
                    {

                    }

                    @Override
                    public void onPermissionDenied()
                    {

                    }
                });
            }
        });

        gpsDialog.show();
    }

    /**
     * Search re-parses the stored response with the box's current text as the filter key, then
     * sorts by distance when location is available.
     */
    private void doSearch()
    {
        parseJSON(json_Stringdata);
        if(checkGPS(act) && location != null)
            sortData(location.getLocation().getLatitude(), location.getLocation().getLongitude());
        list_store.reloadData();
    }

    /**
     * Marks the list tab as active and hides the map if it has been created yet.
     */
    private void doShowListTab()
    {
        frameSearch.setBackgroundResource(R.mipmap.img_tab);
        frameList.setBackgroundResource(R.mipmap.img_tab_active);
        if(view_map != null)
            view_map.setVisibility(View.GONE);
        linearList.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the map tab as active; the null check is needed because the map view exists only after
     * data has loaded.
     */
    private void doShowTabInit()
    {
        frameSearch.setBackgroundResource(R.mipmap.img_tab_active);
        frameList.setBackgroundResource(R.mipmap.img_tab);
        if(view_map != null)
            view_map.setVisibility(View.VISIBLE);
        linearList.setVisibility(View.GONE);
    }

    /**
     * Same view switch as the initial state, then opens the county picker.
     */
    private void doShowSearchTab()
    {
        frameSearch.setBackgroundResource(R.mipmap.img_tab_active);
        frameList.setBackgroundResource(R.mipmap.img_tab);
        if(view_map != null)
            view_map.setVisibility(View.VISIBLE);
        linearList.setVisibility(View.GONE);
        showCountiesDialog();
    }

    /**
     * view_map is not checked for null here, so this relies on setupMap having already run.
     */
    private void doShowMap()
    {
        view_map.setVisibility(View.VISIBLE);
        linearList.setVisibility(View.GONE);
    }

    /**
     * Ids and names are collected in one pass over arr_data, so index which in the name list
     * points to the matching id.
     */
    private void showCountiesDialog()
    {
        final String[] id, name;
        final List<String> list_id = new ArrayList<>();
        final List<String> list_name = new ArrayList<>();

        // Only counties that came from the last parse are offered; before any response the dialog
        // has no items.
        for(DataObject dataObject : arr_data)
        {
            list_id.add(dataObject.getVariable("county_id").toString());
            list_name.add(dataObject.getVariable("county_name").toString());
        }

        id = list_id.toArray(new String[list_id.size()]);
        name = list_name.toArray(new String[list_name.size()]);

        //builder list dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("請選擇縣市");
        builder.setItems(name, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Keeps the picked county's id for showdBranchesDialog, which reads it when it
                // builds its branch list.
                county_id = id[which];
                showdBranchesDialog();
            }
        });
        builder.show();
    }

    /**
     * Offers every branch of the picked county; the search filter does not apply because the
     * nested branch lists were never filtered.
     */
    private void showdBranchesDialog()
    {
        final String[] branches;
        List<String> list_branches = new ArrayList<>();

        for(DataObject dataObject : arr_data)
        {
            // county_id is compared as a string, so it must match the county_id text from the
            // response.
            if(dataObject.getVariable("county_id").toString().equals(county_id))
            {
                List<DataObject> arrayList = (List<DataObject>) dataObject.getVariable("branches");
                for(DataObject branch: arrayList)
                {
                    list_branches.add(branch.getVariable("branch_name").toString());
                }
            }
        }

        branches = list_branches.toArray(new String[list_branches.size()]);

        //builder list dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("請選擇分店");
        builder.setItems(branches, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The picked name is matched back by text; if two branches in the county share a
                // name, the camera moves once for each and ends on the last one.
                branch_name = branches[which];
                for(DataObject dataObject : arr_data)
                {
                    if(String.format("%s", dataObject.getVariable("county_id").toString()).equals(county_id))
                    {
                        List<DataObject> arrayList = (List<DataObject>) dataObject.getVariable("branches");
                        for(DataObject branch: arrayList)
                        {
                            if(String.format("%s", branch.getVariable("branch_name").toString()).equals(branch_name))
                            {
                                LatLng gpsNear = new LatLng(Double.parseDouble(String.format("%s", branch.getVariable("latitude").toString())),
                                        Double.parseDouble(String.format("%s", branch.getVariable("longitude").toString())));

                                baseOnLocationOfMap(gpsNear.latitude, gpsNear.longitude);
                            }
                        }
                    }
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {

            }
        });

        builder.show();
    }

    /**
     * Called once the map is ready: adds a marker for each branch of every county and tracks the
     * nearest branch to centre on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        latitude_near = 0.0;
        longitude_near = 0.0;
        // Starts at the largest int so the first measured branch always becomes the nearest;
        // distances of 1200, 800 and 950 m leave 800 as the result.
        int mRange = Integer.MAX_VALUE;//距離

        LatLng cLatLng = null;

        for(DataObject dataObject : arr_data)
        {
            List<DataObject> arrayList = (List<DataObject>) dataObject.getVariable("branches");
            for(DataObject branch: arrayList)
            {
                // After parseJSON a "null" coordinate has already become "0", so branches with
                // missing coordinates get a marker at 0,0.
                if(branch.getVariable("latitude").toString().equals("null"))
                    continue;

                LatLng gpsNear = new LatLng(Double.parseDouble(branch.getVariable("latitude").toString()),
                        Double.parseDouble(branch.getVariable("longitude").toString()));

                // The title puts name and phone number together with one space, which the
                // info-window click handler splits again.
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(gpsNear)
                    .title(branch.getVariable("branch_name").toString() + " " + branch.getVariable("tel").toString())
                    .snippet(branch.getVariable("address").toString());

                CustomInfoWindow ci = new CustomInfoWindow(act);
                mMap.setInfoWindowAdapter(ci);

                Marker marker = mMap.addMarker(markerOptions);
                // The key is the marker's exact position, the same value baseOnLocationOfMap
                // builds from the branch's coordinate strings.
                mHashMap.put(gpsNear, marker);

                // location is read without a null check; this path depends on setupLocation having
                // set it whenever checkGPS passes.
                if(checkGPS(act))
                {
                    Location startLocation = new Location("");
                    startLocation.setLatitude(location.getLocation().getLatitude());
                    startLocation.setLongitude(location.getLocation().getLongitude());

                    Location endLocation = new Location("");
                    endLocation.setLatitude(gpsNear.latitude);
                    endLocation.setLongitude(gpsNear.longitude);

                    int distance = (int) startLocation.distanceTo(endLocation);
                    if (distance < mRange)
                    {
                        cLatLng = gpsNear;
                        mRange = distance;
                        longitude_near = cLatLng.longitude;
                        latitude_near = cLatLng.latitude;
                    }
                }
            }
        }

        // With usable location the camera goes to the nearest branch; without it, to fixed
        // fallback coordinates, and no marker info window opens unless a branch sits at exactly
        // that point.
        if(checkGPS(act))
            baseOnLocationOfMap(latitude_near, longitude_near);
        else
            baseOnLocationOfMap(25.0388485, 121.5646129);


        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // Records the last tapped map point; nothing in this class reads it.
                cLocation = latLng;
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                // title is "<branch name> <tel>"
                String[] title = marker.getTitle().split(" ");
                // Exactly two parts are needed, so a branch name that contains a space splits into
                // three or more parts and no call dialog opens.
                if(title.length == 2)
                {
                    doCall(title[1]);
                }


            }
        });
    }

    /**
     * Does nothing before onMapReady has set mMap; the callers issue their camera moves before or
     * after the map is ready without checking.
     */
    private void baseOnLocationOfMap(Double varLatitude, Double varLongitude)
    {
        LatLng gpsNear = new LatLng(varLatitude, varLongitude);
        // Zoom level 17 is applied by the animated move below; the instant move first centres
        // without changing zoom.
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(gpsNear, 17);

        if (mMap != null)
        {
            if(checkGPS(act))
                mMap.setMyLocationEnabled(true);

            CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(varLatitude, varLongitude));
            mMap.moveCamera(cu);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            mMap.animateCamera(mCameraUpdate);

            // HashMap lookup relies on LatLng equality of the coordinates, so the info window
            // opens only for coordinates taken from the same strings as a marker.
            Marker mMarker  = mHashMap.get(gpsNear);
            if (mMarker != null)
            {
                mMarker.showInfoWindow();
            }
        }
    }

    /**
     * Shows a progress dialog and fetches all counties and branches with a GET; the result is
     * handled in the listener, which runs on both success and failure.
     */
    protected void requestGetAllBranchInfo()
    {
        dialog = Constants.ProgressBar(act, getString(R.string.loading));
        dialog.show();

        // The request handler is looked up by name in the framework's Commander registry, and a
        // new listener is added to it on every call.
        RequestHandler requestHandler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl("https://member.shop.example/app/system_info/api/getAllBranchInfo.php");
        requestObject.setMethod(RequestObject.METHOD.GET);
        requestHandler.addListener(new RequestCallback()
        {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status)
            {
                if (status.equals(RequestStatus.Finish))
                {
                    try
                    {
                        // The progress dialog and the pull-to-refresh spinner are both stopped
                        // before any other check, so error paths leave the screen idle.
                        if(dialog.isShowing())
                            dialog.cancel();

                        mSwipeLayout.setRefreshing(false);

                        // The body is parsed before the status checks; a body that is not JSON
                        // throws, and the catch below only logs it, so no alert appears.
                        JSONObject jsonObject = new JSONObject(handler.getReceiveString());

                        // Both the HTTP status and the body's own "code" must be 200; either
                        // failure shows the body's "reason" text and leaves the data unchanged.
                        if(handler.getResponseCode() != 200)
                        {
                            AlertDialog alertDialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObject.getString("reason"), getString(R.string.yes), null, null, null);
                            alertDialog.show();
                            return;
                        }
                        else if(jsonObject.getInt("code") != 200)
                        {
                            AlertDialog alertDialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObject.getString("reason"), getString(R.string.yes), null, null, null);
                            alertDialog.show();
                            return;
                        }

                        // The location and map are set up before the data is parsed, and
                        // setupLocation runs again after the reload, so a location callback can be
                        // registered twice.
                        setupLocation();
                        setupMap();

                        // Stored before parsing so later searches and location fixes re-parse this
                        // same body.
                        json_Stringdata = handler.getReceiveString();

                        parseJSON(handler.getReceiveString());
                        list_store.reloadData();
                        setupLocation();
                    }
                    catch (Exception e)
                    {
                        Log.e("Dev", "Get data error reason = " + e.toString());
                    }
                }
                else if (status.equals(RequestStatus.NoNetworkConnection) || status.equals(RequestStatus.Fail))
                {
                    if(dialog.isShowing())
                        dialog.cancel();

                    mSwipeLayout.setRefreshing(false);

                    // Network or request failure offers a retry button that runs the whole request
                    // again, including a new progress dialog.
                    AlertDialog alertDialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestGetAllBranchInfo();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        requestHandler.request(requestObject);
    }

    /**
     * Rebuilds both lists from scratch with the search box text as filter key; any exception, such
     * as a missing key, stops the parse and leaves the lists partly filled.
     */
    protected void parseJSON(String result)
    {
        try
        {
            arr_data.clear();
            arr_data_allbranches.clear();

            // An empty key keeps every branch; a non-empty key keeps branches whose county name,
            // address, branch name or phone contains it.
            String key = editSearch.getText().toString();

            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            DataObject dataObject;

            // county_name comes before branches in this list, so it is already set on dataObject
            // when the branch filter reads it.
            List<String> stringList = Arrays.asList("county_name", "county_id", "branches");
            List<String> stringList_branch = Arrays.asList("branch_name", "address", "tel", "longitude", "latitude");

            for(int i = 0 ; i < jsonArray.length(); i++)
            {
                JSONObject root = jsonArray.getJSONObject(i);
                dataObject = new DataObject();
                for(String getKey : stringList)
                {
                    if(getKey.equals("branches"))
                    {
                        // Collects every branch of this county whatever the filter says, so the
                        // county and branch dialogs always see all branches.
                        List<DataObject> arrParent = new ArrayList<DataObject>();
                        arrParent.clear();

                        JSONArray jsonArray_branches =  root.getJSONArray(getKey);
                        for(int j = 0 ; j < jsonArray_branches.length(); j++)
                        {
                            JSONObject jsonObject_branches = jsonArray_branches.getJSONObject(j);
                            DataObject dataObject_branches = new DataObject();

                            for(String getKey_branches : stringList_branch)
                            {
                                // A "null" coordinate from the server is stored as "0", so later
                                // Double.parseDouble calls on coordinates do not fail on it.
                                if(getKey_branches.equals("latitude") || getKey_branches.equals("longitude"))
                                    {
                                    if(getKey_branches.equals("latitude"))
                                        dataObject_branches.setVariable(getKey_branches, jsonObject_branches.getString(getKey_branches).equals("null") ? "0" : jsonObject_branches.getString(getKey_branches));
                                    if(getKey_branches.equals("longitude"))
                                        dataObject_branches.setVariable(getKey_branches, jsonObject_branches.getString(getKey_branches).equals("null") ? "0" : jsonObject_branches.getString(getKey_branches));
                                }
                                else
                                    dataObject_branches.setVariable(getKey_branches, jsonObject_branches.getString(getKey_branches));
                            }

                            arrParent.add(dataObject_branches);

                            // Filtered branches are added in response order; sortData may reorder
                            // them later.
                            if(!key.isEmpty())
                            {
                                if(containsIgnoreCase(dataObject.getVariable("county_name").toString(), key)
                                || containsIgnoreCase(dataObject_branches.getVariable("address").toString(), key)
                                || containsIgnoreCase(dataObject_branches.getVariable("branch_name").toString(), key)
                                || containsIgnoreCase(dataObject_branches.getVariable("tel").toString(), key))
                                    arr_data_allbranches.add(dataObject_branches);
                            }
                            else
                                arr_data_allbranches.add(dataObject_branches);
                        }

                        dataObject.setVariable(getKey, arrParent);
                    }
                    else
                        dataObject.setVariable(getKey, root.getString(getKey));
                }
                // Each county is added after all its fields are set, so arr_data ends up in the
                // same order as the response array.
                arr_data.add(dataObject);
            }
            Log.e(TAG, "arr_data count = " + arr_data.size());
        }
        catch (Exception e)
        {
            Log.e(TAG, "parse json data error reason = " + e.toString());
        }
    }

    /**
     * Pattern.quote makes the key literal, so "a.b" matches only "a.b" and not "axb"; an empty key
     * matches any value.
     */
    public static boolean containsIgnoreCase(String value, String key)
    {
        Pattern pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(value);

        return matcher.find();
    }

    /**
     * Pull-to-refresh clears only the county list; the flat list keeps showing until the new
     * response is parsed.
     */
    @Override
    public void onRefresh()
    {
        arr_data.clear();
        requestGetAllBranchInfo();
    }

    //使用 Collections.sort() 進行排序
    private void sortData(double myLatitude, double myLongitude)
    {
        Log.e("sort", "count :" + arr_data_allbranches.size());
        try{
            // Each branch gets a "distance" value in kilometres with at most one decimal, computed
            // from the given position.
            for(int i=0;i<arr_data_allbranches.size();i++){
                DataObject point = arr_data_allbranches.get(i);
                double pointLat = Double.parseDouble(point.getVariable("latitude").toString());
                double pointLong =  Double.parseDouble(point.getVariable("longitude").toString());
                float distance = getDistance(myLatitude,myLongitude,pointLat,pointLong)/1000;

                //distance to decimal
                DecimalFormat df1 = new DecimalFormat("#.#");
                String distanceStr = df1.format(distance);

                // The old value is removed first so a re-sort on the same objects replaces the
                // distance rather than keeping a stale one.
                point.removeVariable("distance");
                point.setVariable("distance", distanceStr);
            }
            // The comparator parses the rounded strings, so 1.21 km and 1.24 km both become 1.2
            // and compare equal; Collections.sort is stable and keeps their parsed order.
            Collections.sort(arr_data_allbranches, new Comparator<DataObject>()
            {
                @Override
                public int compare(DataObject dataObject1, DataObject dataObject2)
                {
                    return Double.valueOf(dataObject1.getVariable("distance").toString()).compareTo(Double.valueOf(dataObject2.getVariable("distance").toString()));
                }
            });

        }catch (Exception e){
            Log.e("sortData", e.toString());
        }
    }

    /**
     * Returns the distance in metres between the two points using Location.distanceTo; sortData
     * divides the result by 1000.
     */
    private float getDistance (double latitude, double longitude, double lat, double lng)
    {
        float distance = 0.0f;
        Location myLoc = new Location("start");
        myLoc.setLatitude(latitude);
        myLoc.setLongitude(longitude);
        Location targetLoc = new Location("end");
        targetLoc.setLatitude(lat);
        targetLoc.setLongitude(lng);
        distance = myLoc.distanceTo(targetLoc);
        return distance;
    }


    /**
     * The list registers this fragment as its scroll listener, but neither scroll callback takes
     * any action.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

}
