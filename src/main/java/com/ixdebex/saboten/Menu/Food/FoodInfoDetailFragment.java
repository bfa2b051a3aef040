/*
 * Shows one dish's detail from a DataObject that setData must supply before the view appears. On
 * appear, parseData turns JSON string fields into image URLs, set rows and side info.
 * initContentView then builds an image pager with a dot indicator from those URLs. Next, name,
 * description and set text are filled, and the sides button pushes FoodInfoSideFragment with the
 * parsed side fields.
 */
package com.ixdebex.saboten.Menu.Food;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.ui.GHWFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodInfoDetailFragment extends GHWFragment{
	private static final String TAG = "DEVDEBUG";
	private Activity act = null;
	private DataObject data = null;
	/**
	 * Holds one dot per image, where index i matches pager page i.
	 */
	private List<ImageView> arr_dots = new ArrayList<ImageView>();
	private List<String> arr_imgs = new ArrayList<String>();
	private List<DataObject> arr_data_set = new ArrayList<DataObject>();
	
	private TextView textName = null;
	private TextView textDesc = null;
	private TextView textSetName = null;
	private TextView textSetPrice = null;
	private Button btnSide = null;
	private FoodContentAdapter adapter = null;
	private ViewPager pager = null;
	private LinearLayout linearDots = null;
	private View viewLine = null;
	private String food_name = null;
	private String food_content = null;
	private String side_path = null;
	private String side_content = null;
	private String cat_name = null;
	private AlertDialog dialog;
	
	@Override
	protected void viewDidAppear(ViewGroup contentView) {
		super.viewDidAppear(contentView);
		
		this.fragmentBar.setVisibility(View.GONE);
		
		act = getActivity();
		// parseData must run first, because initContentView builds the adapter and dots from
		// arr_imgs.
		parseData(data);
		initContentView();
		textName = (TextView) contentView.findViewById(R.id.text_name);
		textName.setText(food_name);
		
		textDesc = (TextView) contentView.findViewById(R.id.text_desc);
		textDesc.setText(food_content);
		
		textSetName = (TextView) contentView.findViewById(R.id.text_setname);
		textSetPrice = (TextView) contentView.findViewById(R.id.text_setprice);
		
		// Builds two line-aligned columns with one line per set: sets ("A","100") and ("B","150")
		// give "A\nB\n" and "$100\n$150\n".
		String tSetName = "";
		String tSetPrice = "";
		for(int i = 0; i < arr_data_set.size(); i++){
			tSetName += String.format("%s", arr_data_set.get(i).getVariable("set_name").toString());
			tSetName += "\n";
			tSetPrice += "$";
			tSetPrice += String.format("%s", arr_data_set.get(i).getVariable("price").toString());
			tSetPrice += "\n";
		}
		viewLine = contentView.findViewById(R.id.view_line);
		// With no sets, the divider is hidden but still keeps its layout space.
		if(arr_data_set.size() == 0){
			viewLine.setVisibility(View.INVISIBLE);
		}
		textSetName.setText(tSetName);
		textSetPrice.setText(tSetPrice);
		
		btnSide = (Button) contentView.findViewById(R.id.btn_side);
		btnSide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FoodInfoSideFragment info = (FoodInfoSideFragment) new FoodInfoSideFragment().setLayoutResourceId(R.layout.layout_food_info_side);
				// Both values come from parseData and stay null if the "sides" field failed to
				// parse.
				info.setData(side_path, side_content);
				getFragmentActivity().pushFragment(info, true);
			}
		});
		
		// Only the exact value "0" hides the sides button; any other value leaves it visible.
		if(String.format("%s", data.getVariable("sides_enable").toString()).equals("0")){
			btnSide.setVisibility(View.INVISIBLE);
		}
		
		MainTabActivity.getMainTab().showToolbarBackBtn(true);
		MainTabActivity.getMainTab().showToolbarUserBtn(true);
		MainTabActivity.getMainTab().showToolbarTitle(cat_name);
		
	}
	
	public void setData(DataObject data, String cat_name){
		this.data = data;
		this.cat_name = cat_name;
	}

	protected void initContentView() {
		adapter = new FoodContentAdapter(arr_imgs, act);
		// Looked up through the fragment's view field rather than the contentView parameter.
		pager = (ViewPager) view.findViewById(R.id.pager_content);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < arr_dots.size(); i++) {
					arr_dots.get(i).setImageResource(R.mipmap.img_dot);
				}
				// The dot count equals the image count, so every page position has a matching dot.
				arr_dots.get(position).setImageResource(R.mipmap.img_dot_active);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}
		});
		linearDots = (LinearLayout) view.findViewById(R.id.linear_dot);
		// Cleared so that a repeated appearance does not append duplicate dots.
		linearDots.removeAllViews();
		arr_dots.clear();
		for (int i = 0; i < arr_imgs.size(); i++) {
			ImageView dot = new ImageView(act);
			dot.setImageResource(i == 0 ? R.mipmap.img_dot_active : R.mipmap.img_dot);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearDots.addView(dot, param);
			arr_dots.add(dot);
			// spacer between dots, none after the last one
			if (i != arr_imgs.size() - 1) {
				ImageView spacer = new ImageView(act);
				// An empty 20x20 pixel view separates dots: three images give dot, spacer, dot,
				// spacer, dot.
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(20, 20);
				linearDots.addView(spacer, param2);
			}
		}
		
	}
	
	/**
	 * Expects food_name and food_content as strings, img_large as a JSON array of URLs, set as a
	 * JSON array of objects with set_name and price, and sides as a JSON object with side_img and
	 * side_content. The first parse failure skips all later fields: an invalid "set" keeps the
	 * images but leaves the side fields null.
	 */
	protected void parseData(DataObject data) {

		try {
			// Cleared so parsing again on a later appearance does not append duplicates.
			arr_data_set.clear();
			arr_imgs.clear();
			
			food_name = String.format("%s", data.getVariable("food_name").toString());
			food_content = String.format("%s", data.getVariable("food_content").toString());
			
			JSONArray arr_json = new JSONArray(String.format("%s", data.getVariable("img_large").toString()));
			for(int i = 0; i < arr_json.length(); i++){
				arr_imgs.add(arr_json.get(i).toString());
			}
			
			arr_json = new JSONArray(String.format("%s", data.getVariable("set").toString()));
			List<String> arr_item = Arrays.asList("set_name", "price");
			for (int i = 0; i < arr_json.length(); i++) {
				JSONObject dataObject = arr_json.getJSONObject(i);
				
				DataObject data_item = new DataObject();
				for (String item : arr_item) {
					data_item.setVariable(item, dataObject.getString(item));
				}
				arr_data_set.add(data_item);
			}
			JSONObject obj = new JSONObject(String.format("%s", data.getVariable("sides").toString()));
			side_path = obj.getString("side_img");
			side_content = obj.getString("side_content");
		} catch (Exception e) {
			Log.e(TAG, "parse json data error reason = "+e.toString());
		}
	}
}
