/*
 * Handles Firebase messaging callbacks. A refreshed token is passed to PushRegistration only when
 * SessionStore reports push as enabled, and each incoming data message becomes a local
 * notification. The title and body come from the data payload, with generic fallbacks when they
 * are missing or blank. The lock-screen public version always shows only the generic text. Tapping
 * the notification opens MainActivity with an extra asking it to show notifications.
 */
package de.dordelin.vereinsmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class MessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "club_updates";

  @Override public void onNewToken(String token) {
    if (SessionStore.pushEnabled(this)) {
      try {
        PushRegistration.update(this, "subscribe", token);
      } catch (Exception ignored) {}
    }
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created on every message, and re-creating an existing channel ID does not
      // add a second channel.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Vereinsmitteilungen", NotificationManager.IMPORTANCE_DEFAULT));
    }
    // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent, and
    // its extras are replaced each time.
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("show_notifications", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    String title = message.getData().get("title");
    String body = message.getData().get("body");
    String id = message.getData().get("id");
    if (title == null || title.trim().isEmpty()) title = "VfL Vereinsmanager";
    if (body == null || body.trim().isEmpty()) body = "Du hast eine neue Mitteilung.";
    Notification.Builder publicVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    publicVersion.setSmallIcon(R.drawable.ic_notification_ball).setContentTitle("VfL Vereinsmanager").setContentText("Du hast eine neue Mitteilung.");
    builder.setSmallIcon(R.drawable.ic_notification_ball).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion.build()).setContentIntent(open).setAutoCancel(true);
    // Messages with the same id replace each other's notification. Messages without an id all
    // share the fixed number 2026, so each one replaces the last.
    manager.notify(id == null ? 2026 : id.hashCode(), builder.build());
  }
}
