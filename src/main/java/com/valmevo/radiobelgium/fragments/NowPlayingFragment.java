/*
 * Shows the station and track that a media session reports and sends button presses back to that
 * session, in a compact bar layout or a full layout chosen by the isBar XML attribute. onInflate
 * reads the attribute, and onCreateView then picks the layout and wires the buttons. Each button
 * forwards to the transport controls of whichever controller setMediaController installed, and
 * does nothing while none is set. setMediaController moves the callback registration to the new
 * controller and redraws, and the callback redraws on each playback-state or metadata change while
 * a view exists. updateUI derives the artwork, up to three title lines, which buttons show and, in
 * the full layout only, a background color taken from the artwork or the station logo.
 */
package com.valmevo.radiobelgium.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Station;
import com.valmevo.radiobelgium.radio.RadioPlayerService;
import com.valmevo.radiobelgium.sleeptimer.SleepTimerDialogFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NowPlayingFragment extends Fragment {

    /**
     * Set only in onInflate from the isBar styleable attribute. It stays false when the attribute
     * is absent, which selects the full layout and white button tint.
     */
    private boolean isBar;
    private ImageView albumCoverImageView;
    private TextView firstTitleTextView;
    private TextView secondTitleTextView;
    private TextView thirdTitleTextView;
    private ImageButton removeDiscoveryImageButton;
    private ImageButton addDiscoveryImageButton;
    private ImageButton stopImageButton;
    private ImageButton playImageButton;
    private ImageButton shareImageButton;
    /**
     * Null until setMediaController receives a controller, and null again after onDestroy, so
     * every click handler and the callback check it first.
     */
    private MediaControllerCompat mediaController;
    /**
     * A single instance, so the callback registered on one controller is the same object later
     * unregistered from it.
     */
    private MediaControllerCallback mediaControllerCallback = new MediaControllerCallback();

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // The TypedArray must be recycled once read, which is done right after the boolean is
        // taken.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NowPlayingFragment);
        isBar = a.getBoolean(R.styleable.NowPlayingFragment_isBar, false);
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is declared in XML, onInflate runs before this, so isBar already
        // decides the layout here.
        View view = inflater.inflate(isBar ? R.layout.fragment_now_playing_bar : R.layout.fragment_now_playing, container, false);
        albumCoverImageView = (ImageView) view.findViewById(R.id.album_cover_image_view);
        firstTitleTextView = (TextView) view.findViewById(R.id.first_title_text_view);
        secondTitleTextView = (TextView) view.findViewById(R.id.second_title_text_view);
        thirdTitleTextView = (TextView) view.findViewById(R.id.third_title_text_view);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The close button, sleep timer menu and cast button are set up only when the inflated
        // layout contains a toolbar view.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    // The cast assumes the host is MainActivity, whose sliding panel is collapsed
                    // to leave the full view.
                    activity.getSlidingUpPanelLayout().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            });
            toolbar.inflateMenu(R.menu.menu_now_playing);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The clicked item is not checked, so any item reaching this listener opens
                    // the sleep timer.
                    onSleepTimerMenuItemClick();
                    return true;
                }
            });
            // Any exception from the availability check or the cast setup is swallowed, which
            // leaves the media route item without a cast button.
            try {
                // The cast button is attached only when Play Services reports SUCCESS.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                    CastButtonFactory.setUpMediaRouteButton(getActivity(), toolbar.getMenu(), R.id.menu_item_media_route);
                }
            } catch (Exception ex) {
                // Do nothing
            }
        }
        removeDiscoveryImageButton = (ImageButton) view.findViewById(R.id.remove_discovery_image_button);
        addDiscoveryImageButton = (ImageButton) view.findViewById(R.id.add_discovery_image_button);
        stopImageButton = (ImageButton) view.findViewById(R.id.stop_image_button);
        playImageButton = (ImageButton) view.findViewById(R.id.play_image_button);
        shareImageButton = (ImageButton) view.findViewById(R.id.share_image_button);
        // The share button is not tinted, and these four are dereferenced with no null check, so
        // both layouts must contain them.
        for (ImageButton ib : Arrays.asList(removeDiscoveryImageButton, addDiscoveryImageButton, stopImageButton, playImageButton)) {
            // mutate() gives each button its own drawable state, so the color filter does not
            // spread to other users of the same drawable resource.
            ib.setImageDrawable(ib.getDrawable().mutate());
            // MULTIPLY by the tint darkens the icon in the bar and leaves it as drawn against
            // white in the full layout.
            ib.getDrawable().setColorFilter(getImageButtonColor(), PorterDuff.Mode.MULTIPLY);
        }
        removeDiscoveryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaController == null) {
                    return;
                }
                // An unhearted rating goes to the session; updateUI swaps this button for the add
                // button once the metadata's custom rating loses its heart.
                mediaController.getTransportControls().setRating(RatingCompat.newHeartRating(false));
            }
        });
        addDiscoveryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaController == null) {
                    return;
                }
                mediaController.getTransportControls().setRating(RatingCompat.newHeartRating(true));
            }
        });
        stopImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController == null) {
                    return;
                }
                mediaController.getTransportControls().stop();
            }
        });
        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController == null) {
                    return;
                }
                mediaController.getTransportControls().play();
            }
        });
        // Only some layouts contain a share button, hence the null checks here and in updateUI.
        if (shareImageButton != null) {
            shareImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaController == null) {
                        return;
                    }
                    MediaMetadataCompat metadata = mediaController.getMetadata();
                    // Cleared metadata leaves the button as it was, with nothing to share.
                    if (metadata == null) {
                        return;
                    }
                    // The station name comes from the database by the identifier in the metadata,
                    // and an unknown station ends the share silently.
                    String stationIdentifier = metadata.getString(RadioPlayerService.METADATA_KEY_STATION_IDENTIFIER);
                    StationDAO stationDAO = new StationDAO(getActivity());
                    Station station = stationDAO.getStation(stationIdentifier);
                    if (station == null) {
                        return;
                    }
                    String stationName = station.getName();
                    String songTitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    String appName = getString(R.string.app_name);
                    String body;
                    // With an artist the format gets four arguments (title, artist, station, app
                    // name); without one it gets three (title, station, app name).
                    if (artist != null) {
                        body = getString(R.string.share_body_now_playing_with_artist, songTitle, artist, stationName, appName);
                    } else {
                        body = getString(R.string.share_body_now_playing, songTitle, stationName, appName);
                    }
                    // The website address is appended on its own line after the formatted text.
                    body += "\n" + getString(R.string.website_url);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The chooser lets the user pick the receiving app each time.
                    startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                }
            });
        }
        return view;
    }

    private void onSleepTimerMenuItemClick() {
        // The service comes from MainActivity; while it returns null no dialog is shown.
        MainActivity activity = (MainActivity) getActivity();
        RadioPlayerService radioPlayerService = activity.getRadioPlayerService();
        if (radioPlayerService != null) {
            SleepTimerDialogFragment.newInstance(radioPlayerService).show(getFragmentManager(), "SleepTimerDialogFragment");
        }
    }

    public int getImageButtonColor() {
        // The bar tint is black at alpha 202 of 255, about 79% opaque.
        return isBar ? Color.argb(202, 0, 0, 0) : Color.WHITE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null unregisters the callback, so the controller stops calling into this
        // destroyed fragment.
        setMediaController(null);
    }

    /**
     * The old controller is unregistered before replacement, and a new one is registered and drawn
     * at once. A non-null controller must come after onCreateView, because updateUI writes to the
     * views directly.
     */
    public void setMediaController(MediaControllerCompat mediaController) {
        if (this.mediaController != null) {
            this.mediaController.unregisterCallback(mediaControllerCallback);
        }
        this.mediaController = mediaController;
        if (mediaController != null) {
            mediaController.registerCallback(mediaControllerCallback);
            updateUI();
        }
    }

    /**
     * Requires a non-null mediaController. Image, titles and buttons are refreshed from its
     * current metadata and playback state, and the full layout also gets a background color.
     */
    private void updateUI() {
        Bitmap artwork = null;
        int defaultBackgroundColor = ContextCompat.getColor(getActivity(), R.color.NowPlayingDefaultBackground);
        final MediaMetadataCompat metadata = mediaController.getMetadata();
        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            Bitmap originalArtwork = description.getIconBitmap();
            if (originalArtwork != null && !originalArtwork.isRecycled()) {
                // A private immutable copy is shown and given to Palette, so the display does not
                // rely on the session's bitmap staying unrecycled.
                artwork = originalArtwork.copy(originalArtwork.getConfig(), false);
            }
            // Null clears the image whenever no usable artwork exists.
            albumCoverImageView.setImageBitmap(artwork);
            String stationIdentifier = metadata.getString(RadioPlayerService.METADATA_KEY_STATION_IDENTIFIER);
            // The logo is used only when the metadata has no icon at all; a recycled icon is not
            // null, so in that case the image stays empty.
            if (description.getIconBitmap() == null && stationIdentifier != null) {
                StationDAO stationDAO = new StationDAO(getActivity());
                Station station = stationDAO.getStation(stationIdentifier);
                if (station != null) {
                    albumCoverImageView.setImageDrawable(station.getLogo(getActivity(), Station.StationLogoSize.LARGE));
                }
            }
            CharSequence title = description.getTitle();
            CharSequence subtitle = description.getSubtitle();
            CharSequence descriptionText = description.getDescription();
            List<CharSequence> titles = new ArrayList<>(Arrays.asList(title, subtitle, descriptionText));
            // Nulls are removed so later lines move up: title "Song", subtitle null and
            // description "Station" fill two views and hide the third.
            titles.removeAll(Collections.singleton(null));
            displayTitles(titles);

            // Paused, buffering and stopped all count as not playing, so they show the play
            // button.
            boolean isPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            stopImageButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            playImageButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

            // Discovery and share buttons appear only when the metadata carries a song identifier.
            // The custom rating's heart then decides whether remove or add shows.
            if (metadata.containsKey(RadioPlayerService.METADATA_KEY_SONG_IDENTIFIER)) {
                boolean isMusicDiscoveryOn = metadata.getRating(RadioPlayerService.METADATA_KEY_CUSTOM_RATING).hasHeart();
                removeDiscoveryImageButton.setVisibility(isMusicDiscoveryOn ? View.VISIBLE : View.GONE);
                addDiscoveryImageButton.setVisibility(isMusicDiscoveryOn ? View.GONE : View.VISIBLE);
                if (shareImageButton != null) {
                    shareImageButton.setVisibility(View.VISIBLE);
                }
            } else {
                removeDiscoveryImageButton.setVisibility(View.GONE);
                addDiscoveryImageButton.setVisibility(View.GONE);
                if (shareImageButton != null) {
                    shareImageButton.setVisibility(View.GONE);
                }
            }

            // The background color and artwork layout are adjusted only in the full layout.
            if (!isBar) {
                if (artwork != null) {
                    Palette palette = Palette.from(artwork).generate();
                    // The vibrant swatch is preferred, then dark vibrant, then the default color.
                    getView().setBackgroundColor(palette.getVibrantColor(palette.getDarkVibrantColor(defaultBackgroundColor)));
                    albumCoverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    albumCoverImageView.setPadding(0, 0, 0, 0);
                } else {
                    // The padding is one fifth of the current width, so a 500 px view gets 100 px
                    // on each side; before layout the width is 0 and no padding is applied.
                    final int padding = albumCoverImageView.getWidth() / 5;
                    albumCoverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    albumCoverImageView.setPadding(padding, padding, padding ,padding);
                    if (stationIdentifier != null) {
                        StationDAO stationDAO = new StationDAO(getActivity());
                        Station station = stationDAO.getStation(stationIdentifier);
                        if (station != null) {
                            // The cast assumes the station logo is a BitmapDrawable.
                            BitmapDrawable bd = (BitmapDrawable) station.getLogo(getActivity(), Station.StationLogoSize.LARGE);
                            if (bd != null) {
                                Palette palette = Palette.from(bd.getBitmap()).generate();
                                // The default background is replaced only when a logo was found,
                                // again preferring vibrant over dark vibrant.
                                defaultBackgroundColor = palette.getVibrantColor(palette.getDarkVibrantColor(defaultBackgroundColor));
                            }
                        }
                    }
                    getView().setBackgroundColor(defaultBackgroundColor);
                }
            }
        } else {
            // With no metadata the image and all three title lines are cleared, while buttons and
            // background keep their previous state.
            albumCoverImageView.setImageDrawable(null);
            displayTitles(Collections.<CharSequence>emptyList());
        }
    }

    /**
     * Entries map to the three views in order, and entries past the third are ignored. Each view
     * without an entry is emptied and hidden.
     */
    private void displayTitles(List<CharSequence> titles) {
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

    /**
     * Both events redraw the whole UI. The getView check skips updates before the view is created
     * and after it is destroyed.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (mediaController != null && getView() != null) {
                updateUI();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (mediaController != null && getView() != null) {
                updateUI();
            }
        }
    }
}
