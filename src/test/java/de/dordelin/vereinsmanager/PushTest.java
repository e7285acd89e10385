/*
 * Robolectric tests of push messaging. The settings switch registers or withdraws this device's
 * messaging token on the server. MessagingService forwards a new token only while push is on, and
 * it turns incoming messages into notifications that open the app's messages screen. Server state
 * is read through app.server.pushTokens for the signed-in trainer's user.
 */
package de.dordelin.vereinsmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import device.Device;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private App app;

  @After public void close() {
    app.close();
  }

  @Test public void switchSubscribesAndUnsubscribesTheToken() throws Exception {
    app = App.signedIn("trainer");
    // A one-element array lets the lambda store the token, which is delivered asynchronously.
    String[] token = {null};
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(value -> token[0] = value);
    app.click("Push-Mitteilungen");
    // The server must hold exactly this token for the user.
    Device.await(() -> app.server.pushTokens("u2").equals(Set.of(token[0])));
    assertTrue(SessionStore.pushEnabled(app.activity));
    app.click("Push-Mitteilungen");
    // Switching off removes the token again and leaves the switch unchecked.
    Device.await(() -> app.server.pushTokens("u2").isEmpty());
    assertTrue(!Device.find(app.screen, Switch.class, "Push-Mitteilungen").isChecked());
  }

  @Test public void newTokenIsRegisteredOnlyWhilePushIsOn() throws Exception {
    app = App.signedIn("trainer");
    MessagingService service = Robolectric.setupService(MessagingService.class);
    // A token that arrives while push is off is not sent; once push is enabled, the next token is.
    service.onNewToken("aus");
    SessionStore.push(app.activity, true);
    service.onNewToken("an");
    assertEquals(Set.of("an"), app.server.pushTokens("u2"));
  }

  @Test public void messageBecomesANotificationThatOpensTheMessages() throws Exception {
    app = App.signedIn("trainer");
    MessagingService service = Robolectric.setupService(MessagingService.class);
    service.onMessageReceived(new RemoteMessage(Map.of("id", "m1", "title", "Platzsperre", "body", "Samstag gesperrt")));
    // A message without an id and with a blank title still yields a notification with default
    // texts.
    service.onMessageReceived(new RemoteMessage(Map.of("title", " ")));
    ShadowNotificationManager manager = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE));
    // Messages with an id are posted under the hashCode of that id.
    Notification message = manager.getNotification("m1".hashCode());
    assertEquals("Platzsperre", message.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Samstag gesperrt", message.extras.getString(Notification.EXTRA_TEXT));
    Notification blank = manager.getNotification(2026);
    assertEquals("VfL Vereinsmanager", blank.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Du hast eine neue Mitteilung.", blank.extras.getString(Notification.EXTRA_TEXT));
    // The notification's intent targets MainActivity; delivering it as a new intent must open the
    // messages screen.
    Intent open = shadowOf(message.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    app.controller.newIntent(open);
    app.await("Mitteilungen");
    assertTrue(app.shows("Der Kunstrasen ist am Samstag gesperrt."));
  }
}
