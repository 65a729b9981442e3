// Stand-in for the fused location provider of Google Play services (play-services-location),
// which only relays the Play services app that no machine here has. It holds only the members
// that TrackingService calls and hands each request on to Android's own LocationManager (GPS
// provider), whose fixes Robolectric's device supplies.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

class FusedLocationProviderClient(private val locationManager: LocationManager) {
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * This stub ignores the request's priority and intervalMillis and returns nothing, whereas the
     * Play services client uses both and returns a Task.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners.put(callback, listener)?.let { locationManager.removeUpdates(it) }
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
