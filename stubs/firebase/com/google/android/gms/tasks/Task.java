// Stand-in for Google's push service (Firebase Cloud Messaging): the finished task that carries
// its token.
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    listener.onSuccess(result);
    return this;
  }
}
