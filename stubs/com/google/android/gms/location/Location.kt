// Stand-in for Google Play services' fused location and activity recognition: no Play services
// on these machines. Location hands on to Android's LocationManager; activity recognition has no
// Android counterpart, so it detects nothing.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

private fun accorde(c: Context, p: String) = c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

object LocationServices {
    fun getFusedLocationProviderClient(c: Context) = FusedLocationProviderClient(c)
}

class FusedLocationProviderClient(private val c: Context) {
    private val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val ecouteurs = HashMap<LocationCallback, LocationListener>()

    /**
     * Unlike the fused provider, which combines sources itself, only high accuracy maps to GPS
     * here and every other priority maps to the network provider.
     */
    private fun source(r: LocationRequest): String {
        if (!accorde(c, Manifest.permission.ACCESS_FINE_LOCATION) && !accorde(c, Manifest.permission.ACCESS_COARSE_LOCATION))
            throw SecurityException("location permission not granted")
        return if (r.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    }

    fun requestLocationUpdates(r: LocationRequest, cb: LocationCallback, looper: Looper) {
        val src = source(r)
        val l = ecouteurs.getOrPut(cb) { LocationListener { cb.onLocationResult(LocationResult(listOf(it))) } }
        lm.requestLocationUpdates(src, r.intervalMillis, r.minDistance, l, looper)
    }

    fun requestLocationUpdates(r: LocationRequest, pi: PendingIntent) {
        lm.requestLocationUpdates(source(r), r.intervalMillis, r.minDistance, pi)
    }

    fun removeLocationUpdates(cb: LocationCallback) {
        ecouteurs.remove(cb)?.let { lm.removeUpdates(it) }
    }

    fun removeLocationUpdates(pi: PendingIntent) { lm.removeUpdates(pi) }
}

class LocationRequest private constructor(
    internal val priority: Int, internal val intervalMillis: Long,
    internal val minIntervalMillis: Long, internal val minDistance: Float
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minInterval = intervalMillis
        private var minDistance = 0f
        fun setMinUpdateIntervalMillis(ms: Long) = apply { minInterval = ms }
        fun setMinUpdateDistanceMeters(m: Float) = apply { minDistance = m }
        fun build() = LocationRequest(priority, intervalMillis, minInterval, minDistance)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

abstract class LocationCallback { open fun onLocationResult(r: LocationResult) {} }

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        fun hasResult(i: Intent) = i.hasExtra(LocationManager.KEY_LOCATION_CHANGED)
        fun extractResult(i: Intent): LocationResult? =
            i.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location::class.java)?.let { LocationResult(listOf(it)) }
    }
}

object ActivityRecognition { fun getClient(c: Context) = ActivityRecognitionClient(c) }

class ActivityRecognitionClient(private val c: Context) {
    private fun verifier() {
        if (!accorde(c, Manifest.permission.ACTIVITY_RECOGNITION)) throw SecurityException("ACTIVITY_RECOGNITION not granted")
    }
    /**
     * In Play services this returns a Task; here it returns nothing and no transition is ever sent
     * to pi.
     */
    fun requestActivityTransitionUpdates(r: ActivityTransitionRequest, pi: PendingIntent) = verifier()
    fun removeActivityTransitionUpdates(pi: PendingIntent) = verifier()
}

class ActivityTransition private constructor(private val activityType: Int, private val transitionType: Int) {
    class Builder {
        private var type = 0
        private var transition = 0
        fun setActivityType(t: Int) = apply { type = t }
        fun setActivityTransition(t: Int) = apply { transition = t }
        fun build() = ActivityTransition(type, transition)
    }

    companion object {
        const val ACTIVITY_TRANSITION_ENTER = 0
        const val ACTIVITY_TRANSITION_EXIT = 1
    }
}

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)

object DetectedActivity { const val IN_VEHICLE = 0 }

class ActivityTransitionEvent(val activityType: Int, val transitionType: Int, val elapsedRealTimeNanos: Long) : java.io.Serializable

class ActivityTransitionResult(val transitionEvents: List<ActivityTransitionEvent>) : java.io.Serializable {
    companion object {
        const val EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_TRANSITION_RESULT"
        fun hasResult(i: Intent) = i.hasExtra(EXTRA)
        fun extractResult(i: Intent): ActivityTransitionResult? =
            i.getSerializableExtra(EXTRA, ActivityTransitionResult::class.java)
    }
}
