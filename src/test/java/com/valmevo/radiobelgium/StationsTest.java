/*
 * Exercises the stations grid in MainActivity: search filtering with its effects on the rest of
 * the screen, and drag reordering that must last into the next start. name reads the text of a
 * grid cell that has been laid out, names reads the station names in stored order, and settle
 * moves the sliding panel's animation forward.
 */
package com.valmevo.radiobelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    private static String name(RecyclerView grid, int i) {
        return ((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_view)).getText().toString();
    }

    /** The panel slides by ViewDragHelper, which moves only when drawn: driven here instead. */
    private static void settle(MainActivity a) {
        // Twenty steps of 50 ms advance one second of looper time, with the panel scroll computed
        // after each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getSlidingUpPanelLayout().computeScroll();
        }
    }

    private static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<>();
        for (Station s : new StationDAO(a).getAllStations()) names.add(s.getName());
        return names;
    }

    @Test
    public void searchFiltersByNameAndCollapseRestores() {
        MainActivity a = AppHost.start().activity.get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_item_stations_search);
        RecyclerView grid = a.findViewById(R.id.recycler_view_stations);
        TextView noResults = a.findViewById(R.id.text_view_stations_no_results_found);
        // Expanding search must hide the tabs, the About item and the player panel.
        search.expandActionView();
        settle(a);
        assertEquals(View.GONE, a.findViewById(R.id.tab_layout).getVisibility());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_item_main_about).isVisible());
        assertEquals(PanelState.HIDDEN, a.getSlidingUpPanelLayout().getPanelState());

        SearchView searchView = (SearchView) search.getActionView();
        // Matching ignores case and accents, so LIEGE finds Liège.
        searchView.setQuery("LIEGE", false);
        AppHost.idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Liège Classique", name(grid, 0));
        // A misspelled query still matches its one station.
        searchView.setQuery("brusels beats", false);
        AppHost.idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Brussels Beats", name(grid, 0));
        searchView.setQuery("xyzzy", false);
        AppHost.idle();
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals("No results found for xyzzy", noResults.getText().toString().trim());
        // Offsets 21 to 26 span xyzzy after "No results found for ", so the query part must carry
        // exactly one StyleSpan.
        assertEquals(1, ((Spanned) noResults.getText()).getSpans(21, 26, StyleSpan.class).length);

        search.collapseActionView();
        settle(a);
        // Collapsing brings back all 103 stations and returns the panel to COLLAPSED.
        assertEquals(103, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_layout).getVisibility());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_main_about).isVisible());
        assertEquals(PanelState.COLLAPSED, a.getSlidingUpPanelLayout().getPanelState());
    }

    @Test
    public void dragMovesStationAndOrderIsKeptAtNextStart() {
        AppHost host = AppHost.start();
        MainActivity a = host.activity.get();
        RecyclerView grid = a.findViewById(R.id.recycler_view_stations);
        // The grid's first item decoration is the ItemTouchHelper; its private mCallback is read
        // to check drag state and to call onMove directly.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(grid.getItemDecorationAt(0), "mCallback");
        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_stations_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("mnm", false);
        // Dragging is off while a search filter is set and on again after collapse.
        assertFalse(callback.isLongPressDragEnabled());
        search.collapseActionView();
        AppHost.idle();
        assertTrue(callback.isLongPressDragEnabled());

        List<String> expected = names(a);
        // Moving position 0 to 3 shifts the next three stations up by one: A,B,C,D,E becomes
        // B,C,D,A,E.
        expected.add(3, expected.remove(0));
        callback.onMove(grid, grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(3));
        AppHost.idle();
        // The DAO is read only after pause and stop, so the new order has to be in the database by
        // then.
        host.activity.pause().stop();
        assertEquals(expected, names(a));
        // A fresh start must show the first four cells in the saved order.
        grid = AppHost.start().activity.get().findViewById(R.id.recycler_view_stations);
        for (int i = 0; i < 4; i++) assertEquals(expected.get(i), name(grid, i));
    }
}
