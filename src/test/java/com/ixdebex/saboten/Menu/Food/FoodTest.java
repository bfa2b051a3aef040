/*
 * Walks the food menu opened from drawer row 6: the category list under two tab buttons, a
 * category's items laid two to a row, an item's detail with set names, prices and an image pager,
 * and the side-dish screen. The list helper builds every adapter row through getView and reads
 * chosen text views, writing "-" for a field whose parent is not visible, so a row reads as
 * "left|right". openCategory and openItem chain these steps and return the next screen, and back
 * presses return along the same fragments.
 */
package com.ixdebex.saboten.Menu.Food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.News.NewsDetailFragment;
import com.ixdebex.saboten.Menu.News.NewsFragment;
import com.ixdebex.saboten.Menu.Setting.SignIn;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;
import com.solritia.android.framework.ui.GHWListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Menu (drawer row 6): categories in two tabs, a category's items, an item's detail and its side dishes. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {
    static List<String> list(View root, int listId, int... ids) {
        GHWListView list = root.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds each row fresh, so rows beyond the screen are read as
            // well.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder b = new StringBuilder();
            for (int id : ids) {
                TextView t = row.findViewById(id);
                // "|" goes only between fields; a text whose parent is not VISIBLE counts as
                // absent, so a row with just a left item reads "綜合炸物定食|-".
                b.append(b.length() > 0 ? "|" : "").append(((View) t.getParent()).getVisibility() == View.VISIBLE ? t.getText() : "-");
            }
            out.add(b.toString());
        }
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void menuCategoriesItemsDetailAndSides() throws Exception {
        MainTabActivity main = AppDriver.start();
        AppDriver.tapMenuRow(main, 6);
        FoodFragment food = AppDriver.waitForFragment(main, FoodFragment.class);
        // The categories arrive by a request, so the list is awaited before it is read.
        AppDriver.waitFor(() -> list(food.getView(), R.id.list_food, R.id.text_title).size() > 0);
        assertEquals(List.of("豬排定食", "季節限定"), list(food.getView(), R.id.list_food, R.id.text_title));
        // Checks the scheme StandIn recorded for the getMenu request.
        assertEquals("https", StandIn.scheme("getMenu"));
        // Each tab button shows its own categories; the test switches back to the restaurant tab
        // before picking row 0.
        food.getView().findViewById(R.id.btn_express).performClick();
        assertEquals(List.of("外帶便當"), list(food.getView(), R.id.list_food, R.id.text_title));
        food.getView().findViewById(R.id.btn_restaurant).performClick();
        GHWListView cats = food.getView().findViewById(R.id.list_food);
        // A fresh row view is passed with position 0 and id 0 to fire the list's item click.
        cats.performItemClick(cats.getAdapter().getView(0, null, cats), 0, 0);
        FoodInfoFragment info = AppDriver.waitForFragment(main, FoodInfoFragment.class);
        // Items sit two to a row; with an odd count the last right half is hidden and reads "-".
        assertEquals(List.of("里肌豬排定食|腰內豬排定食", "綜合炸物定食|-"), list(info.getView(), R.id.list_foodinfo, R.id.text_left, R.id.text_right));
        GHWListView items = info.getView().findViewById(R.id.list_foodinfo);
        items.getAdapter().getView(0, null, items).findViewById(R.id.linear_left).performClick();
        FoodInfoDetailFragment detail = AppDriver.waitForFragment(main, FoodInfoDetailFragment.class);
        View d = detail.getView();
        assertEquals("里肌豬排定食", text(d, R.id.text_name));
        assertEquals("嚴選里肌肉，外酥內嫩。", text(d, R.id.text_desc));
        // Set names and prices come one per line, each ending in a newline, in matching order.
        assertEquals("單點\n定食\n", text(d, R.id.text_setname));
        assertEquals("$320\n$380\n", text(d, R.id.text_setprice));
        // This item's pager holds two images.
        assertEquals(2, ((ViewPager) d.findViewById(R.id.pager_content)).getAdapter().getCount());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_side).getVisibility());
        d.findViewById(R.id.btn_side).performClick();
        FoodInfoSideFragment side = AppDriver.waitForFragment(main, FoodInfoSideFragment.class);
        assertEquals("白飯、味噌湯、高麗菜絲可免費續加。", text(side.getView(), R.id.text_desc));
        // The side frame is visible here because this item's side has an image;
        // detailHidesWhatTheItemLacks covers the GONE case.
        assertEquals(View.VISIBLE, side.getView().findViewById(R.id.frame_side).getVisibility());
        // The side screen's title is looked for anywhere in the activity's window.
        assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("附餐說明"));
    }

    /** Opens the menu tab and its category at row of the given tab button; returns the items screen. */
    static FoodInfoFragment openCategory(MainTabActivity main, int tabButton, int row) {
        // Expects FoodFragment to be on screen already, so callers tap drawer row 6 first.
        FoodFragment food = AppDriver.waitForFragment(main, FoodFragment.class);
        AppDriver.waitFor(() -> list(food.getView(), R.id.list_food, R.id.text_title).size() > 0);
        food.getView().findViewById(tabButton).performClick();
        GHWListView cats = food.getView().findViewById(R.id.list_food);
        // The row index is passed as both the position and the id.
        cats.performItemClick(cats.getAdapter().getView(row, null, cats), row, row);
        return AppDriver.waitForFragment(main, FoodInfoFragment.class);
    }

    static View openItem(MainTabActivity main, FoodInfoFragment info, int row, int half) {
        GHWListView items = info.getView().findViewById(R.id.list_foodinfo);
        // half is linear_left or linear_right and picks which of the row's two items opens.
        items.getAdapter().getView(row, null, items).findViewById(half).performClick();
        return AppDriver.waitForFragment(main, FoodInfoDetailFragment.class).getView();
    }

    @Test
    public void detailHidesWhatTheItemLacks() {
        MainTabActivity main = AppDriver.start();
        AppDriver.tapMenuRow(main, 6);
        FoodInfoFragment info = openCategory(main, R.id.btn_restaurant, 0);
        View noSides = openItem(main, info, 1, R.id.linear_left);
        assertEquals("綜合炸物定食", text(noSides, R.id.text_name));
        assertEquals(3, ((ViewPager) noSides.findViewById(R.id.pager_content)).getAdapter().getCount());
        // An item without sides keeps its side button INVISIBLE, so the button still takes its
        // place in the layout.
        assertEquals(View.INVISIBLE, noSides.findViewById(R.id.btn_side).getVisibility());
        main.onBackPressed();
        View noSideImage = openItem(main, AppDriver.waitForFragment(main, FoodInfoFragment.class), 0, R.id.linear_right);
        noSideImage.findViewById(R.id.btn_side).performClick();
        View side = AppDriver.waitForFragment(main, FoodInfoSideFragment.class).getView();
        // A side without an image drops its frame as GONE, leaving only the text.
        assertEquals(View.GONE, side.findViewById(R.id.frame_side).getVisibility());
        assertEquals("附白飯、味噌湯與漬物。", text(side, R.id.text_desc));
        // Three backs leave the side screen, the detail and the item list, returning to the
        // categories.
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        View noSets = openItem(main, openCategory(main, R.id.btn_restaurant, 1), 0, R.id.linear_left);
        assertEquals("牡蠣炸物定食", text(noSets, R.id.text_name));
        // An item without sets has an empty set text and its divider hidden.
        assertEquals("", text(noSets, R.id.text_setname));
        assertEquals(View.INVISIBLE, noSets.findViewById(R.id.view_line).getVisibility());
    }

    @Test
    public void backFromACategoryKeepsTheExpressTab() {
        MainTabActivity main = AppDriver.start();
        AppDriver.tapMenuRow(main, 6);
        FoodInfoFragment info = openCategory(main, R.id.btn_express, 0);
        assertEquals(List.of("豬排便當|豬排三明治"), list(info.getView(), R.id.list_foodinfo, R.id.text_left, R.id.text_right));
        // Back from a category opened in the express tab returns to that tab, not to the
        // restaurant tab.
        main.onBackPressed();
        FoodFragment food = AppDriver.waitForFragment(main, FoodFragment.class);
        AppDriver.waitFor(() -> list(food.getView(), R.id.list_food, R.id.text_title).size() > 0);
        assertEquals(List.of("外帶便當"), list(food.getView(), R.id.list_food, R.id.text_title));
    }

    @Test
    public void menuOpensAfterAMessageDetail() throws Exception {
        MainTabActivity main = SignIn.startAsNewMember();
        AppDriver.tapMenuRow(main, 4);
        NewsFragment news = AppDriver.waitForFragment(main, NewsFragment.class);
        GHWListView list = news.getView().findViewById(R.id.list_news);
        // The adapter count includes the footer, so only a count above the footers means messages
        // have arrived.
        AppDriver.waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        // img_back of message row 0 opens that message's detail.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_back).performClick();
        AppDriver.waitForFragment(main, NewsDetailFragment.class);
        AppDriver.tapMenuRow(main, 6);
        FoodFragment food = AppDriver.waitForFragment(main, FoodFragment.class);
        AppDriver.waitFor(() -> list(food.getView(), R.id.list_food, R.id.text_title).size() > 0);
        // The menu opened from the message detail shows the same categories as a fresh start.
        assertEquals(List.of("豬排定食", "季節限定"), list(food.getView(), R.id.list_food, R.id.text_title));
    }
}
