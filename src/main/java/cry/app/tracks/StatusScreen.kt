package cry.app.tracks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Status of the running session: its settings, the recorded counts (with what still waits for
 * the server when there is one), the last fix and the log.
 */
@Composable
fun StatusScreen(
    startTime: String,
    interval: Int,
    uploadInterval: Int,
    pointCount: Int,
    pendingPoints: Int,
    poiCount: Int,
    pendingPois: Int,
    sessionName: String?,
    userName: String?,
    trackingServer: String?,
    onStop: () -> Unit,
    onAddPoi: () -> Unit,
    modifier: Modifier = Modifier,
    sessionId: String?,
    isPublic: Boolean,
    lastPoint: TrackPoint?,
    logs: List<String>
) {
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    val hasServer = trackingServer != null
    Column(
        modifier = modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Tracking", style = MaterialTheme.typography.headlineSmall)
        Text("Started: $startTime")
        Text("Interval: ${interval}s")
        if (hasServer) Text("Upload Interval: ${uploadInterval}s")
        Text("Points: $pointCount" + if (hasServer) " ($pendingPoints pending)" else "")
        Text("POIs: $poiCount" + if (hasServer) " ($pendingPois pending)" else "")
        sessionName?.let { Text("Session: $it") }
        userName?.let { Text("User: $it") }
        if (hasServer) {
            Text("Server: $trackingServer")
            Text("Session ID: ${sessionId ?: "none"}")
            Text("Public: ${if (isPublic) "Yes" else "No"}")
        }
        lastPoint?.let { p ->
            Text("Last point: ${p.latitude}, ${p.longitude}")
            Text("Altitude ${p.altitude} m, speed ${p.speed} m/s, accuracy ${p.accuracy} m, bearing ${p.bearing}")
            Text("Battery ${p.battery}%, cell ${p.cellQuality}, at ${p.time}")
        }
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(onClick = onAddPoi) { Text("Add POI") }
            Button(onClick = onStop) { Text("Stop") }
            OutlinedButton(onClick = {
                coroutineScope.launch { copyLogsToClipboard(clipboard, logs.joinToString("\n")) }
            }) { Text("Copy Logs") }
        }
        Text("Logs", style = MaterialTheme.typography.titleMedium)
        logs.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
