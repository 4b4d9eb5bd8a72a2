/*
 * Stand-in for Google Play services' Task, as Firebase Cloud Messaging's stand-in hands it out: a
 * value at hand whose listeners run later on the main looper, never inside the call.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(val result: T) {
  val isSuccessful get() = true

  fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
    Handler(Looper.getMainLooper()).post { listener(this) }
    return this
  }
}
