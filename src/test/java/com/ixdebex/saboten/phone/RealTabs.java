package com.ixdebex.saboten.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the phone's stand-in (Robolectric): its own TabHost, TabSpec, TabActivity and ActivityGroup shadows
 * only record tabs and start no tab activity. The empty shadows here let the platform's real code run instead,
 * and the LocalActivityManager starts each tab's activity as a child of the tab activity, as a phone does:
 * created with the tab, started and resumed while the tab activity is resumed and the tab is shown, paused when
 * another tab is shown.
 */
public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class ChildActivities {
        @RealObject
        private LocalActivityManager realObject;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private final Set<Activity> shown = new HashSet<>();
        private String currentId;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            if (resumed && currentId != null && !currentId.equals(id)) started.get(currentId).pause();
            ActivityController<? extends Activity> controller = started.get(id);
            if (controller == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, intent);
                ReflectionHelpers.setField(Activity.class, controller.get(), "mParent",
                        ReflectionHelpers.getField(realObject, "mParent"));
                started.put(id, controller.create());
            }
            if (resumed && !id.equals(currentId)) show(controller);
            currentId = id;
            return controller.get().getWindow();
        }

        private void show(ActivityController<? extends Activity> controller) {
            if (shown.add(controller.get())) controller.start().postCreate(null);
            controller.resume();
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (currentId != null) show(started.get(currentId));
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && currentId != null) started.get(currentId).pause();
            resumed = false;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : started.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.containsKey(id) ? started.get(id).get() : null;
        }
    }
}
