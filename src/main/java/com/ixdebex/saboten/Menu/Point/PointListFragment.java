/*
 * Shows the point-exchange products as a two-column GHWListView, loaded page by page from a POST
 * endpoint. viewDidAppear resets state, wires the list's data source and a loading footer, and
 * calls requestGetPointProduct(true). Each successful reply goes through parseJSON, which appends
 * products to arr_data, updates current_page and total_page, and then reloads the list. Each list
 * row shows two consecutive entries of arr_data. Stopping a scroll at the bottom requests the next
 * page while current_page differs from total_page, pull-to-refresh clears arr_data and reloads
 * from the start, and tapping a product pushes a PointDetailFragment for it.
 */
package com.ixdebex.saboten.Menu.Point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
 * Lists the exchangeable products, two per row.
 *
 * @see GHWFragment
 */
public class PointListFragment extends GHWFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ALEXDEBUG";

    private Activity act = null;
    private GHWListView list_point = null;
    private DataObject data = null;
    /**
     * Flat list of all loaded products in server order; row r of the list shows entries 2r and
     * 2r+1. It is cleared on view appear and on refresh, and parseJSON appends to it.
     */
    private List<DataObject> arr_data = new ArrayList<>();
    /**
     * Loading indicator added under the last row; it is shown while a next page loads and hidden
     * as soon as any reply or failure comes back.
     */
    private View footerView = null;
    /**
     * Progress dialog, created only for first loads and refreshes; the request callback cancels it
     * if it is still showing.
     */
    private AlertDialog dialog;
    SwipeRefreshLayout mSwipeLayout = null;

    /**
     * Page numbers as last reported by the server in parseJSON. Both start at 0, and while they
     * are equal scrolling requests no further page.
     */
    private int current_page;
    private int total_page;
    /**
     * Set by onScroll when the last item position is visible; onScrollStateChanged reads it and
     * clears it when it starts a next-page load.
     */
    private boolean isLastRow = false;

    /**
     * Holder of the cell currently being bound in getItemView, kept as a field and overwritten on
     * every call.
     */
    private ListViewHolder holder;

    @Override
    protected void viewDidAppear(ViewGroup viewGroup) {
        super.viewDidAppear(viewGroup);

        fragmentBar.setVisibility(View.GONE);

        act = getActivity();
        list_point = viewGroup.findViewById(R.id.list_point);
        arr_data.clear();  // 將儲存列表內部資料的arr_data清空
        setListView();

        // The footer is added only once, so a repeated viewDidAppear on the same fragment does not
        // stack extra footers on the list.
        if (footerView == null) {
            footerView = act.getLayoutInflater().inflate(R.layout.cell_update_footer, null);
            list_point.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
        }

        mSwipeLayout = viewGroup.findViewById(R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setEnabled(true);

        // Both counters start at 0, so the scroll handler asks for no next page until the first
        // reply sets real values.
        current_page = 0;
        total_page = 0;

        requestGetPointProduct(true);

        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.point_exchange_title));
    }

    /**
     * 設定GHWListView的顯示內容，需要符合cell_point.xml設定的格式
     */
    private void setListView() {
        list_point.delegate = new GHWListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View view, GHWIndexPath ip) {

            }
        };

        list_point.dataSource = new GHWListView.DataSource() {

            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int section) {
                // Two products per row, rounding up: 5 products give 2 + 1 = 3 rows, and the last
                // row has only a left item.
                int tmp = arr_data.size() / 2;
                return (arr_data.size() % 2 != 0) ? tmp + 1 : tmp;
            }

            // 設定兩邊格子的資料
            @Override
            public View getItemView(GHWListView listView, View cell, GHWIndexPath ip) {
                // A new cell has its child views looked up once and cached in a ListViewHolder set
                // as its tag; a recycled cell reuses that tag.
                if (cell == null) {
                    cell = act.getLayoutInflater().inflate(R.layout.cell_point, null);
                    holder = new ListViewHolder();
                    holder.linearLeft = cell.findViewById(R.id.linear_left);
                    holder.imgLeft = cell.findViewById(R.id.img_left);
                    holder.textTitleLeft = cell.findViewById(R.id.text_title_left);
                    holder.textDescLeft = cell.findViewById(R.id.text_desc_left);
                    holder.textPointLeft = cell.findViewById(R.id.text_point_left);
                    holder.imgExpressLeft = cell.findViewById(R.id.img_express_left);
                    holder.imgRestaurantLeft = cell.findViewById(R.id.img_restaurant_left);

                    holder.linearRight = cell.findViewById(R.id.linear_right);
                    holder.imgRight = cell.findViewById(R.id.img_right);
                    holder.textTitleRight = cell.findViewById(R.id.text_title_right);
                    holder.textDescRight = cell.findViewById(R.id.text_desc_right);
                    holder.textPointRight = cell.findViewById(R.id.text_point_right);
                    holder.imgExpressRight = cell.findViewById(R.id.img_express_right);
                    holder.imgRestaurantRight = cell.findViewById(R.id.img_restaurant_right);

                    cell.setTag(holder);
                } else {
                    holder = (ListViewHolder) cell.getTag();
                }

                // Fills the left half (i = 0), then the right half (i = 1), from consecutive
                // entries. For 5 products, row 2 puts index 4 on the left; index 5 is past the
                // end, so the right half is made invisible and the cell is returned.
                for (int i = 0; i < 2; i++) {
                    int index = ip.row * 2;
                    index = index + i;

                    if (index >= arr_data.size()) {
                        if (i != 0) {
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        return cell;
                    }

                    final DataObject data = arr_data.get(index);  /// 取得資料

                    if (arr_data.size() < index + 1) {
                        if (i == 0) {
                            holder.linearLeft.setVisibility(View.INVISIBLE);
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        } else if (i == 1) {
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        return cell;
                    }

                    LinearLayout linearLayout = null;
                    ImageView img = null;
                    TextView text_title = null, text_desc = null, text_point = null;
                    ImageView img_express = null, img_restaurant = null;

                    if (i == 0) {
                        linearLayout = holder.linearLeft;
                        img = holder.imgLeft;
                        text_title = holder.textTitleLeft;
                        text_desc = holder.textDescLeft;
                        text_point = holder.textPointLeft;
                        img_express = holder.imgExpressLeft;
                        img_restaurant = holder.imgRestaurantLeft;

                        // Made visible again because a recycled cell may have had this half hidden
                        // when it showed a shorter last row.
                        linearLayout.setVisibility(View.VISIBLE);
                    } else if (i == 1) {
                        linearLayout = holder.linearRight;
                        img = holder.imgRight;
                        text_title = holder.textTitleRight;
                        text_desc = holder.textDescRight;
                        text_point = holder.textPointRight;
                        img_express = holder.imgExpressRight;
                        img_restaurant = holder.imgRestaurantRight;

                        linearLayout.setVisibility(View.VISIBLE);
                    }

                    // The tag holds the flat index, used only by the log line in the click
                    // handler; the listener opens the data object captured for this half.
                    linearLayout.setTag(index);
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e(TAG, "index :" + (int) view.getTag());

                            // 進入點數詳細說明頁面
                            PointDetailFragment childFragment = (PointDetailFragment) new PointDetailFragment().setLayoutResourceId(R.layout.layout_point_detail);
                            childFragment.setData(data);
                            getFragmentActivity().pushFragment(childFragment, true);

                        }
                    });

                    text_title.setText(String.format("%s", data.getVariable("name").toString()));
                    text_desc.setText(String.format("%s", data.getVariable("price").toString()));
                    // An empty price hides the description line rather than leaving a blank gap.
                    if (data.getVariable("price").toString().equals("")) {
                        text_desc.setVisibility(View.GONE);
                    } else {
                        text_desc.setVisibility(View.VISIBLE);
                    }
                    text_point.setText(String.format("%s 點", data.getVariable("point").toString()));
                    Glide.with(act).load(String.format("%s", data.getVariable("img_small").toString())).into(img);

                    // Both badges are reset first because recycled cells keep their last state. An
                    // express_denied_new value of "1" shows the restaurant badge, "2" shows the
                    // express badge, and any other value shows neither.
                    img_express.setVisibility(View.INVISIBLE);
                    img_restaurant.setVisibility(View.INVISIBLE);

                    if (data.getVariable("express_denied_new").toString().equals("1")) {
                        img_restaurant.setVisibility(View.VISIBLE);
                    }
                    if (data.getVariable("express_denied_new").toString().equals("2")) {
                        img_express.setVisibility(View.VISIBLE);
                    }

                }

                return cell;
            }

            @Override
            public View getSectionView(GHWListView listView, View convertView, int section) {
                return null;
            }
        };

        list_point.setOnScrollListener(this);
    }

    /**
     * 取得可以兌換的商品列表
     * @param firstTime 是否為第一次載入或重新整理，若是則顯示等待取得資料的Dialog，且不帶current_page參數
     */
    protected void requestGetPointProduct(final boolean firstTime) {
        // Only first loads and refreshes show the blocking dialog; next-page loads use the footer
        // instead.
        if (firstTime) {
            dialog = Constants.ProgressBar(act, getString(R.string.loading));
            dialog.show();
        }

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject obj = new RequestObject();
        obj.setUrl("https://api.pointshop.example/app/system_info/api/getPointProduct.php");
        obj.setMethod(RequestObject.METHOD.POST);

        // The page advances only while more pages remain. On the first load or a refresh the page
        // number is not sent at all. current_page itself changes only when a reply arrives
        // (parseJSON), so a failed load asks for the same page again.
        int next_page = current_page;
        if (current_page != total_page) {
            next_page = current_page + 1;
        }
        obj.addParameter("user_token", AccountManager.getToken(act));
        obj.addParameter("data_num", "10");  // 分頁大小，每頁10筆資料
        if (!firstTime) {
            obj.addParameter("current_page", Integer.toString(next_page));  // 設定目前要請求第幾頁的資訊
        }

        // Finish covers any completed reply. The dialog, refresh spinner and footer are cleared
        // first. The reply is then treated as an error unless both the HTTP status and the JSON
        // code are 200, and any exception along the way is only logged.
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        mSwipeLayout.setRefreshing(false);
                        footerView.setVisibility(View.GONE);

                        // The body is parsed before the HTTP status is checked, so the error alert
                        // can show the server's reason field; a non-JSON body throws and is only
                        // logged.
                        JSONObject res = new JSONObject(requestHandler.getReceiveString());
                        if (requestHandler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), res.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        if (res.getInt("code") != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), res.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }
                        parseJSON(requestHandler.getReceiveString());
                    } catch (Exception e) {
                        Log.e("Alex", "Get data error reason = " + e.toString());
                    }
                } else if (requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {
                    // Network failures clear the same indicators and offer a retry that repeats
                    // the call with the same firstTime. A failed first load therefore shows the
                    // dialog again, and a failed next-page load asks for the same page.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestGetPointProduct(firstTime);
                        }
                    }).show();
                }
            }
        });
        handler.request(obj);
    }

    /**
     * 解析JSON，透過DataObject儲存於arr_data陣列中。
     * @param json getPointProduct取得的JSON String
     */
    protected void parseJSON(String json) {
        try {
            JSONObject responseObject = new JSONObject(json);
            JSONObject dataObject = responseObject.getJSONObject("data");
            // The page counters come from the reply, not from the request, so a first load, which
            // sends no page number, takes them from whatever page the server returned.
            current_page = dataObject.getInt("current_page");
            total_page = dataObject.getInt("total_page");

            JSONArray productsArray = dataObject.getJSONArray("products");
            // Every product must carry all eight keys. A missing key throws and ends the loop, so
            // products already appended stay in arr_data, but reloadData is skipped for this
            // reply.
            List<String> col_elements = Arrays.asList("product_id", "img_small", "img_large", "name", "point", "price", "user_tip", "express_denied_new");

            for (int i = 0; i < productsArray.length(); i++) {
                JSONObject product = productsArray.getJSONObject(i);
                DataObject data = new DataObject();

                for (String element : col_elements) {
                    data.setVariable(element, product.getString(element));
                }
                // Products are only appended; callers that want a fresh list clear arr_data first,
                // as viewDidAppear and onRefresh do.
                arr_data.add(data);
            }
            list_point.reloadData();
            Log.e(TAG, "arr_data count = " + arr_data.size());
        } catch (Exception e) {
            Log.e(TAG, "parse json data error reason = " + e.toString());
        }
    }

    /**
     * GHWListView的Scroll監聽器。
     * 當滾軸滑到底端時，會向server請求額外資料，將server回傳的新資料append到原先儲存的arr_data的後面
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount also counts the footer view, so the flag is set once the footer's
        // position comes into view.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
            isLastRow = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is requested only once scrolling stops at the bottom.
        if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
            // No request is made once the last page is loaded. isLastRow stays set here, so the
            // next idle event checks again.
            if (total_page == current_page) {
                return;
            }
            footerView.setVisibility(View.VISIBLE);
            requestGetPointProduct(false);
            // Clearing the flag means a further page needs another scroll to the bottom.
            isLastRow = false;
        }
    }

    /**
     *  Google圈圈的重新整理函式
     */
    @Override
    public void onRefresh() {
        // Clearing and reloading empties the visible list first. current_page is not reset here,
        // but the first-time request sends no page number, and its reply overwrites both counters.
        arr_data.clear();
        list_point.reloadData();
        requestGetPointProduct(true);
    }

    /**
     * 透過Holder儲存顯示在List中的Item內容
     */
    static class ListViewHolder {
        LinearLayout linearLeft, linearRight;
        ImageView imgLeft, imgRight;
        TextView textTitleLeft, textDescLeft, textPointLeft;
        TextView textTitleRight, textDescRight, textPointRight;
        ImageView imgExpressLeft, imgExpressRight;
        ImageView imgRestaurantLeft, imgRestaurantRight;
    }

}
