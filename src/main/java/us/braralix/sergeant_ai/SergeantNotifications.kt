/*
 * Posts a generic private notification for a push only when it carries this install's binding and
 * an event number not yet seen, and serves a Flutter method channel for registration, permission,
 * settings, tap handoff and clearing. Registration pairs a random binding UUID with the current
 * user in private preferences, and receive checks every push against that binding. Tapping a
 * notification opens MainActivity with the binding and event as extras. takeTap consumes those
 * extras once. A pending permission request keeps its channel result until permissionFinished
 * answers it.
 */
package us.braralix.sergeant_ai

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONArray

object SergeantNotifications {
  private const val PREFS = "sergeant-cloud-v1"
  private const val CHANNEL = "sergeant-personal-v1"
  /**
   * Non-null while a permission prompt is open, so a second request gets a busy error instead of
   * overwriting it.
   */
  private var permissionResult: MethodChannel.Result? = null

  /**
   * Only the request code used by requestPermissions below is handled. The field is cleared before
   * answering, so each result is replied to once.
   */
  fun permissionFinished(activity: Activity, code: Int) {
    if (code != 6810) return
    val result = permissionResult ?: return
    permissionResult = null
    result.success(allowed(activity))
  }
  private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Shares the object lock with receive, so a push cannot read the binding while it is being
   * wiped.
   */
  @Synchronized
  fun clear(c: Context) {
    prefs(c).edit().clear().commit()
    // Also cancels alarms listed in a second preference file. Each id rebuilds the same broadcast
    // intent, and FLAG_NO_CREATE returns null when no such alarm exists, so only live ones are
    // cancelled.
    val oldPrefs = c.getSharedPreferences("sergeant-personal-v1", Context.MODE_PRIVATE)
    val alarms = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val reminders = JSONArray(oldPrefs.getString("alarms", "[]") ?: "[]")
    for (index in 0 until reminders.length()) {
      val id = reminders.getJSONObject(index).getString("id")
      val pending = PendingIntent.getBroadcast(
        c, 0, Intent().setClassName(c, "us.braralix.sergeant_ai.SergeantReminderReceiver")
          .setAction("sergeant.reminder").setData(Uri.parse("sergeant-reminder://local/$id")),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
      )
      if (pending != null) { alarms.cancel(pending); pending.cancel() }
    }
    oldPrefs.edit().clear().commit()
    (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
  }
  /**
   * A notification channel that has not been created yet gives null importance, which counts as
   * allowed.
   */
  fun allowed(c: Context): Boolean {
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
    val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 26 ||
      nm.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE)
  }

  @Synchronized
  fun receive(c: Context, data: Map<String, String>) {
    // A missing binding means no registration has run or state was cleared, so every push is
    // dropped.
    val p = prefs(c); val binding = p.getString("binding", null) ?: return
    if (data["binding"] != binding || !allowed(c)) return
    // The event must parse as a Long of at least 1. For example, "0", "-3" or "abc" are ignored.
    val event = data["event"]?.toLongOrNull()?.takeIf { it >= 1 } ?: return
    val seen = p.getStringSet("seen", emptySet()) ?: emptySet()
    if (event.toString() in seen) return
    val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(NotificationChannel(CHANNEL, "Sergeant reminders and activity",
        NotificationManager.IMPORTANCE_DEFAULT))
    }
    // The event in the data URI makes each intent distinct, so request code 0 with
    // FLAG_UPDATE_CURRENT does not overwrite another event's extras.
    val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .setData(Uri.parse("sergeant-activity://event/$event"))
      .putExtra("sergeant_binding", binding).putExtra("sergeant_event", event),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = (if (Build.VERSION.SDK_INT >= 26)
        Notification.Builder(c, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(c))
      .setSmallIcon(c.applicationInfo.icon).setContentTitle("Sergeant AI")
      .setContentText("You have a reminder or task update. Tap to view.")
      .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open)
      .setAutoCancel(true).build()
    // The tag includes binding and event, so each event gets its own notification.
    nm.notify("sergeant:$binding:$event", 1, notification)
    // Keeps only the 300 largest event numbers. An event smaller than all 300 kept values is
    // dropped at once and not remembered.
    p.edit().putStringSet("seen", (seen + event.toString()).sortedByDescending {
      it.toLongOrNull() ?: 0L }.take(300).toSet()).commit()
  }

  fun configure(activity: Activity, engine: FlutterEngine) {
    // Any exception thrown inside a handler, such as a missing user argument, becomes a generic
    // notifications error.
    MethodChannel(engine.dartExecutor.binaryMessenger, "sergeant/notifications-v1")
      .setMethodCallHandler { call, result ->
        try { when (call.method) {
        "registration" -> {
          val user = call.argument<String>("user") ?: throw IllegalArgumentException()
          if (!allowed(activity)) { result.error("permission",
            "Allow Sergeant AI notifications in Android settings, then enable phone alerts again.", null)
            return@setMethodCallHandler }
          val p = prefs(activity)
          // A first or different user wipes all state and gets a fresh binding, so pushes
          // addressed to the previous binding stop matching.
          if (p.getString("user", null) != user) {
            clear(activity)
            p.edit().putString("user", user).putString("binding", UUID.randomUUID().toString()).commit()
          }
          val binding = p.getString("binding", null)
          // The binding is compared again when the token arrives. If a clear or re-registration
          // replaced it meanwhile, the call fails rather than returning a stale binding.
          FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && p.getString("binding", null) == binding) result.success(
              mapOf("token" to task.result, "binding" to binding))
            else result.error("firebase",
              "Could not register phone alerts. Check connectivity and try again.", null)
          }
        }
        "permission" -> {
          // Below API 33 there is no runtime prompt. If the permission is already granted, the
          // answer is allowed(), which may still be false because of app or channel settings.
          if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(
              Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            result.success(allowed(activity))
          else {
            if (permissionResult != null) {
              result.error("busy", "Notification permission is already open.", null)
            } else {
              // The result stays pending until the activity forwards the prompt outcome to
              // permissionFinished.
              permissionResult = result
              activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS), 6810)
            }
          }
        }
        "openSettings" -> {
          val intent = if (Build.VERSION.SDK_INT >= 26) Intent(
            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
          else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.packageName))
          activity.startActivity(intent); result.success(null)
        }
        "takeTap" -> {
          val user = call.argument<String>("user")
          // Reads the extras of the intent that launched or last updated the activity.
          val p = prefs(activity); val intent = activity.intent
          val binding = intent.getStringExtra("sergeant_binding")
          val event = intent.getLongExtra("sergeant_event", 0)
          // The extras are removed before answering, so a tap is reported once. A missing event
          // defaults to 0 and yields null.
          intent.removeExtra("sergeant_binding"); intent.removeExtra("sergeant_event")
          result.success(if (user == p.getString("user", null) && binding != null &&
            binding == p.getString("binding", null) && event > 0) event else null)
        }
        "clear" -> { clear(activity); result.success(null) }
        else -> result.notImplemented()
      }
    } catch (e: Exception) { result.error("notifications",
      "Phone alerts could not be updated. Check Activity.", null) } }
  }
}
