/*
 * Pager adapter that shows one full-size ImageView per image URL, loading each with Glide and
 * forwarding taps to an optional callback. Each view is stored twice: once in a DataObject keyed
 * by its position string so destroyItem can find it, and once in a list used to detach drawable
 * callbacks when memory is released.
 */
package com.ixdebex.saboten.Menu.Food;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdebex.saboten.Menu.Main.MainContentAdapter;
import com.solritia.android.framework.dataobject.DataObject;

import java.util.ArrayList;
import java.util.List;

public class FoodContentAdapter extends PagerAdapter {
	private List<String> arr_image = new ArrayList<String>();
	private Activity act = null;
	private DataObject imgCollection = new DataObject(); 
	private MainContentAdapter.PagerClickCallback callback = null;
	/**
	 * Every instantiated view is appended here and destroyItem does not remove it, so the list
	 * grows until one of the recycle methods trims it.
	 */
	private List<ImageView> imgCollection_recycel = new ArrayList<ImageView>();
	@Override
	public int getCount() {
		
		return arr_image.size();
	}
	
	public FoodContentAdapter(List<String> arr_data, Activity act) {
		arr_image = arr_data;
		this.act = act;
	}
	public void setPagerCallback(MainContentAdapter.PagerClickCallback cb) {
		callback = cb;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		return view == object;
	}

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		ImageView b = new ImageView(act);
		b.setScaleType(ImageView.ScaleType.FIT_XY);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onClick();
				}
			}
		});
        container.addView(b);
        Glide.with(act).load(arr_image.get(position).toString()).into(b);
		
        // The key is the decimal position, e.g. "3"; instantiating the same position again
        // overwrites the entry, so destroyItem removes the most recent view for it.
        imgCollection.setVariable(String.format("%d", position), b);
        
        imgCollection_recycel.add(b);
		
        return b;
		
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView( (ImageView)imgCollection.getVariable(String.format("%d", position)) );
	}

	public void clearImageMemory() {
		recycleAllMemory();
	}

	/**
	 * Each matching entry is removed and the index is stepped back so the element that slides into
	 * its slot is not skipped; setting b to null stops a view that has both a drawable and a
	 * background from being removed twice.
	 */
	public void recycleAllMemory() {
		for (int i = 0; i < imgCollection_recycel.size(); i++) {
			ImageView b = imgCollection_recycel.get(i);
			
			if (b != null && b.getDrawable() != null) {
				b.getDrawable().setCallback(null);
				imgCollection_recycel.remove(i--);
				b = null;
			}
			if (b != null && b.getBackground() != null) {
				b.getBackground().setCallback(null);
				imgCollection_recycel.remove(i--);
			}
		}
	}
	private void recycleMemory() {
		// The bound is re-read after each removal, so only the newest 10 views remain: with 13
		// views, index 0 is removed three times until the size reaches 10.
		for (int i = 0; i < imgCollection_recycel.size() - 10; i++) {
			ImageView b = imgCollection_recycel.get(i);
			if (b.getBackground() != null) {
				b.getBackground().setCallback(null);
				b.getBackground().setCallback(null);
			}
			if (b.getDrawable() != null) {
				b.getDrawable().setCallback(null);
			}

			imgCollection_recycel.remove(i--);
		}
	}

	public interface PagerClickCallback {
		public void onClick();
	}
}
