/*
 * Exercises the plug-in through the stub messenger. Each test attaches a fresh plug-in, or
 * registers it with registerWith, then sends calls with SpriteImageHost.send and checks the
 * reply's bytes, error code or absence. Sheets are built in memory, either as a PNG with a red
 * left half and a blue right half or as a hand-written BMP with the same layout. Crops are decoded
 * back and checked by size and by colour samples on each side of the boundary, with loose
 * thresholds because the returned images are compressed.
 */
package app.spriteimage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.spriteimage.SpriteImageHost.Companion.send
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpriteImagePluginTest {
    /**
     * JUnit makes a new instance for every test, so each test starts with an empty messenger.
     */
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(messenger)

    /** A sheet whose left half is red and right half blue, as PNG. */
    private fun sheet(width: Int = 200, height: Int = 100): ByteArray {
        // it % width is the pixel's column: for a width of 200, columns 0–99 are red and 100–199
        // are blue.
        val pixels = IntArray(width * height) { if (it % width < width / 2) Color.RED else Color.BLUE }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** The same 200x100 sheet as a 24-bit BMP, which the region decoder can't read. */
    private fun bmpSheet(): ByteArray {
        // The 54 bytes are a 14-byte file header and a 40-byte info header. Each 200-pixel row
        // takes 600 bytes, a multiple of four, so no row padding is needed.
        val buffer = ByteBuffer.allocate(54 + 200 * 100 * 3).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put('B'.code.toByte()).put('M'.code.toByte()).putInt(buffer.capacity()).putInt(0).putInt(54)
        // A positive height of 100 means rows are stored bottom-up. The 24 bits per pixel come
        // with no compression and empty colour-table counts.
        buffer.putInt(40).putInt(200).putInt(100).putShort(1).putShort(24).putInt(0).putInt(200 * 100 * 3)
            .putInt(2835).putInt(2835).putInt(0).putInt(0)
        // Pixels are stored blue, green, red, so -1 in the last byte gives full red and in the
        // first byte full blue. Every row is the same, so the bottom-up order changes nothing.
        repeat(100) { repeat(200) { x -> if (x < 100) buffer.put(0).put(0).put(-1) else buffer.put(-1).put(0).put(0) } }
        return buffer.array()
    }

    private fun args(imageData: ByteArray, x: Int, y: Int, width: Int, height: Int) =
        mapOf("imageData" to imageData, "x" to x, "y" to y, "width" to width, "height" to height)

    private fun attached() = SpriteImagePlugin().also { it.onAttachedToEngine(binding) }

    @Test
    fun cropSpriteFrameGivesTheRegionAsJpeg() {
        attached()
        // x 90 with width 50 covers columns 90–139: ten red columns, then forty blue. Pixel 2 is
        // therefore red and pixel 45 blue.
        val bytes = send(messenger, "cropSpriteFrame", args(sheet(), 90, 10, 50, 20))!!.bytes!!
        val crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(50, crop.width)
        assertEquals(20, crop.height)
        assertTrue(Color.red(crop.getPixel(2, 10)) > 200 && Color.blue(crop.getPixel(2, 10)) < 60)
        assertTrue(Color.blue(crop.getPixel(45, 10)) > 200 && Color.red(crop.getPixel(45, 10)) < 60)
    }

    @Test
    fun cropSpriteFrameOptimizedClipsToTheImageAndAppliesQuality() {
        attached()
        // x 150 plus width 100 reaches column 250 on a sheet 200 wide. The test expects the crop
        // clipped to columns 150–199, 50 wide and all blue.
        val low = send(messenger, "cropSpriteFrameOptimized", args(sheet(), 150, 0, 100, 40) + ("quality" to 5))!!.bytes!!
        val high = send(messenger, "cropSpriteFrameOptimized", args(sheet(), 150, 0, 100, 40) + ("quality" to 95))!!.bytes!!
        val crop = BitmapFactory.decodeByteArray(low, 0, low.size)
        assertEquals(50, crop.width)
        assertEquals(40, crop.height)
        assertTrue(Color.blue(crop.getPixel(25, 20)) > 150)
        assertTrue(low.size < high.size)
    }

    @Test
    fun optimizedFallbackForAnUnreadableRegionKeepsTheQuality() {
        attached()
        // The BMP forces the plug-in off its region-decoder path. Different output for quality 10
        // and 50 shows the quality still reaches the encoder there.
        val low = send(messenger, "cropSpriteFrameOptimized", args(bmpSheet(), 90, 10, 50, 20) + ("quality" to 10))!!.bytes!!
        val high = send(messenger, "cropSpriteFrameOptimized", args(bmpSheet(), 90, 10, 50, 20) + ("quality" to 50))!!.bytes!!
        assertEquals(50, BitmapFactory.decodeByteArray(low, 0, low.size).width)
        assertFalse(low.contentEquals(high))
    }

    @Test
    fun registerWithAnswersOnTheChannel() {
        SpriteImagePlugin.registerWith(messenger)
        assertEquals(50, BitmapFactory.decodeStream(send(messenger, "cropSpriteFrame", args(sheet(), 0, 0, 50, 20))!!.bytes!!.inputStream()).width)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        attached()
        // A reply that is done but has neither bytes nor an error code came from notImplemented.
        val reply = send(messenger, "rotate", args(sheet(), 0, 0, 10, 10))!!
        assertTrue(reply.done)
        assertNull(reply.bytes)
        assertNull(reply.errorCode)
    }

    @Test
    fun detachTakesTheHandlerOffTheChannel() {
        attached().onDetachedFromEngine(binding)
        assertNull(send(messenger, "cropSpriteFrame", args(sheet(), 0, 0, 10, 10)))
    }

    @Test
    fun argumentErrors() {
        attached()
        for (method in listOf("cropSpriteFrame", "cropSpriteFrameOptimized")) {
            // Leaving out y gives INVALID_ARGUMENT, while an x sent as a String gives EXCEPTION.
            assertEquals("INVALID_ARGUMENT", send(messenger, method, args(sheet(), 0, 0, 10, 10) - "y")!!.errorCode)
            assertEquals("EXCEPTION", send(messenger, method, args(sheet(), 0, 0, 10, 10) + ("x" to "0"))!!.errorCode)
        }
    }

    @Test
    fun cropErrors() {
        attached()
        for (method in listOf("cropSpriteFrame", "cropSpriteFrameOptimized")) {
            // A region starting past the sheet's right edge and four bytes that are no image both
            // give CROP_ERROR.
            assertEquals("CROP_ERROR", send(messenger, method, args(sheet(), 300, 10, 10, 10))!!.errorCode)
            assertEquals("CROP_ERROR", send(messenger, method, args(byteArrayOf(1, 2, 3, 4), 0, 0, 10, 10))!!.errorCode)
        }
    }

    @Test
    fun cropSpriteFrameHalvesSheetsOver4000Pixels() {
        attached()
        // Red covers columns 0–2000. The crop comes back 50x10, half of 100x20, so pixel 5 maps to
        // about column 1960 (red) and pixel 45 to about 2040 (blue).
        val bytes = send(messenger, "cropSpriteFrame", args(sheet(4002, 20), 1950, 0, 100, 20))!!.bytes!!
        val crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(50, crop.width)
        assertEquals(10, crop.height)
        assertTrue(Color.red(crop.getPixel(5, 5)) > 200)
        assertTrue(Color.blue(crop.getPixel(45, 5)) > 200)
    }
}
