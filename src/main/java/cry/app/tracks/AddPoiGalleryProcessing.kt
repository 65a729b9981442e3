/*
 * Stores a gallery image's processed bytes and its decoded bitmap in form state, with the
 * processing flag raised around the work.
 */
package cry.app.tracks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun processGalleryImage(
    context: Context,
    uri: Uri,
    isProcessingState: MutableState<Boolean>,
    imageBytesState: MutableState<ByteArray?>,
    imageBitmapState: MutableState<Bitmap?>
) {
    isProcessingState.value = true
    val bytes = processImage(context, uri)
    // On null bytes the previous image states are kept unchanged.
    if (bytes != null) {
        imageBytesState.value = bytes
        imageBitmapState.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
    isProcessingState.value = false
}
