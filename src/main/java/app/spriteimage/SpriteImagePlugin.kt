/*
 * Crops a rectangle out of an encoded image sent over the "sprite_image_plugin" method channel and
 * returns the crop as JPEG bytes. onMethodCall hands each crop request to a two-thread executor.
 * There the companion task functions read the arguments and run either a full decode-and-crop
 * (cropDecoded) or a region decode (cropRegion). They then post the reply back to the main looper.
 * The region path falls back to cropDecoded whenever it cannot produce a bitmap, and each worker
 * thread reuses its own decode scratch buffer and output stream through ThreadLocals.
 */
package app.spriteimage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/// 精灵图像处理插件主类 (Android原生实现)
///
/// 提供高性能的图像裁剪功能，使用Android原生Bitmap API
/// 通过FlutterMethodChannel与Flutter端通信
class SpriteImagePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Two threads, so at most two crops run at once and further requests wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * A 16 KB scratch array per thread is passed as inTempStorage, so concurrent decodes on the
     * two workers never share it.
     */
    private val decodeBuffers = ThreadLocal.withInitial { createDecodeBuffer() }
    /**
     * Per-thread output stream, handed out and reset by obtainOutputStream.
     */
    private val streamPool = ThreadLocal.withInitial { createOutputStream() }
    
    companion object {
        /// 插件注册辅助方法
        fun registerWith(messenger: BinaryMessenger) {
            // Registers a fresh plugin instance on the same channel name; on this path the
            // instance's channel field stays unset.
            MethodChannel(messenger, "sprite_image_plugin")
                .setMethodCallHandler(SpriteImagePlugin())
        }

        /**
         * Runs on an executor thread and posts one reply for each outcome. A missing argument
         * gives INVALID_ARGUMENT, a null crop gives CROP_ERROR, and a thrown exception gives
         * EXCEPTION with its message. Cropping uses cropDecoded at its default quality of 85.
         */
        private fun cropSpriteFrameTask(call: MethodCall, plugin: SpriteImagePlugin, result: Result) {
            try {
                val imageData = call.argument<ByteArray>("imageData")
                val x = call.argument<Int>("x")
                val y = call.argument<Int>("y")
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")

                // A key absent from the call's arguments reads as null here.
                if (imageData == null || x == null || y == null || width == null || height == null) {
                    plugin.postToMain(result) { replyInvalidArgument(result) }
                    return
                }

                val outputBytes = plugin.cropDecoded(imageData, x, y, width, height)
                if (outputBytes != null) {
                    plugin.postToMain(result) { replyCropResult(result, outputBytes) }
                } else {
                    plugin.postToMain(result) { replyCropFailed(result) }
                }
            } catch (e: Exception) {
                plugin.postToMain(result) { replyException(result, e) }
            }
        }

        /**
         * Same flow as cropSpriteFrameTask, but it uses region decoding and takes an optional
         * "quality" argument that defaults to 85.
         */
        private fun cropSpriteFrameOptimizedTask(call: MethodCall, plugin: SpriteImagePlugin, result: Result) {
            try {
                val imageData = call.argument<ByteArray>("imageData")
                val x = call.argument<Int>("x")
                val y = call.argument<Int>("y")
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                val quality = call.argument<Int>("quality") ?: 85

                if (imageData == null || x == null || y == null || width == null || height == null) {
                    plugin.postToMain(result) { replyInvalidArgumentOpt(result) }
                    return
                }

                val outputBytes = plugin.cropRegion(imageData, x, y, width, height, quality)
                if (outputBytes != null) {
                    plugin.postToMain(result) { replyCropResultOpt(result, outputBytes) }
                } else {
                    plugin.postToMain(result) { replyCropFailedOpt(result) }
                }
            } catch (e: Exception) {
                plugin.postToMain(result) { replyExceptionOpt(result, e) }
            }
        }

        /**
         * These reply helpers run on the main thread through postToMain; the Opt variants send the
         * same codes and messages.
         */
        private fun replyInvalidArgument(result: Result) {
            result.error("INVALID_ARGUMENT", "参数错误", null)
        }

        private fun replyCropResult(result: Result, outputBytes: ByteArray) {
            result.success(outputBytes)
        }

        private fun replyCropFailed(result: Result) {
            result.error("CROP_ERROR", "裁剪失败", null)
        }

        private fun replyException(result: Result, e: Exception) {
            result.error("EXCEPTION", e.message, null)
        }

        private fun replyInvalidArgumentOpt(result: Result) {
            result.error("INVALID_ARGUMENT", "参数错误", null)
        }

        private fun replyCropResultOpt(result: Result, outputBytes: ByteArray) {
            result.success(outputBytes)
        }

        private fun replyCropFailedOpt(result: Result) {
            result.error("CROP_ERROR", "裁剪失败", null)
        }

        private fun replyExceptionOpt(result: Result, e: Exception) {
            result.error("EXCEPTION", e.message, null)
        }
    }
    
    /// 插件附加到引擎时调用
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sprite_image_plugin")
        channel.setMethodCallHandler(this)
    }
    
    /// 插件从引擎分离时调用
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        executor.shutdown()
        // ThreadLocal.remove clears only the calling thread's value, not the values held by the
        // executor's worker threads.
        decodeBuffers.remove()
        streamPool.remove()
    }
    
    /// 处理来自Flutter的方法调用
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown method names are answered at once on the calling thread; the crop methods reply
        // later.
        when (call.method) {
            "cropSpriteFrame" -> startCrop(call, result)
            "cropSpriteFrameOptimized" -> startCropOptimized(call, result)
            else -> result.notImplemented()
        }
    }

    private fun startCrop(call: MethodCall, result: Result) {
        // Returns immediately; the reply is delivered later from the task through postToMain.
        executor.execute {
            cropSpriteFrameTask(call, this, result)
        }
    }

    private fun startCropOptimized(call: MethodCall, result: Result) {
        executor.execute {
            cropSpriteFrameOptimizedTask(call, this, result)
        }
    }

    private fun createDecodeBuffer(): ByteArray = ByteArray(16 * 1024)

    private fun createOutputStream(): ByteArrayOutputStream {
        return ByteArrayOutputStream(32 * 1024)
    }

    /**
     * Reuses the thread's stream unless its content from the previous call exceeds 256 KB. In that
     * case a fresh 32 KB stream replaces it, so one large result does not keep a big buffer alive.
     * For example, a previous 300 KB JPEG gets a new stream, while a 100 KB one is reset and its
     * capacity is kept.
     */
    private fun obtainOutputStream(): ByteArrayOutputStream {
        val stream = streamPool.get()
        return if (stream.size() > 256 * 1024) {
            val fresh = ByteArrayOutputStream(32 * 1024)
            streamPool.set(fresh)
            fresh
        } else {
            stream.reset()
            stream
        }
    }

    /**
     * Flutter expects Result replies on the platform thread, so block (which captures the result)
     * is posted to the main looper; the result parameter itself is not read.
     */
    private fun postToMain(result: Result, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    /**
     * Halves each dimension for anything over 4000 px on its longest side. For example, 5000x3000
     * gives 2, and 4000x4000 gives 1.
     */
    private fun sampleSize(width: Int, height: Int): Int {
        val maxSide = maxOf(width, height)
        return if (maxSide > 4000) 2 else 1
    }

    private fun compressJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = obtainOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        // toByteArray returns a copy, so the pooled stream can be reset and reused by the next
        // call.
        return stream.toByteArray()
    }

    /**
     * A bounds-only first pass reads the image size to choose sampleSize. The full image is then
     * decoded, the request is scaled into sampled pixels, clamped, cropped and compressed. It
     * returns null when the decode fails or the start point lies outside the bitmap.
     */
    private fun cropDecoded(imageData: ByteArray, x: Int, y: Int, width: Int, height: Int, quality: Int = 85): ByteArray? {
        var output: Bitmap? = null
        var sourceBitmap: Bitmap? = null
        return try {
            val boundsOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, boundsOptions)
            val origW = boundsOptions.outWidth
            val origH = boundsOptions.outHeight

            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                // RGB_565 uses 2 bytes per pixel and drops alpha, which the JPEG output cannot
                // carry anyway.
                inPreferredConfig = Bitmap.Config.RGB_565
                inSampleSize = sampleSize(origW, origH)
                inTempStorage = decodeBuffers.get()
            }

            val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options) ?: return null
            sourceBitmap = bitmap
            // Request coordinates are given in original pixels. With inSampleSize 2, x=1001
            // becomes sx=500 and width 301 becomes 150, because toInt truncates.
            val scale = 1f / options.inSampleSize
            val sx = (x * scale).toInt()
            val sy = (y * scale).toInt()
            // Limits the crop to the pixels remaining past the start. For example, with bitmap
            // width 2500 and sx 2400, a 200 px crop becomes 100.
            val sw = (width * scale).toInt().coerceAtMost(bitmap.width - sx)
            val sh = (height * scale).toInt().coerceAtMost(bitmap.height - sy)
            // Negative or out-of-range starts and empty sizes yield null instead of letting
            // createBitmap throw.
            if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0 || sx >= bitmap.width || sy >= bitmap.height) {
                return null
            }

            // After the check above, these repeated clamps leave the values unchanged.
            output = Bitmap.createBitmap(bitmap, sx.coerceAtLeast(0), sy.coerceAtLeast(0), sw.coerceAtMost(bitmap.width - sx), sh.coerceAtMost(bitmap.height - sy))
            compressJpeg(output, quality)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // createBitmap may return the source bitmap itself when the crop covers all of it; the
            // identity check stops it from being recycled twice.
            if (output != null && output !== sourceBitmap) {
                output.recycle()
            }
            sourceBitmap?.recycle()
        }
    }

    private fun cropFallback(imageData: ByteArray, x: Int, y: Int, width: Int, height: Int, quality: Int): ByteArray? {
        // Every fallback goes through cropDecoded, which encodes at the requested quality.
        return cropDecoded(imageData, x, y, width, height, quality)
    }

    /**
     * Decodes only the requested rectangle with BitmapRegionDecoder. Failing to create the
     * decoder, an exception while decoding, or a null region all fall back to cropDecoded. Only a
     * rectangle that clamps to nothing returns null directly.
     */
    private fun cropRegion(imageData: ByteArray, x: Int, y: Int, width: Int, height: Int, quality: Int): ByteArray? {
        var decoder: BitmapRegionDecoder? = null
        var croppedBitmap: Bitmap? = null
        return try {
            var exception: Exception? = null
            try {
                val inputStream = ByteArrayInputStream(imageData)
                // Before Android 12 the overload taking isShareable is used; the single-argument
                // overload exists from API 31.
                decoder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    BitmapRegionDecoder.newInstance(inputStream, false)
                } else {
                    BitmapRegionDecoder.newInstance(inputStream)
                }
            } catch (e: Exception) {
                exception = e
            }

            if (exception == null && decoder != null) {
                try {
                    val rect = Rect(x, y, x + width, y + height)
                    // Clamps to the image rather than rejecting the request. In a 1000x800 image,
                    // x=900, y=700, 200x200 becomes (900,700,1000,800), a 100x100 region, and
                    // x=-50 with width 100 keeps columns 0 to 50.
                    val clampedRect = Rect(
                        rect.left.coerceAtLeast(0),
                        rect.top.coerceAtLeast(0),
                        rect.right.coerceAtMost(decoder.width),
                        rect.bottom.coerceAtMost(decoder.height)
                    )
                    if (clampedRect.width() <= 0 || clampedRect.height() <= 0) {
                        return null
                    }

                    val options = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.RGB_565
                        // The sample size here comes from the requested crop size, so crops over
                        // 4000 px on a side come back at half size.
                        inSampleSize = sampleSize(width, height)
                        inTempStorage = decodeBuffers.get()
                    }

                    croppedBitmap = decoder.decodeRegion(clampedRect, options)
                    // The return inside let exits cropRegion; the finally block still recycles the
                    // bitmap after its bytes have been copied.
                    croppedBitmap?.let {
                        val outputStream = obtainOutputStream()
                        it.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                        return outputStream.toByteArray()
                    }
                } catch (e: Exception) {
                    exception = e
                }

                // Reached only when decodeRegion returned null without throwing.
                if (exception == null) {
                    // The region could not be decoded: fall back to a full decode and crop.
                    return cropFallback(imageData, x, y, width, height, quality)
                }
            }

            // newInstance returned null without throwing.
            if (exception == null && decoder == null) {
                return cropFallback(imageData, x, y, width, height, quality)
            }

            // Remaining case: creating the decoder or decoding the region threw, so the exception
            // is logged before falling back.
            exception?.printStackTrace()
            return cropFallback(imageData, x, y, width, height, quality)
        } finally {
            croppedBitmap?.recycle()
            decoder?.recycle()
        }
    }
}
