// Stand-in for play-services-location's request types (see FusedLocationProviderClient.kt):
// only the members that TrackingService calls.
package com.google.android.gms.location

import android.location.Location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    /**
     * The builder here checks no argument, whereas the Play services builder rejects negative
     * intervals.
     */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>)
