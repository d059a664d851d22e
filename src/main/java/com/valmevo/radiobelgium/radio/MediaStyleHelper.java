/*
 * Builds the base notification for the now-playing channel from a media session's current
 * metadata, and makes media-key PendingIntents for notification buttons. from() first makes sure
 * the low-importance channel exists on API 26 and up. It then fills title, text, subtext, large
 * icon and tap action from the session's description, and callers add buttons and style
 * afterwards.
 */
package com.valmevo.radiobelgium.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valmevo.radiobelgium.R;

public class MediaStyleHelper {

  private static final String NOW_PLAYING_CHANNEL_ID = "channel.now_playing";

  /**
   * Called on every build, but re-creating a channel with an existing id does not add a second
   * channel. Low importance posts without sound, and public lockscreen visibility shows the full
   * content there.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private static void createChannel(Context context) {
    NotificationChannel nowPlayingChannel = new NotificationChannel(NOW_PLAYING_CHANNEL_ID,
            context.getString(R.string.notification_channel_now_playing),
            NotificationManager.IMPORTANCE_LOW);
    nowPlayingChannel.setDescription(context.getString(R.string.notification_channel_now_playing_description));
    nowPlayingChannel.setShowBadge(false);
    nowPlayingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

    final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(nowPlayingChannel);
  }

  public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel(context);
    }

    MediaControllerCompat mediaController = mediaSession.getController();
    MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
    // Null metadata is reported to Crashlytics as a non-fatal NullPointerException, then replaced
    // with empty metadata so getDescription below still works.
    if (mediaMetadata == null) {
      FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Media meta data is null"));
      mediaMetadata = new MediaMetadataCompat.Builder().build(); //Prevents NPE when the media session has no metadata yet
    }

    MediaDescriptionCompat description = mediaMetadata.getDescription();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL_ID);
    // A missing title, subtitle or description becomes a single space instead of null.
    builder
            .setContentTitle(description.getTitle() != null ? description.getTitle() : " ")
            .setContentText(description.getSubtitle() != null ? description.getSubtitle() : " ")
            .setSubText(description.getDescription() != null ? description.getDescription() : " ")
            .setLargeIcon(description.getIconBitmap())
            .setContentIntent(mediaController.getSessionActivity())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    return builder;
  }

  /**
   * The key code doubles as the request code, so play and stop get separate PendingIntents even
   * though their intents differ only in the extra. Only an ACTION_DOWN event is sent, and only to
   * media-button receivers in this package.
   */
  public static PendingIntent getActionIntent(Context context, int mediaKeyEvent) {
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intent.setPackage(context.getPackageName());
    intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyEvent));
    return PendingIntent.getBroadcast(context, mediaKeyEvent, intent, PendingIntent.FLAG_IMMUTABLE);
  }
}
