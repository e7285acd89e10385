// Stand-in for Google's push service (Firebase Cloud Messaging): a message's data payload, made
// from a map as the push host delivers it.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) {
    this.data = Collections.unmodifiableMap(new HashMap<>(data));
  }

  public Map<String, String> getData() {
    return data;
  }
}
