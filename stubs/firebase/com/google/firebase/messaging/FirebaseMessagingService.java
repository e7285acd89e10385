// Stand-in for Google's push service (Firebase Cloud Messaging), a host that can't run here:
// the push host starts this service and calls onNewToken and onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
