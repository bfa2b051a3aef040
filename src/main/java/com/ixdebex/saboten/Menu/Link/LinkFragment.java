/*
 * Fetches a list of external links from a GET endpoint and shows each one as an icon with a name,
 * with pull-to-refresh to fetch again. On appearing, the data source is wired, then the request is
 * sent, and its callback passes the response body to parseJSON, which fills arr_data and reloads
 * the list. A tap shows a confirmation dialog, and its positive button opens a URL with an
 * ACTION_VIEW intent. For items whose icon_type is not "0", the app-specific link is used when the
 * matching package from arrAppPackage is installed; otherwise the web link is used.
 */
package com.ixdebex.saboten.Menu.Link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.ixdebex.saboten.Constants;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkFragment extends GHWFragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "ALEXDEBUG";

    private Activity act = null;
    private GHWListView list_link = null;
    private AlertDialog dialog;
    private List<DataObject> arr_data = new ArrayList<DataObject>();
    private ListViewHolder holder;
    private SwipeRefreshLayout mSwipeLayout = null;
    /**
     * Indexed by icon_type minus one, so icon_type "1", "2" and "3" map to the first, second and
     * third entries; "0" means a plain web link.
     */
    private String[] arrAppPackage = {"com.facebook.katana", "jp.naver.line.android", "com.instagram.android"};

    @Override
    protected void viewDidAppear(ViewGroup layout) {
        super.viewDidAppear(layout);
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();
        mSwipeLayout = (SwipeRefreshLayout)layout.findViewById(R.id.refresh_layout);
        // The fragment itself receives the pull gesture and refetches in onRefresh.
        mSwipeLayout.setOnRefreshListener(LinkFragment.this);
        mSwipeLayout.setEnabled(true);
        list_link = (GHWListView)layout.findViewById(R.id.list_link);
        arr_data.clear();
        // Wiring must come before requestGetLink, because the response path ends in reloadData on
        // this list.
        setListView();
        requestGetLink();

        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.link_title));
    } // viewDidAppear


    /**
     * Static check through getApplicationInfo; the tap handler uses the instance overload below
     * instead.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Relies on act, which is set in viewDidAppear, so it must not run before the fragment has
     * appeared.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = act.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }



    private void setListView() {

        list_link.delegate = new GHWListView. Delegate () {
            @Override
            public void didSelectRowAtIndexPath (View listView, GHWIndexPath indexPath) {
                // The row is captured so the dialog callback can read that row's URL from arr_data
                // when the button is pressed.
                final int row = indexPath.row;
                final DataObject data = arr_data.get(row);
                // For a non-"0" type, the string is parsed and reduced by one: "2" gives index 1.
                // A non-numeric value throws NumberFormatException, and a value outside 1–3
                // indexes outside arrAppPackage.
                if (!data.getVariable("icon_type").toString().equals("0")){
                        if (isAppInstalled(arrAppPackage[Integer.parseInt(data.getVariable("icon_type").toString())-1])){
                            // Each branch shows the same confirmation dialog; the cancel button
                            // has a null listener, and only the yes button opens a URL.
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.shop_exit_app), getString(R.string.cancel),
                                    getString(R.string.yes), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // When the package is installed, the link_android URL
                                            // is opened, and the system picks which app handles
                                            // the intent.
                                            String url = String.format("%s",arr_data.get(row).getVariable("link_android").toString());
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        } // onClick
                                    }).show();
                        }
                        else{ // link
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.shop_exit_app), getString(R.string.cancel),
                                    getString(R.string.yes), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Package not installed, so the general web link is
                                            // opened instead.
                                            String url = String.format("%s",arr_data.get(row).getVariable("link").toString());
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        } // onClick
                                    }).show();
                        } // not install app
                    }// link_android
                else{ // link
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.shop_exit_app), getString(R.string.cancel),
                            getString(R.string.yes), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Type "0" skips the package check and always opens the web
                                    // link.
                                    String url = String.format("%s",arr_data.get(row).getVariable("link").toString());
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } // onClick
                            }).show();
                } // link
            }
        };




        list_link.dataSource = new GHWListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int idx) {

                // One list row per link, with no pairing.
                return arr_data.size();

            }

            @Override
            public View getItemView(GHWListView listView, View cellView, GHWIndexPath indexPath) {
                if (cellView == null) {
                    cellView = act.getLayoutInflater().inflate(R.layout.cell_link, null);
                    holder = new ListViewHolder();
                    holder.imgLogo = (ImageView)cellView.findViewById(R.id.img_logo);
                    holder.textTitle = (TextView)cellView.findViewById(R.id.text_title);
                    cellView.setTag(holder);
                } // if

                else {
                    holder = (ListViewHolder)cellView.getTag();
                } // else

                final DataObject data = arr_data.get(indexPath.row);
                holder.textTitle.setText(String.format("%s",data.getVariable("icon_name").toString()));
                // Loads the icon from the item's icon_url into the cached ImageView; the title
                // comes from icon_name.
                Glide.with(act).load(String.format("%s",data.getVariable("icon_url").toString())).into(holder.imgLogo);

                return cellView;
            }

            @Override
            public View getSectionView(GHWListView listView, View cellView, int index) {
                return null;
            }
        }; // new Adapter
        list_link.setOnScrollListener(LinkFragment.this);

    } // setListView


    /**
     * Shows a progress dialog, then sends a GET to the link endpoint through the shared
     * "ghw.request" handler, with a callback that parses the result or shows an error. It is
     * called on appear, on refresh and from the retry button, and each call adds its own listener
     * before calling request.
     */
    protected void requestGetLink(){

        // Show dialog
        dialog = Constants.ProgressBar(act, getString(R.string.loading));
        dialog.show();

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");

        RequestObject requestObj = new RequestObject();
        requestObj.setUrl("https://member.example/app/system_info/api/getLink.php");
        requestObj.setMethod(RequestObject.METHOD.GET);

        handler.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestCallback.RequestStatus requestStatus) {
                if (requestStatus == RequestCallback.RequestStatus.Finish) {
                    try {
                        // The dialog and the refresh spinner are stopped before parsing, so they
                        // end even if the body turns out not to be valid JSON.
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        mSwipeLayout.setRefreshing(false);

                        // The body is parsed before the status check so that its "reason" can be
                        // shown for non-200 responses as well. A body that is not JSON throws, and
                        // that is only logged.
                        JSONObject jsonObj = new JSONObject(requestHandler.getReceiveString());
                        if (requestHandler.getResponseCode() == 200) {
                            // Success needs both HTTP 200 and a body "code" of 200; for example,
                            // HTTP 200 with body code 500 shows the body's reason instead.
                            if (jsonObj.getInt("code") == 200) {

                                // The raw string is passed on and parsed again in parseJSON, which
                                // reads the "data" array.
                                parseJSON(requestHandler.getReceiveString());

                            } // code 200
                            else {

                                Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObj.getString("reason"), getString(R.string.yes), null, null, null).show();

                            } // else
                        } // response
                        else{

                            Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObj.getString("reason"), getString(R.string.yes), null, null, null).show();

                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Alex", "Get data error reason = " + e.toString());

                    }
                } // if
                else if (requestStatus == RequestCallback.RequestStatus.NoNetworkConnection ||
                        requestStatus == RequestCallback.RequestStatus.Fail) {

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);

                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel),
                            getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestGetLink();
                                } // onClick
                            }).show();
                } // if
            } // detectRequestStatus

        });

        handler.request(requestObj);

    } // requestGetLink

    /**
     * Expects a top-level "data" array whose elements each carry all six string keys. A missing
     * key throws, which is caught and logged; arr_data then keeps the items parsed so far, and
     * reloadData is skipped.
     */
    protected void parseJSON(String json_str){ //解析data, push 至 arr_data內



        try {

            arr_data.clear();
            // json to jasonobject
            JSONObject receiveJSON = new JSONObject(json_str);
            JSONArray jsonArray = receiveJSON.getJSONArray("data");
            List<String> keyStrings = Arrays.asList("icon_url", "icon_name", "icon_type", "link", "link_ios", "link_android");

            for (int i = 0; i < jsonArray.length(); i++) // 解析JasonArray
            {
                JSONObject childObj = jsonArray.getJSONObject(i);
                DataObject item = new DataObject();
                for (String keyString : keyStrings) { // 解析JasonObject

                    // link_ios is read like the others, so it must be present even though only
                    // link and link_android are used to open URLs.
                    item.setVariable(keyString, childObj.getString(keyString));

                } // 解析JasonObject
                arr_data.add(item);

            } // 解析JasonArray

            list_link.reloadData();
            Log.e(TAG, "arr_data count = " + arr_data.size());
        }
        catch (Exception e) { // try
            Log.e(TAG, "parse json data error reason = " + e.toString());
        } // catch



    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Clears the list and reloads it so the old links disappear at once; the refetch then shows
     * the progress dialog on top of the swipe spinner.
     */
    @Override
    public void onRefresh() {

        // 重新抓取資料
        arr_data.clear();
        list_link.reloadData();
        requestGetLink();
    } // onRefresh

    /**
     * Caches the icon and title views of one link cell for reuse across binds.
     */
    static class ListViewHolder{
        ImageView imgLogo;
        TextView textTitle;
    } // holder
}
