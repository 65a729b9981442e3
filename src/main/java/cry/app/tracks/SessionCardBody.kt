/*
 * Renders the body of a session card in Compose: a padded column of text lines followed by a row
 * of pill-shaped status badges. The class holds a date, a formatter and a Session, and Content
 * reads them on each composition without keeping state of its own. The date line always shows,
 * while the name and user lines appear only when non-blank. The badge row always has a finished
 * badge and an online badge, plus a public badge when both of its conditions hold.
 */
package cry.app.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The formatter is used only on date, so its pattern decides the whole Date line; a pattern asking
 * for fields LocalDateTime lacks, such as a zone, makes format throw during composition.
 */
class SessionCardBody(
    private val date: LocalDateTime,
    private val formatter: DateTimeFormatter,
    private val session: Session
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = "Date: ${date.format(formatter)}",
                style = MaterialTheme.typography.bodyMedium
            )
            // isNullOrBlank skips null, empty and whitespace-only values, so a name of three
            // spaces adds no line rather than a bare Name: label.
            if (!session.sessionName.isNullOrBlank()) {
                Text(
                    text = "Name: ${session.sessionName}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (!session.userName.isNullOrBlank()) {
                Text(
                    text = "User: ${session.userName}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The CircleShape background gives pill ends, and because padding follows
                // background in the chain, the colour fills the padded area around the text.
                Box(
                    modifier = Modifier
                        .background(
                            color = if (session.isFinished) Color(0xFF15750C) else Color(0xFFBD0D30),
                            shape = CircleShape
                        )
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Label and colour both switch on isFinished, so they always agree.
                    Text(
                        text = if (session.isFinished) "Finished" else "Unfinished",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // A session counts as online when it has a tracking server
                val onlineLabel = !session.trackingServer.isNullOrBlank()
                Box(
                    modifier = Modifier
                        .background(
                            color = if (onlineLabel) Color(0xFF0B4AB8) else Color(0xFF858585),
                            shape = CircleShape
                        )
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = if (onlineLabel) "Online" else "Offline",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // Both conditions are needed: a public session with no tracking server shows just
                // two badges, the finished one and Offline.
                if (onlineLabel && session.isPublic) {
                    Box(
                        modifier = Modifier
                            .background(
                                color = Color(0xFFC621CF),
                                shape = CircleShape
                            )
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "Public",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }
}
