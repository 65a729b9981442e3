/*
 * Checks the Previous Sessions list: its newest-first order, its badges, and the options for
 * finishing and deleting sessions kept only on the device or also on the stub server.
 * serverSession makes a real session on the stub through the activity's own createTrackingSession
 * and stores it with SessionManager, so the list and the stub share one id.
 */
package cry.app.tracks

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviousSessionsTest : AppTest() {
    /** A session created on the stub server through the app's own call, then stored as the app does. */
    private fun serverSession(name: String, secret: String? = null): String {
        // Reuses the running stub's address or starts a stub; the address is host and port only,
        // the form the server field accepts.
        val server = stub?.let { "localhost:${it.port()}" } ?: startStub()
        val (id, realSecret) = runBlocking {
            activity.get().createTrackingSession(server, SessionParams(10, 60, name, "Ann", server, false))!!
        }
        // A secret passed here replaces the one the stub issued, so later calls carry it and the
        // stub answers 403.
        SessionManager.startNewSession(app, name, "Ann", server, id, secret ?: realSecret, false)
        return id
    }

    private fun openOptions(name: String) {
        Ui.click("Previous Sessions")
        Ui.click("Name: $name")
    }

    @Test
    fun sessionsShowNewestFirstWithTheirBadges() {
        SessionManager.startNewSession(app, "Morning", "Ann", null, null, null, true)
        SessionManager.markCurrentSessionFinished(app)
        Thread.sleep(5) // SessionManager takes the wall clock's millisecond as the id
        SessionManager.startNewSession(app, "Noon", "Bob", "tracks.example", "7", "s", true)
        Thread.sleep(5) // SessionManager takes the wall clock's millisecond as the id
        SessionManager.startNewSession(app, "Evening", null, "tracks.example", "8", "s", false)
        launch()
        Ui.click("Previous Sessions")
        val texts = Ui.texts()
        // Each name's index in the flat screen text. Ascending indices mean newest first, and once
        // they are sorted, a first index of at least 0 means none is missing, since indexOf gives
        // -1.
        val order = listOf("Name: Evening", "Name: Noon", "Name: Morning").map(texts::indexOf)
        assertEquals(order.sorted(), order)
        assertTrue(order.first() >= 0)
        // Badges in screen order: Evening is unfinished and online, and Noon is unfinished, online
        // and public. Morning, started with true like Noon but with no server, is finished and
        // offline and shows no Public badge.
        assertEquals(listOf("Unfinished", "Online", "Unfinished", "Online", "Public", "Finished", "Offline"),
            texts.filter { it in setOf("Finished", "Unfinished", "Online", "Offline", "Public") })
        assertTrue(texts.contains("User: Bob"))
        assertTrue(texts.any { Regex("""Date: \d{4}-\d\d-\d\d \d\d:\d\d""").matches(it) })
    }

    @Test
    fun localSessionIsDeletedLocally() {
        SessionManager.startNewSession(app, "Morning", "Ann", null, null, null, false)
        launch()
        openOptions("Morning")
        // A session with no server offers no server actions.
        assertFalse(Ui.has("Finish on Server"))
        Ui.click("Delete")
        assertTrue(Ui.has("No sessions yet."))
        assertTrue(SessionManager.getAllSessions(app).isEmpty())
    }

    @Test
    fun unfinishedOnlineSessionIsFinishedOnTheServer() {
        launch()
        val id = serverSession("Trip")
        openOptions("Trip")
        Ui.click("Finish on Server")
        Ui.waitUntil("the finish") { Ui.has("Finished") }
        assertTrue(stub!!.session(id).finished)
        assertTrue(SessionManager.getAllSessions(app).single().isFinished)
    }

    @Test
    fun onlineSessionIsDeletedOnTheServerAndLocally() {
        launch()
        val id = serverSession("Trip")
        openOptions("Trip")
        Ui.click("Delete")
        // The first Delete opens a warning; the second confirms it.
        assertTrue(Ui.has("This session will be deleted from the tracking server too."))
        Ui.click("Delete")
        Ui.waitUntil("the delete") { Ui.has("No sessions yet.") }
        assertNull(stub!!.session(id))
        assertTrue(SessionManager.getAllSessions(app).isEmpty())
    }

    @Test
    fun refusedFinishAndDeleteShowTheServersMessageAndKeepTheSession() {
        launch()
        val id = serverSession("Trip", secret = "wrong")
        openOptions("Trip")
        Ui.click("Finish on Server")
        Ui.waitUntil("the refusal") { Ui.has("Finish Failed") }
        assertTrue(Ui.has("HTTP 403: wrong secret"))
        Ui.click("OK")
        Ui.click("Name: Trip")
        Ui.click("Delete")
        Ui.click("Delete")
        Ui.waitUntil("the refusal") { Ui.has("Delete Failed") }
        assertTrue(Ui.has("HTTP 403: wrong secret"))
        // Neither refused call changed the session on the stub or on the device.
        assertFalse(stub!!.session(id).finished)
        assertFalse(SessionManager.getAllSessions(app).single().isFinished)
    }
}
