/*
 * Shows the food items of one menu category as a list whose rows each hold two items side by side,
 * with the items taken from the "set_menu" JSON string of the DataObject given to setData. setData
 * has to run before the view appears, because viewDidAppear reads that object both to fill the
 * list and to set the toolbar title. On appearing, the list's data source is wired first and the
 * JSON is parsed second, so the parsed items can be shown at once. Tapping either half of a row
 * pushes a FoodInfoDetailFragment for that item, together with the category name.
 */
package com.ixdebex.saboten.Menu.Food;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.ui.GHWFragment;
import com.solritia.android.framework.ui.GHWIndexPath;
import com.solritia.android.framework.ui.GHWListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodInfoFragment extends GHWFragment implements AbsListView.OnScrollListener{

    private static final String TAG = "ALEXDEBUG";

    private Activity act = null;
    private GHWListView list_foodinfo = null;
    private AlertDialog dialog;
    /**
     * Category object passed in through setData; viewDidAppear dereferences it, so it must not be
     * null by then.
     */
    private DataObject data = null;
    /**
     * Flat list of parsed items in JSON order; list row r shows entries 2r and 2r+1.
     */
    private List<DataObject> arr_data = new ArrayList<DataObject>();
    private ListViewHolder holder;

    private Button btnRest = null;
    private Button btnExp = null;
    private Boolean isRest = false;
    /**
     * Read from the category object after parsing; it becomes the toolbar title and is handed to
     * each detail fragment.
     */
    private String cat_name = null;



    @Override
    protected void viewDidAppear(ViewGroup layout) {
        super.viewDidAppear(layout);
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();
        list_foodinfo = (GHWListView)layout.findViewById(R.id.list_foodinfo);
        // Emptied so that showing the fragment again does not stack a second copy of the items.
        arr_data.clear();
        // The data source must be wired before parseJSON runs, because parseJSON ends by calling
        // reloadData on this list.
        setListView();
        parseJSON(data);

        cat_name = String.format("%s",data.getVariable("cat_name").toString());

        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(cat_name);

    } // viewDidAppear

    public void setData(DataObject initData){
        data = initData;
    }

    private void setListView() {

        list_foodinfo.delegate = new GHWListView. Delegate () {

            @Override
            public void didSelectRowAtIndexPath (View cell, GHWIndexPath indexPath) {

            }
        };

        list_foodinfo.dataSource = new GHWListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(GHWListView.GHWBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(GHWListView.GHWBaseAdapter adapter, int idx) {

                // Row count is the item count divided by two, rounded up: 5 items give 2 full rows
                // plus 1 half row, so 3; 4 items give 2; 0 items give 0.
                return (arr_data.size()%2 != 0) ? (arr_data.size()/2)+1 : (arr_data.size()/2);

            }

            @Override
            public View getItemView(GHWListView listView, View cellView, GHWIndexPath indexPath) {
                // A new cell is inflated and its six views are cached in a holder stored as the
                // tag; a recycled cell reuses its stored holder.
                if (cellView == null) {
                    cellView = act.getLayoutInflater().inflate(R.layout.cell_foodinfo, null);
                    holder = new ListViewHolder();
                    holder.linearLeft = (LinearLayout)cellView.findViewById(R.id.linear_left);
                    holder.imgLeft = (ImageView)cellView.findViewById(R.id.img_left);
                    holder.textLeft = (TextView)cellView.findViewById(R.id.text_left);
                    holder.linearRight = (LinearLayout)cellView.findViewById(R.id.linear_right);
                    holder.imgRight = (ImageView)cellView.findViewById(R.id.img_right);
                    holder.textRight = (TextView)cellView.findViewById(R.id.text_right);
                    cellView.setTag(holder);
                } // if

                else {
                    holder = (ListViewHolder)cellView.getTag();
                } // else
                // Fills the left slot (i = 0) and then the right slot (i = 1) of this row.
                for (int i = 0 ; i < 2 ; i++) {
                    // For row 2 this gives index 4 for the left slot and 5 for the right slot.
                    int index = (indexPath.row * 2) + i;
                    // With the row count above, only the right slot of the last row of an
                    // odd-sized list passes the end. For example, with 5 items, row 2 asks for
                    // index 5, so the right half is hidden and its text cleared.
                    if (index >= arr_data.size()){
                        if (i != 0){
                            holder.linearRight.setVisibility(View.INVISIBLE);
                            holder.textRight.setText("");
                        }
                        return cellView;}
                    final DataObject data = arr_data.get(index);
                    LinearLayout linear = null;
                    ImageView img = null;
                    TextView text = null;
                    if (arr_data.size() < index + 1){
                        if (i == 0) {
                            holder.linearLeft.setVisibility(View.INVISIBLE);
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        else if (i == 1){
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        return cellView;
                    }
                    if (i == 0) {
                        linear = holder.linearLeft;
                        img = holder.imgLeft;
                        text = holder.textLeft;
                        // Made visible again because a recycled cell may still have this half
                        // hidden from an earlier last row.
                        linear.setVisibility(View.VISIBLE);
                    }
                    else if (i == 1){
                        linear = holder.linearRight;
                        img = holder.imgRight;
                        text = holder.textRight;
                        linear.setVisibility(View.VISIBLE);
                    }

                    // The index tag is only read back for the log line in the click handler.
                    linear.setTag(index);
                    // A new listener is set on every bind, so a recycled cell always opens the
                    // item it now shows; it captures the local data, not the fragment's field.
                    linear.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Log.e(TAG,"index :"+ v.getTag());
                            FoodInfoDetailFragment frag = (FoodInfoDetailFragment)
                                    new FoodInfoDetailFragment().setLayoutResourceId(R.layout.layout_food_info_detail);
                            // The detail fragment gets the tapped item and the category name
                            // before it is pushed.
                            frag.setData(data, cat_name);
                            getFragmentActivity().pushFragment(frag, true);
                        }
                    }); // food item linearlayout onclick

                    text.setText(data.getVariable("food_name").toString());
                    // The image is cleared first so a recycled cell does not show the previous
                    // item's picture while Glide loads the new one.
                    img.setImageResource(android.R.color.transparent);
                    Glide.with(act).load(String.format("%s",data.getVariable("img_small").toString())).into(img);

                } // for each two columns

                return cellView;
            }

            @Override
            public View getSectionView(GHWListView listView, View cellView, int index) {
                return null;
            }
        }; // new Adapter
        list_foodinfo.setOnScrollListener(FoodInfoFragment.this);

    } // setListView

    /**
     * Builds one DataObject per element of the "set_menu" JSON array, copying seven string keys
     * from each. Only "sides" is optional and defaults to ""; a missing key of any other kind
     * throws. The exception is caught and logged, and in that case arr_data keeps the items parsed
     * before the failure while reloadData is skipped.
     */
    protected void parseJSON(DataObject data){ // //解析data, push 至 arr_data內

        try {

            arr_data.clear();
            JSONArray jsonArray = new JSONArray(String.format("%s", data.getVariable("set_menu").toString()));
            List<String> keyStrings = Arrays.asList("food_name", "food_content", "img_small", "img_large", "set", "sides_enable", "sides");

            for (int i = 0; i < jsonArray.length(); i++) // 解析JasonArray
            {
                JSONObject childObj = jsonArray.getJSONObject(i);
                DataObject item = new DataObject();
                for (String keyString : keyStrings) { // 解析JasonObject
                    if (keyString.equals("sides") && !childObj.has("sides")){
                        item.setVariable(keyString, "");
                    }
                    else {
                        item.setVariable(keyString, childObj.getString(keyString));
                    }
                } // 解析JasonObject
                arr_data.add(item);
            } // 解析JasonArray

            list_foodinfo.reloadData();

            Log.e(TAG, "arr_data count = " + arr_data.size());

        } catch (Exception e) { // try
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
     * Caches the views of one two-slot cell so that binding a row needs no findViewById calls.
     */
    static class ListViewHolder{
        LinearLayout linearLeft;
        ImageView imgLeft;
        TextView textLeft;
        LinearLayout linearRight;
        ImageView imgRight;
        TextView textRight;
    } // holder

}
