package de.dordelin.vereinsmanager;

import android.content.Context;
import android.content.SharedPreferences;

/** The session in the app's private preferences: server address, token and the push switch. */
final class SessionStore {
  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  static String server(Context context) {
    return preferences(context).getString("server", "");
  }

  static String token(Context context) {
    return preferences(context).getString("token", "");
  }

  static boolean pushEnabled(Context context) {
    return preferences(context).getBoolean("push", false);
  }

  /** The server address stays after sign-out, so that the form offers it again. */
  static void save(Context context, String server, String token) {
    preferences(context).edit().putString("server", server).putString("token", token).apply();
  }

  static void push(Context context, boolean enabled) {
    preferences(context).edit().putBoolean("push", enabled).apply();
  }

  static void clear(Context context) {
    preferences(context).edit().remove("token").remove("push").apply();
  }
}
