/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the token is made at random once and
 * stays the same for this install's process.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
  val token: Task<String> get() = Task(TOKEN)

  companion object {
    private val TOKEN = UUID.randomUUID().toString()
    private val INSTANCE = FirebaseMessaging()

    fun getInstance() = INSTANCE
  }
}
