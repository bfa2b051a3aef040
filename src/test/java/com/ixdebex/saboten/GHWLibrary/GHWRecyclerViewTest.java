/*
 * Exercises GHWRecyclerView through a fake DataSource and a Delegate that records each call as a
 * string, then reads the cells back in child order. The list is laid out by making it the
 * activity's content and idling the main looper, and the tests idle after every change before
 * reading. Cases cover sectioned and flat data, header and footer views, taps and long taps, and
 * reloading after the counts change.
 */
package com.ixdebex.saboten.GHWLibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritia.android.framework.ui.GHWIndexPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The sectioned list as a caller fills it: rows from its DataSource, taps to its Delegate. */
@RunWith(RobolectricTestRunner.class)
public class GHWRecyclerViewTest {
    /**
     * Section s has rows[s] rows; a section header is a Button showing "S<s>", a row a TextView showing "R<s>.<r>".
     */
    static GHWRecyclerView.DataSource source(int sections, int... rows) {
        // rows is read live, so a test can change an entry and call reloadData to see the new
        // count.
        return new GHWRecyclerView.DataSource() {
            public int numberOfSectionsInListView(GHWRecyclerView.GHWRecyclerAdapter list) {
                return sections;
            }

            public int numberOfRowsInSection(GHWRecyclerView.GHWRecyclerAdapter list, int section) {
                return rows[section];
            }

            public RecyclerView.ViewHolder getSectionViewHolder(RecyclerView list, int section) {
                // Headers wrap a Button and rows a TextView. Both are TextViews, which cells
                // relies on.
                return new GHWRecyclerView.GHWViewHolder(new Button(list.getContext()));
            }

            public void getSectionView(RecyclerView.ViewHolder holder, int section) {
                ((Button) holder.itemView).setText("S" + section);
            }

            public RecyclerView.ViewHolder getItemViewHolder(RecyclerView list, GHWIndexPath indexPath) {
                return new GHWRecyclerView.GHWViewHolder(new TextView(list.getContext()));
            }

            public void getItemView(RecyclerView.ViewHolder holder, GHWIndexPath indexPath) {
                ((TextView) holder.itemView).setText("R" + indexPath.section + "." + indexPath.row);
            }
        };
    }

    /** Taps and long taps as "tap S.R" / "long S.R". */
    static List<String> listen(GHWRecyclerView list) {
        List<String> heard = new ArrayList<>();
        list.delegate = new GHWRecyclerView.Delegate() {
            public void didSelectRowAtIndexPath(View cell, GHWIndexPath p) {
                heard.add("tap " + p.section + "." + p.row);
            }

            public void didLongPressRowAtIndexPath(View cell, GHWIndexPath p) {
                heard.add("long " + p.section + "." + p.row);
            }
        };
        return heard;
    }

    static GHWRecyclerView show(GHWRecyclerView list) {
        Activity activity = (Activity) list.getContext();
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static List<String> cells(GHWRecyclerView list) {
        List<String> out = new ArrayList<>();
        // Every child, header and footer included, is cast to TextView.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void sectionsWithHeaderAndFooterShowInOrderAndTapsReachTheDelegate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GHWRecyclerView list = new GHWRecyclerView(activity, null);
        List<String> heard = listen(list);
        // Sections with 2, 0 and 1 rows give eight children: H, then S0 with two rows, then S1
        // alone because it is empty, then S2 with one row, then F.
        list.setDataSource(source(3, 2, 0, 1));
        TextView header = new TextView(activity), footer = new TextView(activity);
        header.setText("H");
        footer.setText("F");
        list.setmHeaderView(header);
        list.setmFooterView(footer);
        show(list);

        assertEquals(List.of("H", "S0", "R0.0", "R0.1", "S1", "S2", "R2.0", "F"), cells(list));
        // Child 6 is R2.0, child 4 is section 1's header, whose long tap reports row -1, and child
        // 2 is R0.0. The tap on H adds nothing, so three entries are heard.
        list.getChildAt(6).performClick();
        list.getChildAt(4).performLongClick();
        list.getChildAt(2).performClick();
        header.performClick();
        assertEquals(List.of("tap 2.0", "long 1.-1", "tap 0.0"), heard);
    }

    @Test
    public void noSectionsGiveAFlatListOfSectionZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With zero sections, section 0's count of 3 gives a flat list with no header cell.
        GHWRecyclerView list = new GHWRecyclerView(activity);
        List<String> heard = listen(list);
        list.setDataSource(source(0, 3));
        show(list);

        assertEquals(List.of("R0.0", "R0.1", "R0.2"), cells(list));
        // Child 2 is the third row, so the delegate hears row 2 of section 0.
        list.getChildAt(2).performClick();
        assertEquals(List.of("tap 0.2"), heard);
    }

    @Test
    public void reloadAfterARowIsAddedAndHeaderOrFooterSetOnAShownListShowEveryRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GHWRecyclerView list = new GHWRecyclerView(activity);
        int[] rows = {1, 1};
        list.setDataSource(source(2, rows));
        show(list);
        // Changes the array the data source reads. Nothing changes on screen until reloadData and
        // an idle.
        rows[0] = 2;
        list.reloadData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("S0", "R0.0", "R0.1", "S1", "R1.0"), cells(list));

        TextView header = new TextView(activity), footer = new TextView(activity);
        header.setText("H");
        footer.setText("F");
        // On a list already shown, setting the header, and later the footer, followed by an idle
        // is enough to show it without calling reloadData.
        list.setmHeaderView(header);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("H", "S0", "R0.0", "R0.1", "S1", "R1.0"), cells(list));
        list.setmFooterView(footer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("H", "S0", "R0.0", "R0.1", "S1", "R1.0", "F"), cells(list));
    }
}
