/*
 * Lists news messages for two tabs, notices (NOTICE, "1") and reminders (REMIND, "2"), fetched ten
 * per page from the server. Switching tabs, pull-to-refresh and a successful delete each empty
 * arr_data and fetch again without a page number. Stopping a scroll at the bottom fetches the next
 * page, which parseJSON appends while storing the current and total page counts from the reply.
 * The list's data source reads arr_data directly, so every change to it is followed by reloadData.
 * Tapping a row pushes a NewsDetailFragment for that message, and the delete button opens a
 * confirm dialog that posts the removal.
 */
package com.ixdebex.saboten.Menu.News;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class NewsFragment extends GHWFragment implements AbsListView.OnScrollListener , SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "DEVDEBUG"; // for log
    private Activity act = null;
    private AlertDialog dialog;
    private AlertDialog dialog_delete;
    private GHWListView list_news = null;
    private ListViewHolder holder;
    /**
     * Rows shown by the list, in reply order. Emptied before each fresh fetch and appended to by
     * parseJSON.
     */
    private List<DataObject> arr_data = new ArrayList<DataObject>();
    private Button btnNotice = null;
    private Button btnRemind = null;
    /**
     * The active tab, NOTICE or REMIND. It is sent as the type parameter and survives later
     * viewDidAppear calls, so returning from a detail page can reopen the same tab.
     */
    private String type = null;
    private static final String NOTICE = "1";
    private static final String REMIND = "2";
    /**
     * Inflated once and kept, so another viewDidAppear on the same instance does not add a second
     * footer.
     */
    private View footerView = null;
    SwipeRefreshLayout mSwipeLayout = null;
    /**
     * Page counters taken from the last parsed reply. When they are equal, there is no further
     * page, which makes onScrollStateChanged skip load-more.
     */
    private int total_page;
    private int current_page;
    /**
     * Set by onScroll when the last item is on screen, then consumed by onScrollStateChanged once
     * scrolling stops.
     */
    private boolean isLastRow = false;
    /**
     * Held in a field so the delete request callback can dismiss the confirm dialog when the reply
     * arrives.
     */
    private Dialog deleteDialog = null;


    @Override
    protected void viewDidAppear(ViewGroup _contentView)
    {
        super.viewDidAppear(_contentView);
        this.fragmentBar.setVisibility(View.GONE);

        act = this.getActivity();

        btnNotice = (Button) _contentView.findViewById(R.id.btn_notice);
        btnNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                doNews();
            }
        });

        btnRemind = (Button) _contentView.findViewById(R.id.btn_remind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                doRemind();
            }
        });

        list_news = (GHWListView)_contentView.findViewById(R.id.list_news);
        // Emptied before the adapter is wired, so the rebuilt view never shows rows from an
        // earlier visit; the fetch below refills it.
        arr_data.clear();
        setListView();

        if(footerView == null) {
            footerView = act.getLayoutInflater().inflate(R.layout.cell_update_footer, null);
            list_news.addFooterView(footerView);//footerView很重要一定要和listView綁定
            footerView.setVisibility(View.GONE);
        }

        //設定下拉更新配置
        mSwipeLayout = (SwipeRefreshLayout)_contentView.findViewById(R.id.refresh_layout);
        //設定下拉監聽onRefresh(重載方法)
        mSwipeLayout.setOnRefreshListener(this);
        //是否下拉
        mSwipeLayout.setEnabled(true);

        // Both counters start at 0, so no load-more can run until the first reply of this visit
        // sets them.
        current_page = 0;
        total_page = 0;

        // isEnterDetail is set when a row is tapped. After a detail page, the tab stored in type
        // is reopened; otherwise the notice tab loads.
        if(MainTabActivity.getMainTab().isEnterDetail == false)
        {
            doNews();
        }
        else
        {
            if (type == REMIND) {
                doRemind();
            } else {
                doNews();
            }
        }

        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.news_title));

    }

    /**
     * Highlights the notice tab and empties the list at once, so rows from the other tab disappear
     * before the fetch. Then it fetches with the loading dialog.
     */
    private void doNews()
    {
        btnNotice.setBackgroundResource(R.mipmap.img_tab_active);
        btnRemind.setBackgroundResource(R.mipmap.img_tab);

        type = NOTICE;

        arr_data.clear();
        list_news.reloadData();

        requestGetNews(true);
    }

    /**
     * Mirror of doNews for the reminder tab, with the highlights swapped and type set to REMIND.
     */
    private void doRemind()
    {
        btnNotice.setBackgroundResource(R.mipmap.img_tab);
        btnRemind.setBackgroundResource(R.mipmap.img_tab_active);

        type = REMIND;

        arr_data.clear();
        list_news.reloadData();

        requestGetNews(true);

    }

    /**
     * Builds a new untitled dialog with a transparent window background on each call. Cancel only
     * dismisses it. OK sends the removal and leaves the dialog open until the request callback
     * dismisses it.
     */
    private void doDelete(final String msg_id)
    {
        deleteDialog = new Dialog(act);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.setContentView(R.layout.dialog_delete);

        Button btnCancel = (Button)deleteDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        Button btnOK = (Button)deleteDialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // The success path empties the list and refetches from the first page; a failed
                // delete keeps the rows.
                requestPostDeleteNews(msg_id);

            }
        });

        deleteDialog.show();

    }


    private void setListView(){
        // Row taps are handled by each cell's background image listener in getItemView, so the
        // list delegate does nothing.
        list_news.delegate = new GHWListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View cell, final GHWIndexPath indexPath) {

            }
        };

        list_news.dataSource = new GHWListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter _adapter) {
                return 0;
            }

            // The row count is read live from arr_data, which is why each change to it is followed
            // by reloadData.
            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter _adapter, int _section) {
                return arr_data.size();
            }

            @Override
            public View getItemView(GHWListView _listView, View _cell, final GHWIndexPath _indexPath) {

                // View-holder reuse: a cell is inflated and its child views cached in its tag only
                // when no recycled cell is passed in. Either way, the shared holder field is
                // pointed at the cell being bound.
                if (_cell == null)
                {
                    _cell = act.getLayoutInflater().inflate(R.layout.cell_news, null);
                    holder = new ListViewHolder();

                    holder.imgBack = (ImageView)_cell.findViewById(R.id.img_back);
                    holder.textTitle = (TextView)_cell.findViewById(R.id.text_title);
                    holder.textTime = (TextView)_cell.findViewById(R.id.text_time);
                    holder.btnDelete = (Button)_cell.findViewById(R.id.btn_delete);

                    _cell.setTag(holder);
                }
                else
                {
                    holder = (ListViewHolder)_cell.getTag();
                }

                // d is captured for the delete button. The tap listener instead reads arr_data at
                // tap time by the row index.
                final DataObject d = arr_data.get(_indexPath.row);

                holder.textTitle.setText(String.format("%s",d.getVariable("message_title").toString()));
                holder.textTime.setText(String.format("%s~%s", d.getVariable("message_date_start").toString(),d.getVariable("message_date_end").toString()));
                // Status 0 selects the unread background and any other number the read one. A
                // non-numeric status makes parseInt throw out of getItemView.
                holder.imgBack.setImageResource(Integer.parseInt(d.getVariable("status").toString()) == 0 ? R.mipmap.bg_news_cell : R.mipmap.bg_news_cell_readed);

                // Listeners are set again on every bind because a recycled cell still carries
                // those of its previous row.
                holder.imgBack.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {

                        // Tells viewDidAppear, when the list shows again, to reopen the tab held
                        // in type instead of defaulting to notices.
                        MainTabActivity.getMainTab().isEnterDetail = true;
                        NewsDetailFragment n =  (NewsDetailFragment) new NewsDetailFragment().setLayoutResourceId(R.layout.layout_news_detail);
                        n.setData(arr_data.get(_indexPath.row));
                        getFragmentActivity().pushFragment(n, true);
                    }
                });

                // The id is formatted when the row is bound, so the dialog deletes the message
                // this cell showed at that moment.
                holder.btnDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        doDelete(String.format("%s", d.getVariable("message_id").toString()));
                    }
                });

                // Text colour tests for status 1, while the background tests for 0. Status 1 gets
                // the placeholder colour; every other value gets red.
                if(Integer.parseInt(d.getVariable("status").toString()) == 1) {
                    holder.textTitle.setTextColor(getResources().getColor(R.color.MainBlackPlaceholder));
                    holder.textTime.setTextColor(getResources().getColor(R.color.MainBlackPlaceholder));
                }
                else {
                    holder.textTitle.setTextColor(getResources().getColor(R.color.MainRed));
                    holder.textTime.setTextColor(getResources().getColor(R.color.MainRed));
                }

                return _cell;
            }

            @Override
            public View getSectionView(GHWListView _listView, View _cell, int _section) {
                return null;
            }
        };

        list_news.setOnScrollListener(this);
    }

    /**
     * isRefresh true shows the shared loading dialog and omits current_page. False is the
     * load-more path: the footer shows instead, and the next page number computed below is sent.
     */
    protected void requestGetNews(final boolean isRefresh) {

        if (isRefresh) {
            // The progress dialog is created once, then shown again on later refreshes if it was
            // closed.
            if (dialog == null)
            {
                dialog = Constants.ProgressBar(act, getString(R.string.loading));
                dialog.show();
            }
            else if (!dialog.isShowing())
                dialog.show();
        }

        RequestHandler req = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject obj = new RequestObject();
        obj.setUrl("https://member.app.example/member_api/system_info/api/getMessage.php");

        obj.setMethod(RequestObject.METHOD.POST);

        // Paging step. Both counters start at 0, so the first load raises nothing. After a reply
        // with current_page 1 and total_page 3, a load-more sends "2". current_page itself is
        // left for parseJSON to overwrite from the reply, so a failed load asks for the same page again.
        int next_page = current_page;
        if (current_page != total_page)
            next_page += 1;

        obj.addParameter("user_token", AccountManager.getToken(act));
        obj.addParameter("type", type);
        // Page size asked of the server: ten messages per request.
        obj.addParameter("data_num", "10");
        if (!isRefresh)
            obj.addParameter("current_page", Integer.toString(next_page));

        req.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler _handler, RequestCallback.RequestStatus _status){
                // On Finish, the dialog, swipe spinner and footer are cleared before the reply is
                // read, so they stop even when the reply is an error.
                if(_status == RequestCallback.RequestStatus.Finish){
                    try {

                        if (dialog.isShowing())
                            dialog.cancel();
                        mSwipeLayout.setRefreshing(false);
                        footerView.setVisibility(View.GONE);

                        Log.e("Dev", "json = " + _handler.getReceiveString());

                        JSONObject jsonObject = new JSONObject(_handler.getReceiveString());

                        // Two error layers are checked: the HTTP status, then a code field inside
                        // the JSON body. Either one shows the body's reason and leaves arr_data
                        // and the page counters unchanged.
                        if (_handler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice),jsonObject.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        if (jsonObject.getInt("code") != 200)
                        {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice),jsonObject.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        // parseJSON appends rather than replaces. Callers wanting a fresh list
                        // empty arr_data before calling this method.
                        parseJSON(_handler.getReceiveString());

                    } catch (Exception e) {
                        Log.e("Dev", "Get data error reason = " + e.toString());
                    }
                }
                else if (_status == RequestCallback.RequestStatus.NoNetworkConnection || _status == RequestCallback.RequestStatus.Fail) {

                    if (dialog.isShowing())
                        dialog.cancel();
                    mSwipeLayout.setRefreshing(false);
                    footerView.setVisibility(View.GONE);
                    Constants.ErrorAlertDialog(act, getString(R.string.notice),
                            getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestGetNews(isRefresh);
                                }
                            }
                    ).show();
                }

            }
        });
        req.request(obj);
    }

    /**
     * Expects data.current_page, data.total_page and data.messages. Each message becomes a
     * DataObject holding the seven listed fields. If any key is missing, an exception is thrown
     * and the catch only logs it.
     */
    protected void parseJSON(String _data)
    {
        try
        {
            JSONObject theJSON = new JSONObject(_data);
            theJSON = theJSON.getJSONObject("data");
            // The counters are stored before the messages are read, so they update even if a later
            // message fails to parse.
            current_page = theJSON.getInt("current_page");
            total_page = theJSON.getInt("total_page");

            JSONArray arrjson = theJSON.getJSONArray("messages");

            String[] arr = {"message_id", "message_date_start", "message_date_end", "message_title", "img", "message_content", "status"};
            List<String> vars = Arrays.asList(arr);

            // Rows are added one at a time. If message 3 lacks a field, messages 1 and 2 stay in
            // arr_data, but reloadData below is not reached.
            for (int i=0; i<arrjson.length(); ++i)
            {
                JSONObject j = arrjson.getJSONObject(i);
                DataObject data = new DataObject();
                for (String var : vars)
                    data.setVariable(var, j.getString(var));
                arr_data.add(data);
            }

            list_news.reloadData();

            Log.e(TAG, "arr_data count = " + arr_data.size());

        }
        catch (Exception ex)
        {
            Log.e(TAG, "parse json data error reason = " + ex.toString());
        }
    }


    /**
     * Shows its own progress dialog and posts the message id. A retry after a network failure
     * reruns this method with the same id.
     */
    protected void requestPostDeleteNews(final String MessageId) {

        dialog_delete = Constants.ProgressBar(act, "刪除中...請稍候");
        dialog_delete.show();

        RequestHandler req = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject obj = new RequestObject();
        obj.setUrl("https://member.app.example/member_api/system_info/api/doRemoveMessage.php");

        obj.setMethod(RequestObject.METHOD.POST);
        obj.addParameter("user_token", AccountManager.getToken(act));
        obj.addParameter("message_id",MessageId);

        req.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler _handler, RequestCallback.RequestStatus _status){
                if(_status == RequestCallback.RequestStatus.Finish){
                    try {

                        // The progress and confirm dialogs are both closed before the reply is
                        // read, so any error alert appears with neither still open.
                        if (dialog_delete.isShowing())
                            dialog_delete.cancel();

                        deleteDialog.dismiss();

                        JSONObject jsonObject = new JSONObject(_handler.getReceiveString());

                        if (_handler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice),jsonObject.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        if (jsonObject.getInt("code") != 200)
                        {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice),jsonObject.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                        arr_data.clear();
                        list_news.reloadData();
                        requestGetNews(true);

                    } catch (Exception e) {
                        Log.e("Dev", "Get data error reason = " + e.toString());
                    }
                }
                else if (_status == RequestCallback.RequestStatus.NoNetworkConnection || _status == RequestCallback.RequestStatus.Fail) {

                    if (dialog_delete.isShowing())
                        dialog_delete.cancel();

                    deleteDialog.dismiss();

                    Constants.ErrorAlertDialog(act, getString(R.string.notice),
                            getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestPostDeleteNews(MessageId);
                                }
                            }
                    ).show();

                }

            }
        });
        req.request(obj);
    }

    @Override
    public void onScroll(AbsListView view, int first, int visableCount, int itemCount) {
        // The last item, footer included, is on screen when first plus visible count reaches the
        // item count. For example, 10 rows plus the footer give 11, reached with first 3 and 8
        // visible.
        if (first + visableCount == itemCount && itemCount > 0)
        {
            isLastRow = true;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // Load-more starts only once scrolling stops at the bottom. Equal counters, for example
        // current 3 of total 3, return early and leave isLastRow set.
        if (isLastRow && state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            if (total_page == current_page)
                return;
            footerView.setVisibility(View.VISIBLE);	// 顯示最底端Footer界面
            requestGetNews(false);
            // Cleared after the request starts, so further idle events send nothing until onScroll
            // sees the bottom again.
            isLastRow = false;
        }
    }

    /**
     * Pull-to-refresh empties and redraws the list first, then fetches without a page number. The
     * request callback stops the spinner on finish or failure.
     */
    @Override
    public void onRefresh() {

        arr_data.clear();
        list_news.reloadData();
        requestGetNews(true);
    }

    /**
     * Caches a cell's child views in the cell's tag, so rebinding a recycled cell skips
     * findViewById.
     */
    static class ListViewHolder
    {
        TextView textTitle;
        TextView textTime;
        Button btnDelete;
        ImageView imgBack;

    }

}
