/*
 * Shows one side dish as a description text plus an optional image, both passed in through setData
 * before the view appears. An empty image path hides the image frame. The toolbar shows the back
 * button, the user button and a fixed side-dish title.
 */
package com.ixdebex.saboten.Menu.Food;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.ui.GHWFragment;

public class FoodInfoSideFragment extends GHWFragment {

    private static final String TAG = "ALEXDEBUG";

    private Activity act = null;
    private AlertDialog dialog;
    private DataObject data = null;
    /**
     * An empty string means no image; it stays empty unless setData supplies a path.
     */
    private String imgPath = "";

    private ImageView imgSide = null;
    private TextView textSideDesc = null;
    private String strContent = null;

    private FrameLayout frameSide = null;

    @Override
    protected void viewDidAppear(ViewGroup layout) {
        super.viewDidAppear(layout);
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();
        imgSide = (ImageView)layout.findViewById(R.id.img_side);
        textSideDesc = (TextView)layout.findViewById(R.id.text_desc);
        frameSide = (FrameLayout)layout.findViewById(R.id.frame_side);

        // Only the frame is hidden; Glide is still asked to load the empty path into the hidden
        // view below.
        if (imgPath.equals("")){
            frameSide.setVisibility(View.GONE);
        }

        textSideDesc.setText(strContent);
        Glide.with(act).load(String.format("%s",imgPath)).into(imgSide);

        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.food_side_title));
    }

    /**
     * Must be called before the fragment appears, since viewDidAppear reads both values only once.
     */
    public void setData(String img, String content){
        imgPath = img;
        strContent = content;
    }


}
