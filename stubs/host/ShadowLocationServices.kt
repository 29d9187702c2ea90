// Stands in for Play services' fused location provider under Robolectric: LocationServices hands out a client that answers from Android's LocationManager (whose location the test harness sets).
package besti.stubs

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = LocationManagerFusedClient(context.applicationContext)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = LocationManagerFusedClient(activity.applicationContext)
    }
}

/**
 * A [FusedLocationProviderClient] over the platform [LocationManager]: last known location of the enabled providers,
 * and updates from them. Only the calls the app makes are implemented.
 */
class LocationManagerFusedClient(private val context: Context) : FusedLocationProviderClient {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private fun permitted(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun providers(): List<String> =
        listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }

    /** The newest fix any enabled provider has. */
    private fun newestFix(): Location? =
        providers().mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.elapsedRealtimeNanos }

    override fun getLastLocation(): Task<Location> {
        if (!permitted()) return Tasks.forException(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"))
        return Tasks.forResult(newestFix())
    }

    override fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> {
        if (!permitted()) return Tasks.forException(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"))
        if (cancellationToken?.isCancellationRequested == true) return Tasks.forCanceled()
        // The real call works out a fresh fix at the given priority and may wait for one; this
        // ignores the priority and answers at once with the newest cached fix, or null.
        return Tasks.forResult(newestFix())
    }

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        if (!permitted()) throw SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission")
        removeLocationUpdates(callback)
        var remaining = request.maxUpdates
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (remaining <= 0) return
                remaining--
                if (remaining <= 0) removeLocationUpdates(callback)
                callback.onLocationResult(LocationResult.create(listOf(location)))
            }

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        listeners[callback] = listener
        val l = looper ?: Looper.getMainLooper()
        // The fused provider merges its sources into one stream that honours the interval,
        // priority and minimum distance. Here each enabled provider is subscribed separately, at
        // the fastest interval and with no distance limit, so one callback may get fixes from
        // several providers. onLocationAvailability is never called.
        providers().forEach { manager.requestLocationUpdates(it, request.minUpdateIntervalMillis, 0f, listener, l) }
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app; the host stand-in does not implement it")

    /**
     * The real client serves each of these calls, but here every one of them throws
     * UnsupportedOperationException as soon as it is called.
     */
    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = unsupported()
    override fun getLastLocation(request: LastLocationRequest): Task<Location> = unsupported()
    override fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: CancellationToken?): Task<Location> = unsupported()
    override fun getLocationAvailability(): Task<LocationAvailability> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, listener: com.google.android.gms.location.LocationListener): Task<Void> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, listener: com.google.android.gms.location.LocationListener, looper: Looper?): Task<Void> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, callback: LocationCallback): Task<Void> = unsupported()
    override fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void> = unsupported()
    override fun removeLocationUpdates(listener: com.google.android.gms.location.LocationListener): Task<Void> = unsupported()
    override fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void> = unsupported()
    override fun flushLocations(): Task<Void> = unsupported()
    override fun setMockMode(isMockMode: Boolean): Task<Void> = unsupported()
    override fun setMockLocation(mockLocation: Location): Task<Void> = unsupported()
    override fun requestDeviceOrientationUpdates(request: DeviceOrientationRequest, executor: Executor, listener: DeviceOrientationListener): Task<Void> = unsupported()
    override fun requestDeviceOrientationUpdates(request: DeviceOrientationRequest, listener: DeviceOrientationListener, looper: Looper?): Task<Void> = unsupported()
    override fun removeDeviceOrientationUpdates(listener: DeviceOrientationListener): Task<Void> = unsupported()
}
