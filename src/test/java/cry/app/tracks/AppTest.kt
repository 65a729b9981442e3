package cry.app.tracks

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import cry.app.tracks.stubs.TrackingServerStub
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Runs the app as a user does: MainActivity, the service it starts, the stub tracking server. */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    var service: ServiceController<TrackingService>? = null
    var stub: TrackingServerStub? = null
    private var startId = 0

    @Before
    fun resetSession() {
        TrackingService.apply {
            isTracking = false
            recordedLocations.clear()
            recordedPois.clear()
            logs.clear()
            currentPointIndex.set(0)
            lastUploadedIndex = -1
            startTime = null
            startDateTimeFormatted = null
            sessionName = null
            userName = null
            trackingServer = null
            sessionId = null
            secretId = null
            intervalSeconds = 10
            uploadIntervalSeconds = 1
        }
        // Robolectric clears the main looper between tests. A write to Compose state from another
        // thread (the last test's sync loop logging) can leave Compose's main dispatcher waiting
        // on a dispatch that was cleared away: run that dispatch now, as the frame would.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.getField<Choreographer.FrameCallback>(main, "dispatchCallback").doFrame(System.nanoTime())
        // FileProvider keeps each authority's roots statically; each test has a new cache folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        )
    }

    @After
    fun stopAll() {
        if (::activity.isInitialized && !activity.get().isDestroyed) activity.pause().stop().destroy()
        service?.destroy()
        Ui.idle()
        stub?.stop()
    }

    /** Starts the stub tracking server on a free port and returns the address the user types. */
    fun startStub(): String {
        val s = TrackingServerStub(0, "target/stub-server/keystore.p12", "changeit")
        stub = s
        return "localhost:${s.port()}"
    }

    fun grantPermissions(vararg permissions: String = ALL_PERMISSIONS) =
        shadowOf(app).grantPermissions(*permissions)

    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.idle()
    }

    /** Fills in New Session and presses Start. */
    fun startSession(name: String = "", user: String = "", server: String = "") {
        launch()
        Ui.click("New Session")
        if (name.isNotEmpty()) Ui.type("Session Name", name)
        if (user.isNotEmpty()) Ui.type("User Name", user)
        if (server.isNotEmpty()) Ui.type("Tracking Server", server)
        Ui.click("Start")
    }

    /**
     * Starts a session with the stub server, as far as the service's first sync pass, so that
     * what a test does next does not race that pass.
     */
    fun startServerSession() {
        grantPermissions()
        startSession(name = "Walk", user = "Ann", server = startStub())
        Ui.waitUntil("the session to start") { Ui.has("Stop") }
        deliverServiceIntents()
        Ui.waitUntil("the first sync") { TrackingService.logs.any { "Sync finished" in it || "Sync failed" in it } }
    }

    /** Hands each intent that the app sent to the service, as Android would. */
    fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(TrackingService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        Ui.idle()
    }

    /** A fix from the GPS, one recording interval after the one before. */
    fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TrackingService.intervalSeconds.toLong()))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            altitude = 120.0
            accuracy = 4f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        Ui.idle()
    }

    /**
     * Answers the app's last permission request the way the system does (dispatchRequestPermissionsResult),
     * granting or denying all that it asked for.
     */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity.get()).lastRequestedPermission
        if (granted) grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity.get(), "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, data)
        )
        Ui.idle()
    }

    /** The document picker's request: the suggested file name. */
    fun documentRequest(): String? =
        shadowOf(activity.get()).peekNextStartedActivityForResult()?.intent?.getStringExtra(Intent.EXTRA_TITLE)

    /** Answers the document picker with a new file in the cache, shared through the FileProvider. */
    fun pickDocument(name: String): File {
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        val file = File(app.cacheDir, name).apply { delete() }
        val uri = FileProvider.getUriForFile(app, "cry.app.tracks.fileprovider", file)
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        Ui.idle()
        return file
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
    }
}
