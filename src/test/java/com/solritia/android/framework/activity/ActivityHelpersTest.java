/*
 * Checks two framework base classes from a caller's side. The first test checks that
 * GHWViewActivity inflates its layout, appends it once to a parent and fires its three events in
 * order. The second checks that a GHWActivity subclass finishes on back with the slide animations.
 */
package com.solritia.android.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdebex.saboten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** GHWViewActivity and GHWActivity, as a caller subclasses them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHelpersTest {
    /**
     * An empty subclass, so the test exercises GHWActivity's own behaviour.
     */
    public static class Screen extends GHWActivity {
    }

    @Test
    public void viewActivityAppendsItsLayoutToTheParentOnceWithItsThreeEventsInOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        // A placeholder child makes the appended layout land at index 1, which shows it was
        // appended rather than inserted.
        parent.addView(new View(activity));
        List<String> events = new ArrayList<>();
        GHWViewActivity cell = new GHWViewActivity(activity) {
            @Override
            protected void viewWillAppear(ViewGroup view) {
                // Recording the index shows when each event runs. It is -1 before the view is
                // attached.
                events.add("will " + parent.indexOfChild(view));
            }

            @Override
            protected void viewDidLoad(ViewGroup view) {
                events.add("load " + parent.indexOfChild(view));
            }

            @Override
            protected void viewDidAppear(ViewGroup view) {
                events.add("did " + parent.indexOfChild(view));
            }
        }.setLayoutResourceId(R.layout.cell_menu);

        cell.attachToView(parent);
        // The second attach adds nothing. The child count stays 2 and no events repeat.
        cell.attachToView(parent);
        assertEquals(2, parent.getChildCount());
        assertSame(cell.getView(), parent.getChildAt(1));
        // viewWillAppear runs before attaching, and the other two run after.
        assertEquals(List.of("will -1", "load 1", "did 1"), events);
        assertNotNull(cell.getView().findViewById(R.id.menu_txt_title));
    }

    @Test
    public void backClosesTheActivityWithTheConfiguredAnimations() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        // slide_in_right is also the value of fragment.anim.enter.in in the config that
        // CommanderTest reads.
        assertEquals(R.anim.slide_in_right, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_left, shadow.getPendingTransitionExitAnimationResourceId());
    }
}
