/*
 * Covers the status screen of a running session and each way out through Stop. A local session is
 * written to GPX and shared; a server session must upload and finish on the stub before saving,
 * with Retry and Save Locally offered after a failed sync or a refused finish. Server tests set a
 * 600-second upload interval, and two of them check that the stub ends holding only point 0. A
 * secretId of wrong makes the stub answer 403.
 */
package cry.app.tracks

import android.content.ClipboardManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusAndStopTest : AppTest() {
    @Test
    fun statusShowsTheSessionAndCopiesLogs() {
        grantPermissions()
        startSession(name = "Walk", user = "Ann")
        deliverServiceIntents()
        fix(52.1, 4.3)
        for (line in listOf("Interval: 10s", "Points: 1", "POIs: 0", "Session: Walk", "User: Ann", "Tracking started!")) {
            assertTrue(line, Ui.has(line))
        }
        // With no server given, no upload interval line shows.
        assertFalse(Ui.has("Upload Interval:"))
        Ui.click("Copy Logs")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The clip holds the service's log lines in order, joined by newlines.
        assertEquals(TrackingService.logs.joinToString("\n"), clip.getItemAt(0).text.toString())
    }

    @Test
    fun stopOnLocalSessionSavesGpx() {
        grantPermissions()
        startSession(name = "Walk & Talk")
        deliverServiceIntents()
        fix(52.1, 4.3)
        fix(52.2, 4.4)
        val name = expectedFileName()
        Ui.click("Stop")
        // On a local session, Stop goes straight to the document picker with that name.
        assertEquals(name, documentRequest())
        deliverServiceIntents()
        assertFalse(TrackingService.isTracking)
        assertTrue(SessionManager.getAllSessions(app).single().isFinished)

        val file = pickDocument(name)
        val gpx = file.readText()
        assertTrue(gpx.contains("<trkpt lat=\"52.1\" lon=\"4.3\">"))
        assertTrue(gpx.contains("<trkpt lat=\"52.2\" lon=\"4.4\">"))
        // The session name is XML-escaped in the GPX.
        assertTrue(gpx.contains("<name>Walk &amp; Talk</name>"))
        assertTrue(Ui.has("File Saved"))
        // The saved dialog quotes the file name and gives the written file's size in bytes.
        assertTrue(Ui.has("\"$name\" (${file.length()} bytes)"))
        assertTrue(TrackingService.recordedLocations.isEmpty())
        Ui.click("Share")
        // The chooser carries the send intent in EXTRA_INTENT; that intent must take the file name
        // as its title and grant read access to the file's URI.
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(file.name, share.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(Ui.has("New Session"))
    }

    @Test
    fun stopWithServerUploadsFinishesThenSaves() {
        TrackingService.uploadIntervalSeconds = 600
        startServerSession()
        fix(52.1, 4.3)
        val name = expectedFileName()
        Ui.click("Stop")
        Ui.waitUntil("the document picker") { documentRequest() == name }
        val session = stub!!.session("1")
        assertTrue(session.finished)
        assertEquals(setOf(0L), session.points.keys)
        pickDocument(name)
        assertTrue(Ui.has("File Saved"))
    }

    @Test
    fun syncFailureOffersRetryAndSaveLocally() {
        TrackingService.uploadIntervalSeconds = 600
        startServerSession()
        val secret = TrackingService.secretId
        // The stub answers 403 to the wrong secret, so each sync fails until the real secret is
        // put back.
        TrackingService.secretId = "wrong"
        fix(52.1, 4.3)
        Ui.click("Stop")
        Ui.waitUntil("the sync to fail") { Ui.has("Sync Failed") }
        Ui.click("Retry")
        Ui.waitUntil("the sync to fail again") { Ui.has("Sync Failed") }
        TrackingService.secretId = secret
        Ui.click("Retry")
        Ui.waitUntil("the document picker") { documentRequest() != null }
        assertTrue(stub!!.session("1").finished)
        assertEquals(setOf(0L), stub!!.session("1").points.keys)
    }

    @Test
    fun serverGoneThenSaveLocallyStillSaves() {
        TrackingService.uploadIntervalSeconds = 600
        startServerSession()
        fix(52.1, 4.3)
        // With the stub stopped after the fix, the sync at Stop cannot connect.
        stub!!.stop()
        val name = expectedFileName()
        Ui.click("Stop")
        Ui.waitUntil("the sync to fail") { Ui.has("Sync Failed") }
        Ui.click("Save Locally")
        assertEquals(name, documentRequest())
        assertTrue(pickDocument(name).readText().contains("<trkpt lat=\"52.1\" lon=\"4.3\">"))
    }

    @Test
    fun refusedFinishShowsFinishFailed() {
        TrackingService.uploadIntervalSeconds = 600
        startServerSession()
        // No fix is recorded here, and the refusal shows as Finish Failed rather than Sync Failed.
        TrackingService.secretId = "wrong"
        Ui.click("Stop")
        Ui.waitUntil("the finish to be refused") { Ui.has("Finish Failed") }
        assertFalse(stub!!.session("1").finished)
        Ui.click("Save Locally")
        assertEquals(expectedFileName(), documentRequest())
    }

    /**
     * The name asked of the picker: the service's formatted start time with every colon turned
     * into a dash, so 12:30 in it becomes 12-30.
     */
    private fun expectedFileName() =
        "track " + TrackingService.startDateTimeFormatted!!.replace(":", "-") + ".gpx"
}
