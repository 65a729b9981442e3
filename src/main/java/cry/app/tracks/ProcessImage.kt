package cry.app.tracks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest side, in pixels, of a POI photo as it is uploaded. */
private const val MAX_IMAGE_SIDE = 1600

/**
 * Reads the picture at uri, scales it down so that neither side exceeds MAX_IMAGE_SIDE and
 * compresses it as JPEG, the type the POI upload sends. Returns null on any failure.
 */
suspend fun processImage(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    try {
        val original = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it)
        } ?: return@withContext null
        val longest = max(original.width, original.height)
        val bitmap = if (longest > MAX_IMAGE_SIDE) {
            val scale = MAX_IMAGE_SIDE.toFloat() / longest
            Bitmap.createScaledBitmap(
                original,
                (original.width * scale).roundToInt().coerceAtLeast(1),
                (original.height * scale).roundToInt().coerceAtLeast(1),
                true
            )
        } else {
            original
        }
        ByteArrayOutputStream().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) return@withContext null
            out.toByteArray()
        }
    } catch (e: Exception) {
        TrackingService.log("Image processing error: ${e.message}")
        null
    }
}
