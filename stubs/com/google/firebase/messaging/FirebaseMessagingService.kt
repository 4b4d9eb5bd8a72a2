/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, whose real client needs Google
 * Play services and Google's servers: a service that binds nothing and takes pushes and tokens.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
  override fun onBind(intent: Intent): IBinder? = null

  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}
}
