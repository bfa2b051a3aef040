/*
 * Shows a list of shop images fetched from a remote endpoint, and each image opens its link
 * outside the app when tapped. viewDidAppear wires up the list and the pull-to-refresh control,
 * then requestGetShop shows a progress dialog and sends a GET. The request callback checks the
 * status, and parseJSON fills arr_data and reloads the list. The list's data source and delegate
 * read arr_data directly and add one extra row past its end. onRefresh clears the data and
 * requests again. The act field is set in viewDidAppear, and every later dialog and cell inflation
 * uses it.
 */
package com.ixdebex.saboten.Menu.Shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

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

public class ShopFragment extends GHWFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener
{

    private static final String TAG = "DEVDEBUG";
    private Activity act = null;
    private GHWListView list_shop = null;
    /**
     * Items in server order, each a DataObject holding img_url and link; list row n shows item n.
     */
    private List<DataObject> arr_data = new ArrayList<DataObject>();
    /**
     * Scratch holder that getItemView reuses for whichever cell it is building; it keeps no state
     * between calls.
     */
    private ListViewHolder holder;
    private SwipeRefreshLayout mSwipeLayout = null;
    
    /**
     * Progress dialog of the latest request; the callback reads this field to close it on success
     * and on failure.
     */
    private AlertDialog dialog;
    
    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        // Hides the framework's own bar; the main tab toolbar is set up below instead.
        fragmentBar.setVisibility(View.GONE);

		act = this.getActivity();
        
        mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setEnabled(true);
        
        list_shop = (GHWListView)view.findViewById(R.id.list_shop);
        // Cleared before the list is wired, so a reappearing view does not show items from an
        // earlier load while the new request runs.
        arr_data.clear();
        setListView();
        requestGetShop();
        
        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.shop_title));
    }
    
    private void setListView()
    {
    	list_shop.delegate = new GHWListView.Delegate()
    	{
    		@Override
        	public void didSelectRowAtIndexPath(View cell, final GHWIndexPath indexPath)
    		{
    			final int row = indexPath.row;
    			// The extra trailing row has no item behind it, so a tap on it does nothing;
    			// without this check arr_data.get would throw.
    			if (row == arr_data.size()) return;
    			
    			Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.shop_exit_app), 
    					getString(R.string.cancel), getString(R.string.yes), null,
    					new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the row's link with ACTION_VIEW, so the system picks an outside
                        // app to handle the URI.
                        Uri uri = Uri.parse(String.format("%s", arr_data.get(row).getVariable("link").toString()));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			  			startActivity(intent);
                    }
                }).show();
			}
    	};
    	
        list_shop.dataSource = new GHWListView.DataSource() {

            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int section) {
                // One row more than there are items: with three items, rows 0 to 2 show logos and
                // row 3 is the trailing image row.
                return arr_data.size() + 1;
            }

            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter) {
                return 0;
            }

            @Override
            public View getSectionView(GHWListView listView, View convertView, int section) {
                return null;
            }

            @Override
            public View getItemView(GHWListView parent, View convertView, GHWIndexPath indexPath) {
                // Cells are recycled: a new cell is inflated once with its image views cached in
                // the tag, and later calls read the tag back.
                if (convertView == null) {
                    convertView = act.getLayoutInflater().inflate(R.layout.cell_shop, null);
                    holder = new ListViewHolder();
                    holder.imgLogo = (ImageView)convertView.findViewById(R.id.img_logo);
                    holder.imgBack = (ImageView)convertView.findViewById(R.id.img_back);

                    convertView.setTag(holder);
                } else {
                    holder = (ListViewHolder)convertView.getTag();
                }

                // the extra last row shows the "more" image
                if (indexPath.row == arr_data.size()) {
                    // With no items the trailing row is left exactly as the cell already was, so
                    // an empty list shows only that one cell.
                    if (arr_data.size() > 0) {
                    	holder.imgBack.setImageResource(R.mipmap.img_shop_more);
            			holder.imgLogo.setVisibility(View.INVISIBLE);
            		}
                } else {
                    DataObject obj = arr_data.get(indexPath.row);
                    // A recycled cell may have been the trailing row, so its background is cleared
                    // and the logo made visible again before Glide loads into it.
                    holder.imgBack.setImageDrawable(null);
                    holder.imgLogo.setVisibility(View.VISIBLE);
					Glide.with(act).load(String.format("%s",obj.getVariable("img_url").toString())).into(holder.imgLogo);
                }

                return convertView;
            }
        };
        
        list_shop.setOnScrollListener(this);
    }
    
    protected void requestGetShop()
    {
    	// Each call, a retry included, makes a new dialog and replaces the field that the callback
    	// later closes.
    	dialog = Constants.ProgressBar(act, getString(R.string.loading));
      	dialog.show();

        // The handler registered as ghw.request must exist, because the result of this lookup is
        // used without a null check.
        RequestHandler rh = (RequestHandler)Commander.instance().handlerWithName("ghw.request");
        RequestObject ro = new RequestObject();
    	ro.setUrl("https://member.portal.example/app/system_info/api/getShoppingLink.php");
    	ro.setMethod(RequestObject.METHOD.GET);
    	rh.addListener(new RequestCallback()
		{
			@Override
			public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status)
			{
				if(status == RequestStatus.Finish)
	            {
					try
					{
						if(dialog.isShowing())
						{
							dialog.cancel();
						}
						
						Log.e("Dev", "json = " + requestHandler.getReceiveString()); 
	
						// The body is parsed before the HTTP status is checked, so a body that is
						// not JSON throws here and is only logged by the catch below, with no
						// dialog shown.
						JSONObject jobj = new JSONObject(requestHandler.getReceiveString());
	
						// Both the HTTP status and the body's own code field must be 200; if
						// either is not, the body's reason text is shown and the list stays as it
						// was.
						if(requestHandler.getResponseCode() != 200)
						{
							Constants.ErrorAlertDialog(act, getString(R.string.notice), jobj.getString("reason"), getString(R.string.yes), null, null, null).show();
							return;
						}
												
						int response_code = jobj.getInt("code");
						if (response_code != 200)
						{
							Constants.ErrorAlertDialog(act, getString(R.string.notice), jobj.getString("reason"), getString(R.string.yes), null, null, null).show();
							return;
						}
						
						// parseJSON parses the raw string again instead of reusing jobj.
						parseJSON(requestHandler.getReceiveString());
						
					}
					catch (Exception e)
					{
						Log.e("Dev", "Get data error reason = " + e.toString());
					}
	            }
	            else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail)
	            {
					if(dialog.isShowing())
					{
						dialog.cancel();
					}
					
					// The listener passed here calls requestGetShop again, which shows a fresh
					// progress dialog and sends a new request.
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), 
							getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requestGetShop();
						}
					}).show();
	            }
			}
    	});
    	rh.request(ro);
    }
    
    protected void parseJSON(String data)
    {
    	try
    	{
    		// Cleared first, so parsing again replaces the items instead of appending to them.
    		arr_data.clear();
    		
    		JSONArray jarr = new JSONObject(data).getJSONArray("data");

    		// Every item must carry both keys. getString throws on a missing one, which ends the
    		// loop, keeps only the items added before it and skips reloadData.
    		List<String> temp_keys = Arrays.asList("img_url", "link");
    		
    		for(int i = 0; i < jarr.length(); i++)
    		{
    			JSONObject temobj = jarr.getJSONObject(i);
    			DataObject obj = new DataObject();
    			
    			for(String tempkey : temp_keys)
    			{
	    			obj.setVariable(tempkey, temobj.getString(tempkey));
    			}
    			
    			arr_data.add(obj);
    		}
    		
            // The list is redrawn only once the whole array has parsed.
            list_shop.reloadData();
    		Log.e(TAG, "arr_data count = " + arr_data.size());
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, "parse json data error reason = " + e.toString());
    	}
    }
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onRefresh()
	{
		// The swipe spinner stops at once; the progress dialog from requestGetShop shows the
		// loading state instead.
		mSwipeLayout.setRefreshing(false);
		
		// Clearing and reloading first leaves only the trailing row on screen until the new
		// response arrives.
		arr_data.clear();
		list_shop.reloadData();
		requestGetShop();
	}
	
	/**
	 * Holds the image views of one cell in its tag, so findViewById runs only when a cell is
	 * inflated.
	 */
	static class ListViewHolder {
		ImageView imgLogo;
		ImageView imgBack;
	}
	
}
