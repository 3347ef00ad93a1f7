/*
 * Runs an Android foreground service that streams fused location fixes into trip records. The
 * companion helpers send start and stop intents. On start, onStartCommand promotes the service to
 * foreground, asks for one immediate fix, then registers a repeating callback; on stop, it
 * unregisters and ends the service. Each fix is published to a companion StateFlow and, when a
 * trip id is set, handed to TripRepository on an IO coroutine. Tracking flag, active trip id and
 * last location live in the companion, so they are shared across the process; onDestroy resets the
 * first two.
 */
package com.meldavel.zumotrack.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.meldavel.zumotrack.MainActivity
import com.meldavel.zumotrack.R
import com.meldavel.zumotrack.data.repository.LocationSettings
import com.meldavel.zumotrack.data.repository.TripRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrackingService : Service() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Null means no updates are registered. startLocationUpdates treats a non-null value as
     * already listening, and stopLocationUpdates sets it back to null.
     */
    private var locationCallback: LocationCallback? = null
    private lateinit var tripRepository: TripRepository
    /**
     * The SupervisorJob keeps one failing record coroutine from cancelling its siblings. onDestroy
     * cancels the whole scope, which cancels any record coroutines still running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * -1 means no trip. Fixes are still published to currentLocation, but nothing is recorded.
     */
    private var currentTripId: Long = -1L

    companion object {
        const val CHANNEL_ID = "zumo_tracking_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_START_TRACKING = "com.meldavel.zumotrack.ACTION_START_TRACKING"
        const val ACTION_STOP_TRACKING = "com.meldavel.zumotrack.ACTION_STOP_TRACKING"
        const val EXTRA_TRIP_ID = "extra_trip_id"
        const val DEBUG_TAG = "ZumoTrackDebug"

        /**
         * These flows sit in the companion rather than the instance, so observers can read state
         * without binding; onBind returns null.
         */
        private val _isTracking = MutableStateFlow(false)
        val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

        private val _activeTripId = MutableStateFlow<Long?>(null)
        val activeTripId: StateFlow<Long?> = _activeTripId.asStateFlow()

        private val _currentLocation = MutableStateFlow<Location?>(null)
        val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()

        /**
         * startForegroundService obliges the service to call startForeground soon, so the start
         * branch of onStartCommand does that before anything else.
         */
        fun startTracking(context: Context, tripId: Long) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_START_TRACKING
                putExtra(EXTRA_TRIP_ID, tripId)
            }
            context.startForegroundService(intent)
        }

        /**
         * Uses plain startService because the stop branch never calls startForeground.
         */
        fun stopTracking(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_STOP_TRACKING
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(DEBUG_TAG, "TrackingService onCreate() initialized")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        tripRepository = TripRepository(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(DEBUG_TAG, "TrackingService onStartCommand() action=${intent?.action}")
        // A null intent, as on a START_STICKY restart, matches neither branch. The service then
        // returns without going foreground or requesting updates.
        when (intent?.action) {
            ACTION_START_TRACKING -> {
                // A missing extra yields -1 and leaves currentTripId unchanged. For example, start
                // with 7 and then start again without the extra: fixes keep going to trip 7.
                val tripId = intent.getLongExtra(EXTRA_TRIP_ID, -1L)
                if (tripId != -1L) {
                    currentTripId = tripId
                    _activeTripId.value = tripId
                }
                Log.d(DEBUG_TAG, "TrackingService start tracking for tripId=$currentTripId")
                startForegroundServiceWithNotification()
                // Passes currentTripId, not tripId, so a start without an extra still records to
                // the previously active trip.
                requestImmediateInitialLocation(currentTripId)
                // A repeated start does not register a second callback, because of the guard in
                // startLocationUpdates.
                startLocationUpdates()
            }
            ACTION_STOP_TRACKING -> {
                Log.d(DEBUG_TAG, "TrackingService stop tracking received")
                stopLocationUpdates()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // START_STICKY leads to the service being restarted by the OS if killed
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Updates are removed before the scope is cancelled. The flows are then cleared so observers
     * see tracking as stopped. currentLocation keeps its last value.
     */
    override fun onDestroy() {
        Log.d(DEBUG_TAG, "TrackingService onDestroy()")
        stopLocationUpdates()
        serviceScope.cancel()
        _isTracking.value = false
        _activeTripId.value = null
        super.onDestroy()
    }

    /**
     * Called from onCreate, so the channel exists before startForeground posts a notification on
     * CHANNEL_ID.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Trip Tracking",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Used for Zumo Track foreground location tracking"
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
        // mandatory from Android 12 onward.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Zumo Track")
            .setContentText("Trip tracking active")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startForegroundServiceWithNotification() {
        val notification = createNotification()
        // From Q onward, the location foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The flag is set before updates are registered. startLocationUpdates clears it again if
        // registration throws a SecurityException.
        _isTracking.value = true
    }

    /**
     * A one-shot fix that can arrive before the first repeating update. It is skipped entirely
     * when no trip id is known.
     */
    private fun requestImmediateInitialLocation(tripId: Long) {
        if (tripId == -1L) return
        // The token is never cancelled here, so the request lasts until the provider answers with
        // a location, null or a failure.
        val cancellationTokenSource = CancellationTokenSource()
        Log.d(DEBUG_TAG, "Requesting immediate initial location via getCurrentLocation()...")
        try {
            fusedLocationClient.getCurrentLocation(
                LocationSettings.locationPriority,
                cancellationTokenSource.token
            ).addOnSuccessListener { location ->
                if (location != null) {
                    Log.d(
                        DEBUG_TAG,
                        "Immediate initial location RECEIVED -> Lat: ${location.latitude}, Lng: ${location.longitude}, Acc: ${location.accuracy}m, Time: ${location.time}"
                    )
                    _currentLocation.value = location
                    // Records under the tripId captured when the request was made, even if
                    // currentTripId changes before the fix arrives.
                    serviceScope.launch {
                        tripRepository.processAndRecordLocation(location, tripId)
                    }
                } else {
                    Log.d(DEBUG_TAG, "Immediate initial location returned null")
                }
            }.addOnFailureListener { e ->
                Log.e(DEBUG_TAG, "Failed to get immediate initial location: ${e.message}")
            }
        } catch (e: SecurityException) {
            Log.e(DEBUG_TAG, "SecurityException fetching immediate initial location: ${e.message}")
        }
    }

    private fun startLocationUpdates() {
        if (locationCallback != null) {
            Log.d(DEBUG_TAG, "startLocationUpdates() skipped: already listening")
            return
        }
        val intervalMillis = LocationSettings.trackingIntervalMillis
        val minIntervalMillis = LocationSettings.minUpdateIntervalMillis
        val minUpdateDistanceMeters = LocationSettings.minUpdateDistanceMeters
        val priority = LocationSettings.locationPriority

        // The interval is the requested cadence. The minimum interval caps how often fixes may be
        // delivered, and the minimum distance drops fixes that moved less than that many meters.
        val locationRequest = LocationRequest.Builder(
            priority,
            intervalMillis
        ).setMinUpdateDistanceMeters(minUpdateDistanceMeters)
            .setMinUpdateIntervalMillis(minIntervalMillis)
            .build()

        Log.d(DEBUG_TAG, "requestLocationUpdates() registered with interval=${intervalMillis}ms, minInterval=${minIntervalMillis}ms, minDistance=${minUpdateDistanceMeters}m, priority=$priority")

        // One result can carry several locations; each is handled separately, in order.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                Log.d(DEBUG_TAG, "LocationResult received: count=${locationResult.locations.size}")
                for (location in locationResult.locations) {
                    Log.d(
                        DEBUG_TAG,
                        "Location update -> Lat: ${location.latitude}, Lng: ${location.longitude}, Acc: ${location.accuracy}m, Time: ${location.time}, Provider: ${location.provider}"
                    )

                    // Emit location for UI updates
                    _currentLocation.value = location

                    // currentTripId is read per fix, so a later start with a new id redirects
                    // subsequent fixes without re-registering the callback.
                    val tripId = currentTripId
                    if (tripId != -1L) {
                        // Each fix gets its own coroutine on Dispatchers.IO, so several record
                        // calls may run at the same time.
                        serviceScope.launch {
                            tripRepository.processAndRecordLocation(location, tripId)
                        }
                    }
                }
            }
        }

        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
            Log.d(DEBUG_TAG, "requestLocationUpdates() successfully sent to FusedLocationProviderClient")
        } catch (e: SecurityException) {
            Log.e(DEBUG_TAG, "SecurityException registering location updates: ${e.message}")
            _isTracking.value = false
        }
    }

    /**
     * Can run twice, once from the stop branch and again from onDestroy. The second call finds the
     * callback null and only resets the flag.
     */
    private fun stopLocationUpdates() {
        locationCallback?.let {
            try {
                fusedLocationClient.removeLocationUpdates(it)
                Log.d(DEBUG_TAG, "removeLocationUpdates() called successfully")
            } catch (e: SecurityException) {
                Log.e(DEBUG_TAG, "SecurityException removing location updates: ${e.message}")
            }
            // Clearing the callback lets a later startLocationUpdates register again.
            locationCallback = null
        }
        _isTracking.value = false
    }
}
