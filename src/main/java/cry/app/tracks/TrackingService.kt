/*
 * Runs an Android foreground service that records fused location fixes into shared in-memory lists
 * and periodically uploads them to a tracking server. onStartCommand copies the intent extras into
 * companion-object state, enters the foreground, registers a location callback and launches a sync
 * loop. The callback appends a TrackPoint per fix, with battery percent and cell signal level
 * attached. Every uploadIntervalSeconds the loop calls performSync, which first posts unsynced
 * POIs and then posts track points in batches after lastUploadedIndex. The state lives in the
 * companion as Compose snapshot state and atomics, so it outlives any one service instance and can
 * be observed from outside.
 */
package cry.app.tracks

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * An instance holds only the location client, its callback and the sync job; all session data is
 * companion state.
 */
class TrackingService : Service() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    /**
     * Stops a repeated start command from re-reading the extras or registering a second location
     * callback; only stopTracking clears it.
     */
    private var isServiceStarted = false
    private var syncJob: Job? = null
    /**
     * Runs on the IO dispatcher with a SupervisorJob, so a failing child does not cancel the
     * scope; cancelling the scope also cancels the sync job.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())


    companion object {
        const val ACTION_STOP     = "STOP_TRACKING"
        const val CHANNEL_ID      = "TrackingServiceChannel"
        const val NOTIFICATION_ID = 1
        // Maximum points per POST; a full batch makes performSync loop for the next one.
        private const val BATCH_SIZE = 100

        // Session settings are written from the start intent's extras; the defaults 10 and 60
        // match the defaults used when reading them.
        var isTracking: Boolean = false
        var startTime: String? = null
        var startDateTimeFormatted: String? = null
        var intervalSeconds: Int = 10
        var sessionName: String? = null
        var userName: String? = null
        var trackingServer: String? = null
        var uploadIntervalSeconds: Int = 60
        var isPublic: Boolean = false

        // Snapshot state lists, so Compose readers recompose when the location callback appends a
        // point or a POI is added.
        val recordedLocations = mutableStateListOf<TrackPoint>()
        val recordedPois     = mutableStateListOf<PoiPoint>()
        // The source of each point's index; getAndIncrement gives each recorded point a distinct,
        // increasing value.
        val currentPointIndex: AtomicLong = AtomicLong(0L)
        // -1 means nothing has been uploaded, so point 0 still passes the "index >
        // lastUploadedIndex" filter.
        private val lastUploadedIndexState = mutableLongStateOf(-1L)
        var lastUploadedIndex: Long
            get() = lastUploadedIndexState.longValue
            set(value) { lastUploadedIndexState.longValue = value }
        // Claimed with getAndSet in performSync, so only one sync runs at a time.
        val isSyncing: AtomicBoolean = AtomicBoolean(false)
        val logs = mutableStateListOf<String>()
        
        // Session credentials used by the sync loop
        var sessionId: String? = null
        var secretId: String? = null

        // Prefixes each message with the local wall-clock time, for example "[14:03:27] Tracking
        // started!".
        fun log(message: String) {
            val time = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))
            logs.add("[$time] $message")
        }
        
        // Returns true when another sync already holds the flag. It returns false only when a
        // point batch fails; failed POI uploads are logged but do not change the result.
        suspend fun performSync(server: String, sessionId: String, secretId: String): Boolean = withContext(Dispatchers.IO) {
            // Atomically checks and claims the flag; the finally block releases it, including when
            // the coroutine is cancelled mid-upload.
            if (isSyncing.getAndSet(true)) {
                log("Sync already in progress, skipping")
                return@withContext true
            }
            try {
                log("Starting sync...")

                // Upload pending POIs
                val pendingPois = recordedPois.filter { !it.isSynced }
                if (pendingPois.isNotEmpty()) {
                    log("Syncing ${pendingPois.size} POIs")
                    for (poi in pendingPois) {
                        val success = uploadPoi(server, sessionId, secretId, poi)
                        if (success) {
                            poi.isSynced = true
                            poi.image = null
                        } else {
                            log("Sync failed: POI upload failed for ${poi.kind} at ${poi.time}")
                        }
                    }
                }

                // Repeats while the coroutine is active. For example, with lastUploadedIndex 149
                // and points 0..349, it sends 150..249, then 250..349, then finds nothing left and
                // returns true.
                while (coroutineContext.isActive) {
                    val lastIdx = lastUploadedIndex
                    // Copies the list before filtering, so points appended by the main-thread
                    // callback do not affect this pass.
                    val pointsToUpload = recordedLocations
                        .toList()
                        .filter { it.index > lastIdx }
                        .sortedBy { it.index }
                        .take(BATCH_SIZE)

                    if (pointsToUpload.isEmpty()) {
                        log("Sync finished: No points to upload")
                        return@withContext true
                    }

                    log("Uploading batch: ${pointsToUpload.size} points (indices ${pointsToUpload.first().index}..${pointsToUpload.last().index})")
                    val success = uploadPoints(server, sessionId, secretId, pointsToUpload)
                    if (success) {
                        // Advances only after a successful response, so a failed batch is sent
                        // again whole on the next sync.
                        lastUploadedIndex = pointsToUpload.last().index
                        log("Sync finished: Batch upload successful")
                        // A short batch means the backlog is drained; for example, 120 pending
                        // points go out as 100 and then 20.
                        if (pointsToUpload.size < BATCH_SIZE) return@withContext true
                    } else {
                        log("Sync failed: Batch upload of points failed")
                        return@withContext false
                    }
                }
                true
            } finally {
                isSyncing.set(false)
            }
        }

        // Posts the batch as JSON to the session endpoint; only HTTP 204 counts as success, so
        // even a 200 response returns false.
        internal suspend fun uploadPoints(
            server: String,
            sessionId: String,
            secretId: String,
            pts: List<TrackPoint>
        ): Boolean = withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val urlStr = "https://${server}/api/sessions/$sessionId"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")

                val json = JSONObject().apply {
                    put("secret", secretId)
                    val pointsArray = JSONArray()
                    pts.forEach { pt ->
                        pointsArray.put(JSONObject().apply {
                            put("i", pt.index)
                            put("t", pt.time)
                            put("l", JSONArray().apply {
                                put(pt.latitude)
                                put(pt.longitude)
                            })
                            // Optional fields are left out at their sentinel values: altitude
                            // exactly 0.0, battery or cell level -1, speed or accuracy not above
                            // 0, and negative bearing. Bearing is truncated, for example 271.8
                            // becomes 271.
                            if (pt.altitude != 0.0) put("a", pt.altitude)
                            if (pt.battery   >= 0)   put("b",  pt.battery)
                            if (pt.speed     >  0f)  put("s",  pt.speed)
                            if (pt.bearing   >= 0f)  put("h",  pt.bearing.toInt())
                            if (pt.accuracy  >  0f)  put("p",  pt.accuracy)
                            if (pt.cellQuality >= 0) put("c",  pt.cellQuality)
                        })
                    }
                    put("points", pointsArray)
                }

                // Writing the body sends the request; the responseCode read below waits for the
                // server's reply.
                conn.outputStream.use { it.write(json.toString().toByteArray()) }

                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    true
                } else {
                    // Prefers the error body and falls back to the normal body. For 4xx/5xx codes
                    // with no error body, getInputStream throws, and the catch block logs that
                    // instead.
                    val errorMsg = conn.errorStream?.bufferedReader()?.use { it.readText() } 
                        ?: conn.inputStream?.bufferedReader()?.use { it.readText() } 
                        ?: ""
                    log("Upload points failed: HTTP $code. Response: $errorMsg")
                    false
                }
            } catch (e: Exception) {
                log("Upload error: ${e.message}")
                false
            } finally {
                conn?.disconnect()
            }
        }

        // Sends the POI metadata in the query string and the image as a raw JPEG body; only HTTP
        // 201 counts as success.
        internal suspend fun uploadPoi(
            server: String,
            sessionId: String,
            secretId: String,
            poi: PoiPoint
        ): Boolean = withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val query = StringBuilder()
                query.append("secret=").append(URLEncoder.encode(secretId, "UTF-8"))
                // Latitude and longitude are appended with Double's toString, unencoded; the text
                // fields are URL-encoded as UTF-8.
                query.append("&lat=").append(poi.latitude)
                query.append("&lng=").append(poi.longitude)
                query.append("&kind=").append(URLEncoder.encode(poi.kind, "UTF-8"))
                query.append("&time=").append(URLEncoder.encode(poi.time, "UTF-8"))
                
                val name = poi.name
                val description = poi.description
                // A name or description that is null or blank is left out of the query entirely.
                if (!name.isNullOrBlank()) {
                    query.append("&name=").append(URLEncoder.encode(name, "UTF-8"))
                }
                if (!description.isNullOrBlank()) {
                    query.append("&description=").append(URLEncoder.encode(description, "UTF-8"))
                }

                val urlStr = "https://${server}/api/sessions/$sessionId/poi?$query"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                
                // Without an image, the POST is still sent with an empty body by opening and
                // closing the output stream.
                if (poi.image == null) {
                    conn.doOutput = true
                    conn.outputStream.close()
                } else {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "image/jpeg")
                    conn.outputStream.use { it.write(poi.image!!) }
                }

                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_CREATED) {
                    true
                } else {
                    val errorMsg = conn.errorStream?.bufferedReader()?.use { it.readText() } 
                        ?: conn.inputStream?.bufferedReader()?.use { it.readText() } 
                        ?: ""
                    log("POI upload failed: HTTP $code. Response: $errorMsg")
                    false
                }
            } catch (e: Exception) {
                log("POI upload error: ${e.message}")
                false
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * The channel must exist before startForeground posts a notification on it.
     */
    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()
    }

    /**
     * A stop action is handled before anything else. On a sticky restart the intent is null, so
     * the defaults apply and sessionId, secretId and trackingServer become null, which makes the
     * sync loop skip uploads.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopTracking()
            return START_NOT_STICKY
        }

        if (!isServiceStarted) {
            val interval = intent?.getIntExtra("interval", 10) ?: 10
            intervalSeconds      = interval
            uploadIntervalSeconds = intent?.getIntExtra("uploadInterval", 60) ?: 60
            startTime             = intent?.getStringExtra("startTime")
            startDateTimeFormatted = intent?.getStringExtra("startDateTimeFormatted")
            sessionName           = intent?.getStringExtra("sessionName")?.takeIf { it.isNotBlank() }
            userName              = intent?.getStringExtra("userName")?.takeIf { it.isNotBlank() }
            trackingServer        = intent?.getStringExtra("trackingServer")?.takeIf { it.isNotBlank() }
            isPublic              = intent?.getBooleanExtra("isPublic", false) ?: false
            sessionId             = intent?.getStringExtra("sessionId")
            secretId              = intent?.getStringExtra("secretId")

            // The three-argument startForeground with the location type needs API 29 or later; it
            // is called before location updates are requested.
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            startLocationUpdates(interval)

            isTracking     = true
            isServiceStarted = true
            log("Tracking started!")
            
            // Launched after isTracking is set, because the loop's condition checks isTracking and
            // would otherwise exit at once.
            startSyncLoop()
        }
        return START_STICKY
    }

    private fun startLocationUpdates(intervalSeconds: Int) {
        // Both the desired and the minimum interval are set to the same value, for example 10
        // seconds becomes 10000 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalSeconds * 1000L)
            .setMinUpdateIntervalMillis(intervalSeconds * 1000L)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (loc in result.locations) {
                    // Registering a null receiver only returns the sticky battery intent and
                    // registers nothing. For example, level 57 with scale 100 gives 57, and a
                    // missing value gives -1.
                    val batteryIntent = registerReceiver(
                        null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
                    val level     = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale     = batteryIntent?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
                    val batteryPct = if (level != -1 && scale != -1) (level * 100) / scale else -1

                    // Signal level runs from 0 to 4, or -1 when unavailable, which leaves "c" out
                    // of the upload.
                    val cellQuality = getSystemService(TelephonyManager::class.java)
                        ?.signalStrength?.level ?: -1

                    // The time is stored as an ISO-8601 UTC string built from the fix's epoch
                    // milliseconds.
                    recordedLocations.add(
                        TrackPoint(
                            latitude    = loc.latitude,
                            longitude   = loc.longitude,
                            altitude    = loc.altitude,
                            speed       = loc.speed,
                            accuracy    = loc.accuracy,
                            bearing     = loc.bearing,
                            battery     = batteryPct,
                            cellQuality = cellQuality,
                            time        = Instant.ofEpochMilli(loc.time).toString(),
                            index       = currentPointIndex.getAndIncrement()
                        )
                    )
                }
            }
        }
        locationCallback = callback
        // Using the main looper makes the callback, and so every append to recordedLocations, run
        // on the main thread.
        fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    private fun createNotification(): Notification {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required when targeting
        // API 31 or later.
        val intent  = Intent(this, MainActivity::class.java)
        val pending = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("GPS Tracking Active")
            .setContentText("Recording your location...")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the ongoing notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID, "Tracking Service Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /**
     * Repeats the cleanup from stopTracking, so updates and syncing also end when the system
     * destroys the service without a stop action.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        isTracking = false
        syncJob?.cancel()
        serviceScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters here. Removing updates first stops new points. Clearing isTracking ends the
     * loop's condition. Cancelling the job and scope aborts any upload in progress, and
     * performSync's finally still releases isSyncing.
     */
    private fun stopTracking() {
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        isTracking      = false
        isServiceStarted = false
        log("Tracking stopped")
        syncJob?.cancel()
        serviceScope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Cancels any previous job first. The first sync attempt runs immediately, and each later one
     * starts uploadIntervalSeconds after the previous attempt finishes.
     */
    private fun startSyncLoop() {
        syncJob?.cancel()
        syncJob = serviceScope.launch {
            while (isActive && isTracking) {
                val server = trackingServer
                val sId = sessionId
                val secret = secretId
                // Credentials and server are read into locals on every pass, so values set after
                // start are picked up on the next iteration.
                if (server != null && sId != null && secret != null) {
                    if (isNetworkAvailable()) {
                        performSync(server, sId, secret)
                    } else {
                        log("Sync skipped: No network available")
                    }
                }
                delay(uploadIntervalSeconds * 1000L)
            }
        }
    }

    /**
     * Checks only that the active network advertises internet capability, not that it is
     * validated; reading it requires the ACCESS_NETWORK_STATE permission.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
