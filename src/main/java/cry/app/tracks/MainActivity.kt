/*
 * Runs the app's single Compose UI, switching between the start, tracking-setup, status, POI and
 * previous-sessions screens through one saved string key, and drives a tracking session from setup
 * to export. All session data lives in the TrackingService companion properties, so this activity
 * and the service read and write the same lists, ids and settings. Setup flows from TrackingScreen
 * through validation and an optional server check, then into proceedWithTracking, a chain of
 * permission requests and finally startTracking, which starts the foreground service. Stopping
 * sends ACTION_STOP, asks for a file location, writes the recorded points as GPX, clears the
 * shared session state and offers to open or share the file.
 */
package cry.app.tracks

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import cry.app.tracks.TrackingService.Companion.currentPointIndex
import cry.app.tracks.TrackingService.Companion.intervalSeconds
import cry.app.tracks.TrackingService.Companion.isPublic
import cry.app.tracks.TrackingService.Companion.isTracking
import cry.app.tracks.TrackingService.Companion.lastUploadedIndex
import cry.app.tracks.TrackingService.Companion.log
import cry.app.tracks.TrackingService.Companion.logs
import cry.app.tracks.TrackingService.Companion.recordedLocations
import cry.app.tracks.TrackingService.Companion.recordedPois
import cry.app.tracks.TrackingService.Companion.secretId
import cry.app.tracks.TrackingService.Companion.sessionId
import cry.app.tracks.TrackingService.Companion.sessionName
import cry.app.tracks.TrackingService.Companion.startDateTimeFormatted
import cry.app.tracks.TrackingService.Companion.startTime
import cry.app.tracks.TrackingService.Companion.trackingServer
import cry.app.tracks.TrackingService.Companion.uploadIntervalSeconds
import cry.app.tracks.TrackingService.Companion.userName
import cry.app.tracks.ui.theme.TracksTheme
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hosts every screen and dialog. Remote session setup and finish are delegated to suspend helpers,
 * which receive the dialog State holders so they can show and hide the dialogs themselves.
 */
class MainActivity : ComponentActivity() {
    /**
     * Builds the entire UI in one setContent block, so every dialog flag and launcher below shares
     * the same composition and the same context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TracksTheme {
                val context = LocalContext.current
                // The screen key is one of "start", "tracking", "status", "poi" or
                // "previous_sessions". rememberSaveable keeps it across rotation. When the
                // activity is recreated while the service still reports isTracking, it opens
                // directly on the status screen.
                var currentScreen by
                        rememberSaveable {
                            mutableStateOf(if (TrackingService.isTracking) "status" else "start")
                        }
                // Seeded from the service's last interval. proceedWithTracking overwrites it
                // before tracking starts, so the permission callbacks pass the chosen interval to
                // startTracking.
                var selectedInterval by
                        rememberSaveable { mutableIntStateOf(TrackingService.intervalSeconds) }
                // A non-null value is what makes the "File Saved" dialog below appear. Every path
                // out of that dialog resets it to null.
                var savedFileUri by rememberSaveable { mutableStateOf<Uri?>(null) }
                // Snapshot of the latest fix, taken when the user opens the POI screen. The saved
                // POI keeps this position even if new locations arrive while the form is open.
                var poiLocation by rememberSaveable { mutableStateOf<TrackPoint?>(null) }

                // The user picks a destination for the GPX export here. After a successful write
                // or a cancel, the shared session state is cleared, so cancelling the save also
                // discards the recorded track, POIs and logs.
                val createDocumentLauncher =
                        rememberLauncherForActivityResult(
                                contract = ActivityResultContracts.CreateDocument("application/gpx+xml")
                        ) { uri ->
                            if (uri != null) {
                                // use closes the stream after the write. In the nested escapeXml
                                // helper, & is replaced first so the ampersands added for < and >
                                // are not escaped twice. For example, "a<b&c" becomes
                                // "a&lt;b&amp;c", and a null input becomes an empty string.
                                context.contentResolver.openOutputStream(uri)?.use { outputStream
                                    ->
                                    // User-entered text must not break the XML structure
                                    fun escapeXml(text: String?) =
                                            text.orEmpty()
                                                    .replace("&", "&amp;")
                                                    .replace("<", "&lt;")
                                                    .replace(">", "&gt;")
                                    // Builds the whole GPX document in memory. All waypoints come
                                    // first, followed by a single trk holding one trkseg with
                                    // every recorded location in list order.
                                    val gpx =
                                            buildString {
                                                // Add XML Header
                                                appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                                                // Declares GPX 1.1 with its default namespace. The
                                                // root element is closed by the last appendLine
                                                // below.
                                                appendLine("<gpx version=\"1.1\" creator=\"Tracks\" xmlns=\"http://www.topografix.com/GPX/1/1\">")

                                                // Add POIs as waypoints (<wpt>)
                                                for (poi in recordedPois) {
                                                    // Coordinates are written with Kotlin's default
                                                    // Double formatting inside a raw string, so the
                                                    // quotes need no escaping.
                                                    appendLine("""  <wpt lat="${poi.latitude}" lon="${poi.longitude}">""")
                                                    // The time is the ISO instant string stored when the
                                                    // POI was saved. Because it is generated rather than
                                                    // typed by the user, it goes in without escaping.
                                                    appendLine("""    <time>${poi.time}</time>""")
                                                    // The optional name and desc elements are left out
                                                    // entirely when the value is null or blank, instead
                                                    // of being written empty.
                                                    if (!poi.name.isNullOrBlank())
                                                            appendLine(
                                                                    """    <name>${escapeXml(poi.name)}</name>"""
                                                            )
                                                    if (!poi.description.isNullOrBlank())
                                                            appendLine(
                                                                    """    <desc>${escapeXml(poi.description)}</desc>"""
                                                            )
                                                    // The POI kind chosen on AddPoiScreen is written as
                                                    // the waypoint type.
                                                    appendLine("""    <type>${poi.kind}</type>""")
                                                    appendLine("  </wpt>")
                                                }

                                                appendLine("  <trk>")
                                                // The track name falls back to "Track" when no
                                                // session name was given. Like the POI texts, it is
                                                // escaped because the user typed it.
                                                appendLine(
                                                        "    <name>${escapeXml(sessionName ?: "Track")}</name>"
                                                )
                                                appendLine("    <trkseg>")
                                                // Each point becomes one trkpt with its elevation
                                                // and time, followed by the app's own per-point
                                                // fields.
                                                for (loc in recordedLocations) {
                                                    appendLine(
                                                            "      <trkpt lat=\"${loc.latitude}\" lon=\"${loc.longitude}\">"
                                                    )
                                                    appendLine(
                                                            "        <ele>${loc.altitude}</ele>"
                                                    )
                                                    appendLine("        <time>${loc.time}</time>")
                                                    // A negative battery value means no reading was
                                                    // available, so the element is skipped. For example,
                                                    // -1 is omitted while 0 is written as <bat>0</bat>.
                                                    if (loc.battery >= 0)
                                                            appendLine(
                                                                    "        <bat>${loc.battery}</bat>"
                                                            )
                                                    // Speed, accuracy, bearing and cell quality are
                                                    // written as plain child elements with their raw
                                                    // numeric values.
                                                    appendLine("        <spd>${loc.speed}</spd>")
                                                    appendLine(
                                                            "        <acc>${loc.accuracy}</acc>"
                                                    )
                                                    appendLine("        <bea>${loc.bearing}</bea>")
                                                    appendLine(
                                                            "        <cel>${loc.cellQuality}</cel>"
                                                    )
                                                    appendLine("      </trkpt>")
                                                }
                                                appendLine("    </trkseg>")
                                                appendLine("  </trk>")
                                                appendLine("</gpx>")
                                            }
                                    // The document is encoded as UTF-8, matching the encoding
                                    // declared in the XML header, and written in a single call.
                                    outputStream.write(gpx.toByteArray(Charsets.UTF_8))
                                }
                                // Setting the URI triggers the saved-file dialog on the next
                                // recomposition.
                                savedFileUri = uri
                            } else {
                                // A null URI means the user cancelled the picker, so the app
                                // returns to the start screen without showing the saved-file
                                // dialog.
                                currentScreen = "start"
                            }
                            // Clear session after save or cancel
                            recordedLocations.clear()
                            recordedPois.clear()
                            logs.clear()
                            // The point counter restarts at 0, and lastUploadedIndex is set to -1
                            // so the pending count on the status screen (size minus
                            // lastUploadedIndex plus one) starts at 0 for the next session.
                            currentPointIndex.set(0L)
                            lastUploadedIndex = -1L
                            // The start times are cleared so the next export names its file from a
                            // fresh start time, or from the current time if none is set.
                            startTime = null
                            startDateTimeFormatted = null
                            sessionName = null
                            // The server settings and the remote session and secret ids are
                            // cleared so a new session never reuses the previous session's
                            // credentials.
                            userName = null
                            trackingServer = null
                            sessionId = null
                            secretId = null
                        }

                // ASK USER WHAT TO DO WITH SAVED FILE
                if (savedFileUri != null) {
                    // The size comes from the provider's asset descriptor. If the provider returns
                    // none, the size falls back to 0 and shows as "0 bytes".
                    val fileSize =
                            context.contentResolver.openAssetFileDescriptor(savedFileUri!!, "r")?.use {
                                it.length
                            }
                                    ?: 0L
                    // 1024 itself still shows as "1024 bytes". 1536 shows as "1 KB" because of
                    // integer division. 3145728 shows as "3.0 MB". String.format uses the default
                    // locale, so the decimal separator can be a comma.
                    val sizeStr =
                            when {
                                fileSize <= 1024 -> "$fileSize bytes"
                                fileSize < 1024 * 1024 -> "${fileSize / 1024} KB"
                                else ->
                                        String.format(
                                                "%.1f MB",
                                                fileSize / (1024.0 * 1024.0)
                                        )
                            }

                    // Reads the provider's display name for the saved document. It falls back to
                    // "track.gpx" when the query returns no cursor, the column is missing, the
                    // cursor is empty or the query throws.
                    val fileName =
                            try {
                                context.contentResolver
                                        .query(savedFileUri!!, null, null, null, null)
                                        ?.use { cursor ->
                                            val nameIndex =
                                                    cursor.getColumnIndex(
                                                            android.provider.OpenableColumns
                                                                    .DISPLAY_NAME
                                                    )
                                            // moveToFirst must succeed before any column is read,
                                            // and getColumnIndex returns -1 when DISPLAY_NAME is
                                            // absent.
                                            if (cursor.moveToFirst() && nameIndex != -1) {
                                                cursor.getString(nameIndex)
                                            } else "track.gpx"
                                        }
                                        ?: "track.gpx"
                            } catch (e: Exception) {
                                "track.gpx"
                            }

                    // Every exit (dismiss, Close, Open or Share) clears savedFileUri and returns
                    // to the start screen, so the dialog appears only once per saved file.
                    AlertDialog(
                            onDismissRequest = {
                                savedFileUri = null
                                currentScreen = "start"
                            },
                            title = { Text("File Saved") },
                            text = {
                                Text(
                                        "The tracking file \"$fileName\" ($sizeStr) has been saved. What would you like to do?"
                                )
                            },
                            confirmButton = {
                                TextButton(
                                        onClick = {
                                            savedFileUri = null
                                            currentScreen = "start"
                                        }
                                ) { Text("Close") }
                            },
                            dismissButton = {
                                Row {
                                    // The chosen app is given temporary read access to the
                                    // document through the grant flag, since the URI belongs to
                                    // the document provider rather than to this app.
                                    TextButton(
                                            onClick = {
                                                val intent =
                                                        Intent(Intent.ACTION_VIEW).apply {
                                                            // The same MIME type used when the document was
                                                            // created is given here, so viewers that register
                                                            // for GPX can be offered in the chooser.
                                                            setDataAndType(savedFileUri, "application/gpx+xml")
                                                            addFlags(
                                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                            )
                                                        }
                                                context.startActivity(
                                                        Intent.createChooser(
                                                                intent,
                                                                "Open File"
                                                        )
                                                )
                                                savedFileUri = null
                                                currentScreen = "start"
                                            }
                                    ) { Text("Open") }
                                    // The intent is started before savedFileUri is reset, which is
                                    // safe because the URI was already copied into its extras.
                                    TextButton(
                                            onClick = {
                                                val intent =
                                                        Intent(Intent.ACTION_SEND).apply {
                                                            setDataAndType(savedFileUri, "application/gpx+xml")
                                                            // EXTRA_STREAM is where receivers of ACTION_SEND
                                                            // look for the file, and EXTRA_TITLE offers them the
                                                            // display name.
                                                            putExtra(Intent.EXTRA_STREAM, savedFileUri)
                                                            putExtra(Intent.EXTRA_TITLE, fileName)
                                                            // Placing the URI in clipData as well means the read
                                                            // grant flag covers it together with the data URI
                                                            // when the chooser forwards the intent.
                                                            clipData =
                                                                    android.content.ClipData.newRawUri(
                                                                            "",
                                                                            savedFileUri
                                                                    )
                                                            addFlags(
                                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                            )
                                                        }
                                                context.startActivity(
                                                        Intent.createChooser(
                                                                intent,
                                                                "Share File"
                                                        )
                                                )
                                                savedFileUri = null
                                                currentScreen = "start"
                                            }
                                    ) { Text("Share") }
                                }
                            }
                    )
                }

                // This flag is set only from the foreground-permission callback, when location was
                // granted but background location was not.
                var showBackgroundExplanation by rememberSaveable { mutableStateOf(false) }
                // Background location is requested on its own, separately from the foreground
                // permissions. Tracking starts only when it is granted; a denial leaves the
                // current screen as it is.
                val backgroundPermissionLauncher =
                        rememberLauncherForActivityResult(
                                contract = ActivityResultContracts.RequestPermission()
                        ) { isGranted ->
                            if (isGranted) {
                                startTracking(context, selectedInterval)
                                currentScreen = "status"
                            }
                        }

                // Explains the "all the time" request before asking for it. Cancel leaves the user
                // on the tracking setup screen.
                if (showBackgroundExplanation) {
                    AlertDialog(
                            onDismissRequest = { showBackgroundExplanation = false },
                            title = { Text("Background Location") },
                            text = {
                                Text(
                                        "To keep recording while the app is in the background, please allow location access all the time."
                                )
                            },
                            confirmButton = {
                                TextButton(
                                        onClick = {
                                            showBackgroundExplanation = false
                                            backgroundPermissionLauncher.launch(
                                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                            )
                                        }
                                ) { Text("Allow") }
                            },
                            dismissButton = {
                                TextButton(onClick = { showBackgroundExplanation = false }) {
                                    Text("Cancel")
                                }
                            }
                    )
                }

                // Either the fine or the coarse grant is enough to continue. Only these two
                // entries of the result map are read; if both are denied, nothing happens.
                val locationPermissionLauncher =
                        rememberLauncherForActivityResult(
                                contract =
                                        ActivityResultContracts.RequestMultiplePermissions()
                        ) { permissions ->
                            val fineLocationGranted =
                                    permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
                            val coarseLocationGranted =
                                    permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true

                            if (fineLocationGranted || coarseLocationGranted) {
                                // Checked again here because background location may already have
                                // been granted in an earlier session.
                                val hasBackground =
                                        ContextCompat.checkSelfPermission(
                                                context,
                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        ) == PackageManager.PERMISSION_GRANTED

                                if (hasBackground) {
                                    startTracking(context, selectedInterval)
                                    currentScreen = "status"
                                } else {
                                    // Shows the explanation dialog, whose Allow button then
                                    // launches the background request.
                                    showBackgroundExplanation = true
                                }
                            }
                        }

                // This scope belongs to the composition, so the server checks and finish calls
                // launched from it are cancelled if the activity's content leaves composition.
                val coroutineScope = rememberCoroutineScope()
                // Each dialog flag is kept as a State object and also delegated to a var. The var
                // is used in this composable, while the State object itself is passed to the
                // suspend helpers so they can change it.
                val showTestingDialogState = rememberSaveable { mutableStateOf(false) }
                var showTestingDialog by showTestingDialogState
                val showSyncingDialogState = rememberSaveable { mutableStateOf(false) }
                var showSyncingDialog by showSyncingDialogState
                val showSyncErrorDialogState = rememberSaveable { mutableStateOf(false) }
                var showSyncErrorDialog by showSyncErrorDialogState
                val showFinishErrorDialogState = rememberSaveable { mutableStateOf(false) }
                var showFinishErrorDialog by showFinishErrorDialogState
                // Holds one of "format", "ping" or "create". Any other non-null value shows the
                // generic server error text.
                val trackingServerErrorTypeState = rememberSaveable { mutableStateOf<String?>(null) }
                var trackingServerErrorType by trackingServerErrorTypeState
                // Keeps the rejected setup so the server error dialog can restart tracking with
                // the same settings but without a server.
                val pendingSessionParamsState = rememberSaveable { mutableStateOf<SessionParams?>(null) }
                var pendingSessionParams by pendingSessionParamsState
                var showValidationErrorDialog by rememberSaveable { mutableStateOf(false) }

                // Copies the chosen settings into the shared companion fields before any
                // permission is checked, because startTracking reads them later, possibly from an
                // asynchronous permission callback. Blank texts are stored as null.
                fun proceedWithTracking(params: SessionParams) {
                    selectedInterval = params.interval
                    sessionName = params.sessionName.takeIf { it.isNotBlank() }
                    userName = params.userName.takeIf { it.isNotBlank() }
                    trackingServer = params.trackingServer.takeIf { it.isNotBlank() }
                    isPublic = params.isPublic
                    uploadIntervalSeconds = params.uploadInterval

                    // CHECK PERMISSIONS
                    val permissions =
                            buildList {
                                        // Fine and coarse are requested together so the user may
                                        // grant either precision.
                                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        // POST_NOTIFICATIONS is a runtime permission only from API
                                        // 33, so it is added only on those versions.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            add(Manifest.permission.POST_NOTIFICATIONS)
                                        }
                                    }
                                    .toTypedArray()

                    // Either location permission counts, matching the rule in the multi-permission
                    // callback.
                    val hasLocation =
                            ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                    // Below API 33 notifications need no runtime grant, so this is true there.
                    val hasNotification =
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                    ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.POST_NOTIFICATIONS
                                    ) == PackageManager.PERMISSION_GRANTED

                    // Background location is requested only after the foreground permissions are
                    // held. On this path it is requested straight away, without the explanation
                    // dialog shown after the multi-permission callback.
                    if (hasLocation && hasNotification) {
                        val hasBackground =
                                ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                        if (hasBackground) {
                            startTracking(context, selectedInterval)
                            currentScreen = "status"
                        } else {
                            backgroundPermissionLauncher.launch(
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            )
                        }
                    } else {
                        // Asks for every foreground permission at once. The callback above then
                        // continues to the background check.
                        locationPermissionLauncher.launch(permissions)
                    }
                }

                // Routes on currentScreen. The dialogs below are composed after the Scaffold, so
                // they appear over whichever screen is active.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    when (currentScreen) {
                        "start" ->
                                StartScreen(
                                        onStart = { currentScreen = "tracking" },
                                        onPrevious = { currentScreen = "previous_sessions" },
                                        modifier = Modifier.padding(innerPadding)
                                )
                        "tracking" -> {
                            // System back returns to the start screen instead of closing the
                            // activity.
                            BackHandler { currentScreen = "start" }
                            // Trims all text first. When a server is given, both the session name
                            // and the user name become mandatory.
                            TrackingScreen(
                                    onBack = { currentScreen = "start" },
                                    onStartTracking = {
                                            interval: Int,
                                            uploadInterval: Int,
                                            sessionName: String,
                                            userName: String,
                                            trackingServer: String,
                                            isPublic: Boolean ->
                                        val server = trackingServer.trim()
                                        val session = sessionName.trim()
                                        val user = userName.trim()

                                        if (server.isNotEmpty() && (session.isBlank() || user.isBlank())
                                        ) {
                                            // return@TrackingScreen leaves only this callback; the
                                            // user stays on the setup screen with the
                                            // missing-information dialog.
                                            showValidationErrorDialog = true
                                            return@TrackingScreen
                                        }

                                        val params =
                                                SessionParams(
                                                        interval = interval,
                                                        uploadInterval = uploadInterval,
                                                        sessionName = session,
                                                        userName = user,
                                                        trackingServer = server,
                                                        isPublic = isPublic
                                                )

                                        if (server.isNotEmpty()) {
                                            val hasProtocol =
                                                    server.contains("http://") ||
                                                            server.contains("https://")
                                            val hasTrailingSlash = server.endsWith("/")

                                            if (hasProtocol || hasTrailingSlash) {
                                                // Setting both values shows the server error dialog.
                                                // No network call is made for a malformed server.
                                                pendingSessionParams = params
                                                trackingServerErrorType = "format"
                                            } else {
                                                // The testing dialog is shown before the coroutine
                                                // starts. It has no buttons, so it stays until the
                                                // helper changes its State.
                                                showTestingDialog = true
                                                // A session is only created on a server that
                                                // answered the ping. Each failure keeps the params
                                                // so the error dialog can offer to continue
                                                // without a server.
                                                coroutineScope.launch {
                                                    // proceedWithTracking is passed as a function
                                                    // reference, so once the session exists the same
                                                    // permission chain runs as for a local session.
                                                    testAndCreateSession(
                                                            server,
                                                            params,
                                                            ::proceedWithTracking,
                                                            showTestingDialogState,
                                                            pendingSessionParamsState,
                                                            trackingServerErrorTypeState
                                                    )
                                                }
                                            }
                                        } else {
                                            // A session without a server must not carry over the
                                            // ids of a previous remote session, so they are
                                            // cleared before tracking starts.
                                            sessionId = null
                                            secretId = null
                                            proceedWithTracking(params)
                                        }
                                    },
                                    modifier = Modifier.padding(innerPadding)
                            )
                        }
                        "status" -> {
                            // The pending count is computed in Long and then clamped. For example,
                            // 10 points with lastUploadedIndex 6 give 10 - 7 = 3. An index past
                            // the list, such as 3 points with index 5, would give -3 and shows 0.
                            StatusScreen(
                                    startTime ?: "Unknown",
                                    intervalSeconds,
                                    uploadIntervalSeconds,
                                    recordedLocations.size,
                                    (recordedLocations.size - (lastUploadedIndex + 1))
                                            .toInt()
                                            .coerceAtLeast(0),
                                    recordedPois.size,
                                    recordedPois.count { !it.isSynced },
                                    sessionName,
                                    userName,
                                    trackingServer,
                                    {
                                        // The companion fields are read once into locals so the
                                        // null checks below and the coroutine all see the same
                                        // values.
                                        val server = trackingServer
                                        val currentSessionId = sessionId
                                        val currentSecretId = secretId
                                        // Marks the session finished, stops the service and asks
                                        // for a file name. The start timestamp is re-parsed with
                                        // the same pattern startTracking used and reformatted with
                                        // hyphens, so 14:05:09 becomes 14-05-09 in the name.
                                        // Without a start time, the current time is used.
                                        val stopLocallyAndSave = {
                                            SessionManager.markCurrentSessionFinished(context)
                                            val intent = Intent(context, TrackingService::class.java)
                                            intent.action = TrackingService.ACTION_STOP
                                            context.startService(intent)
                                            val finalFileName =
                                                    if (startDateTimeFormatted != null) {
                                                        "track " +
                                                                LocalDateTime.parse(
                                                                                startDateTimeFormatted!!,
                                                                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                                                        )
                                                                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) +
                                                                ".gpx"
                                                    } else {
                                                        "track " +
                                                                LocalDateTime.now()
                                                                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) +
                                                                ".gpx"
                                                    }
                                            createDocumentLauncher.launch(finalFileName)
                                        }
                                        // The remote finish is attempted only when the server and
                                        // both ids are present. Otherwise the session is stopped
                                        // and saved locally right away.
                                        if (!server.isNullOrEmpty() &&
                                                        currentSessionId != null &&
                                                        currentSecretId != null
                                        ) {
                                            // If the upload fails, the finish is not
                                            // attempted, and tracking keeps running until the
                                            // user retries or saves locally. If the finish fails,
                                            // the error dialog lets the user save locally.
                                            coroutineScope.launch {
                                                // The stop-and-save lambda and the three dialog
                                                // State holders are handed over so the helper can
                                                // save on success or switch to the matching error
                                                // dialog.
                                                finishAndStopLocally(
                                                        server,
                                                        currentSessionId,
                                                        currentSecretId,
                                                        stopLocallyAndSave,
                                                        showSyncingDialogState,
                                                        showFinishErrorDialogState,
                                                        showSyncErrorDialogState
                                                )
                                            }
                                        } else {
                                            // Local sessions skip every network step and go
                                            // straight to the file picker.
                                            stopLocallyAndSave()
                                        }
                                    },
                                    {
                                        // With no fix recorded yet, this is null, and saving the
                                        // POI form then adds nothing.
                                        poiLocation = recordedLocations.lastOrNull()
                                        currentScreen = "poi"
                                    },
                                    Modifier.padding(innerPadding),
                                    sessionId,
                                    isPublic,
                                    recordedLocations.lastOrNull(),
                                    logs
                            )
                        }
                        "poi" -> {
                            // System back leaves the POI form without saving and returns to the
                            // status screen.
                            BackHandler { currentScreen = "status" }
                            // hasServer is true only for a non-blank server, the same test
                            // startTracking uses before logging the upload settings.
                            AddPoiScreen(
                                    hasServer = !trackingServer.isNullOrBlank(),
                                    onSave = { kind, name, description, image ->
                                        poiLocation?.let { loc ->
                                            val poi =
                                                    PoiPoint(
                                                            latitude = loc.latitude,
                                                            longitude = loc.longitude,
                                                            kind = kind,
                                                            time = Instant.now().toString(),
                                                            name = name.takeIf { it.isNotBlank() },
                                                            description =
                                                                    description.takeIf {
                                                                        it.isNotBlank()
                                                                    },
                                                            image = image
                                                    )
                                            // The POI time is the moment it is saved, from
                                            // Instant.now, not the time of the stored fix. It is
                                            // added to the shared list that the GPX export and the
                                            // status counts read.
                                            recordedPois.add(poi)
                                            // log writes to the shared logs list, which the status
                                            // screen shows.
                                            log("POI added: $kind")
                                        }
                                        currentScreen = "status"
                                        poiLocation = null
                                    },
                                    onCancel = {
                                        currentScreen = "status"
                                        poiLocation = null
                                    },
                                    modifier = Modifier.padding(innerPadding)
                            )
                        }
                        "previous_sessions" -> {
                            BackHandler { currentScreen = "start" }
                            // Both the back button and system back return to the start screen.
                            PreviousSessionsScreen(
                                    onBack = { currentScreen = "start" },
                                    modifier = Modifier.padding(innerPadding)
                            )
                        }
                    }
                }

                // This dialog cannot be dismissed because onDismissRequest does nothing and it has
                // no buttons. Only the helper clearing showTestingDialogState removes it.
                if (showTestingDialog) {
                    AlertDialog(
                            onDismissRequest = {},
                            title = { Text("Testing Server") },
                            text = { Text("Connecting to the tracking server...") },
                            confirmButton = {},
                            dismissButton = {}
                    )
                }

                // Shown while the helpers upload the remaining data. Like the testing dialog, it
                // cannot be dismissed by the user.
                if (showSyncingDialog) {
                    AlertDialog(
                            onDismissRequest = {},
                            title = { Text("Syncing") },
                            text = { Text("Uploading remaining data to the tracking server...") },
                            confirmButton = {},
                            dismissButton = {}
                    )
                }

                // Retry calls finishAndExportSession, which gets the document launcher and context
                // instead of a prepared lambda. If any of the three values is now null, Retry only
                // closes the dialog.
                if (showSyncErrorDialog) {
                    AlertDialog(
                            onDismissRequest = { showSyncErrorDialog = false },
                            title = { Text("Sync Failed") },
                            text = { Text("Could not upload all data to the tracking server.") },
                            confirmButton = {
                                TextButton(
                                        onClick = {
                                            showSyncErrorDialog = false
                                            val currentServer = trackingServer
                                            val currentSessionId = sessionId
                                            val currentSecretId = secretId
                                            if (currentServer != null &&
                                                            currentSessionId != null &&
                                                            currentSecretId != null
                                            ) {
                                                // The values are read again at click time rather
                                                // than reused from the first attempt, so a session
                                                // cleared in between is not retried.
                                                coroutineScope.launch {
                                                    finishAndExportSession(
                                                            currentServer,
                                                            currentSessionId,
                                                            currentSecretId,
                                                            context,
                                                            createDocumentLauncher,
                                                            showSyncingDialogState,
                                                            showFinishErrorDialogState,
                                                            showSyncErrorDialogState
                                                    )
                                                }
                                            }
                                        }
                                ) { Text("Retry") }
                            },
                            dismissButton = {
                                Row {
                                    // Cancel only closes the dialog; the service keeps running and
                                    // the user can try to stop again from the status screen.
                                    TextButton(onClick = { showSyncErrorDialog = false }) {
                                        Text("Cancel")
                                    }
                                    // Repeats the stop-and-save steps because stopLocallyAndSave
                                    // exists only inside the status callback. The file name rule
                                    // must stay identical in all three copies.
                                    TextButton(
                                            onClick = {
                                                showSyncErrorDialog = false
                                                SessionManager.markCurrentSessionFinished(context)
                                                val intent = Intent(context, TrackingService::class.java)
                                                intent.action = TrackingService.ACTION_STOP
                                                context.startService(intent)
                                                val finalFileName =
                                                        if (startDateTimeFormatted != null) {
                                                            "track " +
                                                                    LocalDateTime.parse(
                                                                                    startDateTimeFormatted!!,
                                                                                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                                                            )
                                                                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) +
                                                                    ".gpx"
                                                        } else {
                                                            "track " +
                                                                    LocalDateTime.now()
                                                                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) +
                                                                    ".gpx"
                                                        }
                                                createDocumentLauncher.launch(finalFileName)
                                            }
                                    ) { Text("Save Locally") }
                                }
                            }
                    )
                }

                // Offers local saving after the server refused or failed to finish the session.
                // Cancel leaves tracking running.
                if (showFinishErrorDialog) {
                    AlertDialog(
                            onDismissRequest = { showFinishErrorDialog = false },
                            title = { Text("Finish Failed") },
                            text = { Text("Could not finish the session on the tracking server.") },
                            confirmButton = {
                                TextButton(
                                        onClick = {
                                            showFinishErrorDialog = false
                                            SessionManager.markCurrentSessionFinished(context)
                                            val intent = Intent(context, TrackingService::class.java)
                                            intent.action = TrackingService.ACTION_STOP
                                            context.startService(intent)
                                            val finalFileName =
                                                    if (startDateTimeFormatted != null) {
                                                        "track " +
                                                                LocalDateTime.parse(
                                                                                startDateTimeFormatted!!,
                                                                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                                                        )
                                                                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) +
                                                                ".gpx"
                                                    } else {
                                                        "track " +
                                                                LocalDateTime.now()
                                                                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) +
                                                                ".gpx"
                                                    }
                                            createDocumentLauncher.launch(finalFileName)
                                        }
                                ) { Text("Save Locally") }
                            },
                            dismissButton = {
                                TextButton(onClick = { showFinishErrorDialog = false }) {
                                    // Dismissing the dialog also cancels, with the same effect as
                                    // this button.
                                    Text("Cancel")
                                }
                            }
                    )
                }

                // DIALOG: TRACKING SERVER ERROR
                if (trackingServerErrorType != null && pendingSessionParams != null) {
                    // The dialog needs both the error type and the stored params, so clearing
                    // either one hides it.
                    val titleText =
                            when (trackingServerErrorType) {
                                "create" -> "Session Creation Failed"
                                "format" -> "Invalid Tracking Server"
                                "ping" -> "Server Test Failed"
                                else -> "Server Error"
                            }
                    val messageText =
                            when (trackingServerErrorType) {
                                "create" -> "Could not create the tracking session on the server."
                                "format" ->
                                        "The server must be provided as a domain only, for example 'tracking.server.com'."
                                "ping" ->
                                        "Could not connect to the tracking server or got invalid response."
                                else -> "An error occurred with the tracking server."
                            }
                    // Proceed Without Server reruns the setup with the server blanked.
                    // proceedWithTracking then stores the server as null, so the session records
                    // locally. Go Back and dismissal discard the stored params.
                    AlertDialog(
                            onDismissRequest = {
                                trackingServerErrorType = null
                                pendingSessionParams = null
                            },
                            title = { Text(titleText) },
                            text = { Text(messageText + "\n\nWhat would you like to do?") },
                            confirmButton = {
                                TextButton(
                                        onClick = {
                                            val params = pendingSessionParams!!
                                            val proceedParams = params.copy(trackingServer = "")
                                            trackingServerErrorType = null
                                            pendingSessionParams = null
                                            proceedWithTracking(proceedParams)
                                        }
                                ) { Text("Proceed Without Server") }
                            },
                            dismissButton = {
                                TextButton(
                                        onClick = {
                                            trackingServerErrorType = null
                                            pendingSessionParams = null
                                        }
                                ) { Text("Go Back") }
                            }
                    )
                }

                // Shown only by the setup check when a server is set but the session name or the
                // user name is blank.
                if (showValidationErrorDialog) {
                    AlertDialog(
                            onDismissRequest = { showValidationErrorDialog = false },
                            title = { Text("Missing Information") },
                            text = {
                                Text(
                                        "Session name and user name are required when a tracking server is set."
                                )
                            },
                            confirmButton = {
                                TextButton(onClick = { showValidationErrorDialog = false }) {
                                    Text("OK")
                                }
                            }
                    )
                }
            }
        }
    }

    /**
     * Both start strings come from a single now value so they always agree. They are stored on the
     * companion for the UI and file naming, and also passed to the service as extras.
     */
    private fun startTracking(context: Context, interval: Int) {
        // Generate and store the frozen start times
        val now = LocalDateTime.now()
        // The full date-time uses "yyyy-MM-dd HH:mm:ss", which is exactly the pattern the stop
        // paths parse when building the file name. Changing one pattern without the others breaks
        // that parse.
        val startTime = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        val startDateTimeFormatted = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        // Receives the same session values that proceedWithTracking and the server helpers stored
        // on the companion, so they must be set before this call.
        SessionManager.startNewSession(
                context,
                sessionName,
                userName,
                trackingServer,
                sessionId,
                secretId,
                isPublic
        )

        // The TrackingService prefix is needed because the local vals above shadow the imported
        // companion properties of the same names.
        TrackingService.startTime = startTime
        TrackingService.startDateTimeFormatted = startDateTimeFormatted
        intervalSeconds = interval
        // Setting this makes a recreated activity open on the status screen.
        isTracking = true

        log("Session ID: ${sessionId ?: "none"}")
        // Only whether the secret exists is logged, never its value.
        log("Secret ID: ${if (secretId == null) "none" else "set"}")
        log("Session Name: ${sessionName ?: "n/a"}")
        log("User Name: ${userName ?: "n/a"}")
        log("Tracking Server: ${trackingServer ?: "none"}")
        // The public flag and upload interval matter only for server sessions, so they are logged
        // only when a server is set.
        if (!trackingServer.isNullOrBlank()) {
            log("Public: ${isPublic}")
            log("Upload Interval: ${uploadIntervalSeconds}s")
        }

        log("Tracking Interval: ${interval}s")

        // The extras repeat the companion values, giving the service everything in the start
        // intent as well.
        val intent = Intent(context, TrackingService::class.java)
        intent.putExtra("interval", interval)
        intent.putExtra("uploadInterval", uploadIntervalSeconds)
        // Pass frozen start times to the service
        intent.putExtra("startTime", startTime)
        intent.putExtra("startDateTimeFormatted", startDateTimeFormatted)
        intent.putExtra("sessionName", sessionName)
        intent.putExtra("userName", userName)
        intent.putExtra("trackingServer", trackingServer)
        intent.putExtra("isPublic", isPublic)
        intent.putExtra("sessionId", sessionId)
        intent.putExtra("secretId", secretId)
        // A foreground-service start is used so recording can continue while the app is in the
        // background.
        context.startForegroundService(intent)
    }

    // Registers a new session on the tracking server; returns session and secret id
    private suspend fun createTrackingSession(
            server: String,
            params: SessionParams
    ): Pair<String, String>? =
            withContext(Dispatchers.IO) {
                // Returns null on any failure: a transport error, a status other than 200,
                // unparsable JSON or a missing field.
                try {
                    val connection =
                            URL("https://$server/session").openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        // doOutput must be set before the output stream is opened, or the request
                        // body cannot be written.
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        val body =
                                JSONObject()
                                        .put("sessionName", params.sessionName)
                                        .put("userName", params.userName)
                                        .put("isPublic", params.isPublic)
                        connection.outputStream.use {
                            it.write(body.toString().toByteArray(Charsets.UTF_8))
                        }
                        // Only 200 counts as success; any other status, including 201, yields
                        // null. The finally block still disconnects.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            return@withContext null
                        }
                        val response =
                                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        // getString throws if either field is missing, and the outer catch turns
                        // that into null.
                        Pair(response.getString("sessionId"), response.getString("secretId"))
                    } finally {
                        // Runs on every path, including the early return, so the connection is
                        // always released.
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    null
                }
            }

    // Checks that the tracking server is reachable
    private suspend fun testTrackingServer(server: String): Boolean =
            withContext(Dispatchers.IO) {
                // Issues a plain GET to the server root over https.
                try {
                    val connection = URL("https://$server/").openConnection() as HttpURLConnection
                    try {
                        // Reading responseCode sends the request. Any status other than 200
                        // returns false.
                        connection.responseCode == HttpURLConnection.HTTP_OK
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    // Any connection or I/O failure is reported as an unreachable server.
                    false
                }
            }
}
