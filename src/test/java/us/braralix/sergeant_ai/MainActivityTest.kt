/*
 * Drives MainActivity under Robolectric, playing the Dart side with the Channel.kt helpers: each
 * test calls the channel, pushes messages into the messaging service, then checks the shadowed
 * NotificationManager, AlarmManager or started activities.
 */
package us.braralix.sergeant_ai

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() runs onCreate, where the stub FlutterActivity builds the engine and
   * configureFlutterEngine registers the channel, so every test can call it at once.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

  @Test fun launcherStartsMainActivityWhichServesTheChannel() {
    val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // An unknown method answers notImplemented, which also proves a handler sits under the name
    // call uses.
    assertEquals("notImplemented", activity.call("unknown").error)
  }

  @Test fun permissionPromptAnswersOnceTheActivityForwardsItsOutcome() {
    val first = activity.call("permission")
    // 6810 is the request code the permission call prompts with; a second call while that prompt
    // is open answers "busy".
    assertEquals(6810, shadowOf(activity).lastRequestedPermission.requestCode)
    assertEquals("busy", activity.call("permission").error)
    allowNotifications()
    // An outcome with request code 1 leaves the first call pending; only 6810 completes it, with
    // true because the permission was granted in between.
    activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
    assertFalse(first.done)
    activity.onRequestPermissionsResult(6810, arrayOf(), intArrayOf())
    assertEquals(true, first.value)
    assertEquals(true, activity.call("permission").value)
  }

  @Test fun openSettingsShowsThisAppsNotificationSettings() {
    activity.call("openSettings")
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
    assertEquals(activity.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test fun tapReachesTheOpenActivityAndIsTakenOnceByItsUser() {
    allowNotifications()
    push(activity.register("u1"), 7)
    // savedIntent is the Intent inside the notification's content PendingIntent; newIntent
    // delivers it, and MainActivity's setIntent makes it the one takeTap reads.
    val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
    controller.newIntent(Intent(tap))
    // Event 7 comes back as a Long, and a second takeTap yields null, so a tap is taken once.
    assertEquals(7L, activity.call("takeTap", mapOf("user" to "u1")).value)
    assertNull(activity.call("takeTap", mapOf("user" to "u1")).value)
    controller.newIntent(Intent(tap))
    // u2 has no binding yet, and after registering it gets a different one, so a tap made for u1's
    // binding never reaches u2.
    assertNull(activity.call("takeTap", mapOf("user" to "u2")).value)
    activity.register("u2")
    controller.newIntent(Intent(tap))
    assertNull(activity.call("takeTap", mapOf("user" to "u2")).value)
  }

  @Test fun clearForgetsTheBindingAndCancelsRemindersAndNotifications() {
    allowNotifications()
    val binding = activity.register("u1")
    push(binding, 1)
    // The stored alarm id r1 matches the data URI of the PendingIntent below; the test expects
    // clear to rebuild an equal PendingIntent from that entry and cancel the alarm.
    activity.getSharedPreferences("sergeant-personal-v1", 0).edit().putString("alarms", """[{"id":"r1"}]""").commit()
    val alarms = activity.getSystemService(AlarmManager::class.java)!!
    alarms.set(AlarmManager.RTC, 1L, PendingIntent.getBroadcast(activity, 0, Intent()
      .setClassName(activity, "us.braralix.sergeant_ai.SergeantReminderReceiver").setAction("sergeant.reminder")
      .setData(Uri.parse("sergeant-reminder://local/r1")), PendingIntent.FLAG_IMMUTABLE))
    assertTrue(activity.call("clear").done)
    assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    assertTrue(notifications.allNotifications.isEmpty())
    // After clear, a push with the old binding posts nothing.
    push(binding, 2)
    assertTrue(notifications.allNotifications.isEmpty())
  }
}
