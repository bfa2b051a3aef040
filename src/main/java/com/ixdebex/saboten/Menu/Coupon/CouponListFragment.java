/*
 * Shows the user's coupons in two tabs, unused and used, loading them from a coupon server in
 * pages of ten, and lets the user redeem a code typed into a dialog. viewDidAppear wires up the
 * buttons and the list, then loads the current tab. doUnuse and doUsed switch the shared type
 * field, clear arr_data and call requestGetCoupon, whose reply goes through parseJSON into
 * arr_data, which the list's data source reads. Reaching the last row while pages remain fetches
 * the next page, and pull-to-refresh clears the list and reloads it. Redeeming a code runs
 * doActivityUse, requestPostGetCoupon and doActivityDone in turn, and a separate request decides
 * whether the redeem button is shown at all.
 */
package com.ixdebex.saboten.Menu.Coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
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
import com.solritia.android.framework.ui.GHWIndexPath;
import com.solritia.android.framework.ui.GHWListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own scroll listener, which drives paging, and its own refresh listener,
 * which drives pull-to-refresh.
 */
public class CouponListFragment extends GHWFragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ALEXDEBUG";

    /**
     * These are the two values of type, which is also sent as the type request parameter. type is
     * only ever assigned one of these two constants, so the == comparisons below match them by
     * reference.
     */
    private static final String USED = "2";

    private static final String UNUSE = "1";

    private Activity act = null;
    private GHWListView list_coupon = null;
    private DataObject data = null;
    /**
     * Holds the rows of the current tab, accumulated across pages. It is cleared on each
     * appearance, on each tab switch and on each refresh.
     */
    private List<DataObject> arr_data = new ArrayList<DataObject>();
    private Button btnUnuse = null;
    private Button btnUsed = null;
    private String type = UNUSE;
    private Button btnActivity = null;
    /**
     * Both dialogs are kept in fields so their button listeners and the request callbacks can
     * dismiss them.
     */
    private Dialog useDialog = null;
    private Dialog doneDialog = null;
    private TextView textEmpty = null;
    private FrameLayout frameEmpty = null;
    /**
     * A loading footer, shown only while a further page is being fetched.
     */
    private View footerView = null;
    SwipeRefreshLayout mSwipeLayout = null;
    /**
     * Set by onScroll when the list bottom is visible, and consumed by onScrollStateChanged.
     */
    private boolean isLastRow = false;

    /**
     * Caches one cell's child views in the cell's tag, so a recycled cell skips the findViewById
     * lookups.
     */
    static class ListViewHolder {
        LinearLayout linearCoupon;
        ImageView imgLogo;
        TextView textTitle;
        TextView textPeriodDesc;
        TextView textPeriod;
        ImageView btnExchange;
        ImageView imgMask;
        TextView textUsed;
    }

    /**
     * Reassigned by getItemView for whichever cell it is currently binding.
     */
    private ListViewHolder holder;

    /**
     * current_page and total_page are the page numbers from the server's last list reply. When
     * they are equal there is no further page to fetch.
     */
    private int current_page;

    private int total_page;

    /**
     * Holds the progress dialog of the most recent request that showed one. Callbacks cancel
     * whatever dialog it holds when their reply arrives.
     */
    private AlertDialog dialog;

    /**
     * Runs each time the view appears. It resets the rows and the paging but keeps type, so the
     * tab last chosen is the one that reloads.
     */
    @Override
    protected void viewDidAppear(final ViewGroup rootView) {
        super.viewDidAppear(rootView);
        fragmentBar.setVisibility(View.GONE);
        act = this.getActivity();
        textEmpty = (TextView) rootView.findViewById(R.id.text_empty);
        frameEmpty = (FrameLayout) rootView.findViewById(R.id.frame_empty);
        btnUnuse = (Button) rootView.findViewById(R.id.btn_unuse);
        btnUnuse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUnuse();
            }
        });
        btnUsed = (Button) rootView.findViewById(R.id.btn_used);
        btnUsed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUsed();
            }
        });
        btnActivity = (Button) rootView.findViewById(R.id.btn_activity);
        btnActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doActivityUse();
            }
        });
        list_coupon = (GHWListView) rootView.findViewById(R.id.list_coupon);
        arr_data.clear();
        setListView();
        // The footer is inflated and added only while footerView is null, so later appearances
        // skip this block.
        if (footerView == null) {
            footerView = act.getLayoutInflater().inflate(R.layout.cell_update_footer, null);
            list_coupon.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
        }
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setEnabled(true);
        // Both counters start at zero. The first load is a refresh, which sends no page number.
        current_page = 0;
        total_page = 0;
        // Highlights the saved tab, and doUnuse or doUsed also fires the first list request.
        if (type == UNUSE) {
            doUnuse();
        } else {
            doUsed();
        }
        // The redeem button stays hidden unless this check succeeds.
        requestGetCouponActivity();
        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.coupon_title));
    }

    // MARK: - 取得未使用的優惠券
    private void doUnuse() {
        btnUnuse.setBackgroundResource(R.mipmap.img_tab_active);
        btnUsed.setBackgroundResource(R.mipmap.img_tab);
        type = UNUSE;
        // The old tab's rows are cleared and the list redrawn at once, so they vanish before the
        // new reply arrives.
        arr_data.clear();
        list_coupon.reloadData();
        requestGetCoupon(true);
    }

    // MARK: - 取得已使用的優惠券
    private void doUsed() {
        btnUnuse.setBackgroundResource(R.mipmap.img_tab);
        btnUsed.setBackgroundResource(R.mipmap.img_tab_active);
        type = USED;
        arr_data.clear();
        list_coupon.reloadData();
        requestGetCoupon(true);
    }

    // MARK: - 輸入優惠券代碼
    private void doActivityUse() {
        // A fresh dialog is built on each call and replaces the one in useDialog.
        useDialog = new Dialog(act);
        useDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        useDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        useDialog.setContentView(R.layout.dialog_use);
        TextView textTitle = (TextView) useDialog.findViewById(R.id.text_title);
        textTitle.setText(getString(R.string.coupon_enter_coupon2));
        final EditText editPass = (EditText) useDialog.findViewById(R.id.edit_password);
        editPass.setHint(getString(R.string.coupon_code));
        Button btnCancel = (Button) useDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                useDialog.dismiss();
            }
        });
        Button btnOk = (Button) useDialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty code shows an alert and leaves the dialog open. A non-empty code is
                // sent and the dialog closes without waiting for the reply.
                if (editPass.getText().toString().equals("")) {
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.coupon_enter_coupon),
                            getString(R.string.yes), null, null, null).show();
                } else {
                    requestPostGetCoupon(editPass.getText().toString());
                    useDialog.dismiss();
                }
            }
        });
        useDialog.show();
    }

    // MARK: - 輸入結果
    private void doActivityDone(final Boolean success, String reason) {
        doneDialog = new Dialog(act);
        doneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        doneDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        doneDialog.setContentView(R.layout.dialog_done);
        TextView textTitle = (TextView) doneDialog.findViewById(R.id.text_title);
        TextView textResult = (TextView) doneDialog.findViewById(R.id.text_result);
        Button btnBack = (Button) doneDialog.findViewById(R.id.btn_back);
        if (success) {
            btnBack.setBackgroundResource(R.mipmap.btn_coupon_back);
            textTitle.setText(getString(R.string.coupon_exchange_success));
            textResult.setText(String.format(getString(R.string.coupon_got)));
        } else {
            textTitle.setText(getString(R.string.coupon_exchange_fail));
            textResult.setText(reason);
            btnBack.setBackgroundResource(R.mipmap.btn_coupon_reenter);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Success returns to the unused tab and reloads it, so the new coupon appears.
                // Failure reopens the code entry dialog to try again.
                if (success) {
                    doneDialog.dismiss();
                    doUnuse();
                } else {
                    doneDialog.dismiss();
                    doActivityUse();
                }
            }
        });
        doneDialog.show();
    }

    // MARK: - 發送輸入的代碼
    protected void requestPostGetCoupon(final String code) {
        dialog = Constants.ProgressBar(act, getString(R.string.processing));
        dialog.show();
        // A listener is added to the shared request handler on each call.
        RequestHandler handler = (RequestHandler) Commander.instance()
                .handlerWithName("ghw.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl("https://member.coupons.example/app/system_info/api/doGetCoupon.php");
        requestObject.setMethod(RequestObject.METHOD.POST);
        // 基本參數
        requestObject.addParameter("user_token", AccountManager.getToken(act));
        requestObject.addParameter("code", code);
        handler.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        JSONObject result = new JSONObject(handler.getReceiveString());
                        // A non-200 HTTP status shows the server's reason in an alert. With HTTP
                        // 200, the body's own code decides success or failure.
                        if (handler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), result.getString("reason"),
                                    getString(R.string.yes), null, null, null).show();
                        } else {
                            useDialog.dismiss();
                            doActivityDone(result.getInt("code") == 200, result.getString("reason"));
                        }
                    } catch (Exception error) {
                        Log.e("Alex", "Get data error reason = " + error.toString());
                    }
                } else if ((status == RequestStatus.NoNetworkConnection) || (status == RequestStatus.Fail)) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    // Retry calls this method again with the same code, which shows a new progress
                    // dialog.
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network),
                            getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPostGetCoupon(code);
                                }
                            }).show();
                }
            }
        });
        handler.request(requestObject);
    }

    // MARK: - Methods
    private void setListView() {
        // Row taps are handled by each cell's own click listener, so this delegate does nothing.
        list_coupon.delegate = new GHWListView.Delegate() {

            public void didSelectRowAtIndexPath(View cell, GHWIndexPath indexPath) {

            }
        };

        list_coupon.dataSource = new GHWListView.DataSource() {

            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int section) {
                // The row count follows arr_data. The loading footer is added separately and is
                // not a row.
                return arr_data.size();
            }

            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter) {
                return 0;
            }

            @Override
            public View getSectionView(GHWListView listView, View cell, int section) {
                return null;
            }

            @Override
            public View getItemView(GHWListView listView, View cell, GHWIndexPath indexPath) {
                // A new cell gets its views looked up once and stored in its tag. A recycled cell
                // reads them back from the tag.
                if (cell == null) {
                    cell = act.getLayoutInflater().inflate(R.layout.cell_coupon, null);
                    holder = new ListViewHolder();
                    holder.linearCoupon = (LinearLayout) cell.findViewById(R.id.linear_coupon);
                    holder.imgLogo = (ImageView) cell.findViewById(R.id.img_logo);
                    holder.textTitle = (TextView) cell.findViewById(R.id.text_title);
                    holder.textPeriodDesc = (TextView) cell.findViewById(R.id.text_period_desc);
                    holder.textPeriod = (TextView) cell.findViewById(R.id.text_period);
                    holder.btnExchange = (ImageView) cell.findViewById(R.id.btn_exchange);
                    holder.imgMask = (ImageView) cell.findViewById(R.id.img_mask);
                    holder.textUsed = (TextView) cell.findViewById(R.id.text_used);
                    cell.setTag(holder);
                } else {
                    holder = (ListViewHolder) cell.getTag();
                }
                // Captured as final so the click listener opens the detail screen with this row's
                // data object.
                final DataObject d = arr_data.get(indexPath.row);
                holder.linearCoupon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CouponDetailFragment fragment = (CouponDetailFragment) new CouponDetailFragment()
                                .setLayoutResourceId(R.layout.layout_coupon_detail);
                        fragment.setData(d);
                        getFragmentActivity().pushFragment(fragment, true);
                    }
                });
                // Every variable is read with toString because parseJSON stores each coupon field
                // as a string.
                holder.textTitle.setText(String.format("%s", d.getVariable("name").toString()));
                holder.textPeriod
                        .setText(String.format("%s ~ %s", d.getVariable("coupon_date_start").toString(),
                                d.getVariable("coupon_date_end").toString()));
                Glide.with(act).load(String.format("%s", d.getVariable("img_small").toString()))
                        .into(holder.imgLogo);
                // Both branches set every visibility and colour, because a recycled cell may last
                // have been drawn for the other tab.
                if (type == USED) {
                    holder.btnExchange.setVisibility(View.INVISIBLE);
                    holder.textTitle.setTextColor(getResources().getColor(R.color.MainLock));
                    holder.textPeriodDesc.setTextColor(getResources().getColor(R.color.MainLock));
                    holder.textPeriod.setTextColor(getResources().getColor(R.color.MainLock));
                    holder.textUsed.setVisibility(View.VISIBLE);
                    holder.imgMask.setVisibility(View.VISIBLE);
                    // status must be a numeric string. For example, "1" shows the first label, and
                    // "2" or any other number shows the second.
                    holder.textUsed.setText(Integer.parseInt(d.getVariable("status").toString()) == 1 ? "已使用" : "已過期");
                } else {
                    holder.btnExchange.setVisibility(View.VISIBLE);
                    holder.textTitle.setTextColor(getResources().getColor(R.color.MainBlack));
                    holder.textPeriodDesc.setTextColor(getResources().getColor(R.color.MainBlackWithOpacity));
                    holder.textPeriod.setTextColor(getResources().getColor(R.color.MainRed));
                    holder.textUsed.setVisibility(View.INVISIBLE);
                    holder.imgMask.setVisibility(View.INVISIBLE);
                }
                return cell;
            }
        };

        list_coupon.setOnScrollListener(this);
    }

    // MARK: - 取得票券列表
    protected void requestGetCoupon(final boolean isRefresh) {
        if (isRefresh) {
            dialog = Constants.ProgressBar(act, getString(R.string.loading));
            dialog.show();
        }
        RequestHandler handler = (RequestHandler) Commander.instance()
                .handlerWithName("ghw.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl("https://member.coupons.example/app/system_info/api/getCoupon.php");
        requestObject.setMethod(RequestObject.METHOD.POST);
        // 基本參數
        // current_page itself changes only when a reply arrives (parseJSON), so a failed load asks
        // for the same page again.
        int next_page = current_page;
        // For example, with current_page 2 and total_page 5 the request asks for page 3. When the
        // two are equal, the same page number is sent again.
        if (current_page != total_page) {
            next_page++;
        }
        requestObject.addParameter("user_token", AccountManager.getToken(act));
        // The page size is ten rows.
        requestObject.addParameter("data_num", "10");
        if (!isRefresh)
            requestObject.addParameter("current_page", Integer.toString(next_page));
        requestObject.addParameter("type", type);
        // The tab is captured at request time so the reply can be checked against the tab showing
        // when it arrives.
        final String request_type = type;
        handler.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                // A reply for the tab the user has left is dropped, so its rows never join the
                // other tab's list.
                if (request_type != type) {
                    return;
                }
                if (status == RequestStatus.Finish) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // The swipe spinner and the footer are stopped for any finished reply,
                        // whether it succeeded or not.
                        mSwipeLayout.setRefreshing(false);
                        footerView.setVisibility(View.GONE);
                        JSONObject result = new JSONObject(handler.getReceiveString());
                        if (handler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), result.getString("reason"),
                                    getString(R.string.yes), null, null, null).show();
                        } else {
                            // A body code other than 200 swaps the list for the empty panel, with
                            // a message chosen by tab, and leaves arr_data as it was.
                            if (result.getInt("code") != 200) {
                                textEmpty.setVisibility(View.VISIBLE);
                                textEmpty
                                        .setText(type == UNUSE ? "您目前沒有未使用的票券喔\n\n請到「我的點數」瀏覽可兌換品項"
                                                : "您目前沒有已使用的票券喔\n\n           ");
                                frameEmpty.setVisibility(View.VISIBLE);
                                mSwipeLayout.setVisibility(View.GONE);
                            } else {
                                // Re-parses the raw reply and appends its coupons to arr_data.
                                parseJSON(handler.getReceiveString());
                            }
                        }
                    } catch (Exception error) {
                        Log.e("Alex", "Get data error reason = " + error.toString());
                    }
                } else if ((status == RequestStatus.NoNetworkConnection) || (status == RequestStatus.Fail)) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network),
                            getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry repeats with the same isRefresh. The page number is
                                    // recomputed from current_page, which a failure leaves
                                    // unchanged.
                                    requestGetCoupon(isRefresh);
                                }
                            }).show();
                }
            }
        });
        handler.request(requestObject);
    }

    // MARK: - Parse the JSON data
    protected void parseJSON(String receiveJSON) {
        try {
            JSONObject obj = new JSONObject(receiveJSON);
            JSONObject data = obj.getJSONObject("data");
            // The page counters are stored before the rows are read, so onScrollStateChanged and
            // the next requestGetCoupon use the server's numbers.
            current_page = data.getInt("current_page");
            total_page = data.getInt("total_page");
            JSONArray objectData = data.getJSONArray("coupons");
            List<String> arr = Arrays.asList("coupon_id", "coupon_date_start", "coupon_date_end", "img_small",
                    "img_large", "name", "point", "user_tip", "status");
            for (int i = 0; i < objectData.length(); i++) {
                JSONObject object = objectData.getJSONObject(i);
                DataObject d = new DataObject();
                for (String string : arr) {
                    d.setVariable(string, object.getString(string));
                }
                // Rows are appended, not replaced. Callers clear arr_data before a first-page
                // load.
                arr_data.add(d);
            }
            list_coupon.reloadData();
            Log.e(TAG, "arr_data count = " + arr_data.size());
            // The empty state depends on the total across all loaded pages, not just this page.
            textEmpty.setVisibility(arr_data.size() > 0 ? View.GONE : View.VISIBLE);
            frameEmpty.setVisibility(arr_data.size() > 0 ? View.GONE : View.VISIBLE);
            mSwipeLayout.setVisibility(arr_data.size() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception error) {
            Log.e(TAG, "parse json data error reason = " + error.toString());
        }
    }

    // MARK: - 取得活動代碼
    protected void requestGetCouponActivity() {
        // The button is hidden before asking. It is shown only when both the HTTP status and the
        // body code are 200. A network failure leaves it hidden, with no retry.
        btnActivity.setVisibility(View.GONE);
        RequestHandler handler = (RequestHandler) Commander.instance()
                .handlerWithName("ghw.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl("https://member.coupons.example/app/system_info/api/getCouponActivity.php");
        requestObject.setMethod(RequestObject.METHOD.POST);
        // This request carries no parameters, not even the user token.
        handler.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    try {
                        JSONObject result = new JSONObject(handler.getReceiveString());
                        if (handler.getResponseCode() == 200 && result.getInt("code") == 200) {
                            btnActivity.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception error) {
                        Log.e("Alex", "Get data error reason = " + error.toString());
                    }
                }
            }
        });
        handler.request(requestObject);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with first 5, visible 5 and total 10 the bottom is visible and the flag is
        // set. totalItemCount includes the footer.
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0) {
            isLastRow = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Waiting for the idle state sends one request per scroll instead of one per scroll event.
        // On the last page it returns and leaves the flag set.
        if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
            if (total_page == current_page) {
                return;
            }
            footerView.setVisibility(View.VISIBLE);
            requestGetCoupon(false);
            // Once a request is sent the flag is cleared, so only a later arrival at the bottom
            // can trigger the next page.
            isLastRow = false;
        }
    }

    /**
     * Runs requestGetCoupon as a refresh, with a progress dialog and no page number. current_page
     * is not reset here; parseJSON overwrites it from the reply.
     */
    @Override
    public void onRefresh() {
        // The rows are dropped before the response arrives, and the list is told at once.
        arr_data.clear();
        list_coupon.reloadData();
        requestGetCoupon(true);
    }

}
