// Does the Flutter host's part for one call: attaches the plug-in over the engine stand-in's
// messenger, sends one method call on the channel, runs the main looper until the reply has come
// and prints it. Run it as the README says; its input comes from -D options.
package app.spriteimage

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs under Robolectric so the Android graphics classes work on a plain JVM. Native graphics mode
 * makes bitmap decoding and compression do real pixel work.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteImageHost {
    /** What came back on the channel: the bytes, an error code and message, or not implemented. */
    class Reply : MethodChannel.Result {
        /**
         * Every one of the three callbacks sets this flag, and send polls it to know that the
         * reply has come.
         */
        var done = false
        var bytes: ByteArray? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun success(result: Any?) {
            // A result that is not a ByteArray, null included, throws here before done is set.
            bytes = result as ByteArray
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }

        override fun notImplemented() {
            done = true
        }
    }

    companion object {
        const val CHANNEL = "sprite_image_plugin"

        /** Sends one call on the channel; null when no handler is on it. Waits ten seconds at most. */
        fun send(messenger: BinaryMessenger, method: String, arguments: Map<String, Any>): Reply? {
            val reply = Reply()
            // The messenger returns false when no handler is registered on the channel, which
            // gives the null result.
            if (!messenger.send(CHANNEL, MethodCall(method, arguments), reply)) return null
            val deadline = System.currentTimeMillis() + 10_000
            while (!reply.done && System.currentTimeMillis() < deadline) {
                // Runs the tasks posted to the paused main looper, so a reply posted there is
                // delivered. The short sleep lets work on other threads go on between turns.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // Throws IllegalStateException when the deadline passes with no callback.
            check(reply.done) { "no reply within ten seconds" }
            return reply
        }
    }

    @Test
    fun run() {
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(messenger)
        val plugin = SpriteImagePlugin()
        plugin.onAttachedToEngine(binding)

        // Arguments that are left out stay out of the call, so the plug-in's own check answers.
        val arguments = HashMap<String, Any>()
        System.getProperty("image")?.let { arguments["imageData"] = File(it).readBytes() }
        for (key in listOf("x", "y", "width", "height", "quality")) {
            // Each given value must parse as an integer, or toInt throws NumberFormatException.
            System.getProperty(key)?.let { arguments[key] = it.toInt() }
        }
        val reply = send(messenger, System.getProperty("method"), arguments)!!
        val bytes = reply.bytes
        // Checked in this order, so a reply with neither bytes nor an error code can only have
        // come from notImplemented.
        when {
            bytes != null -> {
                File(System.getProperty("out")).writeBytes(bytes)
                println("wrote ${bytes.size} bytes to ${System.getProperty("out")}")
            }
            reply.errorCode != null -> println("error ${reply.errorCode}: ${reply.errorMessage}")
            else -> println("not implemented")
        }
        plugin.onDetachedFromEngine(binding)
    }
}
