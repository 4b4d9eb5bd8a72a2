/*
 * Receives Firebase Cloud Messaging pushes and passes each message's data map to
 * SergeantNotifications.receive, which decides whether anything is shown.
 */
package us.braralix.sergeant_ai

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SergeantMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) { SergeantNotifications.receive(this, message.data) }

  // The token is fetched on demand during registration.
  override fun onNewToken(token: String) {}
}
