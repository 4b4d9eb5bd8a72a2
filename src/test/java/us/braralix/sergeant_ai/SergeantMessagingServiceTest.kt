/*
 * Runs pushes and registration against MainActivity's channel with notifications allowed before
 * each test, checking which pushes post, how they are tagged, how many events are remembered, and
 * what registration answers or fails with.
 */
package us.braralix.sergeant_ai

import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SergeantMessagingServiceTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val manager = activity.getSystemService(NotificationManager::class.java)!!
  private val notifications = shadowOf(manager)

  @Before fun allow() = allowNotifications()

  @Test fun pushWithThisBindingPostsOnePrivateNotification() {
    val binding = activity.register("u1")
    push(binding, 5)
    val posted = notifications.allNotifications.single()
    // The tag is "sergeant:", the binding, ":", then the event number.
    assertEquals("sergeant:$binding:5", notifications.activeNotifications.single().tag)
    assertEquals("sergeant-personal-v1", posted.channelId)
    assertEquals(activity.applicationInfo.icon, posted.smallIcon.resId)
  }

  @Test fun otherPushesAreDropped() {
    val binding = activity.register("u1")
    push(binding, 5)
    // A foreign binding, event 0, a non-numeric event and a repeat of 5 are each dropped, and with
    // permission denied 6 is dropped too, leaving one notification.
    for ((b, e) in listOf("other" to "6", binding to "0", binding to "abc", binding to "5")) push(b, e)
    allowNotifications(false)
    push(binding, 6)
    assertEquals(1, notifications.size())
  }

  @Test fun theThreeHundredLargestEventsAreRemembered() {
    val binding = activity.register("u1")
    // 2..302 is 301 events; keeping the 300 largest evicts only 2, so after cancelAll a repeated 3
    // is dropped while 2 posts again.
    for (event in 2..302) push(binding, event)
    manager.cancelAll()
    push(binding, 3)
    push(binding, 2)
    assertEquals("sergeant:$binding:2", notifications.activeNotifications.single().tag)
  }

  @Test fun registrationAnswersTheTokenAndKeepsTheBindingPerUser() {
    val first = activity.call("registration", mapOf("user" to "u1")).value as Map<*, *>
    assertEquals(FirebaseMessaging.getInstance().token.result, first["token"])
    assertEquals(first["binding"], activity.register("u1"))
    // The same user gets the same binding back, and another user gets a different one.
    assertNotEquals(first["binding"], activity.register("u2"))
  }

  @Test fun registrationErrors() {
    // A call without a user answers "notifications".
    assertEquals("notifications", activity.call("registration", mapOf<String, String>()).error)
    // With idle false the token listener stays queued; clear's own call then drains the looper,
    // and the pending registration fails with "firebase".
    val pending = activity.call("registration", mapOf("user" to "u1"), idle = false)
    activity.call("clear")
    assertEquals("firebase", pending.error)
    allowNotifications(false)
    assertEquals("permission", activity.call("registration", mapOf("user" to "u1")).error)
  }
}
