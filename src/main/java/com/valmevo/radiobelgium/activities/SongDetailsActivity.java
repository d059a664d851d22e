/*
 * Shows one stored song in detail: station logo, album cover, up to three title lines, and buttons
 * to mark or unmark it as a discovery, open it on YouTube or Spotify, or share it. onCreate reads
 * the song identifier from the launching intent, loads the song and its station, shows any cached
 * cover, and starts background lookups for a large cover and the two external links; each lookup
 * updates its views when it finishes. While resumed, the activity listens to songDAO, so each data
 * change re-reads the song and rebuilds the buttons and titles through reloadDiscoveryStatus and
 * displayTitles.
 */
package com.valmevo.radiobelgium.activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.Utils;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverCache;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverSize;
import com.valmevo.radiobelgium.albumcovers.FetchAlbumCoverTask;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Song;
import com.valmevo.radiobelgium.models.Station;
import com.valmevo.radiobelgium.urldownloaders.SpotifyURLDownloaderTask;
import com.valmevo.radiobelgium.urldownloaders.YouTubeURLDownloaderTask;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SongDetailsActivity extends AppCompatActivity implements AbstractDAO.DataChangeListener {

    /**
     * Intent extra key for the song's integer identifier; onCreate finishes at once when the extra
     * is absent.
     */
    public static final String EXTRA_SONG_IDENTIFIER = "com.valmevo.extra_song_identifier";
    /**
     * Milliseconds shared by the cover crossfade, the circular reveal and the overlay color
     * animation; the pre-Lollipop fade uses its own 1000 ms.
     */
    private static int ANIMATION_DURATION = 600;

    /**
     * Replaced by a fresh copy from songDAO on every reloadDiscoveryStatus call, so the click
     * handlers act on the latest stored state.
     */
    private Song song;
    /**
     * May be null when no station matches the song's station identifier; each use falls back to
     * the unknown-station string.
     */
    private Station station;
    private SongDAO songDAO;
    /**
     * Set only when no large cover was cached; kept so onDestroy can clear its callback.
     */
    private FetchAlbumCoverTask fetchAlbumCoverTask;
    /**
     * Stays null until the matching downloader finds a URL; its button is hidden until then, so
     * the click handler only runs once the value is set.
     */
    private Uri youtubeUri;
    private Uri spotifyUri;

    private ImageView stationLogoImageView;
    private ImageView albumCoverImageView;
    private TextView firstTitleTextView;
    private TextView secondTitleTextView;
    private TextView thirdTitleTextView;
    private ImageButton removeDiscoveryImageButton;
    private ImageButton addDiscoveryImageButton;
    private ImageButton youtubeImageButton;
    private ImageButton spotifyImageButton;
    private ImageButton shareImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_song_details);

        stationLogoImageView = (ImageView) findViewById(R.id.image_view_song_details_station_logo);
        albumCoverImageView = (ImageView) findViewById(R.id.image_view_song_details_album_cover);
        firstTitleTextView = (TextView) findViewById(R.id.first_title_text_view);
        secondTitleTextView = (TextView) findViewById(R.id.second_title_text_view);
        thirdTitleTextView = (TextView) findViewById(R.id.third_title_text_view);
        removeDiscoveryImageButton = (ImageButton) findViewById(R.id.remove_discovery_image_button);
        addDiscoveryImageButton = (ImageButton) findViewById(R.id.add_discovery_image_button);
        youtubeImageButton = (ImageButton) findViewById(R.id.youtube_image_button);
        spotifyImageButton = (ImageButton) findViewById(R.id.spotify_image_button);
        shareImageButton = (ImageButton) findViewById(R.id.share_image_button);

        // On Lollipop and later, enables drawing of system bar backgrounds and clears translucency
        // so the status bar shows as opaque black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar returns the toolbar that was installed on the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent launchIntent = getIntent();
        // -1 is the sentinel for a missing extra.
        int songIdentifier = launchIntent.getIntExtra(EXTRA_SONG_IDENTIFIER, -1);
        if (songIdentifier == -1) {
            // The return is needed because everything below assumes a loaded song.
            finish();
            return;
        }

        songDAO = new SongDAO(this);
        song = songDAO.getSong(songIdentifier);

        station = new StationDAO(this).getStation(song.getStationIdentifier());
        if (station != null) {
            stationLogoImageView.setImageDrawable(station.getLogo(this, Station.StationLogoSize.LARGE));
        }

        // Shows the best cached cover at once. A cached large cover skips the fetch. Otherwise the
        // small cover, if any, acts as a placeholder while the large one is fetched on a separate
        // thread.
        Bitmap largeBitmap = AlbumCoverCache.getInstance().getCachedAlbumCover(song, AlbumCoverSize.LARGE);
        if (largeBitmap != null) {
            setAlbumCover(largeBitmap, false);
        } else {
            Bitmap smallBitmap = AlbumCoverCache.getInstance().getCachedAlbumCover(song, AlbumCoverSize.SMALL);
            if (smallBitmap != null) {
                setAlbumCover(smallBitmap, false);
            }
            fetchAlbumCoverTask = new FetchAlbumCoverTask(song, AlbumCoverSize.LARGE, new FetchAlbumCoverTask.Callback() {
                @Override
                public void onAlbumCoverFetched(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Passes animate=true; if the small placeholder is already showing,
                        // setAlbumCover crossfades instead of revealing.
                        setAlbumCover(bitmap, true);
                    }
                }
            });
            new Thread(fetchAlbumCoverTask).start();
        }

        // Fetch the YouTube URL if available
        youtubeImageButton.setVisibility(View.GONE);
        // Running on THREAD_POOL_EXECUTOR lets this lookup and the Spotify one run concurrently
        // instead of queuing on AsyncTask's default serial executor.
        new YouTubeURLDownloaderTask() {
            @Override
            protected void onPostExecute(URL url) {
                if (url == null)
                    return;

                // Converts the java.net.URL into the Uri that the ACTION_VIEW intent needs.
                youtubeUri = Uri.parse(url.toString());
                youtubeImageButton.setVisibility(View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song);

        // Fetch the Spotify URL if available
        spotifyImageButton.setVisibility(View.GONE);
        new SpotifyURLDownloaderTask() {
            @Override
            protected void onPostExecute(URL url) {
                if (url == null)
                    return;

                spotifyUri = Uri.parse(url.toString());
                spotifyImageButton.setVisibility(View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song);

        // The listener captures this local to measure the same layout it is registered on.
        LinearLayout titlesLinearLayout = (LinearLayout) findViewById(R.id.linear_layout_song_details_titles);
        findViewById(R.id.linear_layout_song_details_titles).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Set a small vertical padding on the second title when the titles layout is short
                if (Utils.convertPixelsToDp(titlesLinearLayout.getHeight()) < 170) {
                    // Padding values are raw pixels. They apply whenever the layout measures under
                    // 170 dp; for example, 160 dp qualifies.
                    secondTitleTextView.setPadding(0, 5, 0, 5);
                }
            }
        });
    }

    /**
     * If a drawable is already shown, crossfades to the new bitmap whatever animate is. Otherwise
     * it sets the bitmap and tints the overlay from its palette. So the overlay color comes from
     * the first cover shown, and a later large cover keeps that tint.
     */
    private void setAlbumCover(Bitmap bitmap, boolean animate) {
        if (albumCoverImageView.getDrawable() != null) {
            // There's already an image there we need to crossfade
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                    albumCoverImageView.getDrawable(),
                    new BitmapDrawable(getResources(), bitmap)
            });

            albumCoverImageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(ANIMATION_DURATION);

        } else {

            // generate() computes the palette synchronously on the calling thread.
            Palette palette = Palette.from(bitmap).generate();
            int defaultColor = ContextCompat.getColor(this, R.color.NowPlayingDefaultBackground);
            // Prefers the vibrant swatch, then dark vibrant, then the app's default background
            // color.
            int vibrantColor = palette.getVibrantColor(
                    palette.getDarkVibrantColor(defaultColor)
            );

            if (animate) {

                albumCoverImageView.setImageBitmap(bitmap);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The radius runs from the center to a corner. For a 400x300 view, cx=200,
                    // cy=150 and radius=250, so the reveal ends covering the whole view.
                    int cx = albumCoverImageView.getWidth() / 2;
                    int cy = albumCoverImageView.getHeight() / 2;
                    float finalRadius = (float) Math.hypot(cx, cy);

                    Animator anim = ViewAnimationUtils.createCircularReveal(albumCoverImageView, cx, cy, 0, finalRadius);
                    anim.setDuration(ANIMATION_DURATION);
                    anim.start();
                } else {
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setDuration(1000L);

                    albumCoverImageView.startAnimation(fadeInAnimation);
                }

                // ArgbEvaluator blends each color channel separately; plain int interpolation
                // would pass through unrelated colors.
                ObjectAnimator backgroundColorAnimation = ObjectAnimator.ofObject((View) findViewById(R.id.overlay_view), "backgroundColor", new ArgbEvaluator(), defaultColor, vibrantColor);
                backgroundColorAnimation.setDuration(ANIMATION_DURATION);
                backgroundColorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                backgroundColorAnimation.start();

            } else {
                albumCoverImageView.setImageBitmap(bitmap);
                // Without animation, the final palette color is applied directly.
                findViewById(R.id.overlay_view).setBackgroundColor(vibrantColor);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enable the share button, which is disabled after sharing
        shareImageButton.setEnabled(true);

        // Re-reads the song because changes made while paused were not heard: the listener is
        // registered only between onResume and onPause.
        reloadDiscoveryStatus();
        songDAO.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        songDAO.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the callback before the superclass teardown, so the task no longer holds a
        // callback into this destroyed activity.
        if (fetchAlbumCoverTask != null) {
            fetchAlbumCoverTask.setCallback(null);
        }

        super.onDestroy();
    }

    @Override
    public void dataChanged() {
        // Also fires after this activity's own updateItem calls, which is how the discovery
        // buttons swap after a tap.
        reloadDiscoveryStatus();
    }

    private void reloadDiscoveryStatus() {
        // Re-fetches by identifier, replacing the whole song object.
        song = songDAO.getSong(song.getIdentifier());

        removeDiscoveryImageButton.setVisibility(song.isDiscovery() ? View.VISIBLE : View.GONE);
        addDiscoveryImageButton.setVisibility(song.isDiscovery() ? View.GONE : View.VISIBLE);

        // Medium date with short time, in the default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String titleFormat = getString(song.isDiscovery()
                ? R.string.song_details_discovery_description
                : R.string.song_details_history_description);

        String stationName = station != null
                ? station.getName()
                : getString(R.string.all_unknown_station);

        // Both description formats take the formatted date first and the station name second.
        String desc = String.format(
                titleFormat,
                dateFormat.format(song.getDate()),
                stationName
        );

        List<String> titles = new ArrayList<>(Arrays.asList(
                song.getTitle(),
                song.getArtist(),
                desc
        ));
        // Removes every null, so the remaining lines shift up. For example, a song without an
        // artist gives [title, desc]: two views shown and the third hidden.
        titles.removeAll(Collections.singleton(null));

        displayTitles(titles);
    }

    public void onRemoveDiscoveryImageButtonClick(View view) {
        // Persists the change; the DAO's change notification then refreshes the buttons through
        // dataChanged.
        song.setDiscovery(false);
        songDAO.updateItem(song, true);
    }

    public void onAddDiscoveryImageButtonClick(View view) {
        song.setDiscovery(true);
        songDAO.updateItem(song, true);
    }

    public void onShareImageButtonClick(View view) {
        String stationName;
        // Uses the same unknown-station fallback as reloadDiscoveryStatus.
        if (station != null) {
            stationName = station.getName();
        } else {
            stationName = getString(R.string.all_unknown_station);
        }

        String appName = getString(R.string.app_name);

        String body;
        // Chooses the share text that includes the artist only when one is stored.
        if (song.getArtist() != null) {
            body = getString(R.string.share_body_discovery_with_artist, song.getTitle(), song.getArtist(), stationName, appName);
        } else {
            body = getString(R.string.share_body_discovery, song.getTitle(), stationName, appName);
        }

        // Appends the website URL on its own line after the formatted body.
        body += "\n" + getString(R.string.website_url);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The chooser asks the user to pick a target app each time instead of reusing a default.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));

        shareImageButton.setEnabled(false);
    }

    public void onYouTubeImageButtonClick(View view) {
        // youtubeUri is set before the button becomes visible, so the intent has data.
        Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, youtubeUri);
        startActivity(youtubeIntent);
    }

    public void onSpotifyImageButtonClick(View view) {
        // spotifyUri is set before the button becomes visible, in the Spotify task's
        // onPostExecute.
        Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, spotifyUri);
        startActivity(spotifyIntent);
    }

    /**
     * Fills the three title views in order from the list. Views beyond the list's size are cleared
     * and hidden, and any titles beyond three are not shown.
     */
    private void displayTitles(List<String> titles) {
        List<TextView> textViews = Arrays.asList(firstTitleTextView, secondTitleTextView, thirdTitleTextView);
        for (int i = 0; i < textViews.size(); i++) {
            TextView textView = textViews.get(i);

            if (i < titles.size()) {
                textView.setText(titles.get(i));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setText(null);
                textView.setVisibility(View.GONE);
            }
        }
    }

}
