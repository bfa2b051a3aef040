/*
 * Shows the signed-in member's point balance, a notice text and a paged list of point records
 * fetched from a remote API. viewDidAppear resets the list and paging counters, then asks for data
 * through requestGetPointRecord. The reply goes to parseJSON, which updates the balance header,
 * stores current_page and total_page, appends records to arr_data and reloads the list. Scrolling
 * to the bottom loads the next page. Swipe-to-refresh clears the rows and asks again, so arr_data,
 * the paging counters and isLastRow are the shared state that ties these steps together.
 */
package com.ixdebex.saboten.Menu.Member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberRecordFragment extends GHWFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
	
	private static final String TAG = "DEVDEBUG";
	
	private Activity act = null;
	
	private AlertDialog dialog;
	
	private GHWListView list_record = null;
	/**
	 * Backs the list adapter; parseJSON only appends to it, so callers must clear it first when
	 * starting over.
	 */
	private List<DataObject> arr_data = new ArrayList<DataObject>();
	private ListViewHolder holder;
	private String strNotice = null;
	
	/**
	 * Both are zero until the first reply arrives; when they are equal, no further page is
	 * requested.
	 */
	private int current_page;
	private int total_page;
	
	private View footerView = null;
	SwipeRefreshLayout mSwipeLayout = null;
	/**
	 * Set by onScroll when the final row shows and consumed by onScrollStateChanged, so one bottom
	 * reach triggers at most one page load.
	 */
	private boolean isLastRow = false;
	
	private TextView textTop = null;
	private TextView textNotice = null;

	@Override
	protected void viewDidAppear(ViewGroup view) {
		super.viewDidAppear(view);
		
		fragmentBar.setVisibility(View.GONE);
		
		act = getActivity();
		
		list_record = (GHWListView)view.findViewById(R.id.list_record);
		arr_data.clear();
		setListView();
		textTop = (TextView)view.findViewById(R.id.text_top);
		// Shows the locally stored balance right away; parseJSON rewrites the same header once the
		// server reports the current value.
		String top_notice = String.format(
				"<font color=#ffffff>您目前的勝卡點數有 </font><font color=#b60029>%d</font><font color=#ffffff> 點</font>",
				AccountManager.getPoint(act)
				);
		textTop.setText(Html.fromHtml(top_notice));
		
		textNotice = (TextView)view.findViewById(R.id.text_notice);
		
		// viewDidAppear can run again on the same instance, and the guard keeps the list from
		// getting a second footer.
		if(footerView == null) {
			footerView = act.getLayoutInflater().inflate(R.layout.cell_update_footer, null);
			list_record.addFooterView(footerView);
			footerView.setVisibility(View.GONE);
		}
		
		mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_layout);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setEnabled(true);
		
		// Zeroed before the first request so the paging check starts from a known state.
		current_page = 0;
		total_page = 0;
    	requestGetPointRecord(true);
		
		MainTabActivity.getMainTab().showToolbarBackBtn(true);
		MainTabActivity.getMainTab().showToolbarUserBtn(false);
		MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_record_title));
	}
	
	private void setListView() {
		list_record.delegate = new GHWListView.Delegate() {

			@Override
			public void didSelectRowAtIndexPath(View sender, GHWIndexPath indexPath) {
			}
			
		};
		
		list_record.dataSource = new GHWListView.DataSource() {

			@Override
			public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter sender) {
				return 0;
			}

			@Override
			public int numberOfRowsInSection(GHWListView.GHWBaseAdapter sender, int section) {
				return arr_data.size();
			}

			@Override
			public View getItemView(GHWListView sender, View convertView, GHWIndexPath indexPath) {
				if(convertView == null) {
					convertView = act.getLayoutInflater().inflate(R.layout.cell_record, null);

					holder = new ListViewHolder();
					holder.textTime = (TextView)convertView.findViewById(R.id.text_time);
					holder.textStore = (TextView)convertView.findViewById(R.id.text_store);
					holder.textPrice = (TextView)convertView.findViewById(R.id.text_price);
					holder.textProduct = (TextView)convertView.findViewById(R.id.text_product);
					holder.textPoint = (TextView)convertView.findViewById(R.id.text_point);
					convertView.setTag(holder);
				}
				else {
					holder = (ListViewHolder)convertView.getTag();
				}
				
				DataObject dataObj = arr_data.get(indexPath.row);
				
				holder.textTime.setText(String.format("%s", dataObj.getVariable("record_date").toString()));
				holder.textStore.setText(String.format("%s", dataObj.getVariable("record_branch").toString()));
				// org.json returns the text "null" for a JSON null, so the price cell is left
				// blank instead of showing that word.
				holder.textPrice.setText(String.format("%s", dataObj.getVariable("record_dollar").toString()).equals("null")?"":String.format("%s", dataObj.getVariable("record_dollar").toString()));
				holder.textProduct.setText(String.format("%s", dataObj.getVariable("record_name").toString()));
				holder.textPoint.setText(String.format("%s", dataObj.getVariable("record_point").toString()));
				return convertView;
			}

			@Override
			public View getSectionView(GHWListView sender, View convertView, int section) {
				return null;
			}
			
		};
		
		list_record.setOnScrollListener(this);
	}
	
	protected void requestGetPointRecord(final boolean isRefresh) {
    	// Only full reloads show the blocking progress dialog; page loads show the list footer
    	// instead.
    	if(isRefresh) {
			dialog = Constants.ProgressBar(act, getString(R.string.loading));
			dialog.show();
		}
    	
		RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("ghw.request");
		RequestObject reqObj = new RequestObject();
		
		reqObj.setUrl("https://member.example/app/system_info/api/getPointRecord.php");
		reqObj.setMethod(RequestObject.METHOD.POST);
		// advance to the next page unless the last page has been reached; current_page itself
		// changes only when a reply arrives, so a failed load asks for the same page again
		int next_page = current_page;
		if(current_page != total_page) {
			next_page += 1;
		}
		reqObj.addParameter("user_token", AccountManager.getToken(act));
		reqObj.addParameter("data_num", "10");
		// A refresh omits current_page and leaves the page choice to the server. For example,
		// current_page 2 and total_page 5 send 3.
		if(!isRefresh) {
			reqObj.addParameter("current_page", Integer.toString(next_page));
		}
		
		handler.addListener(new RequestCallback() {

			@Override
			public void detectRequestStatus(RequestHandler sender, RequestStatus status) {
				// The progress dialog, swipe spinner and footer are hidden before any parsing, so
				// they clear on every outcome, including errors and exceptions.
				if(status == RequestStatus.Finish) {
					try {
						if(dialog.isShowing()) dialog.cancel();
						mSwipeLayout.setRefreshing(false);
						footerView.setVisibility(View.GONE);
						
						JSONObject objJSON = new JSONObject(sender.getReceiveString());
						// A non-200 HTTP status and a non-200 code field in the body are handled
						// alike. Both show the server's reason and leave the list untouched.
						if(sender.getResponseCode() != 200) {
							Constants.ErrorAlertDialog(act, getString(R.string.notice), objJSON.getString("reason"), getString(R.string.yes), null, null, null).show();
							return;
						}
						
						int code = objJSON.getInt("code");
						if(code != 200) {
							Constants.ErrorAlertDialog(act, getString(R.string.notice), objJSON.getString("reason"), getString(R.string.yes), null, null, null).show();
							return;
						}
						
						parseJSON(sender.getReceiveString());
					} catch(Exception e) {
						Log.e("Dev", "Get data error reason = " + e.toString());
					}
				}
				else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
					if(dialog.isShowing()) dialog.cancel();
					mSwipeLayout.setRefreshing(false);
					footerView.setVisibility(View.GONE);
					
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reissues the same kind of request. current_page has not moved,
							// so the same page is asked for again.
							requestGetPointRecord(isRefresh);
						}
					}).show();
				}
			}
			
		});
		handler.request(reqObj);
    }
	
	protected void parseJSON(String strJSON) {
		try {
			JSONObject allObj = new JSONObject(strJSON);
			JSONObject rootObj = allObj.getJSONObject("data");
			
			// The new balance is saved first so the header below reads the value just stored.
			AccountManager.savePoint(act, rootObj.getInt("current_point"));
			String top_notice = String.format(
					"<font color=#ffffff>您目前的勝卡點數有 </font><font color=#b60029>%d</font><font color=#ffffff> 點</font>",
					AccountManager.getPoint(act)
					);
			textTop.setText(Html.fromHtml(top_notice));
			// These paging values drive the next_page calculation and the stop check in
			// onScrollStateChanged.
			current_page = rootObj.getInt("current_page");
			total_page = rootObj.getInt("total_page");
			strNotice = rootObj.getString("point_notice");
			textNotice.setText(strNotice);
			
			JSONArray jsonArray = rootObj.getJSONArray("record_points");
			
			// Only these five fields are copied, each as a string. A record without one of them
			// makes getString throw, which skips the reload for the whole batch even though
			// earlier records were already appended.
			String[] keys = {"record_date", "record_name", "record_branch", "record_dollar", "record_point"};
			List<String> arr = Arrays.asList(keys);
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				DataObject d_obj = new DataObject();
				Iterator<String> iter = arr.iterator();
				while(iter.hasNext()) {
					String key = iter.next();
					d_obj.setVariable(key, jsonObj.getString(key));
				}
				arr_data.add(d_obj);
			}
			list_record.reloadData();
			Log.e(TAG, "arr_data count = " + arr_data.size());
		} catch(Exception e) {
			Log.e(TAG, "parse json data error reason = " + e.toString());
		}
	}

	/**
	 * For example, firstVisibleItem 3 plus visibleItemCount 7 equals totalItemCount 10, so the
	 * last row counts as reached. An empty list never sets the flag.
	 */
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// remember when the last row has become visible
		if(firstVisibleItem + visibleItemCount == totalItemCount) {
			if(totalItemCount > 0) {
	            isLastRow = true;
	        }
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// Loading waits until scrolling stops at the bottom. isLastRow is cleared only after a
		// request is sent, so when all pages are loaded the flag stays set.
		if(isLastRow && OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
			if(total_page == current_page) {
				return;
			}
			else {
				footerView.setVisibility(View.VISIBLE);
				requestGetPointRecord(false);
				isLastRow = false;
			}
        }
	}

	@Override
	public void onRefresh() {
		// The rows are cleared and redrawn before the request, so parseJSON's append starts from
		// an empty list.
		arr_data.clear();
		list_record.reloadData();
		requestGetPointRecord(true);
	}
	
	/**
	 * Caches a row's five text views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ListViewHolder {
		TextView textTime;
		TextView textStore;
		TextView textPrice;
		TextView textProduct;
		TextView textPoint;
	}
}
