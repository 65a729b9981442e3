/*
 * Stores a camera photo's processed bytes and decoded bitmap in form state, then deletes the
 * temporary capture file and clears its path and URI.
 */
package cry.app.tracks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

suspend fun processCameraImage(
    context: Context,
    uri: Uri,
    isProcessingState: MutableState<Boolean>,
    imageBytesState: MutableState<ByteArray?>,
    imageBitmapState: MutableState<Bitmap?>,
    tempPhotoPathState: MutableState<String?>,
    tempPhotoUriState: MutableState<Uri?>
) {
    isProcessingState.value = true
    val bytes = processImage(context, uri)
    if (bytes != null) {
        imageBytesState.value = bytes
        imageBitmapState.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }        
    // Cleanup runs even when processing returned null, so a failed capture still leaves no
    // temporary file.
    tempPhotoPathState.value?.let { path ->
        File(path).delete()
    }
    tempPhotoPathState.value = null
    tempPhotoUriState.value = null
    isProcessingState.value = false
}
