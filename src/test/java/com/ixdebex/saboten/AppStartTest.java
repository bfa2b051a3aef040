package com.ixdebex.saboten;

import static com.ixdebex.saboten.AppDriver.shownDialog;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ixdebex.saboten.Menu.Main.MainActivity;
import com.ixdebex.saboten.Menu.Main.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, as the README runs it: the splash hands over to the main shell, which shows the home tab
 * (banners from the stand-in) and, for a logged-out user, a drawer menu of 11 rows. Saves a screenshot and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void splashLeadsToHomeTabAndLoggedOutMenu() throws Exception {
        MainTabActivity main = AppDriver.start();
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof MainActivity);
        MainFragment home = AppDriver.waitForFragment(main, MainFragment.class);

        // First run: the intro shows until the user closes it.
        waitFor(() -> shownDialog() != null);
        shownDialog().findViewById(R.id.btn_close).performClick();
        ViewPager pager = main.getCurrentActivity().findViewById(R.id.pager_content);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        main.findViewById(R.id.menu_drawer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ListView menu = main.findViewById(R.id.menu_listview);
        assertEquals(11, menu.getAdapter().getCount());

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("On screen: " + AppDriver.texts(root));
        assertTrue(AppDriver.texts(root).contains("快速連結"));
    }
}
