/*
 * Hosts the app's screens as tabs, driven by a slide-out menu drawer and a shared toolbar, and
 * handles logout, update prompts and runtime permission requests. onCreate builds the twelve tabs
 * once, wires the drawer, toolbar buttons and menu list, then starts a version check. Menu taps
 * and the public doOpen* methods all end in makeTabSelection, and the tab index always matches the
 * menu row index, with tab 11 used for signed-out users. Logout runs as a chain: a confirm dialog,
 * a POST that unregisters notifications, then AccountManager's logout, then back to the user entry
 * point. Permission checks store one listener that onRequestPermissionsResult later calls.
 */
package com.ixdebex.saboten;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixdebex.saboten.Menu.Coupon.CouponActivity;
import com.ixdebex.saboten.Menu.Food.FoodActivity;
import com.ixdebex.saboten.Menu.Link.LinkActivity;
import com.ixdebex.saboten.Menu.Main.MainActivity;
import com.ixdebex.saboten.Menu.Member.Account.AccountActivity;
import com.ixdebex.saboten.Menu.Member.MemberActivity;
import com.ixdebex.saboten.Menu.News.NewsActivity;
import com.ixdebex.saboten.Menu.Point.PointActivity;
import com.ixdebex.saboten.Menu.Service.ServiceActivity;
import com.ixdebex.saboten.Menu.Setting.SettingActivity;
import com.ixdebex.saboten.Menu.Shop.ShopActivity;
import com.ixdebex.saboten.Menu.Store.GpsUtil;
import com.ixdebex.saboten.Menu.Store.StoreActivity;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.activity.GHWFragmentActivity;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWIndexPath;
import com.solritia.android.framework.ui.GHWListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MainTabActivity extends TabActivity {
    private static final String TAG = "MainTabActivity";
    /**
     * Holds the most recently created instance, set in onCreate, so other code can reach the tab
     * host through getMainTab; it is null until the first onCreate runs.
     */
    private static MainTabActivity mInstance = null;
    public static MainTabActivity getMainTab() {
        return mInstance;
    }
    private static void setMainTab(MainTabActivity instance) {
        mInstance = instance;
    }

    /**
     * Menu rows in display order; the row index is also the tab index passed to makeTabSelection,
     * so this array, arrMenuName and the setupTab order in onCreate must stay aligned. The last
     * entry is the logout row, which only appears while signed in.
     */
    private int[] arrMenuIcon = {R.mipmap.menu_home, R.mipmap.menu_point, R.mipmap.menu_coupon,
            R.mipmap.menu_user, R.mipmap.menu_news, R.mipmap.menu_store, R.mipmap.menu_food,
            R.mipmap.menu_shop, R.mipmap.menu_link, R.mipmap.menu_service, R.mipmap.menu_setting,R.mipmap.menu_logout};

    /**
     * Row labels, parallel to arrMenuIcon by index.
     */
    private String[] arrMenuName = {"首頁", "勝卡點數", "我的票券",
            "會員中心", "我的推播", "門市搜尋", "首選美味", "線上購物", "快速連結", "客服中心", "設定","登出"};
    private GHWListView mMenu = null;
    /**
     * Row of the last menu tap; getItemView shows the highlight bar only on this row.
     */
    private int selectRow = 0;

    /**
     * Caches a menu cell's views in the cell's tag, so a recycled cell skips the findViewById
     * lookups.
     */
    static class MenuViewHolder {
        ImageView imgCell;
        TextView textTitle;
        ImageView imgBar;
    }
    private MenuViewHolder holder = null;
    public DrawerLayout mDrawerLayout = null;

    private ImageView mToolbarLogo = null;
    private TextView mToolbarTitle = null;
    private ImageView mToolbarBtnBack = null;
    private ImageView mToolbarBtnMenu = null;
    private ImageView mToolbarBtnUser = null;
    private Dialog logoutDialog = null;

    private Boolean isUpdateDisplayed = false;
    private AlertDialog updateDialog = null;

    /**
     * Records which sign-in-only row (point, coupon, member or news) sent a signed-out user to tab
     * 11; onCreate resets it to an empty string.
     */
    public String loginPage = null;

    public int intIndex = 0 ;

    public boolean isEnterDetail = false;

    /**
     * Keeps the last toast shown for location permission or GPS state.
     */
    private Toast toast = null;

    private boolean quit = false;

    public void doOpenDrawer(){
        mDrawerLayout.openDrawer(mMenu);
    }
    public void doCloseDrawer(){
        mDrawerLayout.closeDrawer(mMenu);
    }

    /**
     * Signed-out users go to tab 11. Signed-in users go to tab 3, and the menu is reloaded so the
     * row count and highlight stay current. If the current tab activity is a GHWFragmentActivity,
     * its visible fragment is also reloaded so it shows the latest account state.
     */
    public void doOpenUser(){
        if(!AccountManager.instance().isLogin(MainTabActivity.this)) {
            makeTabSelection(11);
            doCloseDrawer();
        }else{
            makeTabSelection(3);
            doCloseDrawer();
            mMenu.reloadData();
            if (MainTabActivity.this.getCurrentActivity() instanceof GHWFragmentActivity){
                ((GHWFragmentActivity)MainTabActivity.this.getCurrentActivity()).reloadCurrentFragment();
            }
        }
    }

    /**
     * Same guard as doOpenUser: without a login, tab 11 is selected instead of the point tab.
     */
    public void doOpenPoint(){
        if(!AccountManager.instance().isLogin(MainTabActivity.this)) {
            makeTabSelection(11);  // 登入
            doCloseDrawer();
        }else{
            makeTabSelection(1);  // 勝卡點數
            doCloseDrawer();
            mMenu.reloadData();

        }
    }

    /**
     * Sends signed-out users to tab 11, and signed-in users to tab 2.
     */
    public void doOpenCoupon(){
        if(!AccountManager.instance().isLogin(MainTabActivity.this)) {
            makeTabSelection(11);  // 登入
            doCloseDrawer();
        }else{
            makeTabSelection(2);  // 我的票券
            doCloseDrawer();
            mMenu.reloadData();

        }
    }

    /**
     * Sends signed-out users to tab 11, and signed-in users to tab 4.
     */
    public void doOpenNews(){
        if(!AccountManager.instance().isLogin(MainTabActivity.this)) {
            makeTabSelection(11);  // 登入
            doCloseDrawer();
        }else{
            makeTabSelection(4);  // 我的推播
            doCloseDrawer();
            mMenu.reloadData();
        }
    }


    /**
     * Builds a new borderless, transparent confirm dialog on each call and keeps it in
     * logoutDialog. The success path of the logout request dismisses it later, so it stays open
     * while the request runs.
     */
    private void doGo2Logout(){
        logoutDialog = new Dialog(this);
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        logoutDialog.setContentView(R.layout.dialog_logout);

        Button btn_Cancel = (Button) logoutDialog.findViewById(R.id.btn_cancel);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog.dismiss();
            }
        });

        Button btn_OK = (Button) logoutDialog.findViewById(R.id.btn_ok);
        btn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does not log out directly; it first unregisters this device's notifications
                // with type "1", and the local logout only happens if that request succeeds.
                requestUnRegistNotification("1");
            }
        });
        logoutDialog.show();

    }

    private AlertDialog dialog;
    /**
     * Shows a progress dialog, then POSTs the user token, the push token, a fixed device value and
     * the given type. On a 200 response AccountManager.doLogout runs. Any other code shows the
     * server's "reason" text. No network or a failed request offers a retry that calls this method
     * again with the same type.
     */
    protected void requestUnRegistNotification(final String type) {
        dialog = Constants.ProgressBar(this, MainTabActivity.this.getString(R.string.processing));
        dialog.show();
        // The request handler is looked up by name from the framework's registry. A new callback
        // is added to it on every call, before request() starts the call.
        RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("ghw.request");
        RequestObject object = new RequestObject();
        object.setUrl("https://member.example/app_api/system_info/api/doUnRegisterNotification.php");
        object.setMethod(RequestObject.METHOD.POST);
        object.addParameter("user_token", AccountManager.getToken(MainTabActivity.this));
        object.addParameter("device", "2");
        object.addParameter("token", AccountManager.getPushToken(this));
        object.addParameter("type", type);
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    JSONObject json = null;
                    try {
                        // The progress dialog is closed before parsing, so it does not stay up if
                        // parsing throws.
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        // The body is parsed before the status check because the error branch
                        // reads "reason" from it. Invalid JSON, or a missing "reason" key, ends in
                        // the catch block, which only logs.
                        json = new JSONObject(handler.getReceiveString());

                        if(handler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(MainTabActivity.this,
                                    MainTabActivity.this.getString(R.string.notice),
                                    json.getString("reason"),
                                    MainTabActivity.this.getString(R.string.yes),
                                    null,
                                    null,null).show();

                        }else{
                            // Local logout only runs after the server has accepted the unregister
                            // call. If doLogout reports false, the confirm dialog stays open.
                            AccountManager.instance().doLogout(MainTabActivity.this, new AccountManager.AccountManagerCallback() {
                                @Override
                                public void doLogout(boolean isLogout, String reason) {
                                    if(isLogout){

                                        logoutDialog.dismiss();
                                        // Once isLogin reports false, doOpenUser selects tab 11
                                        // and closes the drawer.
                                        doOpenUser();

                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("AppLog", "Get data error reason = " + e.toString());
                    }
                } else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {

                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    Constants.ErrorAlertDialog(MainTabActivity.this,
                            MainTabActivity.this.getString(R.string.notice),
                            MainTabActivity.this.getString(R.string.check_network),
                            MainTabActivity.this.getString(R.string.cancel),
                            MainTabActivity.this.getString(R.string.retry),
                            null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Retry repeats the whole call, including a new progress
                                    // dialog and a new listener on the handler.
                                    requestUnRegistNotification(type);
                                }
                            }).show();
                    return;
                }
            }
        });
        handler.request(object);
    }


    /**
     * The title and the logo share the toolbar slot, so showing one hides the other;
     * hideToolbarTitle reverses this.
     */
    public void showToolbarTitle(String title){
        mToolbarLogo.setVisibility(View.GONE);
        mToolbarTitle.setVisibility(View.VISIBLE);
        mToolbarTitle.setText(title);
    }
    public void hideToolbarTitle(){
        mToolbarLogo.setVisibility(View.VISIBLE);
        mToolbarTitle.setVisibility(View.GONE);
    }
    public void showBottomBar(boolean isShow){
        findViewById(R.id.main_bottom_bar).setVisibility((isShow?View.VISIBLE:View.GONE));
    }
    /**
     * Back and menu buttons are shown one at a time: isShow true gives back, false gives menu.
     */
    public void showToolbarBackBtn(boolean isShow){
        mToolbarBtnBack.setVisibility((isShow?View.VISIBLE:View.GONE));
        mToolbarBtnMenu.setVisibility((isShow?View.GONE:View.VISIBLE));
    }

    public void showToolbarUserBtn(boolean isShow){
        mToolbarBtnUser.setVisibility((isShow?View.VISIBLE:View.GONE));
    }

    /**
     * Toggles menu and user buttons together and leaves the back button as it is.
     */
    public void showToolbarAllBtns(boolean isShow) {
        mToolbarBtnMenu.setVisibility((isShow?View.VISIBLE:View.GONE));
        mToolbarBtnUser.setVisibility((isShow?View.VISIBLE:View.GONE));
    }


    /**
     * Binds the drawer list's row-selection delegate and its data source. Both read the login
     * state each time they run, so the list follows login changes after reloadData.
     */
    private void initMenu(){
        mMenu = (GHWListView)this.findViewById(R.id.menu_listview);
        mMenu.delegate = new GHWListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View view, final GHWIndexPath indexPath) {

              Log.e("AppLog", "didSelectRowAtIndexPath = "+indexPath.row);
                // The highlight row is stored before any redirect, so even a tap that is sent to
                // tab 11 moves the bar to that row.
                selectRow = indexPath.row;
                // Rows 1 to 4 need a signed-in user: each sends the user to tab 11, records the
                // row's page in loginPage and returns before the normal selection. For example,
                // tapping row 2 while signed out gives tab 11 with loginPage set to "coupon".
                if(!AccountManager.instance().isLogin(MainTabActivity.this)) {

                    if (indexPath.row == 1) {
                        makeTabSelection(11);  // 登入
                        doCloseDrawer();
                        loginPage = "point";

                        return;
                    }else if (indexPath.row == 2) {
                        makeTabSelection(11);
                        doCloseDrawer();
                        loginPage = "coupon";
                        return;
                    }else if (indexPath.row == 3) {
                        makeTabSelection(11);
                        doCloseDrawer();
                        loginPage = "member";
                        return;
                    }else if (indexPath.row == 4) {
                        makeTabSelection(11);
                        doCloseDrawer();
                        loginPage = "news";
                        return;
                    }

                }

                // Row 11 opens the logout dialog instead of a tab. Signed-out users never see it,
                // because numberOfRowsInSection drops the last row for them.
                if(AccountManager.instance().isLogin(MainTabActivity.this)) {

                    if (indexPath.row == 11) {

                        doGo2Logout();
                        doCloseDrawer();
                        return;
                    }

                }


                // Any tab reached from the menu starts out of its detail view.
                isEnterDetail = false;
                // Row 5 needs coarse and fine location. If both are already granted,
                // checkPermissions returns true and the tab opens at once. Otherwise the listener
                // opens it after the user's answer.
                if(indexPath.row == 5){
                    if(checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {

                            makeTabSelection(indexPath.row);
                        }

                        @Override
                        public void onPermissionDenied() {

                            // The store tab still opens when location is denied; the toast only
                            // tells the user location is unavailable.
                            toast = Toast.makeText(MainTabActivity.this, MainTabActivity.this.getString(R.string.store_gps_permission), Toast.LENGTH_LONG);
                            toast.show();
                            makeTabSelection(indexPath.row);

                        }
                    }))
                    {
                        makeTabSelection(indexPath.row);
                    }
                }else{
                    makeTabSelection(indexPath.row);
                }
                // The drawer closes right away, even if a permission prompt is still pending.
                doCloseDrawer();

            }
        };

        mMenu.dataSource = new GHWListView.DataSource() {

            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter) {
                return 0;
            }//end numberOfSectionsInListView

            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int section) {

                // Signed in gives all 12 rows, signed out gives 11 (rows 0 to 10), which hides the
                // logout row.
                if (AccountManager.instance().isLogin(MainTabActivity.this)) {
                    return arrMenuIcon.length ;
                }else{
                    return arrMenuIcon.length - 1;
                }

            }//end numberOfRowsInSection

            @SuppressLint("InflateParams")
            @Override
            public View getItemView(GHWListView listView, View convertView, GHWIndexPath indexPath) {

                // A null convertView means a new cell: it is inflated and its views are stored in
                // a new holder. A recycled cell reuses the holder kept in its tag.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.cell_menu, null);

                    holder = new MenuViewHolder();
                    holder.imgCell 	= (ImageView)convertView.findViewById(R.id.menu_img_icon);
                    holder.textTitle = (TextView)convertView.findViewById(R.id.menu_txt_title);
                    holder.imgBar = (ImageView)convertView.findViewById(R.id.menu_img_bar);
                    convertView.setTag(holder);

                }else{
                    holder = (MenuViewHolder)convertView.getTag();
                }

                holder.imgCell.setBackgroundResource(arrMenuIcon[indexPath.row]);
                holder.textTitle.setText(arrMenuName[indexPath.row]);
                // INVISIBLE rather than GONE keeps the cell layout the same whether or not the bar
                // shows.
                holder.imgBar.setVisibility((indexPath.row == selectRow) ? View.VISIBLE : View.INVISIBLE);

                return convertView;
            }//end getItemView

            @Override
            public View getSectionView(GHWListView listView, View convertView, int section) {

                return null;
            }//end getSectionView

        };

    }

    /**
     * Fetches the latest version code from the server and compares it with the installed one. If
     * the server's is higher, the update dialog is shown, or shown again, offering a link to the
     * app's store page. Failed requests and non-200 responses are ignored.
     */
    protected void requestGetVersion(){
        final RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("ghw.request");
        final RequestObject object = new RequestObject();
        object.setUrl("https://member.example/app_api/system_info/api/getVersion.php");

        object.setMethod(RequestObject.METHOD.GET);
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(handler.getReceiveString());

                        if(handler.getResponseCode() != 200) {

                        }else{

                            String new_version = json.getString("android_version");

                            int version = 0;
                            try {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                // The installed version code is narrowed to int. It stays 0 if the
                                // package lookup fails, and then any positive server version
                                // prompts an update.
                                version = (int) packageInfo.getLongVersionCode();

                            }catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            // "android_version" must be an integer string. For example "25"
                            // against an installed 24 shows the dialog, while "24" does not. A
                            // non-numeric value throws, and the outer catch only logs it.
                            if (Integer.parseInt(new_version) > version){

                                // Only one update dialog is ever built per activity; later checks
                                // reuse it and only call show if it is hidden.
                                if(updateDialog == null) {

                                    updateDialog = Constants.ErrorAlertDialog(MainTabActivity.this,
                                            MainTabActivity.this.getString(R.string.version_title),
                                            MainTabActivity.this.getString(R.string.version_desc),
                                            MainTabActivity.this.getString(R.string.cancel),
                                            MainTabActivity.this.getString(R.string.version_update),
                                            null,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    try {
                                                        // The store app's market URI is tried first. If no
                                                        // activity can handle it, the web page for the same
                                                        // package id opens instead.
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixdebex.saboten")));
                                                    } catch (ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixdebex.saboten")));

                                                    }

                                                }
                                            });

                                    updateDialog.show();
                                }else {
                                    if(updateDialog.isShowing() == false){
                                        updateDialog.show() ;
                                    }
                                }

                            }


                        }
                    } catch (Exception e) {
                        Log.e("AppLog","Get data error reason = "+e.toString());
                    }
                } else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {


                }
            }
        });
        handler.request(object);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tab);
        setMainTab(this);

        // Tabs are only added while the widget is empty. Their order sets the indices used
        // everywhere: 0 main, 1 point, 2 coupon, 3 member, 4 news, 5 store, 6 food, 7 shop, 8
        // link, 9 service, 10 setting, 11 account.
        if (getTabWidget().getChildCount() == 0) {
            setupTab(MainActivity.class, "main");
            setupTab(PointActivity.class, "point");
            setupTab(CouponActivity.class, "coupon");
            setupTab(MemberActivity.class, "member");
            setupTab(NewsActivity.class, "news");
            setupTab(StoreActivity.class, "store");
            setupTab(FoodActivity.class, "food");
            setupTab(ShopActivity.class, "shop");
            setupTab(LinkActivity.class, "link");
            setupTab(ServiceActivity.class, "service");
            setupTab(SettingActivity.class, "setting");
            setupTab(AccountActivity.class, "account");
        }
        // The bottom bar starts hidden; tab screens can show it through showBottomBar.
        this.findViewById(R.id.main_bottom_bar).setVisibility(View.GONE);
        loginPage = "";

        getTabHost();

        initMenu();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The list is reloaded when the drawer opens, so the row count and highlight match the
        // current login state and selectRow.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                mMenu.reloadData();
            }

            @Override
            public void onDrawerClosed(View drawerView) {



            }

            @Override
            public void onDrawerStateChanged(int newState) {

                // The list is refreshed once the drawer settles, so login changes made elsewhere
                // show up in the rows.
                if(newState == DrawerLayout.STATE_IDLE){
                    mMenu.reloadData();
                }
            }
        });

        mToolbarBtnMenu = ((ImageView)this.findViewById(R.id.menu_drawer));
        // Each toolbar view is null-checked before binding, so a layout without it does not crash
        // here.
        if(mToolbarBtnMenu != null){
            mToolbarBtnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doOpenDrawer();
                }
            });
        }

        mToolbarLogo = ((ImageView)this.findViewById(R.id.toolbar_logo));
        mToolbarTitle = ((TextView)this.findViewById(R.id.toolbar_title));

        mToolbarBtnBack = ((ImageView)this.findViewById(R.id.btn_back));
        if(mToolbarBtnBack != null){

            mToolbarBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The toolbar back button goes through this activity's onBackPressed, which
                    // passes the event to the current tab.
                    onBackPressed();
                }
            });
        }

        mToolbarBtnUser = ((ImageView)this.findViewById(R.id.btn_user));
        if(mToolbarBtnUser != null){
            mToolbarBtnUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    doOpenUser();

                }
            });
        }

        requestGetVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A stored "notify" value is consumed once: it is removed with apply, then the news tab
        // (4) is selected. Only its presence matters, not its content.
        SharedPreferences sharedPreferences= this.getSharedPreferences("MyPreferences", MODE_PRIVATE);
        String notify = sharedPreferences.getString("notify", null);

        if (notify !=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("notify");
            editor.apply();

            makeTabSelection(4);
            doCloseDrawer();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The update dialog is dismissed here so it does not outlive the activity window.
        if(updateDialog != null)
                updateDialog.dismiss();

    }

    @Override
    public void onBackPressed() {

        // Back is passed to whichever tab activity is current, so each tab decides what back does.
        getCurrentActivity().onBackPressed();

    }

    /**
     * The index must match the tab order set in onCreate, from 0 to 11.
     */
    public void makeTabSelection(int tab) {
        TabHost tabHost = getTabHost();
        tabHost.setCurrentTab(tab);
    }

    /**
     * Each tab gets an inflated indicator view and an intent that launches the given activity
     * class as its content.
     */
    private void setupTab(Class<?> clazz , String tag) {
        Intent intent;
        intent = new Intent().setClass(this, clazz);

        View view = LayoutInflater.from(this).inflate(R.layout.main_tab, null);

        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // The current time is appended to the tag so every tag is distinct, even when called with
        // the same tag string. Tabs are therefore found by index, not by tag.
        tabHost.addTab(tabHost.newTabSpec(tag + String.valueOf(new Date().getTime()))
                .setIndicator(view)
                .setContent(intent));

    }


    /**
     * Request code checked in onActivityResult; when that result arrives, the store tab opens only
     * if GPS is on.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;

    /**
     * Reports whether all given permissions are granted without prompting; an empty or null array
     * counts as granted.
     */
    public boolean onlycheckPermissions(String[] permissions) {
        String[] deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.length > 0) {

            return false;
        }else{

            return true;
        }

    }
    /**
     * Returns true when nothing is denied. Otherwise it starts a request for only the denied
     * permissions and returns false, and the result arrives later through the listener.
     */
    public boolean checkPermissions(String[] permissions, OnPermissionListener onPermissionListener) {
        String[] deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            requestPermissions(deniedPermissions, onPermissionListener);

            return false;
        }else{

            return true;
        }
    }
    /**
     * Returns only the permissions not yet granted, or null when all are granted or the input is
     * null or empty. Callers check for both null and zero length.
     */
    public String[] getDeniedPermissions(String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            ArrayList<String> deniedPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permission);
                }
            }
            if (deniedPermissionList.size() > 0) {
                String[] deniedPermissions = new String[deniedPermissionList.size()];
                deniedPermissionList.toArray(deniedPermissions);
                return deniedPermissions;
            }
        }
        return null;
    }
    /**
     * Collects rationale texts for permissions the system says need one, one line per entry. Only
     * CALL_PHONE has a text, so for location this returns an empty string and the prompt goes
     * straight to the system dialog.
     */
    private String getRationaleString(final String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            HashMap<String/*KEY*/, String/*VALUE*/> reasonMap = new HashMap<String, String>();
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    switch (permission) {
                        case Manifest.permission.CALL_PHONE:
                            reasonMap.put("CallPhone", getString(R.string.permission_phone_reason));

                            break;

                    }

                }
            }
            StringBuilder reasons = new StringBuilder();
            Set<String> keySet = reasonMap.keySet();
            // Joins entries with newlines and no trailing separator. The order follows the
            // HashMap, not the input array.
            for (String key : keySet) {
                if (reasons.length() == 0) {
                    reasons.append(reasonMap.get(key));
                } else {
                    reasons.append("\n").append(reasonMap.get(key));
                }
            }
            return reasons.toString();
        } else {
            return "";
        }
    }
    /**
     * Returns quietly on a null or empty array or a null listener. Below Android 6.0 it also
     * returns without calling the listener, since runtime permissions do not exist there.
     */
    public void requestPermissions(final String[] permissions, OnPermissionListener onPermissionListener) {
        if (permissions == null || permissions.length == 0 || onPermissionListener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        } else {
            // Only one listener is kept, so a second request before the first result replaces it.
            mOnPermissionListener = onPermissionListener;
            String rationaleString = getRationaleString(permissions);
            if (!TextUtils.isEmpty(rationaleString)) {
                // When a rationale exists, a non-cancelable dialog shows it first, and the system
                // request starts only after OK.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permission_reason_title)
                        .setMessage(rationaleString)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainTabActivity.this,
                                        permissions,
                                        REQUEST_PERMISSIONS);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        permissions,
                        REQUEST_PERMISSIONS);
            }
        }
    }
    private static final int REQUEST_PERMISSIONS = 1;
    private OnPermissionListener mOnPermissionListener = null;
    /**
     * Receives the outcome of a requestPermissions call: granted only when every requested
     * permission was granted, otherwise denied.
     */
    public interface OnPermissionListener {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {

            // GPS state is checked again on return, not taken from resultCode, so turning it on in
            // settings is what opens the store tab.
            if(GpsUtil.isOPen(MainTabActivity.this)){
                makeTabSelection(5);
            }else{
                toast = Toast.makeText(this, getString(R.string.store_gps_open), Toast.LENGTH_LONG);
                toast.show();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {

            // Any single denial makes the whole request denied. An empty grantResults leaves
            // granted true, so the granted callback runs.
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {

                    } else {

                    }
                }
            }
            if (granted) {

                // Calls the listener stored by the last requestPermissions call.
                mOnPermissionListener.onPermissionGranted();
            }else {

                mOnPermissionListener.onPermissionDenied();
            }
        }
    }
}
