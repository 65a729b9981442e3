package cry.app.tracks

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val recordingIntervals = listOf(1, 5, 10, 30, 60)
private val uploadIntervals = listOf(30, 60, 120, 300, 600)

/**
 * New Session: the recording and upload intervals, the session's names, the tracking server and
 * whether the session is public. The raw values go to onStartTracking, which checks them.
 */
@Composable
fun TrackingScreen(
    onBack: () -> Unit,
    onStartTracking: (
        interval: Int,
        uploadInterval: Int,
        sessionName: String,
        userName: String,
        trackingServer: String,
        isPublic: Boolean
    ) -> Unit,
    modifier: Modifier = Modifier
) {
    var interval by rememberSaveable { mutableIntStateOf(TrackingService.intervalSeconds) }
    var uploadInterval by rememberSaveable { mutableIntStateOf(TrackingService.uploadIntervalSeconds) }
    var sessionName by rememberSaveable { mutableStateOf("") }
    var userName by rememberSaveable { mutableStateOf("") }
    var trackingServer by rememberSaveable { mutableStateOf("") }
    var isPublic by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("New Session", style = MaterialTheme.typography.headlineSmall)
        Text("Recording interval")
        IntervalChips(recordingIntervals, interval) { interval = it }
        Text("Upload interval")
        IntervalChips(uploadIntervals, uploadInterval) { uploadInterval = it }
        OutlinedTextField(
            value = sessionName,
            onValueChange = { sessionName = it },
            label = { Text("Session Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = userName,
            onValueChange = { userName = it },
            label = { Text("User Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = trackingServer,
            onValueChange = { trackingServer = it },
            label = { Text("Tracking Server") },
            placeholder = { Text("tracking.server.com") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = isPublic, onValueChange = { isPublic = it }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Public")
            Switch(checked = isPublic, onCheckedChange = null)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack) { Text("Back") }
            Button(onClick = {
                onStartTracking(interval, uploadInterval, sessionName, userName, trackingServer, isPublic)
            }) { Text("Start") }
        }
    }
}

/** One chip per choice of seconds, the selected one marked. */
@Composable
private fun IntervalChips(choices: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        choices.forEach { seconds ->
            FilterChip(
                selected = selected == seconds,
                onClick = { onSelect(seconds) },
                label = { Text("${seconds}s") }
            )
        }
    }
}
