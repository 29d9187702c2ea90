/*
 * Three callback-based location lookups on the fused location client, each checking that fine or
 * coarse location is granted before asking for anything. resolveLastKnownLatLng prefers a cached
 * fix and falls back to the default map center, so it never reports null.
 * resolveExploreAnchorLatLng walks a chain of ever more demanding requests, each starting only
 * after the previous one gave nothing, and a local delivered flag keeps late listeners or the
 * timeout from reporting twice. resolveAddPlaceCurrentLatLng tries the cached fix first and hands
 * over to that chain when nothing is cached or the lookup fails.
 */
package me.besti.bestiapp.ui.places

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng

/**
 * Returns the **last known** LatLng (fused → [getCurrentLocation] balanced power accuracy), with
 * [DefaultExploreMapCenter] when permission is missing or no fix is available.
 */
fun resolveLastKnownLatLng(context: Context, onResult: (LatLng?) -> Unit) {
    val fine = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    // Either permission is enough; with neither, the default center is reported at once and no
    // location call is made.
    if (!fine && !coarse) {
        onResult(DefaultExploreMapCenter.latLng)
        return
    }
    val fused = LocationServices.getFusedLocationProviderClient(context)
    // A null cached location goes on to one current-location request; a failure at either step
    // also yields the default center.
    fused.lastLocation.addOnSuccessListener { loc ->
        if (loc != null) {
            onResult(LatLng(loc.latitude, loc.longitude))
            return@addOnSuccessListener
        }
        fused.getCurrentLocation(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            null,
        ).addOnSuccessListener { cur ->
            onResult(cur?.let { LatLng(it.latitude, it.longitude) } ?: DefaultExploreMapCenter.latLng)
        }.addOnFailureListener { onResult(DefaultExploreMapCenter.latLng) }
    }.addOnFailureListener { onResult(DefaultExploreMapCenter.latLng) }
}

/**
 * Tries to get a **fresh** fix: balanced current location, then high-accuracy current location,
 * then a single high-accuracy update with a timeout, then the last known location.
 *
 * Delivers null when permission is missing or no location is available; [onResult] runs at most once.
 */
fun resolveExploreAnchorLatLng(context: Context, onResult: (LatLng?) -> Unit) {
    val fine =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    val coarse =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    // With neither permission, null is reported at once and no request is started.
    if (!fine && !coarse) {
        onResult(null)
        return
    }

    val fused = LocationServices.getFusedLocationProviderClient(context)
    val main = Looper.getMainLooper()
    val handler = Handler(main)
    // Guards onResult so it runs at most once, even when a slow listener or the timeout finishes
    // after a location was already reported.
    var delivered = false

    fun deliver(latLng: LatLng?) {
        if (delivered) return
        delivered = true
        onResult(latLng)
    }

    // Last step of the chain: reports the cached location or null, and starts no further request.
    fun lastKnownOrNull() {
        fused.lastLocation.addOnSuccessListener { loc ->
            if (delivered) return@addOnSuccessListener
            if (loc != null) {
                deliver(LatLng(loc.latitude, loc.longitude))
            } else {
                deliver(null)
            }
        }.addOnFailureListener { deliver(null) }
    }

    fun requestOneFreshFix() {
        // lateinit lets timeoutWork refer to the callback before it is built, so each of the two
        // can cancel the other.
        lateinit var callback: LocationCallback
        val timeoutWork =
            Runnable {
                fused.removeLocationUpdates(callback)
                if (!delivered) lastKnownOrNull()
            }
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Unregisters and cancels the timeout first, so a result that comes near the
                // deadline does not also start the last-known lookup.
                fused.removeLocationUpdates(this)
                handler.removeCallbacks(timeoutWork)
                if (delivered) return
                result.lastLocation?.let {
                    deliver(LatLng(it.latitude, it.longitude))
                } ?: lastKnownOrNull()
            }
        }
        // With setMaxUpdates(1), the 1_000 ms interval matters only until the first update, and
        // setWaitForAccurateLocation(false) keeps that first fix from being held back.
        val request =
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                .setMaxUpdates(1)
                .setWaitForAccurateLocation(false)
                .build()
        try {
            fused.requestLocationUpdates(request, callback, main)
            // If no update comes within 3_500 ms, the runnable unregisters the callback and falls
            // back to the cached location.
            handler.postDelayed(timeoutWork, 3_500L)
        } catch (_: SecurityException) {
            lastKnownOrNull()
        }
    }

    // A null location or a failed task calls onFallback instead of delivering; anything finishing
    // after a delivery is ignored.
    fun tryCurrent(priority: Int, onFallback: () -> Unit) {
        fused.getCurrentLocation(priority, null)
            .addOnSuccessListener { loc ->
                if (delivered) return@addOnSuccessListener
                if (loc != null) {
                    deliver(LatLng(loc.latitude, loc.longitude))
                } else {
                    onFallback()
                }
            }
            .addOnFailureListener {
                if (!delivered) onFallback()
            }
    }

    // Only one request is in flight at any time, because each fallback lambda runs only after the
    // previous step found nothing.
    tryCurrent(Priority.PRIORITY_BALANCED_POWER_ACCURACY) {
        tryCurrent(Priority.PRIORITY_HIGH_ACCURACY) {
            requestOneFreshFix()
        }
    }
}

/**
 * Returns the last known location; falls back to [resolveExploreAnchorLatLng] when nothing is
 * cached or the lookup fails. Delivers null when location permission is missing.
 */
fun resolveAddPlaceCurrentLatLng(context: Context, onResult: (LatLng?) -> Unit) {
    val fine =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    val coarse =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    // Missing permission reports null here, as resolveExploreAnchorLatLng does, not the default
    // center.
    if (!fine && !coarse) {
        onResult(null)
        return
    }
    val fused = LocationServices.getFusedLocationProviderClient(context)
    fused.lastLocation
        .addOnSuccessListener { loc ->
            if (loc != null) {
                onResult(LatLng(loc.latitude, loc.longitude))
            } else {
                // No cached fix: try for a fresh one.
                resolveExploreAnchorLatLng(context, onResult)
            }
        }
        .addOnFailureListener {
            // A failed cache lookup also runs the whole fresh-fix chain, so onResult comes only
            // when that chain finishes.
            resolveExploreAnchorLatLng(context, onResult)
        }
}
