/*
 * The launcher activity. Serves the notifications channel on its Flutter engine, makes each tap's
 * new intent its own so takeTap reads it, and forwards permission prompt outcomes.
 */
package us.braralix.sergeant_ai

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    SergeantNotifications.configure(this, flutterEngine)
  }

  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    SergeantNotifications.permissionFinished(this, requestCode)
  }
}
