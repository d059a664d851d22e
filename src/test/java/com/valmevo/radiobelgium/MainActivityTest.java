/*
 * Starts the app through AppHost and checks the first screen under Robolectric: the toolbar title,
 * three tabs with Stations first, and a stations grid whose first cell shows the first stored
 * station's name and a logo. It also checks that the activity holds a media controller once
 * started.
 */
package com.valmevo.radiobelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.StationDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsToolbarTabsAndStationsGrid() {
        MainActivity activity = AppHost.start().activity.get();
        assertEquals("Radio Belgium", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Stations", tabs.getTabAt(0).getText().toString());

        RecyclerView grid = activity.findViewById(R.id.recycler_view_stations);
        // The DAO's station list and the grid adapter are both pinned to 103 entries, so a change
        // in the bundled station data means changing this number.
        int count = new StationDAO(activity).getAllStations().size();
        assertEquals(103, count);
        assertEquals(count, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition gives null for rows that were not laid out, so this
        // relies on position 0 being on screen right after start.
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        assertEquals(new StationDAO(activity).getAllStations().get(0).getName(),
                ((TextView) first.itemView.findViewById(R.id.text_view)).getText().toString());
        assertNotNull(((ImageView) first.itemView.findViewById(R.id.image_view)).getDrawable());
        assertNotNull(activity.getMediaControllerCompat());
    }
}
