package cry.app.tracks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddPoiTest : AppTest() {
    private fun startOnServer() {
        startServerSession()
        fix(52.1, 4.3)
        Ui.click("Add POI")
    }

    @Test
    fun savedPoiIsCountedUploadedAndExportedAsWaypoint() {
        startOnServer()
        Ui.click("Water")
        Ui.type("Name", "Spring")
        Ui.click("Save")
        assertTrue(Ui.has("POIs: 1"))
        Ui.waitUntil("the POI upload") { stub!!.session("1").pois.isNotEmpty() }
        val query = stub!!.session("1").pois.single().query
        assertEquals(listOf("Water", "Spring", "52.1", "4.3"), listOf("kind", "name", "lat", "lng").map { query[it] })

        Ui.click("Stop")
        Ui.waitUntil("the document picker") { documentRequest() != null }
        val gpx = pickDocument("poi.gpx").readText()
        assertTrue(gpx.contains("<wpt lat=\"52.1\" lon=\"4.3\">\n    <time>"))
        assertTrue(gpx.contains("<name>Spring</name>"))
        assertTrue(gpx.contains("<type>Water</type>"))
    }

    @Test
    fun galleryPictureReachesTheServerAsJpeg() {
        startOnServer()
        Ui.click("Gallery")
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture("gallery.png")))
        Ui.waitUntil("the picture to be processed") { Ui.has("Save") && Ui.nodes().any { it.config.toString().contains("POI photo") } }
        Ui.click("Save")
        Ui.waitUntil("the POI upload") { stub!!.session("1").pois.isNotEmpty() }
        val image = stub!!.session("1").pois.single().image
        assertNotNull(image)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), image!!.take(2))
    }

    @Test
    fun cameraPhotoGoesThroughFileProviderAndIsDeleted() {
        startOnServer()
        Ui.click("Take Photo")
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("cry.app.tracks.fileprovider", output.authority)
        val photo = app.cacheDir.listFiles()!!.single { it.name.startsWith("poi_") }
        app.contentResolver.openOutputStream(output)!!.use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        Ui.waitUntil("the photo to be processed") { !photo.exists() && Ui.nodes().any { it.config.toString().contains("POI photo") } }
        Ui.click("Save")
        assertNotNull(TrackingService.recordedPois.single().image)
    }

    @Test
    fun cancelAndBackReturnToStatusWithNothingAdded() {
        grantPermissions()
        startSession(name = "Walk")
        deliverServiceIntents()
        fix(52.1, 4.3)
        Ui.click("Add POI")
        assertFalse(Ui.has("Gallery"))
        Ui.type("Name", "Spring")
        Ui.click("Cancel")
        assertTrue(Ui.has("POIs: 0"))
        Ui.click("Add POI")
        activity.get().onBackPressedDispatcher.onBackPressed()
        Ui.idle()
        assertTrue(Ui.has("POIs: 0"))
        assertTrue(TrackingService.recordedPois.isEmpty())
    }

    private fun bitmap() = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    private fun picture(name: String): Uri {
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(app, "cry.app.tracks.fileprovider", file)
    }
}
