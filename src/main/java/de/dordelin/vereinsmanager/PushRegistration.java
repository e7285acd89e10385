package de.dordelin.vereinsmanager;

import android.content.Context;

import org.json.JSONObject;

/** Registers this device's push token with the club server, or takes it back. */
final class PushRegistration {
  /** action is "subscribe" or "unsubscribe". A failure throws with the server's text. */
  static void update(Context context, String action, String token) throws Exception {
    MainActivity.request(SessionStore.server(context), SessionStore.token(context), "POST", "/api/push-subscriptions",
        new JSONObject().put("action", action).put("token", token));
  }
}
