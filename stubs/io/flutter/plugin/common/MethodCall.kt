/*
 * Stand-in for the Flutter engine's MethodCall: a method name and its arguments, read by key
 * when they are a map.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
