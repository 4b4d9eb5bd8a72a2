/*
 * Plays the Dart side on the channel that MainActivity's engine serves, and Firebase's on the service.
 */
package us.braralix.sergeant_ai

import android.Manifest
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Answer records which of the three Result callbacks fired; done stays false until one does, so a
 * test can tell a pending reply from a finished one, and error keeps only the error code, or
 * "notImplemented".
 */
class Answer : MethodChannel.Result {
  var done = false
  var value: Any? = null
  var error: String? = null

  override fun success(result: Any?) { done = true; value = result }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorCode }
  override fun notImplemented() { done = true; error = "notImplemented" }
}

/**
 * call hands the MethodCall straight to the handler registered under that channel name; with idle
 * true it then drains the main looper so replies posted there, such as the stub Task's listeners,
 * arrive before it returns, while idle false leaves them queued.
 */
fun MainActivity.call(method: String, arguments: Any? = null, idle: Boolean = true) = Answer().also {
  flutterEngine!!.dartExecutor.binaryMessenger.invoke("sergeant/notifications-v1", MethodCall(method, arguments), it)
  if (idle) shadowOf(Looper.getMainLooper()).idle()
}

/**
 * register expects the reply to be a map and returns its binding entry; an error reply leaves
 * value null and the cast throws.
 */
fun MainActivity.register(user: String) = (call("registration", mapOf("user" to user)).value as Map<*, *>)["binding"]

/**
 * Each push creates a fresh service and stringifies both values, so a null binding arrives as
 * "null".
 */
fun push(binding: Any?, event: Any) = Robolectric.buildService(SergeantMessagingService::class.java).create().get()
  .onMessageReceived(RemoteMessage(mapOf("binding" to "$binding", "event" to "$event")))

fun allowNotifications(allow: Boolean = true) = shadowOf(RuntimeEnvironment.getApplication()).run {
  if (allow) grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  else denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
}
