/*
 * Launches MainActivity without AppTest's helpers and checks the start screen's title and exact
 * build line. It then walks to Previous Sessions, which shows no sessions, goes back, and opens
 * the New Session form.
 */
package cry.app.tracks

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @Test
    fun launchShowsStartScreenWithBuildLine() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.idle()
        assertTrue(Ui.has("Tracks"))
        assertTrue(Ui.has("Version 1.0 (4c4eca8), built 2026-06-28 16:30"))
        Ui.click("Previous Sessions")
        assertTrue(Ui.has("No sessions yet."))
        Ui.click("Back")
        Ui.click("New Session")
        assertTrue(Ui.has("Session Name"))
    }
}
