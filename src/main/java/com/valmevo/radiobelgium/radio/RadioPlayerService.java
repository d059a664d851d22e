/*
 * Runs radio playback as a media browser service. A MediaSessionCompat takes commands from
 * notifications, bound clients, media buttons and start intents, and its callback turns the
 * selected station into a stream URL for whichever StreamPlayer is current. The player reports
 * state and stream text back through mPlayerCallback, which publishes playback state, starts or
 * interrupts a song fetcher thread and parses "artist - title" text. Songs from either source go
 * through onSongFetched into song history, get a cached or downloaded album cover and become
 * session metadata. A cast session listener swaps the player between cast and local
 * implementations, and the station, song and cover fields are shared by all of these callbacks.
 */
package com.valmevo.radiobelgium.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.Utils;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverCache;
import com.valmevo.radiobelgium.albumcovers.AlbumCoverSize;
import com.valmevo.radiobelgium.albumcovers.FetchAlbumCoverTask;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.SongDAO;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.fetchers.SongFetcherThread;
import com.valmevo.radiobelgium.fetchers.SongFetcherThreadFactory;
import com.valmevo.radiobelgium.models.Song;
import com.valmevo.radiobelgium.models.Station;
import com.valmevo.radiobelgium.sleeptimer.SleepTimer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

public class RadioPlayerService extends MediaBrowserServiceCompat implements SongFetcherThread.Callback
{
    private static final String TAG = RadioPlayerService.class.getSimpleName();
    /**
     * Holds the identifier of the last station chosen through playFromMediaId; onCreate reads it
     * to select that station again without starting playback.
     */
    private static final String PREF_LAST_PLAYING_STATION_IDENTIFIER = "PREF_LAST_PLAYING_STATION_IDENTIFIER";

    /**
     * Intent actions handled in onStartCommand that set the heart rating of the current song to
     * true or false.
     */
    public static final String ACTION_ADD_DISCOVERY = "com.valmevo.radio.ACTION_ADD_DISCOVERY";
    public static final String ACTION_REMOVE_DISCOVERY = "com.valmevo.radio.ACTION_REMOVE_DISCOVERY";
    /**
     * Custom keys under which updateMediaMetaData publishes the song identifier (as a long), the
     * heart rating and the station identifier.
     */
    public static final String METADATA_KEY_SONG_IDENTIFIER = "METADATA_KEY_SONG_IDENTIFIER";
    public static final String METADATA_KEY_CUSTOM_RATING = "METADATA_KEY_CUSTOM_RATING";
    public static final String METADATA_KEY_STATION_IDENTIFIER = "METADATA_KEY_STATION_IDENTIFIER";

    /**
     * Sent to onStartCommand to stop playback and also remove the notification once the STOPPED
     * state arrives.
     */
    public static final String ACTION_CANCEL = "ACTION_CANCEL";

    /**
     * Stream quality preferences per network kind, read in getPreferredStreamingURL; a metered
     * network defaults to low and any other network defaults to high.
     */
    private static final String PREF_QUALITY_WIFI = "PREF_QUALITY_WIFI";
    private static final String PREF_QUALITY_CELLULAR = "PREF_QUALITY_CELLULAR";

    /**
     * Values matched by the switch in getPreferredStreamingURL; any other stored value leaves the
     * option list empty, so no URL is found.
     */
    private static final String QUALITY_LOW = "low";
    private static final String QUALITY_MEDIUM = "medium";
    private static final String QUALITY_HIGH = "high";

    /**
     * One-shot flag set by ACTION_CANCEL and reset by the STOPPED branch after it posts the
     * notification removal.
     */
    private boolean mShouldRemoveNotificationOnStop = false;

    /**
     * Active player; the cast listener replaces it, and every session command goes to whichever
     * instance is current at that moment.
     */
    private StreamPlayer mCurrentPlayer;

    private MediaSessionCompat mMediaSession;
    private MediaNotificationManager mediaNotificationManager;

    private Station currentStation;
    /**
     * Song and cover currently shown; both are cleared on each PLAYING or STOPPED transition and
     * rebuilt by onSongFetched and the cover fetch.
     */
    private Song currentSong;
    private Bitmap currentAlbumCover;

    private SongDAO songDAO;
    /**
     * Fetcher for the current playback; onSongFetched compares results against it by identity, so
     * results from an older fetcher are dropped.
     */
    private SongFetcherThread songFetcherThread;

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            // If the lookup finds nothing, currentStation becomes null, nothing is saved, and
            // onPlay below returns without playing.
            currentStation = new StationDAO(RadioPlayerService.this).getStation(mediaId);
            if (currentStation != null)
            {
                // save selected station in preferences
                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
                settings.putString(PREF_LAST_PLAYING_STATION_IDENTIFIER, currentStation.getIdentifier());
                settings.apply();
            }

            onPlay();
        }

        @Override
        public void onPlay()
        {
            // Nothing was ever selected, so there is no stream to start.
            if (currentStation == null) return;

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, currentStation.getIdentifier());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Station");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            String streamingURL;
            // Throws when the station has no non-empty URL; the exception is recorded and playback
            // does not start.
            try {
                streamingURL = getPreferredStreamingURL(currentStation);
            } catch (NoSuchFieldException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
            PlayerItem playerItem = new PlayerItem.Builder(streamingURL)
                    .setTitle(currentStation.getName())
                    .setThumbnailUrl(currentStation.getCastLogoURL())
                    .build();
            // State changes made by the player come back through mPlayerCallback, which updates
            // the session.
            mCurrentPlayer.play(playerItem);
        }

        @Override
        public void onStop()
        {
            mCurrentPlayer.stop();
        }

        @Override
        public void onPause()
        {
            // handle this as stop as well
            mCurrentPlayer.stop();
        }

        @Override
        public void onSetRating(RatingCompat rating)
        {
            // No song has been fetched yet, so there is nothing to rate.
            if (currentSong == null) return;

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, rating.hasHeart() ? "1" : "0");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rating");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The discovery flag mirrors the heart: true for a heart, false otherwise.
            currentSong.setDiscovery(rating.hasHeart());

            // commit
            songDAO.updateItem(currentSong, true);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent)
        {
            // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
            if (super.onMediaButtonEvent(mediaButtonIntent))
            {
                return true;
            }

            // otherwise toggle playback on a play/pause or headset hook key press
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN is acted on, so one press with its key-up toggles once.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK))
            {
                // Any state other than PLAYING, including STOPPED and the initial NONE, starts
                // playback.
                if (mMediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
                {
                    onStop();
                }
                else
                {
                    onPlay();
                }
                return true;
            }

            // Other keys are left unhandled for the system to deal with.
            return false;
        }
    };

    private StreamPlayer.Callback mPlayerCallback = new StreamPlayer.Callback()
    {
        @Override
        public void onStateChanged()
        {
            switch (mCurrentPlayer.getState())
            {
                case PLAYING:
                    // While playing, only stop (or pause on newer systems) is offered; rating is
                    // added by onSongFetched once a song exists.
                    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                            .setActions(getStopAction())
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                            .build();

                    mMediaSession.setPlaybackState(playbackState);
                    // An active session is the one that receives media button events.
                    mMediaSession.setActive(true);

                    // clear song and cover from previous playback
                    currentSong = null;
                    currentAlbumCover = null;
                    updateMediaMetaData();

                    // start the new songfetcherthread
                    songFetcherThread = SongFetcherThreadFactory.newSongFetcherThread(currentStation.getIdentifier(), RadioPlayerService.this);
                    if (songFetcherThread != null)
                    {
                        songFetcherThread.start();
                    }

                    break;
                case STOPPED:
                    // Stopped offers only play, with the position unknown.
                    playbackState = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY)
                            .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                            .build();

                    mMediaSession.setPlaybackState(playbackState);
                    mMediaSession.setActive(false);

                    // clear metadata and cover
                    currentSong = null;
                    currentAlbumCover = null;
                    updateMediaMetaData();

                    if (mShouldRemoveNotificationOnStop)
                    {
                        // Removal is posted to this thread's looper, so it runs after the current
                        // callback has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mediaNotificationManager.removeNotification();
                            }
                        });
                        mShouldRemoveNotificationOnStop = false;
                    }

                    // stop the songfetcherthread
                    if (songFetcherThread != null)
                    {
                        // Interrupt asks the fetcher to end; clearing the field makes any late
                        // result fail the identity check in onSongFetched.
                        songFetcherThread.interrupt();
                        songFetcherThread = null;
                    }

                    break;
                case FAILED:
                    // Stop is issued through the transport controls, so it reaches onStop and the
                    // player like a user stop would.
                    Toast.makeText(RadioPlayerService.this, getString(R.string.toast_player_error_occured), Toast.LENGTH_LONG).show();
                    mMediaSession.getController().getTransportControls().stop();
                    break;
            }
        }

        @Override
        public void onMetadataChanged()
        {
            String metadata = mCurrentPlayer.getMetadata();
            if (metadata == null) return;

            // Parses "artist - title". For example, "THE BAND - SONG NAME (1985)" gives artist
            // "The Band" (title-cased) and title "Song Name". Only " - " separates, so hyphenated
            // names stay whole. Text after a second separator is dropped.
            String[] parts = metadata.split(" - ");
            String artist = null;
            if (parts.length >= 2)
            {
                // Only parts written fully in capitals are title-cased; mixed-case text keeps its
                // form.
                if (parts[0].equals(parts[0].toUpperCase()))
                {
                    parts[0] = Utils.toTitleCase(parts[0]);
                }
                if (parts[1].equals(parts[1].toUpperCase()))
                {
                    parts[1] = Utils.toTitleCase(parts[1]);
                }

                artist = parts[0].trim();
                metadata = parts[1];

                metadata = metadata.trim();
            }

            // For example, "Song Name (1985)" becomes "Song Name"; only 19xx or 20xx years in
            // parentheses are removed.
            metadata = metadata.replaceAll("\\(((20|19)[0-9][0-9])\\)", "").trim(); // strip years out, usually in brackets

            // also check wheter no metadata is set as title or just the station's name
            if (metadata.isEmpty() || metadata.toLowerCase().contains(currentStation.getName().toLowerCase()) || metadata.startsWith("www.") || metadata.contains("http://"))
            {
                metadata = null;
            }
            // An artist starting with "next on" is announcement text, not a performer.
            if (artist != null && (artist.isEmpty() || artist.toLowerCase().startsWith("next on")))
            {
                artist = null;
            }

            // With no usable title, an artist alone is not reported.
            if (metadata != null)
            {
                // A null fetcher passes the identity check in onSongFetched only while
                // songFetcherThread is also null, so stream text counts only when no fetcher
                // thread is running.
                onSongFetched(null, metadata, artist);
            }
        }
    };


    /**
     * Reloads the current song after any song data change, so a rating changed elsewhere shows up
     * in the session metadata.
     */
    AbstractDAO.DataChangeListener songDAODataChangeListener = new AbstractDAO.DataChangeListener()
    {
        @Override
        public void dataChanged()
        {
            if (currentSong != null)
            {
                currentSong = songDAO.getSong(currentSong.getIdentifier());
                // When the song was deleted, rating is withdrawn from the allowed actions and the
                // cover dropped; the metadata then keeps only the station fields.
                if (currentSong == null) // currentSong has been deleted
                {
                    PlaybackStateCompat state = mMediaSession.getController().getPlaybackState();
                    PlaybackStateCompat updatedState = new PlaybackStateCompat.Builder(state)
                            .setActions(state.getActions() & ~PlaybackStateCompat.ACTION_SET_RATING)
                            .build();
                    mMediaSession.setPlaybackState(updatedState);
                    currentAlbumCover = null;
                }
            }
            updateMediaMetaData();
        }
    };

    private CastContext mCastContext;
    /**
     * A started or resumed session connects the cast player; an ended or failed one falls back to
     * local playback; the remaining events are ignored.
     */
    SessionManagerListener<CastSession> mSessionManagerListener
            = new SessionManagerListener<CastSession>()
    {

        @Override
        public void onSessionEnded(CastSession session, int error)
        {
            onApplicationDisconnected();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended)
        {
            onApplicationConnected(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error)
        {
            onApplicationDisconnected();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId)
        {
            onApplicationConnected(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error)
        {
            onApplicationDisconnected();
        }

        @Override
        public void onSessionStarting(CastSession session)
        {
        }

        @Override
        public void onSessionEnding(CastSession session)
        {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId)
        {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason)
        {
        }

        private void onApplicationConnected(CastSession castSession)
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Connected");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CastSession");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Captured before the stop below, so playback moves to the cast device only when it
            // was playing.
            boolean wasPlaying = mMediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;

            mMediaSessionCallback.onStop(); // stop local playback

            // switch to CastPlayer
            mCurrentPlayer = new CastPlayer(RadioPlayerService.this, mPlayerCallback, castSession);

            if (wasPlaying)
            {
                // onPlay now sends the current station to the new cast player.
                mMediaSessionCallback.onPlay();
            }
        }

        private void onApplicationDisconnected()
        {
            mMediaSessionCallback.onStop();

            // Disconnecting always leaves playback stopped on a fresh local player.
            mCurrentPlayer = new LocalPlayer(RadioPlayerService.this, mPlayerCallback);
        }
    };

    /////////////////////
    // LIFECYCLE LOGIC //
    /////////////////////

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Stop goes through the transport controls so the normal STOPPED handling runs,
            // including the notification removal flagged here.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                mShouldRemoveNotificationOnStop = true;
                getMediaSession().getController().getTransportControls().stop();
            }
            else if (ACTION_ADD_DISCOVERY.equals(intent.getAction()))
            {
                mMediaSessionCallback.onSetRating(RatingCompat.newHeartRating(true));
            }
            else if (ACTION_REMOVE_DISCOVERY.equals(intent.getAction()))
            {
                mMediaSessionCallback.onSetRating(RatingCompat.newHeartRating(false));
            }
            else
            {
                // Any other intent is treated as a media button intent for the session.
                MediaButtonReceiver.handleIntent(mMediaSession, intent);
            }
        }

        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Playback starts local; the cast listener may swap in a cast player later.
        mCurrentPlayer = new LocalPlayer(this, mPlayerCallback);

        // Create a MediaSessionCompat
        mMediaSession = new MediaSessionCompat(this, TAG);

        // Enable callbacks from MediaButtons and TransportControls
        mMediaSession.setCallback(mMediaSessionCallback);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Heart ratings match the RatingCompat.newHeartRating values used by onStartCommand and
        // updateMediaMetaData.
        mMediaSession.setRatingType(RatingCompat.RATING_HEART);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mMediaSession.getSessionToken());

        // intent to launch main activity when user presses on notification
        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        mMediaSession.setSessionActivity(pendingActivityIntent);

        // intent to handle media buttons
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingMediaButtonIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mMediaSession.setMediaButtonReceiver(pendingMediaButtonIntent);

        // initial empty playback state and metadata
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).build());
        mMediaSession.setMetadata(new MediaMetadataCompat.Builder().build());

        try
        {
            mediaNotificationManager = new MediaNotificationManager(this);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Could not create a MediaNotificationManager");
            e.printStackTrace();
        }

        // receive datachange events from songDAO
        songDAO = new SongDAO(this);
        // The same songDAO instance is used for rating updates and reloads, and its listener is
        // removed in onDestroy.
        songDAO.addListener(songDAODataChangeListener);

        // check for station to resume
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RadioPlayerService.this);
        String lastStationIdentifier = prefs.getString(PREF_LAST_PLAYING_STATION_IDENTIFIER, null);
        if (lastStationIdentifier != null)
        {
            // select the last station, then stop right away so playback does not start
            mMediaSession.getController().getTransportControls().playFromMediaId(lastStationIdentifier, null);
            mMediaSession.getController().getTransportControls().stop();
        }

        // register for cast sessions when Google Play services are available
        try
        {
            // Casting is only set up when Google Play services are available; otherwise
            // mCastContext stays null, which onDestroy checks.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
            {
                mCastContext = CastContext.getSharedInstance(this);
                mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
            }
        }
        catch (Exception e)
        {
            // cast stuff shouldn't crash the service if it does fail for some reason
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Passing null cancels any running sleep timer without starting another.
        setSleepTimer(null);

        songDAO.removeListener(songDAODataChangeListener);
        // After release the session no longer takes commands.
        mMediaSession.release();

        if (mCastContext != null)
        {
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints)
    {
        // Only this app's own package may browse; returning null refuses any other client.
        if (TextUtils.equals(clientPackageName, getPackageName()))
        {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        // No browsable children are offered.
        result.sendResult(null);
    }

    //////////////////////
    // GETTERS / SETTERS /
    ///////////////////////


    public MediaSessionCompat getMediaSession()
    {
        // Used by onStartCommand and by bound clients through LocalBinder.
        return mMediaSession;
    }

    @Override
    public synchronized void onSongFetched(SongFetcherThread fetcher, String title, String artist)
    {
        // Must run on the main thread; the assertion fails on any other thread.
        Assert.assertEquals(Looper.getMainLooper(), Looper.myLooper());

        // check if still playing the same station
        if (mMediaSession.getController().getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING || fetcher != songFetcherThread)
        {
            return;
        }

        // add to history
        currentSong = new SongDAO(this).addSongToHistory(currentStation.getIdentifier(), title, artist);

        // update album cover either with default or was already cached
        AlbumCoverCache albumCoverCache = AlbumCoverCache.getInstance();
        currentAlbumCover = albumCoverCache.getCachedAlbumCover(currentSong, AlbumCoverSize.LARGE);

        updateMediaMetaData();

        // fetch the album cover
        final String tag = currentSong.getTag();
        // The cover is fetched on its own thread; the tag check in the callback ignores a cover
        // that arrives after the song has changed.
        Thread albumCoverFetcher = new Thread(new FetchAlbumCoverTask(currentSong, AlbumCoverSize.LARGE, new FetchAlbumCoverTask.Callback()
        {
            @Override
            public void onAlbumCoverFetched(Bitmap albumCover)
            {
                if (currentSong != null && currentSong.getTag().equals(tag))
                {
                    currentAlbumCover = albumCover;
                    updateMediaMetaData();
                }
            }
        }));
        albumCoverFetcher.start();

        // Now that a song exists, rating it is offered alongside stop.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(getStopAction() | PlaybackStateCompat.ACTION_SET_RATING)
                .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();
        mMediaSession.setPlaybackState(playbackState);
    }

    private void updateMediaMetaData()
    {
        // Built from scratch each time, so anything unset is cleared; for example, with no current
        // song only the station identifier, station name and any cover remain.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        if (currentSong != null)
        {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.getArtist());
            metadataBuilder.putRating(RadioPlayerService.METADATA_KEY_CUSTOM_RATING, RatingCompat.newHeartRating(currentSong.isDiscovery()));
            metadataBuilder.putLong(RadioPlayerService.METADATA_KEY_SONG_IDENTIFIER, currentSong.getIdentifier());
        }
        if (currentStation != null)
        {
            metadataBuilder.putString(RadioPlayerService.METADATA_KEY_STATION_IDENTIFIER, currentStation.getIdentifier());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentStation.getName());
        }
        if (currentAlbumCover != null)
        {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentAlbumCover);
        }

        mMediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Gives the stop-like action offered while playing, in the PLAYING branch and in
     * onSongFetched.
     */
    public long getStopAction()
    {
        long action;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // from Android 13 on, pause is offered instead of stop
            action = PlaybackStateCompat.ACTION_PAUSE;
        }
        else
        {
            action = PlaybackStateCompat.ACTION_STOP;
        }

        return action;
    }

    private String getPreferredStreamingURL(Station station) throws NoSuchFieldException
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        String preferredQualityPreference;
        // A metered network uses the cellular quality preference and any other network the Wi-Fi
        // one.
        if (connManager.isActiveNetworkMetered())
        {
            preferredQualityPreference = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_QUALITY_CELLULAR, QUALITY_LOW);
        }
        else
        {
            preferredQualityPreference = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_QUALITY_WIFI, QUALITY_HIGH);
        }

        // Each list is the fallback order; for example, a medium preference with an empty medium
        // URL and a set high URL returns the high URL.
        List<String> options = Collections.emptyList();
        switch (preferredQualityPreference)
        {
            case QUALITY_LOW:
                options = Arrays.asList(station.getLowStreamingURL(), station.getMediumStreamingURL(), station.getHighStreamingURL());
                break;
            case QUALITY_MEDIUM:
                options = Arrays.asList(station.getMediumStreamingURL(), station.getHighStreamingURL(), station.getLowStreamingURL());
                break;
            case QUALITY_HIGH:
                options = Arrays.asList(station.getHighStreamingURL(), station.getMediumStreamingURL(), station.getLowStreamingURL());
                break;
        }

        for (String option : options)
        {
            if (option != null && !option.isEmpty())
            {
                return option;
            }
        }

        // Reached when every URL is null or empty, or the stored quality matched no case; onPlay
        // records it and skips playback.
        throw new NoSuchFieldException("Station '" + station.getIdentifier() + "' has no non-empty streaming url");
    }

    /**
     * Replaces the timer: any existing one is cancelled first, then a non-null new one is started.
     */
    public void setSleepTimer(SleepTimer newValue)
    {
        if (mSleepTimer != null)
        {
            mSleepTimer.cancel();
        }
        mSleepTimer = newValue;
        if (newValue != null) // if null a cancel was requested
        {
            mSleepTimer.start();
        }
    }

    public SleepTimer getSleepTimer()
    {
        return mSleepTimer;
    }

    private SleepTimer mSleepTimer;

    /**
     * Binder handed to clients that bind without the media browser action, giving them direct
     * access to this service.
     */
    public class LocalBinder extends Binder {
        public RadioPlayerService getService() {
            // Return this instance so clients can call public methods
            return RadioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Media browser clients get the browser service's binder; everything else the local one.
        if (SERVICE_INTERFACE.equals(intent.getAction()))
        {
            return super.onBind(intent);
        }
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();
}
