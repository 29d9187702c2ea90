/*
 * Prepares the host side of each test: it restarts and reseeds the stub server, sets the app's
 * location permissions through Robolectric shadows, and drives the shadow LocationManager to give
 * or withhold a fix. standardSetUp chains the three in the order tests usually need. The anchor
 * coordinates come from the stub server, so the default fix matches its seed anchor.
 */
package besti.harness

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import besti.stubs.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a test: the backend stand-in, location permission and the device's location.
 * Typical use in `@Before`: `Harness.resetServer(); Harness.grantLocationPermission(); Harness.setDeviceLocation()`.
 */
object Harness {
    /**
     * Re-exported from the stub server so that tests and server seed share one point.
     */
    const val ANCHOR_LAT = StubServer.ANCHOR_LAT
    const val ANCHOR_LNG = StubServer.ANCHOR_LNG

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in server (once per JVM). */
    fun startServer() = StubServer.start()

    /** Starts the server if needed and reloads its seed data, so each test begins from the same backend state. */
    fun resetServer() {
        StubServer.start()
        StubServer.reset()
    }

    fun grantLocationPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun denyLocationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Every provider, fused included, gets the same fix, so code that asks any one of them sees
     * it.
     */
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)

    /** Turns location on and gives the device a fix at (lat, lng), delivered to any listener and kept as last known. */
    fun setDeviceLocation(lat: Double = ANCHOR_LAT, lng: Double = ANCHOR_LNG) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadow = shadowOf(lm)
        // Both the global switch and each provider have to be enabled, or the providers count as
        // off.
        shadow.setLocationEnabled(true)
        providers.forEach { shadow.setProviderEnabled(it, true) }
        providers.forEach { p ->
            val loc = Location(p).apply {
                latitude = lat
                longitude = lng
                accuracy = 5f
                // Current wall-clock and elapsed-realtime stamps make the fix's age near zero when
                // it is read.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadow.simulateLocation(loc)
        }
    }

    /** Location on but no fix yet (the "no fix" case). */
    fun clearDeviceLocation() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadow = shadowOf(lm)
        shadow.setLocationEnabled(true)
        providers.forEach {
            shadow.setProviderEnabled(it, true)
            // A null last-known fix on every provider means lookups find none while location stays
            // on.
            shadow.setLastKnownLocation(it, null)
        }
    }

    /** Reset server, grant permission and put the device at the seed anchor. */
    fun standardSetUp() {
        // The reset comes first so the backend state is fresh before the app can reach it.
        resetServer()
        grantLocationPermission()
        setDeviceLocation()
    }
}
