/*
 * Checks how the new-session form judges the tracking server: with no user name, with a scheme or
 * trailing slash, unreachable, and live on the stub, where the created session's id, secret and
 * address must reach TrackingService.
 */
package cry.app.tracks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewSessionTest : AppTest() {
    @Test
    fun serverWithoutUserNameShowsMissingInformation() {
        startSession(name = "Walk", server = "localhost:1")
        assertTrue(Ui.has("Missing Information"))
        assertFalse(TrackingService.isTracking)
    }

    @Test
    fun serverWithProtocolOrTrailingSlashIsInvalid() {
        for (server in listOf("https://host", "host/")) {
            startSession(name = "Walk", user = "Ann", server = server)
            assertTrue(server, Ui.has("Invalid Tracking Server"))
            Ui.click("Go Back")
            // Ends this round's activity before the loop starts a session with the next server
            // value.
            activity.pause().stop().destroy()
        }
    }

    @Test
    fun unreachableServerFailsThenProceedsWithoutServer() {
        grantPermissions()
        val address = startStub()
        // Stopping the stub right after starting it leaves an address that nothing answers on, so
        // the ping can only fail.
        stub!!.stop()
        startSession(name = "Walk", user = "Ann", server = address)
        Ui.waitUntil("the ping to fail") { Ui.has("Server Test Failed") }
        Ui.click("Proceed Without Server")
        assertTrue(Ui.has("Stop"))
        assertEquals(null, TrackingService.trackingServer)
        // Both the service's field and the extra on the started service intent are null, so
        // proceeding keeps no server.
        assertEquals(null, shadowOf(app).nextStartedService.getStringExtra("trackingServer"))
    }

    @Test
    fun stubServerCreatesSessionWhoseIdsReachTheService() {
        grantPermissions()
        val address = startStub()
        startSession(name = "Walk", user = "Ann", server = address)
        Ui.waitUntil("the session to start") { Ui.has("Stop") }
        // The stub numbers sessions from 1, so this is the first one it created.
        val created = stub!!.session("1")
        assertEquals("Walk", created.name)
        assertEquals("Ann", created.user)
        deliverServiceIntents()
        assertEquals("1", TrackingService.sessionId)
        assertEquals(created.secret, TrackingService.secretId)
        assertEquals(address, TrackingService.trackingServer)
    }
}
