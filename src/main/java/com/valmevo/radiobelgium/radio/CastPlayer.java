/*
 * Plays a station stream on a Cast receiver through the session's remote media client and mirrors
 * the receiver's status into the shared player state. play marks the state PLAYING at once and
 * resolves playlist and web-page URLs into a direct audio URL on a background thread. It then
 * posts back to the calling thread to send a live-stream load request. A counter of load requests,
 * bumped by each load and each stop, lets late load results be ignored, and a status listener
 * registered at construction turns receiver pauses, resumes and unexpected idles into state
 * changes.
 */
package com.valmevo.radiobelgium.radio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * A stream player that plays audio remotely via a Google Cast compatible device
 */
public class CastPlayer extends StreamPlayer {

    private static final String TAG = CastPlayer.class.getSimpleName();
    private static final int MAXIMUM_REDIRECTS = 10;

    private Context mContext;
    private CastSession mCastSession;
    private PlayerItem mCurrentItem;
    /**
     * Incremented before every load and on stop; a load result is acted on only if the counter
     * still holds the value taken when that load was sent.
     */
    private int mLastRequestIdentifier = 0;

    public CastPlayer(Context context, Callback callback, CastSession castSession) {
        super(callback);
        mContext = context;
        mCastSession = castSession;

        // Requires the session to already have a remote media client, since the listener is
        // attached to it directly.
        setupRemoteMediaClientListeners();
    }

    @Override
    void play(final PlayerItem item) {
        setState(State.PLAYING);
        mCurrentItem = item;

        final MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, "Radio Belgium");

        if (item.getThumbnailUrl() != null) {
            metadata.addImage(new WebImage(Uri.parse(item.getThumbnailUrl())));
        }

        // Created on the thread calling play, so the resolved URL is handed back to that thread
        // and the guards and load below run there rather than on the network thread.
        final Handler mainHandler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String streamUrl = item.getStreamUrl();
                try {
                    streamUrl = resolveRawStreamUrl(item.getStreamUrl(), 0);
                } catch (Exception e) {
                    // Nothing we can do, just send back the unchanged input URL
                }
                final String finalStreamUrl = streamUrl;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrentItem != item) {
                            // New request has come in for another item. Cancel!
                            return;
                        }

                        if (getState() != State.PLAYING) {
                            // State has changed. Cancel!
                            return;
                        }

                        MediaInfo mediaInfo = new MediaInfo.Builder(finalStreamUrl)
                            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                            .setContentType("audio/mp3")
                            .setMetadata(metadata)
                            .build();

                        mLastRequestIdentifier++;
                        final int requestIdentifier = mLastRequestIdentifier;
                        mCastSession.getRemoteMediaClient().load(mediaInfo).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                if (mLastRequestIdentifier != requestIdentifier) {
                                    // We already have a later request in the queue, cancel this one
                                    return;
                                }
                                // A success result leaves the state alone; only a failed load
                                // while still PLAYING becomes FAILED, so a stop issued meanwhile
                                // is not overwritten.
                                if (getState() == State.PLAYING && !mediaChannelResult.getStatus().isSuccess()) {
                                    setState(State.FAILED);
                                }
                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    void stop() {
        setState(State.STOPPED);
        if (mCastSession.getRemoteMediaClient() != null) {
            // Bumping the counter makes any load still awaiting its result ignore that result, so
            // a late failure cannot turn STOPPED into FAILED.
            mLastRequestIdentifier++;
            mCastSession.getRemoteMediaClient().pause();
        }
    }

    void setupRemoteMediaClientListeners() {
        mCastSession.getRemoteMediaClient().addListener(new RemoteMediaClient.Listener() {
            // Starts as idle so an idle status before anything has played is not read as the
            // receiver dropping out.
            int previousPlayerState = MediaStatus.PLAYER_STATE_IDLE;

            @Override
            public void onStatusUpdated() {
                int playerState = mCastSession.getRemoteMediaClient().getPlayerState();
                int idleReason = mCastSession.getRemoteMediaClient().getIdleReason();

                // FAILED needs a change into idle from another state, with a finished or error
                // reason, while this side still expects playback; an idle report from a receiver
                // that was already idle is ignored.
                if (previousPlayerState != MediaStatus.PLAYER_STATE_IDLE && playerState == MediaStatus.PLAYER_STATE_IDLE && (idleReason == MediaStatus.IDLE_REASON_FINISHED || idleReason == MediaStatus.IDLE_REASON_ERROR) && getState() == State.PLAYING) {
                    // The receiver went idle while we expected it to be playing
                    setState(State.FAILED);
                } else if (getState() == State.PLAYING && playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                    // Paused on the receiver, switch state to "stopped" to allow the user to resume playback
                    setState(State.STOPPED);
                } else if (getState() == State.STOPPED && playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                    // Playback resumed on the receiver
                    setState(State.PLAYING);
                }

                // Stored after every update, including ones that caused no state change, so the
                // next update compares against the latest receiver state.
                previousPlayerState = playerState;
            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }
        });
    }

    private String resolveRawStreamUrl(String streamUrl, int recursionCount) throws Exception {
        // Each nested playlist adds one level; with MAXIMUM_REDIRECTS at 10, at most 11 URLs are
        // fetched before the current one is returned as is.
        if (recursionCount > MAXIMUM_REDIRECTS) {
            return streamUrl;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();

        // Identify as a Cast receiver browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux armv7l) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.84 Safari/537.36 CrKey/1.22.79313");

        // Reading a header opens the connection; a response without Content-Type is loaded
        // unchanged.
        String contentType = connection.getHeaderField("Content-Type");
        if (contentType == null) {
            return streamUrl;
        }

        if (contentType.contains("text/html")) {
            // Some stream URLs resolve to the main webpage. In that case, just pass the '/;'
            // modification hack
            String finalURLString = connection.getURL().toString();
            return finalURLString.replaceFirst("/?$", "/;");
        }

        for (String mimeType : Arrays.asList("audio/x-scpls", "application/pls+xml", "audio/scpls")) {
            if (contentType.contains(mimeType)) {
                // We've got a PLS playlist. Scan for the line that contains `File1=<stream_url>`
                // and extract the url
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("File1=")) {
                        // substring(6) drops the 'File1=' prefix, and the extracted URL is
                        // resolved again since it may itself be a playlist. A PLS without such a
                        // line falls through to the checks below.
                        return resolveRawStreamUrl(line.substring(6), recursionCount + 1);
                    }
                }
            }
        }

        if (contentType.contains("audio/x-mpegurl")) {
            // We may have an M3U playlist
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines starting with '#' are M3U directives or comments and blank lines carry
                // nothing, so the first other line is taken as the entry and resolved again.
                if (!line.startsWith("#") && !line.isEmpty()) {
                    // First real line is our streamUrl
                    return resolveRawStreamUrl(line, recursionCount + 1);
                }
            }
        }

        // All other content types are assumed to be regular streaming audio
        return streamUrl;
    }
}
