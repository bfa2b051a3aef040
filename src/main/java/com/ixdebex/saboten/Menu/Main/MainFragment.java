/*
 * Main screen with three tabs (news, winners, activities), all filled from one GET request.
 * viewDidAppear wires the buttons, starts requestGetMain, and shows an intro dialog when no access
 * time is saved. The request callback checks both the HTTP code and the body's code, then
 * parseJSON refills the three data lists and calls refreshContentView for the current tab.
 * refreshContentView rebuilds the pager adapter and the dot row, and sets imgPager, strPager and
 * strContentPager. The share button reads those three fields, writes imgPager's bitmap to a JPEG
 * file and sends it with the text through a chooser.
 */
package com.ixdebex.saboten.Menu.Main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends GHWFragment {

    /**
     * Tab identifiers passed to refreshContentView and kept in curTabIndex. The value 0 in
     * curTabIndex means no tab has been shown yet.
     */
    private final static int NEWS = 1;
    private final static int LIST = 2;
    private final static int ACTIVITY = 3;

    private static final String TAG = "APPDEBUG";

    private Activity act = null;

    /**
     * Filled only by parseJSON, which clears them first. Each DataObject holds string values under
     * the keys listed there.
     */
    private List<DataObject> arr_data_news = new ArrayList<DataObject>();
    private List<DataObject> arr_data_lists = new ArrayList<DataObject>();
    private List<DataObject> arr_data_activity = new ArrayList<DataObject>();

    private List<ImageView> arr_dots = new ArrayList<ImageView>();
    private List<ImageView> arr_dots_intro = new ArrayList<ImageView>();

    private MainContentAdapter adapter = null;
    private MainContentAdapter adapterIntro = null;

    private ViewPager pager = null, pagerIntro = null;
    private LinearLayout linearDots = null, linearDotsIntro = null;

    /**
     * imgPager, strPager and strContentPager describe the page currently in view, for sharing.
     * They are set on each tab refresh with entries and on each page selection.
     */
    private ImageView imgPager = null;
    private String strPager = null, strContentPager = null;

    private int curTabIndex = 0;

    private Button btnNews = null, btnList = null, btnActivity = null, btnShare = null;

    /**
     * Both dialogs are created once and reused on later calls.
     */
    private Dialog introDialog = null;
    private AlertDialog dialog;

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);

        fragmentBar.setVisibility(View.GONE);

        act = this.getActivity();

        // Created in code rather than found in the layout. It only serves as the bitmap source for
        // sharing. It is never laid out, so its images are loaded at their original size.
        imgPager = new ImageView(act);

        btnNews = (Button) view.findViewById(R.id.btn_news);
        btnNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshContentView(NEWS);
            }
        });

        btnList = (Button) view.findViewById(R.id.btn_list);
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshContentView(LIST);
            }
        });

        btnActivity = (Button) view.findViewById(R.id.btn_activity);
        btnActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshContentView(ACTIVITY);
            }
        });

        btnShare = (Button) view.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share steps appear twice. They run inline when checkPermissions returns
                // true, and in onPermissionGranted on the listener path. A denial does nothing.
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (MainTabActivity.getMainTab().checkPermissions(permissions, new MainTabActivity.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The current page's image and texts are read at the moment sharing runs,
                        // not when the button was pressed.
                        ImageView imgPager_tmp = imgPager;
                        String strPager_tmp = strPager;
                        String strContentPager_tmp = strContentPager;
                        // A null URI means the image has no bitmap yet or the file could not be
                        // written, and nothing is shared.
                        Uri bmpUri = getLocalBitmapUri(imgPager_tmp);
                        if (bmpUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // The text is the page link, a newline, then the page content; for
                            // example, link A and content B give "A\nB".
                            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", strPager_tmp, strContentPager_tmp));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            shareIntent.setType("image/*");
                            // The grant flags let the app chosen in the chooser read the content
                            // URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, ""));
                        }
                    }

                    @Override
                    public void onPermissionDenied() {

                    }
                })) {
                    ImageView imgPager_tmp = imgPager;
                    String strPager_tmp = strPager;
                    String strContentPager_tmp = strContentPager;
                    Uri bmpUri = getLocalBitmapUri(imgPager_tmp);
                    if (bmpUri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", strPager_tmp, strContentPager_tmp));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, ""));
                    }
                }
            }
        });

        // The request is sent each time the view appears. Its result rebuilds the current tab
        // through parseJSON.
        requestGetMain();

        // A null access time is treated as the first visit. The toolbar buttons stay hidden until
        // the intro's close button saves a time, after which the intro is no longer shown here.
        String get_time = AccountManager.getAccessTime(act);
        if (get_time == null) {
            MainTabActivity.getMainTab().showToolbarAllBtns(false);
            showIntro();
        }

        MainTabActivity.getMainTab().hideToolbarTitle();

    }

    /**
     * Only a BitmapDrawable can be exported; any other drawable, or none, returns null. The bitmap
     * is written as JPEG at quality 90 to a temp file in the external storage root, named "JPEG_"
     * plus a yyyyMMdd_HHmmss stamp plus a suffix chosen by createTempFile. An IOException is
     * logged and also returns null.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {
                File file = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", Environment.getExternalStorageDirectory());
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

                // From Android N on, the file is exposed as a content URI under this app's
                // provider authority; older versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bmpUri = FileProvider.getUriForFile(MainFragment.this.act, "com.ixdebex.saboten.provider", file);
                } else {
                    bmpUri = Uri.fromFile(file);
                }
                Log.e("AppLog", "uri = " + bmpUri);

                act.grantUriPermission(act.getPackageName(), bmpUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("AppLog", "getLocalBitmapUri error = " + e.toString());
            }
        }
        return bmpUri;
    }

    /**
     * The dialog is built once. Later calls only show it again if it is hidden, so the close
     * listener is attached a single time.
     */
    private void showIntro() {

        if (introDialog == null) {
            introDialog = new Dialog(act, android.R.style.Theme_Light);
            introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            introDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            introDialog.setContentView(R.layout.layout_intro);

            Button close = (Button) introDialog.findViewById(R.id.btn_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    introDialog.dismiss();
                    MainTabActivity.getMainTab().showToolbarBackBtn(false);
                    MainTabActivity.getMainTab().showToolbarUserBtn(true);

                    Calendar cal = Calendar.getInstance();
                    // The check in viewDidAppear only tests the saved value for null, so the
                    // format of this date string does not matter there.
                    String accessTime = cal.getTime().toString();

                    AccountManager.saveAccessTime(act, accessTime);
                }
            });

            introDialog.show();
        } else {
            if (!introDialog.isShowing()) {
                introDialog.show();
            }
        }
    }

    /**
     * Builds three index-aligned lists (image, link, content) from the chosen tab's data and
     * highlights that tab's button. An unknown type leaves the lists empty and the buttons
     * unchanged. The pager, the page listener and the dot row are then rebuilt from these lists.
     */
    protected void refreshContentView(int type) {

        curTabIndex = type;

        final List<String> arr_image_tmp = new ArrayList<String>();
        final List<String> arr_url_tmp = new ArrayList<String>();
        final List<String> arr_content_tmp = new ArrayList<String>();

        switch (type) {
            case NEWS:
                btnNews.setBackgroundResource(R.mipmap.img_main_tab_active);
                btnList.setBackgroundResource(R.mipmap.img_main_tab);
                btnActivity.setBackgroundResource(R.mipmap.img_main_tab);
                {
                    for (int i = 0; i < arr_data_news.size(); i++) {
                        arr_image_tmp.add(String.format("%s", arr_data_news.get(i).getVariable("news_img").toString()));
                        arr_url_tmp.add(String.format("%s", arr_data_news.get(i).getVariable("news_url").toString()));
                        arr_content_tmp.add(String.format("%s", arr_data_news.get(i).getVariable("news_content").toString()));
                    }
                }
                break;
            case LIST:
                btnNews.setBackgroundResource(R.mipmap.img_main_tab);
                btnList.setBackgroundResource(R.mipmap.img_main_tab_active);
                btnActivity.setBackgroundResource(R.mipmap.img_main_tab);
                {
                    for (int i = 0; i < arr_data_lists.size(); i++) {
                        arr_image_tmp.add(String.format("%s", arr_data_lists.get(i).getVariable("winners_img").toString()));
                        arr_url_tmp.add(String.format("%s", arr_data_lists.get(i).getVariable("winners_url").toString()));
                        arr_content_tmp.add(String.format("%s", arr_data_lists.get(i).getVariable("winners_content").toString()));
                    }
                }
                break;
            case ACTIVITY:
                btnNews.setBackgroundResource(R.mipmap.img_main_tab);
                btnList.setBackgroundResource(R.mipmap.img_main_tab);
                btnActivity.setBackgroundResource(R.mipmap.img_main_tab_active);
                {
                    for (int i = 0; i < arr_data_activity.size(); i++) {
                        arr_image_tmp.add(String.format("%s", arr_data_activity.get(i).getVariable("activity_img").toString()));
                        arr_url_tmp.add(String.format("%s", arr_data_activity.get(i).getVariable("activity_url").toString()));
                        arr_content_tmp.add(String.format("%s", arr_data_activity.get(i).getVariable("activity_content").toString()));
                    }
                }
                break;
        }

        // With no entries, imgPager and the two share strings keep the values from the previous
        // tab or page.
        if (arr_image_tmp.size() > 0) {
            // SIZE_ORIGINAL loads the full-size image, since this view is only a bitmap source for
            // the shared file.
            Glide.with(act).load(String.format("%s", arr_image_tmp.get(0).toString())).override(Target.SIZE_ORIGINAL).into(imgPager);
            strPager = String.format("%s", arr_url_tmp.get(0).toString());
            strContentPager = String.format("%s", arr_content_tmp.get(0).toString());
        }

        // A new adapter is made on every refresh. The lists are final locals so the page listener
        // below can read the same lists the adapter shows.
        adapter = new MainContentAdapter(arr_image_tmp, arr_url_tmp, act);

        pager = (ViewPager) this.view.findViewById(R.id.pager_content);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        // The last call's listener holds the last call's lists, so it goes first.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Resets every dot and then highlights the selected one. Dots and pages share
                // indexes because the spacer views never enter arr_dots.
                for (int i = 0; i < arr_dots.size(); i++) {

                    arr_dots.get(i).setImageResource(R.mipmap.img_dot);
                }

                arr_dots.get(position).setImageResource(R.mipmap.img_dot_active);

                // Any exception here, such as an index outside the lists, is dropped and the share
                // fields keep their last values.
                try {
                    Glide.with(act).load(String.format("%s", arr_image_tmp.get(position).toString())).override(Target.SIZE_ORIGINAL).into(imgPager);
                    strPager = String.format("%s", arr_url_tmp.get(position).toString());
                    strContentPager = String.format("%s", arr_content_tmp.get(position).toString());
                } catch (Exception e) {
                }
            }
        });

        linearDots = (LinearLayout) this.view.findViewById(R.id.linear_dot);
        // removeAllViews also drops the spacers, so the row is rebuilt from nothing together with
        // arr_dots.
        linearDots.removeAllViews();
        arr_dots.clear();

        for (int i = 0; i < arr_image_tmp.size(); i++) {

            ImageView imgDot = new ImageView(act);

            if (i == 0) {

                imgDot.setImageResource(R.mipmap.img_dot_active);
            } else {

                imgDot.setImageResource(R.mipmap.img_dot);
            }

            LinearLayout.LayoutParams layout_prama = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearDots.addView(imgDot, layout_prama);
            arr_dots.add(imgDot);

            // 點與點之間加入間隔
            if (i != arr_image_tmp.size() - 1) {
                ImageView imgSpce = new ImageView(act);
                LinearLayout.LayoutParams layout_prama_space = new LinearLayout.LayoutParams(20, 20);
                linearDots.addView(imgSpce, layout_prama_space);
            }
        }
    }

    /**
     * Shows the shared progress dialog, registers a status listener on the handler named
     * "ghw.request", and sends a GET request for the main data. On success the body goes to
     * parseJSON. On a network failure the user gets a retry button that calls this method again,
     * which shows the progress dialog anew.
     */
    protected void requestGetMain() {

        if (dialog == null) {
            dialog = Constants.ProgressBar(act, getString(R.string.loading));
            dialog.show();
        } else {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject request = new RequestObject();
        request.setUrl("https://member.example/app/system_info/api/getMain.php");
        request.setMethod(RequestObject.METHOD.GET);

        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {

                // The body is parsed as JSON before the codes are checked, so an error response's
                // "reason" can be shown. A body that is not JSON throws and is only logged.
                if (status == RequestStatus.Finish) {

                    try {


                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }

                        JSONObject jobj_ret = new JSONObject(handler.getReceiveString());

                        // Both the HTTP status and the body's "code" must be 200; either mismatch
                        // shows the reason and stops before parsing.
                        if (handler.getResponseCode() != 200) {

                            Constants.ErrorAlertDialog(act, getString(R.string.notice), jobj_ret.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        if (jobj_ret.getInt("code") != 200) {

                            Constants.ErrorAlertDialog(act, getString(R.string.notice), jobj_ret.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        // The raw string is parsed a second time inside parseJSON rather than
                        // reusing jobj_ret.
                        parseJSON(handler.getReceiveString());


                    } catch (Exception e) {

                        Log.e("AppLog", "Get data error reason = " + e.toString());
                    }

                } else if (status == RequestCallback.RequestStatus.NoNetworkConnection || status == RequestCallback.RequestStatus.Fail) {

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestGetMain();
                                }
                            }).show();
                }
            }
        });

        // The listener is added before the request is sent, so it is in place for the first
        // status.
        handler.request(request);
    }

    /**
     * Clears the three lists, then fills them from the "news", "winners" and "activity" arrays
     * under "data". getString throws for a missing key, which aborts the rest. Lists already
     * cleared keep only the entries added before the failure, and refreshContentView is not
     * called.
     */
    protected void parseJSON(String json) {

        try {

            Log.e("AppLog", "json = " + json);

            arr_data_news.clear();
            arr_data_lists.clear();
            arr_data_activity.clear();

            JSONObject jobj_ret = new JSONObject(json);

            JSONObject JData = jobj_ret.getJSONObject("data");

            JSONArray JNews = JData.getJSONArray("news");

            List<String> newsKeys = Arrays.asList("news_img", "news_des", "news_url", "news_content");

            for(int i = 0; i < JNews.length(); i++){

                JSONObject jobj_tmp = JNews.getJSONObject(i);

                DataObject obj = new DataObject();

                // Each listed key is copied as a string; org.json getString turns numbers and
                // booleans into their text form.
                for (String key : newsKeys) {
                    obj.setVariable(key, jobj_tmp.getString(key));
                }

                arr_data_news.add(obj);
            }

            JSONArray JLists = JData.getJSONArray("winners");

            List<String> winnersKeys = Arrays.asList("winners_img", "winners_img", "winners_url", "winners_content");

            for(int i = 0; i < JLists.length(); i++){

                JSONObject jobj_tmp = JLists.getJSONObject(i);

                DataObject obj = new DataObject();

                for (String key : winnersKeys) {
                    obj.setVariable(key, jobj_tmp.getString(key));
                }

                arr_data_lists.add(obj);
            }

            JSONArray JActivity = JData.getJSONArray("activity");

            List<String> activityKeys = Arrays.asList("activity_img", "activity_des", "activity_url", "activity_content");

            for(int i = 0; i < JActivity.length(); i++){

                JSONObject jobj_tmp = JActivity.getJSONObject(i);

                DataObject obj = new DataObject();

                for (String key : activityKeys) {
                    obj.setVariable(key, jobj_tmp.getString(key));
                }

                arr_data_activity.add(obj);
            }

            // On the first load curTabIndex is still 0, so news is shown. Later loads rebuild
            // whichever tab was last chosen; for example, 2 rebuilds the winners view.
            if(curTabIndex == 0){
                refreshContentView(NEWS);
            }else{
                refreshContentView(curTabIndex);
            }

            // The counts are logged after the refresh, so they match what the tabs were built
            // from.
            Log.e(TAG, "arr_data_news count = " + arr_data_news.size());
            Log.e(TAG, "arr_data_lists count = " + arr_data_lists.size());
            Log.e(TAG, "arr_data_activity count = " + arr_data_activity.size());

        } catch (Exception e) {

            Log.e(TAG, "parse json data error reason = " + e.toString());
        }
    }
}
