/*
 * Stand-in for the Flutter engine's BinaryMessenger: keeps each channel's handler by name, and
 * lets the side that plays Dart call a method on a channel.
 */
package io.flutter.plugin.common

class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun invoke(channel: String, call: MethodCall, result: MethodChannel.Result) =
    handlers.getValue(channel).onMethodCall(call, result)
}
