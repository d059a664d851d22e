/*
 * Lists all stored songs grouped under headers that combine a date and a station name, and offers
 * a menu action that opens ClearHistoryDialogFragment. On resume it reloads and registers as a
 * listener on StationDAO, so a station change triggers the same reload; pausing unregisters it.
 * ReloadDataTask queries the songs in the background and records a header position wherever the
 * day or station changes between neighbouring songs. It then hands the songs to a SongAdapter and
 * the headers to the SimpleSectionedRecyclerViewAdapter that wraps it. Tapping a song opens
 * SongDetailsActivity with its identifier.
 */
package com.valmevo.radiobelgium.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmevo.radiobelgium.MainApplication;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.activities.SongDetailsActivity;
import com.valmevo.radiobelgium.adapters.SimpleSectionedRecyclerViewAdapter;
import com.valmevo.radiobelgium.adapters.SongAdapter;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Song;
import com.valmevo.radiobelgium.models.Station;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends Fragment implements AbstractDAO.DataChangeListener {

    private SongDAO songDAO;
    private StationDAO stationDAO;
    private SongAdapter songAdapter;
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_songs, container, false);
        // Without this flag the host would not call onCreateOptionsMenu, and the clear item would
        // not appear.
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_songs);
        recyclerView.setHasFixedSize(true);
        recyclerView.setBackgroundColor(Color.rgb(233,233,233));

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        stationDAO = new StationDAO(getActivity());
        songDAO = new SongDAO(getActivity());

        songAdapter = new SongAdapter(R.layout.list_item_history, new ArrayList<Song>(), getActivity(), null);
        // The RecyclerView gets the sectioned wrapper, not songAdapter itself. Songs are still
        // pushed into songAdapter and headers into the wrapper.
        sectionedAdapter = new SimpleSectionedRecyclerViewAdapter(getActivity().getApplicationContext(),R.layout.section, R.id.section_text, songAdapter);

        recyclerView.setAdapter(sectionedAdapter);

        TextView textView = (TextView) rootView.findViewById(R.id.text_view_songs_empty_state);
        textView.setText(R.string.history_empty_state_tagline);

        // Only show the image if the device is in portrait mode, since the screen space is limited in landscape mode
        View image = rootView.findViewById(R.id.image_view_songs_empty_state);
        image.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);

        songAdapter.setOnClickListener(new SongAdapter.OnClickListener() {
            @Override
            public void onClick(Song song) {
                Intent intent = new Intent(getActivity(), SongDetailsActivity.class);
                intent.putExtra(SongDetailsActivity.EXTRA_SONG_IDENTIFIER, song.getIdentifier());
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_history_clear) {
            DialogFragment f = new ClearHistoryDialogFragment();
            // Uses the framework fragment manager because ClearHistoryDialogFragment extends
            // android.app.DialogFragment, not the androidx class this fragment uses. Returning
            // true marks the item as handled.
            f.show(getActivity().getFragmentManager(), "ClearHistoryDialogFragment");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadData();

        // Reload data from the database when the data set changes
        stationDAO.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop reloading data from the database
        stationDAO.removeListener(this);
    }

    @Override
    public void dataChanged() {
        reloadData();
    }

    private void reloadData() {
        // execute() runs on AsyncTask's default serial executor, so overlapping reloads finish in
        // the order they were started.
        new ReloadDataTask().execute();
    }

    /**
     * Reload the list with songs from the database.
     */
    private class ReloadDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the main thread.
         */
        private List<Song> songs;
        private List<SimpleSectionedRecyclerViewAdapter.Section> sections;

        private Resources resources;

        public ReloadDataTask() {
            // Resources are taken from the application context when the task is created. The
            // background step therefore never calls the fragment's getResources, which throws once
            // the fragment is detached.
            resources = MainApplication.getContext().getResources();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

            songs = songDAO.getAllSongs();
            sections = new ArrayList<>();

            // Both calendars are reused across iterations and are set only when there is a
            // previous song. For i == 0 the null previousSong short-circuits the check before they
            // are read.
            final Calendar c1 = Calendar.getInstance();
            final Calendar c2 = Calendar.getInstance();
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                Song previousSong = null;
                if (i > 0) {
                    previousSong = songs.get(i-1);
                    c1.setTime(song.getDate());
                    c2.setTime(previousSong.getDate());
                }

                // A header starts at index i for the first song, or when the calendar day (year
                // plus day of year) or the station differs from the previous song's. Example:
                // songs 0 and 1 on one day at one station and song 2 on the next day give headers
                // at 0 and 2. Only adjacent songs are compared, so a day and station interrupted
                // by another group gets a second header.
                if (previousSong == null || (!(c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) || !previousSong.getStationIdentifier().equals(song.getStationIdentifier()))) {
                    String stationName = resources.getString(R.string.all_unknown_station);
                    // The station is looked up once per header, on the background thread. A
                    // missing station keeps the unknown-station text.
                    Station station = stationDAO.getStation(song.getStationIdentifier());
                    if (station != null) {
                        stationName = station.getName();
                    }
                    String section = dateFormat.format(song.getDate()) + " - " + stationName;

                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i, section));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            songAdapter.setSongs(songs);

            // The array is sized to the list, so toArray fills it rather than allocating another.
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            sectionedAdapter.setSections(sections.toArray(dummy));

            // Show empty state if the list is empty
            if (getView() != null) {
                View emptyLayout = getView().findViewById(R.id.empty_state_linear_layout);
                emptyLayout.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

}
