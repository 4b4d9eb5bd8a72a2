/*
 * Stand-in for the Flutter engine's DartExecutor: carries the messenger that channels register on.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
