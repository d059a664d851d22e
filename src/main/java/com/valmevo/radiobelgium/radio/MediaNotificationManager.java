/*
 * Keeps a media-style foreground notification in step with the service's media session. The
 * constructor attaches a controller to the session token and registers itself, so each metadata or
 * playback-state change rebuilds the whole notification from the controller's current values. Each
 * rebuild starts from the shared builder in MediaStyleHelper and adds rating, play and stop
 * buttons according to the state's action bits. It may swap in a station logo as the large icon,
 * then posts the notification with startForeground and lowers the foreground state when playback
 * is stopped or absent. removeNotification takes the service out of the foreground and drops the
 * notification.
 */
package com.valmevo.radiobelgium.radio;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.Utils;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.StationDAO;
import com.valmevo.radiobelgium.models.Station;

public class MediaNotificationManager extends MediaControllerCompat.Callback {

  private static final String TAG = MediaNotificationManager.class.getSimpleName();

  private RadioPlayerService mService;

  private MediaControllerCompat mediaController;

  /**
   * The service must already own its media session, since its token is read here. No notification
   * is built in the constructor; the first one appears on the first metadata or playback-state
   * callback.
   */
  public MediaNotificationManager(RadioPlayerService service) throws RemoteException {
    mService = service;

    mediaController = new MediaControllerCompat(mService, mService.getMediaSession().getSessionToken());
    mediaController.registerCallback(this);
  }

  @Override
  public void onMetadataChanged(MediaMetadataCompat metadata) {
    updateNotification();
  }

  @Override
  public void onPlaybackStateChanged(PlaybackStateCompat state) {
    updateNotification();
  }

  /**
   * Metadata and state are read from the controller rather than from the callback arguments, so
   * both callbacks produce the same notification whichever value changed.
   */
  private void updateNotification() {
    MediaMetadataCompat metadata = mediaController.getMetadata();
    PlaybackStateCompat playbackState = mediaController.getPlaybackState();

    NotificationCompat.Builder builder = MediaStyleHelper.from(mService, mService.getMediaSession());
    builder.setSmallIcon(R.drawable.ic_status_bar);

    //Rating (discovery) action
    if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SET_RATING) != 0) {
      // The heart state of the custom rating picks the button: a filled icon that sends
      // ACTION_REMOVE_DISCOVERY, or an outline icon that sends ACTION_ADD_DISCOVERY. Both use
      // request code 1, and their differing actions keep the two PendingIntents distinct.
      if (metadata.getRating(RadioPlayerService.METADATA_KEY_CUSTOM_RATING).hasHeart()) {
        Intent removeDiscoveryIntent = new Intent(mService, RadioPlayerService.class);
        removeDiscoveryIntent.setAction(RadioPlayerService.ACTION_REMOVE_DISCOVERY);
        PendingIntent removeDiscoveryPendingIntent =
                PendingIntent.getService(mService, 1, removeDiscoveryIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_favorite_white_24dp,
                mService.getString(R.string.media_notification_action_remove_discovery_title),
                removeDiscoveryPendingIntent);
      } else {
        Intent addDiscoveryIntent = new Intent(mService, RadioPlayerService.class);
        addDiscoveryIntent.setAction(RadioPlayerService.ACTION_ADD_DISCOVERY);
        PendingIntent addDiscoveryPendingIntent =
                PendingIntent.getService(mService, 1, addDiscoveryIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_favorite_border_white_24dp,
                mService.getString(R.string.media_notification_action_add_discovery_title),
                addDiscoveryPendingIntent);
      }
    }

    //Play action
    if ((playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY) != 0) {
      builder.addAction(R.drawable.ic_play_arrow_white_24dp,
              mService.getString(R.string.media_notification_action_play_title),
              MediaStyleHelper.getActionIntent(mService, KeyEvent.KEYCODE_MEDIA_PLAY));
    }

    //Stop action
    if ((playbackState.getActions() & mService.getStopAction()) != 0) {
      builder.addAction(R.drawable.ic_stop_white_24dp,
              mService.getString(R.string.media_notification_action_stop_title),
              MediaStyleHelper.getActionIntent(mService, PlaybackStateCompat.toKeyCode(mService.getStopAction())));
    }

    //Album art (aka station logo for radio)
    final String stationIdentifier = metadata.getString(RadioPlayerService.METADATA_KEY_STATION_IDENTIFIER);
    // A station logo is looked up only when the metadata carries no album art but does name a
    // station. When found, the logo replaces the large icon the helper set from the description. A
    // missing station or logo leaves the helper's icon in place.
    if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) && stationIdentifier != null) {
      Station station = new StationDAO(mService).getStation(stationIdentifier);
      BitmapDrawable logo = station != null ? (BitmapDrawable) station.getLogo(mService, Station.StationLogoSize.SMALL) : null;
      if (logo != null) {
        builder.setLargeIcon(Utils.createSquaredBitmap(logo.getBitmap(), 0.3f));
      }
    }

    //Actions
    builder.setContentIntent(createContentIntent());
    // The compact view shows the buttons chosen below, the cancel button sends ACTION_CANCEL to
    // the service, and the timestamp is hidden.
    builder
            .setStyle(
                    new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(
                                    mService.getMediaSession().getSessionToken())
                            .setShowActionsInCompactView(
                                    createActionsInCompactViewIndices(playbackState.getActions()))
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(createCancelButtonIntent()))
            .setShowWhen(false);

    // Start the service before posting the notification so the media session is associated with it.
    final Intent intent = new Intent(mService, RadioPlayerService.class);
    // Notification id 1 is reused, so each rebuild replaces the posted notification. From API 31
    // the system may refuse a foreground start. That case is only logged and nothing is posted
    // this time, while every other exception propagates.
    try {
      ContextCompat.startForegroundService(mService, intent);
      mService.startForeground(1, builder.build());
    } catch (Exception e) {
      // ForegroundServiceStartNotAllowedException is API level 31
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
              && e instanceof ForegroundServiceStartNotAllowedException) {
        // App not in a valid state to start foreground service (e.g. started from bg)
        Log.v(TAG, "Received exception during startForeground()", e);
      } else {
        throw e;
      }
    }

    // If playback is stopped we remove the foreground state which allows the user to swipe away the
    // notification. Note that we don't remove the notification here but stopForeground(false).
    if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
      mService.stopForeground(false);
    } else if (playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
      mService.stopForeground(true);
    }
  }

  public void removeNotification() {
    mService.stopForeground(true);
  }

  /**
   * Opens MainActivity, and SINGLE_TOP reuses an instance already on top. FLAG_CANCEL_CURRENT
   * replaces the earlier activity PendingIntent with request code 0 on every rebuild.
   */
  private PendingIntent createContentIntent() {
    Intent openUI = new Intent(mService, MainActivity.class);
    openUI
            .setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(mService, 0, openUI, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent createCancelButtonIntent() {
    Intent intent = new Intent(mService, RadioPlayerService.class);
    intent.setAction(RadioPlayerService.ACTION_CANCEL);
    return PendingIntent.getService(mService, 0, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Counts how many of play, stop and rating are enabled and returns the positions 0 to count-1.
   * Example: with play and rating set, count is 2 and the result is {0, 1}, which are the rating
   * and play buttons as added above. With none set, the array is empty and no button shows in the
   * compact view.
   */
  private int[] createActionsInCompactViewIndices(long actions) {
    long[] actionId = {PlaybackStateCompat.ACTION_PLAY, mService.getStopAction(), PlaybackStateCompat.ACTION_SET_RATING};

    int count = 0;
    for (long availableAction : actionId) {
      if ((availableAction & actions) != 0) {
        count++;
      }
    }

    int[] returnValue = new int[count];
    for (int i = 0; i < count; i++) {
      returnValue[i] = i;
    }
    return returnValue;
  }

}
