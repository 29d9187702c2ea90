package me.besti.bestiapp.ui.places

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Location anchor for Explore search: device location via [resolveExploreAnchorLatLng], refreshed
 * through [refreshOnResume] or when the location permission changes.
 */
class ExploreGeoViewModel(
    private val application: Application,
) : ViewModel() {

    private val initialHasPermission = hasLocationPermission(application)

    private val _hasPermission = MutableStateFlow(initialHasPermission)
    private val _anchor = MutableStateFlow<LatLng?>(null)
    /**
     * Without permission there is nothing to resolve, so this starts complete; with permission it
     * stays incomplete until a refresh reports.
     */
    private val _resolutionComplete = MutableStateFlow(!initialHasPermission)

    /** Drops completed callbacks when a newer refresh started. */
    private val anchorResolveGen = AtomicInteger(0)

    /**
     * Eager sharing keeps the value current even with no collectors; the initial value matches the
     * three flows' starting values.
     */
    val geoState: StateFlow<ExploreSearchGeoState> = combine(
        _anchor,
        _hasPermission,
        _resolutionComplete,
    ) { anchor, hasPermission, resolutionComplete ->
        ExploreSearchGeoState(
            anchor = anchor,
            hasLocationPermission = hasPermission,
            resolutionComplete = resolutionComplete,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        ExploreSearchGeoState(
            anchor = null,
            hasLocationPermission = initialHasPermission,
            resolutionComplete = !initialHasPermission,
        ),
    )

    init {
        if (initialHasPermission) {
            // Without permission there is nothing to refresh; applyPermissionContext takes over
            // later.
            startAnchorRefresh()
        }
    }

    /** Re-reads the permission; clears the anchor when it is missing, otherwise refreshes it. */
    fun applyPermissionContext(context: Context) {
        val hasPermission = hasLocationPermission(context)
        _hasPermission.value = hasPermission
        // Losing permission clears the anchor and ends resolution at once, so the UI stops
        // waiting.
        if (!hasPermission) {
            _anchor.value = null
            _resolutionComplete.value = true
            return
        }
        startAnchorRefresh()
    }

    fun onRuntimePermissionResult(context: Context) = applyPermissionContext(context)

    /** Re-checks the permission and refreshes the anchor on resume. */
    fun refreshOnResume(context: Context) = applyPermissionContext(context)

    fun startAnchorRefresh() {
        if (!_hasPermission.value) return
        // Each refresh takes a new token, so a slow callback from an older refresh is dropped
        // instead of overwriting newer results.
        val token = anchorResolveGen.incrementAndGet()
        // Keep any anchor we already have; only mark unresolved when there is none yet.
        if (_anchor.value == null) {
            _resolutionComplete.value = false
        }
        val fused = LocationServices.getFusedLocationProviderClient(application)
        // Use the cached last location first, then ask for a fresh fix.
        fused.lastLocation.addOnCompleteListener { prevTask ->
            if (token != anchorResolveGen.get()) return@addOnCompleteListener
            val prevLocation = if (prevTask.isSuccessful) prevTask.result else null
            val prevLatLng = prevLocation?.let { loc: Location ->
                if (loc.latitude.isFinite() && loc.longitude.isFinite()) {
                    LatLng(loc.latitude, loc.longitude)
                } else {
                    null
                }
            }
            // Interim anchor so map/search don't sit empty while a fresh fix is pending.
            if (prevLatLng != null) {
                _anchor.value = prevLatLng
                // A cached fix is enough to mark resolution complete; the fresh lookup below may
                // still replace it.
                _resolutionComplete.value = true
            }
            resolveExploreAnchorLatLng(application) { latLng ->
                if (token != anchorResolveGen.get()) return@resolveExploreAnchorLatLng
                // Falls back to the cached fix. When both are null the anchor is set to null, even
                // if an earlier refresh left one.
                _anchor.value = latLng ?: prevLatLng
                _resolutionComplete.value = true
            }
        }
    }

    private fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location grant counts.
        return fine || coarse
    }
}
