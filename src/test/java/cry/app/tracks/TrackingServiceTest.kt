/*
 * Checks TrackingService itself: the start intent's extras, the foreground notification and its
 * channel, and fixes turned into indexed TrackPoints with a battery level. It also covers stopping
 * by action or by destroy, the sync loop, performSync's batching against the stub server, and the
 * two-step location permission flow.
 */
package cry.app.tracks

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest : AppTest() {
    @Test
    fun localSessionStartsServiceAndRecordsFixes() {
        grantPermissions()
        startSession(name = "Walk")
        assertTrue(Ui.has("Stop"))
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals("Walk", intent.getStringExtra("sessionName"))
        assertEquals(10, intent.getIntExtra("interval", 0))
        assertNotNull(intent.getStringExtra("startDateTimeFormatted"))
        assertEquals("Walk", SessionManager.getAllSessions(app).single().sessionName)

        // A sticky battery broadcast of level 45 on scale 50; the recorded battery below must then
        // be 45 * 100 / 50 = 90 percent.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
        )
        deliverServiceIntents()
        val running = service!!.get()
        assertNotNull(shadowOf(running).lastForegroundNotification)
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(TrackingService.CHANNEL_ID))
        fix(52.1, 4.3)
        fix(52.2, 4.4)
        // Fixes are numbered from 0 in arrival order.
        assertEquals(listOf(0L, 1L), TrackingService.recordedLocations.map { it.index })
        assertEquals(52.2, TrackingService.recordedLocations[1].latitude, 0.0)
        assertEquals(90, TrackingService.recordedLocations[1].battery)
        assertTrue(Ui.has("Points: 2"))
        assertTrue(Ui.has("Last point: 52.2, 4.4"))

        // Calls onStartCommand directly with the stop action and start id 9; the service must then
        // have stopped itself.
        running.onStartCommand(Intent(TrackingService.ACTION_STOP), 0, 9)
        assertFalse(TrackingService.isTracking)
        assertTrue(shadowOf(running).isStoppedBySelf)
    }

    @Test
    fun serviceDestroyedWithoutStopActionStopsRecording() {
        grantPermissions()
        startSession(name = "Walk")
        deliverServiceIntents()
        fix(52.1, 4.3)
        // Destroying the service without the stop action must still end tracking, so the fix after
        // it is not recorded.
        service!!.destroy()
        fix(52.2, 4.4)
        assertEquals(1, TrackingService.recordedLocations.size)
        assertFalse(TrackingService.isTracking)
    }

    @Test
    fun syncLoopUploadsFixesToTheServer() {
        startServerSession()
        fix(52.1, 4.3)
        fix(52.2, 4.4)
        // The upload may already have run by this check, so either pending count is accepted.
        assertTrue(Ui.has("Points: 2 (2 pending)") || Ui.has("Points: 2 (0 pending)"))
        Ui.waitUntil("the upload") { Ui.has("Points: 2 (0 pending)") }
        val points = stub!!.session("1").points
        assertEquals(setOf(0L, 1L), points.keys)
        // Each point's l field holds latitude then longitude.
        assertEquals(listOf(52.2, 4.4), points[1L]!!["l"])
    }

    @Test
    fun syncSendsPendingPointsInBatchesOfAHundred() {
        val address = startStub()
        // The session is made through the activity's own call, and the 250 points are then added
        // straight to recordedLocations with indices 0 to 249.
        val (id, secret) = runBlocking {
            launch()
            activity.get().createTrackingSession(address, SessionParams(10, 60, "Walk", "Ann", address, false))!!
        }
        repeat(250) { i ->
            TrackingService.recordedLocations.add(TrackPoint(52.0, 4.0, 0.0, 0f, 0f, -1f, -1, -1, "t$i", i.toLong()))
        }
        // The 250 pending points go out as three posts, 0..99, 100..199 and 200..249, each logged
        // with its index range, and lastUploadedIndex ends at the last index, 249.
        assertTrue(runBlocking { TrackingService.performSync(address, id, secret) })
        assertEquals(249L, TrackingService.lastUploadedIndex)
        assertEquals(250, stub!!.session(id).points.size)
        assertEquals(
            listOf("0..99", "100..199", "200..249"),
            TrackingService.logs.mapNotNull { Regex("""indices (\d+\.\.\d+)""").find(it)?.groupValues?.get(1) }
        )
        // A second sync with nothing pending still succeeds and adds no points.
        assertTrue(runBlocking { TrackingService.performSync(address, id, secret) })
        assertEquals(250, stub!!.session(id).points.size)
    }

    @Test
    fun deniedLocationStaysOnNewSession() {
        startSession(name = "Walk")
        // Refusing location leaves the form on screen and starts no service.
        answerPermissions(granted = false)
        assertTrue(Ui.has("Session Name"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun backgroundLocationIsExplainedThenAsked() {
        startSession(name = "Walk")
        answerPermissions(granted = true)
        // Once foreground location is granted, an explanation comes first, and only Allow asks for
        // background location, alone.
        assertTrue(Ui.has("Background Location"))
        Ui.click("Allow")
        assertEquals(
            listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList()
        )
        answerPermissions(granted = true)
        assertTrue(Ui.has("Stop"))
        assertTrue(TrackingService.isTracking)
    }
}
