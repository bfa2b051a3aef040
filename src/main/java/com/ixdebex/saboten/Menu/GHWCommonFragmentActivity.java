/*
 * Base activity for the fragment-hosting screens; it removes the window title before the parent's
 * onCreate runs, since window features must be requested before content is set.
 */
package com.ixdebex.saboten.Menu;

import android.os.Bundle;
import android.view.Window;

import com.solritia.android.framework.activity.GHWFragmentActivity;

public class GHWCommonFragmentActivity extends GHWFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
    }
}
