/*
 * Pager adapter that shows one ImageView per image URL, loaded through Glide. A short tap on a
 * page whose link is non-empty asks for confirmation and then opens that link with an ACTION_VIEW
 * intent. Each page is stored twice: in imgCollection, keyed by its position string so destroyItem
 * can find it, and in a list that recycleAllMemory walks to detach drawable callbacks. The image
 * and link lists are read by the same index.
 */
package com.ixdebex.saboten.Menu.Main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.dataobject.DataObject;

import java.util.ArrayList;
import java.util.List;

public class MainContentAdapter extends PagerAdapter {

    /**
     * The size of this list alone sets the page count. When the link list is non-empty, it must
     * have an entry at every index of this list.
     */
    private List<String> arr_image = new ArrayList<String>();
    private List<String> arr_url = new ArrayList<String>();
    private Activity act = null;

    /**
     * Maps a position written as a decimal string, such as "3", to the view created for it. A
     * later instantiateItem at the same position overwrites the entry.
     */
    private DataObject imgCollection = new DataObject();
    /**
     * Every created view is appended here and stays until recycleAllMemory or recycleMemory
     * removes it.
     */
    private List<ImageView> imgCollection_recycel = new ArrayList<ImageView>();

    private MotionEvent lastEvent = null;
    private PagerClickCallback callback = null;

    /**
     * Both lists are kept as the given references. A null link list switches the pages to their
     * tap-free, translucent style.
     */
    public MainContentAdapter(List<String> arr_data, List<String> arr_data_url, Activity act) {

        arr_image = arr_data;
        arr_url = arr_data_url;
        this.act = act;
    }

    public void setPagerCallback(PagerClickCallback cb) {
        callback = cb;
    }

    @Override
    public int getCount() {
        return arr_image.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        ImageView view = new ImageView(act);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without links, the page is drawn at 0.85 alpha and stretched with FIT_XY, which replaces
        // the FIT_CENTER set just above.
        if (arr_url == null) {
            view.setAlpha(0.85f);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            // A touch counts as a tap only if it is released within 200 ms. For example, down at
            // 1000 and up at 1150 gives 150 ms, a tap; up at 1300 gives 300 ms, which is ignored.
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // Only the first ACTION_DOWN after a release sets the start time, because
                        // ACTION_UP and ACTION_CANCEL reset it to 0.
                        if (startClickTime == 0) {
                            startClickTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    // When the ViewPager takes over a swipe, the page receives ACTION_CANCEL.
                    // Clearing the start time here keeps that swipe from being counted as a tap.
                    case MotionEvent.ACTION_CANCEL: {
                        startClickTime = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // If no ACTION_DOWN was recorded, startClickTime is 0, so the duration
                        // equals the current time in milliseconds and is far above the limit.
                        long clickDuration = System.currentTimeMillis() - startClickTime;
                        startClickTime = 0;
                        if(clickDuration < MAX_CLICK_DURATION) {
                            if(arr_url != null){
                                if(arr_url.size() > 0){
                                    // An empty link string skips the dialog. The link list is
                                    // indexed by the page position, so it needs an entry there.
                                    if(!arr_url.get(position).equals("")){

                                        // Only the second button, labelled with the yes string,
                                        // gets a listener; it opens the link captured for this
                                        // page's position.
                                        Constants.ErrorAlertDialog(act, act.getString(R.string.notice), act.getString(R.string.shop_exit_app2), act.getString(R.string.cancel), act.getString(R.string.yes), null,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Uri uri = Uri.parse(String.format("%s", arr_url.get(position)));
                                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                        act.startActivity(it);
                                                    }
                                                }).show();
                                    }
                                }
                            }
                        }
                    }
                }
                // Every touch is consumed so that this view keeps receiving the rest of the
                // gesture, up to ACTION_UP or ACTION_CANCEL.
                return true;
            }
        });

        container.addView(view);
        Glide.with(act).load(String.format("%s", arr_image.get(position).toString())).into(view);
        // The page is added to the container before this. Glide fills the image asynchronously
        // after the view is returned.
        imgCollection.setVariable(String.format("%d", position), view);
        imgCollection_recycel.add(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up by its position key rather than taken from the object argument.
        // This removes whichever view was last stored for that position.
        ImageView view = (ImageView) imgCollection.getVariable(String.format("%d", position));
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough
        // here.
        return view == obj;
    }

    public void clearImageMemory() {
        recycleAllMemory();
    }

    /**
     * For each view that has a drawable or a background, clears that object's callback and removes
     * the view from the list. The i-- keeps the index on the element that shifted into the removed
     * slot. For example, with [a with drawable, b empty], a is removed, i returns to 0, b is
     * checked and stays. Views with neither are kept.
     */
    public void recycleAllMemory() {

        for (int i = 0; i < imgCollection_recycel.size(); i++) {

            ImageView view = imgCollection_recycel.get(i);

            if (view != null) {
                if (view.getDrawable() != null) {
                    view.getDrawable().setCallback(null);
                    // Nulling the local makes the background block skip, so a view is removed at
                    // most once per pass.
                    view = null;
                    imgCollection_recycel.remove(i--);
                }
            }

            if (view != null) {
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null);
                    view = null;
                    imgCollection_recycel.remove(i--);
                }
            }
        }
    }

    /**
     * Trims the list until only the newest 10 views remain. The loop bound is recomputed each pass
     * and i-- holds i at 0, so 13 views lose the 3 oldest; 10 or fewer are untouched.
     */
    private void recycleMemory() {

        for (int i = 0; i < imgCollection_recycel.size() - 10; i++) {

            ImageView view = imgCollection_recycel.get(i);

            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                view.getBackground().setCallback(null);
            }

            if (view.getDrawable() != null) {
                view.getDrawable().setCallback(null);
            }

            view = null;
            imgCollection_recycel.remove(i--);
        }
    }

    public interface PagerClickCallback {
        public void onClick();
    }
}
