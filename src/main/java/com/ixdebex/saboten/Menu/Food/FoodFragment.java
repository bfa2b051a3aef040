/*
 * Lists food categories under two tabs, restaurant and express, both filled from a single GET
 * request. viewDidAppear wires the tab buttons, swipe refresh and list, starts the request and
 * picks a tab. The list's data source and row delegate both read whichever list the isRest flag
 * selects. The request callback closes the progress dialog and the refresh spinner, then parses a
 * 200 response, shows the server's reason for any other code, or offers a retry on network
 * failure. Tapping a row sets the main tab's isEnterDetail flag and pushes FoodInfoFragment; when
 * this fragment reappears with that flag set, the previous tab is restored.
 */
package com.ixdebex.saboten.Menu.Food;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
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

public class FoodFragment extends GHWFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener{
	private static final String TAG = "DEVDEBUG";


	/**
	 * Caches a row's subviews and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	static class ListViewHolder {
		TextView textTitle;
		ImageView imgBack;
	}
	
	private Activity act = null;
	
	private GHWListView list_food = null;
	/**
	 * Overwritten on every getItemView call, so it only refers to the row currently being bound.
	 */
	private ListViewHolder holder;
	private List<DataObject> arr_data_rest = new ArrayList<DataObject>();
	private List<DataObject> arr_data_exp = new ArrayList<DataObject>();
	private Button btnRest = null;
	private Button btnExp = null;
	private AlertDialog dialog;
	private SwipeRefreshLayout mSwipeLayout = null;
	/**
	 * Boxed flag, null until doRestaurant or doExpress first runs; true selects arr_data_rest and
	 * false selects arr_data_exp in every list read.
	 */
	private Boolean isRest = null;

	@Override
	protected void viewDidAppear(ViewGroup contentView) {
		super.viewDidAppear(contentView);
		this.fragmentBar.setVisibility(View.GONE);
		
		act = getActivity();
		
		
		mSwipeLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_layout);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setEnabled(true);
		
		btnRest = (Button) contentView.findViewById(R.id.btn_restaurant);
		btnRest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRestaurant();
			}
		});
		btnExp = (Button) contentView.findViewById(R.id.btn_express);
		btnExp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doExpress();
			}
		});
		
		list_food = (GHWListView) contentView.findViewById(R.id.list_food);
		
		// Emptied so rows from an earlier appearance are not shown while the new request runs.
		arr_data_rest.clear();
		arr_data_exp.clear();
		
		// The delegate and data source must be set before doRestaurant or doExpress below call
		// reloadData.
		setListView();
		requestGetFood();
		
		// Returning from a detail screen keeps the tab chosen before; otherwise the restaurant tab
		// is the default.
		if(MainTabActivity.getMainTab().isEnterDetail){
			
			if(isRest){
				doRestaurant();
			}else{
				doExpress();
			}
			
		}else {
			doRestaurant();
		}
		
		MainTabActivity.getMainTab().showToolbarBackBtn(false);
		MainTabActivity.getMainTab().showToolbarUserBtn(true);
		MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.food_title));
	}

	/**
	 * Sets the flag before reloadData so the data source counts and binds the restaurant list;
	 * doExpress mirrors this for the other tab.
	 */
	private void doRestaurant() {
		isRest = true;
		btnRest.setBackgroundResource(R.mipmap.img_tab_active);
		btnExp.setBackgroundResource(R.mipmap.img_tab);
		
		list_food.reloadData();
	}

	private void doExpress() {
		isRest = false;
		btnRest.setBackgroundResource(R.mipmap.img_tab);
		btnExp.setBackgroundResource(R.mipmap.img_tab_active);
		
		list_food.reloadData();
	}

	private void setListView() {
		list_food.delegate = new GHWListView.Delegate() {
			
			@Override
			public void didSelectRowAtIndexPath(View view,
					GHWIndexPath indexPath) {
				MainTabActivity.getMainTab().isEnterDetail = true;
				FoodInfoFragment info = (FoodInfoFragment) new FoodInfoFragment().setLayoutResourceId(R.layout.layout_food_info);
				// The row index is applied to the same flag-selected list the data source counted,
				// so the tapped row and the pushed data match.
				info.setData((isRest ? arr_data_rest : arr_data_exp).get(indexPath.row));
				getFragmentActivity().pushFragment(info, true);
			}
		};
		
		list_food.dataSource = new GHWListView.DataSource() {
			
			@Override
			public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter listView) {
				return 0;
			}
			
			@Override
			public int numberOfRowsInSection(GHWListView.GHWBaseAdapter listView,
					int section) {
				return (isRest ? arr_data_rest : arr_data_exp).size();
			}
			
			@Override
			public View getSectionView(GHWListView listView,
					View convertView, int section) {

				return null;
			}
			
			@Override
			public View getItemView(GHWListView listView,
					View convertView, GHWIndexPath indexPath) {
				View cellView = convertView;
				// A null convertView means a new row: inflate it and attach a new holder.
				// Otherwise the holder is reused from the recycled row's tag.
				if(cellView == null){
					cellView = act.getLayoutInflater().inflate(R.layout.cell_food, null);
					
					holder = new ListViewHolder();
					holder.imgBack = (ImageView) cellView.findViewById(R.id.img_back);
					holder.textTitle = (TextView) cellView.findViewById(R.id.text_title);
					
					cellView.setTag(holder);
					
				}else{
					holder = (ListViewHolder)cellView.getTag();
				}
				
				
				DataObject data = (isRest ? arr_data_rest : arr_data_exp).get(indexPath.row);
				
				// The cat_name field becomes the title and bg_img is loaded by Glide as a URL into
				// the row background.
				holder.textTitle.setText(String.format("%s", data.getVariable("cat_name").toString()));
				Glide.with(act).load(String.format("%s", data.getVariable("bg_img").toString())).into(holder.imgBack);
				
				return cellView;
			}
		};
		
		list_food.setOnScrollListener(this);
	}

	protected void requestGetFood() {
		// The progress dialog is shown before the request and cancelled on the Finish,
		// NoNetworkConnection and Fail paths.
		dialog = Constants.ProgressBar(act, getString(R.string.loading));
		dialog.show();
		RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");

		RequestObject request_object = new RequestObject();
		request_object.setUrl("https://member.menu-service.example/app/system_info/api/getMenu.php");
		request_object.setMethod(RequestObject.METHOD.GET);

		handler.addListener(new RequestCallback() {
			
			@Override
			public void detectRequestStatus(RequestHandler handler,
					RequestCallback.RequestStatus status) {
				if (status == RequestCallback.RequestStatus.Finish) {
					try {
						if(dialog.isShowing())
							dialog.cancel();
						mSwipeLayout.setRefreshing(false);
						// A non-200 body is read as JSON with a "reason" field; if it is not JSON,
						// the exception is only logged and no alert appears.
						if (handler.getResponseCode() == 200) {
							parseJSON(handler.getReceiveString());
						} else {
							JSONObject obj = new JSONObject(handler.getReceiveString());
							Constants.ErrorAlertDialog(act, getString(R.string.notice), obj.getString("reason"), getString(R.string.yes), null, null, null).show();
						}
						


					} catch (Exception e) {
						Log.e("Dev", "Get data error reason = "+e.toString());
					}
				}else {
					// Statuses other than Finish, NoNetworkConnection and Fail cause no action
					// here.
					if(status == RequestCallback.RequestStatus.NoNetworkConnection || status == RequestCallback.RequestStatus.Fail){
						if(dialog.isShowing())
							dialog.cancel();
						mSwipeLayout.setRefreshing(false);
						// Retry calls requestGetFood again, which shows a fresh progress dialog
						// and sends a new request.
						Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {
								requestGetFood();
							}
						})
						.show();
					}
				}

			}
		});

		handler.request(request_object);
	}
	
	/**
	 * Expects {"data":{"restaurant":[...],"express":[...]}}, where each item has string fields
	 * cat_name, bg_img and set_menu. getString throws on a missing key and the catch only logs, so
	 * if, say, the third restaurant item lacks bg_img, two restaurant items stay, express stays
	 * empty and reloadData is skipped.
	 */
	protected void parseJSON(String json) {

		try {
			// Cleared again here because a retry may parse data after lists were already filled.
			arr_data_rest.clear();
			arr_data_exp.clear();
			
			JSONObject obj = new JSONObject(json).getJSONObject("data");
			JSONArray jsonArray = obj.getJSONArray("restaurant");
			
			List<String> arr_item = Arrays.asList("cat_name", "bg_img", "set_menu");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject dataObject = jsonArray.getJSONObject(i);
				
				DataObject data_item = new DataObject();
				for (String item : arr_item) {
					data_item.setVariable(item, dataObject.getString(item));
				}
				arr_data_rest.add(data_item);
			}
			
			jsonArray = obj.getJSONArray("express");
			arr_item = Arrays.asList("cat_name", "bg_img", "set_menu");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject dataObject = jsonArray.getJSONObject(i);
				
				DataObject data_item = new DataObject();
				for (String item : arr_item) {
					data_item.setVariable(item, dataObject.getString(item));
				}
				arr_data_exp.add(data_item);
			}
			// The list is reloaded only after both lists are fully built, so either tab shows
			// complete data.
			list_food.reloadData();
			Log.e(TAG, "arr_data_rest count = "+arr_data_rest.size());
			Log.e(TAG, "arr_data_exp count = "+arr_data_exp.size());
			
		} catch (Exception e) {
			Log.e(TAG, "parse json data error reason = "+e.toString());
		}
	}

	
	@Override
	public void onRefresh() {
		// Lists are emptied before the request; the refresh spinner is turned off in the request
		// callback.
		arr_data_exp.clear();
		arr_data_rest.clear();
		requestGetFood();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}
}
