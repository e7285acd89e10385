// Stand-in for Google's push service (Firebase Cloud Messaging): called with a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T result);
}
