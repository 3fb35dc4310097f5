// Stand-in for the Flutter engine's method call: a method name and its arguments.
package io.flutter.plugin.common

/**
 * Reads only maps, where Flutter's MethodCall also reads JSONObject.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** Reads [key] from the argument map; null when it is absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
