/*
 * Stand-in for the Flutter engine's FlutterEngine: runs no Dart, only carries the messenger.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
}
