/*
 * Shows the songs that SongDAO returns as discoveries in a vertical list, with an empty-state
 * panel whose tagline embeds a heart icon. On each resume it loads the list with a background
 * AsyncTask and registers as a DAO listener, so later data changes trigger the same load; pausing
 * unregisters it. Tapping a song opens SongDetailsActivity with that song's identifier. A
 * four-thread pool lives from the first view creation until onDestroy and is passed to every
 * adapter made for the view.
 */
package com.valmevo.radiobelgium.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.activities.SongDetailsActivity;
import com.valmevo.radiobelgium.adapters.SongAdapter;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.models.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscoveriesFragment extends Fragment implements AbstractDAO.DataChangeListener {

    /**
     * Set in onCreateView; onResume, onPause and the reload task all rely on it, so they must run
     * after the view exists.
     */
    private SongDAO songDAO;
    private SongAdapter adapter;
    private ExecutorService executorService;

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_songs, container, false);

        songDAO = new SongDAO(getActivity());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_songs);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Four worker threads owned by this fragment and handed to the adapter. They are made once
        // and kept when the view is made again, and shut down in onDestroy.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(4);
        }

        // specify an adapter
        adapter = new SongAdapter(R.layout.list_item_discovery, new ArrayList<Song>(), getActivity(), executorService);
        recyclerView.setAdapter(adapter);

        TextView emptyTextView = rootView.findViewById(R.id.text_view_songs_empty_state);
        initializeEmptyStateText(emptyTextView);

        adapter.setOnClickListener(new SongAdapter.OnClickListener() {
            @Override
            public void onClick(Song song) {
                Intent intent = new Intent(getActivity(), SongDetailsActivity.class);
                intent.putExtra(SongDetailsActivity.EXTRA_SONG_IDENTIFIER, song.getIdentifier());
                startActivity(intent);
            }
        });

        // Only show the image if the device is in portrait mode, since the screen space is limited in landscape mode
        View image = rootView.findViewById(R.id.image_view_songs_empty_state);
        image.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume because changes made while paused were not delivered to this
        // listener.
        reloadData();

        // Reload data from the database when the data set changes
        songDAO.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop reloading data from the database
        songDAO.removeListener(this);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts tasks still running and discards queued ones, and the pool cannot
        // accept work afterwards.
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void dataChanged() {
        reloadData();
    }

    private void initializeEmptyStateText(TextView emptyTextView){
        // Converts 12dp to pixels for the icon's square bounds, for example 24 px on a screen with
        // density 2.0. The int cast truncates any fraction.
        int dpSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        Drawable favouriteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_border_white_24dp);
        // mutate gives this drawable its own state, so the colour filter below does not tint other
        // users of the same resource.
        favouriteIcon = favouriteIcon.mutate();
        favouriteIcon.setBounds(0, 0, dpSize, dpSize);

        int color = 0xFF898989;
        favouriteIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        String spanStr = getResources().getString(R.string.discoveries_empty_state_tagline);
        SpannableStringBuilder emptyStateTagline = new SpannableStringBuilder();
        emptyStateTagline.append(spanStr);
        // Replaces the first "{}" in the tagline with the icon, aligned to the baseline. The
        // string resource must contain "{}", since indexOf would otherwise give -1 and setSpan
        // would reject the range.
        emptyStateTagline.setSpan(new ImageSpan(favouriteIcon, DynamicDrawableSpan.ALIGN_BASELINE), spanStr.indexOf("{}"), spanStr.indexOf("{}") + ("{}").length(), 0);

        emptyTextView.setText(emptyStateTagline);
    }

    private void reloadData() {
        // Uses the shared parallel pool rather than AsyncTask's serial default, so this load need
        // not wait behind other AsyncTasks in the app.
        new ReloadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reload the list with songs from the database.
     */
    private class ReloadDataTask extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected List<Song> doInBackground(Void... params) {
            // The query runs on a pool thread, away from the main thread.
            return songDAO.getAllDiscoveries();
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            // Runs on the main thread. The adapter is updated first, and the empty-state check
            // needs getView(), which is null if the task finishes after the view was destroyed.
            adapter.setSongs(songs);

            // Show empty state if the list is empty
            if (getView() != null) {
                View emptyLayout = getView().findViewById(R.id.empty_state_linear_layout);
                emptyLayout.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

}
