/*
 * Shows one stored session as a full-width clickable card. The session's epoch-millisecond
 * creation date becomes a local date-time. That value, the formatter and the session go to
 * SessionCardBody, whose Content is drawn inside the card. A click runs a SessionOptionsOpener
 * built from the session and the shared selectedSession and showOptionsDialog state.
 */
package cry.app.tracks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun PreviousSessionItem(
    session: Session,
    formatter: DateTimeFormatter,
    selectedSession: MutableState<Session?>,
    showOptionsDialog: MutableState<Boolean>
) {
    // Uses the system default zone, so the same session shows a different wall-clock time on
    // devices in other zones.
    val sessionDate = LocalDateTime.ofInstant(
        Instant.ofEpochMilli(session.creationDate),
        ZoneId.systemDefault()
    )

    // Selects the session and opens its options dialog
    val onSessionClick: () -> Unit = remember(session) {
        SessionOptionsOpener(session, selectedSession, showOptionsDialog)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSessionClick)
    ) {
        with(SessionCardBody(sessionDate, formatter, session)) { Content() }
    }
}
