package cry.app.tracks

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

private val poiKinds = listOf("Interest", "Warning", "Water", "Camp")

/**
 * Adds a point of interest: its kind, name and description and, when the session has a server
 * (only the server receives photos), a photo from the camera or the gallery.
 */
@Composable
fun AddPoiScreen(
    hasServer: Boolean,
    onSave: (kind: String, name: String, description: String, image: ByteArray?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var kind by rememberSaveable { mutableStateOf(poiKinds.first()) }
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    val isProcessingState = remember { mutableStateOf(false) }
    val imageBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val imageBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val tempPhotoPathState = rememberSaveable { mutableStateOf<String?>(null) }
    val tempPhotoUriState = rememberSaveable { mutableStateOf<Uri?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = tempPhotoUriState.value
        if (taken && uri != null) {
            coroutineScope.launch {
                processCameraImage(
                    context, uri, isProcessingState, imageBytesState, imageBitmapState,
                    tempPhotoPathState, tempPhotoUriState
                )
            }
        } else {
            tempPhotoPathState.value?.let { File(it).delete() }
            tempPhotoPathState.value = null
            tempPhotoUriState.value = null
        }
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                processGalleryImage(context, uri, isProcessingState, imageBytesState, imageBitmapState)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Add POI", style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            poiKinds.forEach { k ->
                FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(k) })
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Description") },
            modifier = Modifier.fillMaxWidth()
        )
        if (hasServer) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    val file = File.createTempFile("poi_", ".jpg", context.cacheDir)
                    val uri = FileProvider.getUriForFile(context, "cry.app.tracks.fileprovider", file)
                    tempPhotoPathState.value = file.absolutePath
                    tempPhotoUriState.value = uri
                    cameraLauncher.launch(uri)
                }) { Text("Take Photo") }
                OutlinedButton(onClick = { galleryLauncher.launch("image/*") }) { Text("Gallery") }
            }
            if (isProcessingState.value) CircularProgressIndicator()
            imageBitmapState.value?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "POI photo",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
            Button(
                onClick = { onSave(kind, name, description, imageBytesState.value) },
                enabled = !isProcessingState.value
            ) { Text("Save") }
        }
    }
}
