/*
 * Hosts a Google MapView inside Compose and keeps it in step with the places and geo view models.
 * The center is the geo anchor or the default. Once anchor resolution finishes, places are
 * refreshed around that center with map pins warmed. The ranked map places are capped, turned into
 * positions, and drawn as markers that carry their Place in the marker tag. The MapView is created
 * once and driven by a lifecycle observer. It becomes usable only after getMapAsync stores the
 * GoogleMap in state, and that is what lets the camera and marker effects run. A toggle builds,
 * logs and shows a distance snapshot.
 */
package me.besti.bestiapp.ui.map

import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.MarkerOptions
import me.besti.bestiapp.R
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.debug.MapDistanceDebug
import me.besti.bestiapp.ui.places.DefaultExploreMapCenter
import me.besti.bestiapp.ui.places.ExploreGeoViewModel
import me.besti.bestiapp.ui.places.PlacesViewModel
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Fixed zoom applied on every move to the center, so each change of center replaces whatever zoom
 * the user chose.
 */
private const val MapZoom = 13f

/**
 * Map tab: the places around the Explore anchor (or [DefaultExploreMapCenter] without one) as
 * merchant pins, loaded through the map warm-up of [PlacesViewModel.refresh]; tapping a pin opens
 * the place. A toggle shows [MapDistanceDebugPanel] for the loaded places.
 */
@Composable
fun MapScreen(
    shell: ShellViewModel,
    placesVm: PlacesViewModel,
    exploreGeoVm: ExploreGeoViewModel,
) {
    val ui by placesVm.ui.collectAsState()
    val geo by exploreGeoVm.geoState.collectAsState()
    // Falls back to the default center while no anchor is known, so the camera and refresh always
    // have a position.
    val center = geo.anchor ?: DefaultExploreMapCenter.latLng
    var googleMap by remember { mutableStateOf<GoogleMap?>(null) }
    var showDebug by remember { mutableStateOf(false) }

    // Waits for the anchor lookup, so the fallback center is not searched while a fix is coming.
    LaunchedEffect(geo.resolutionComplete, center) {
        if (geo.resolutionComplete) placesVm.refresh(center.latitude, center.longitude, warmMapPins = true)
    }

    // Recomputed only when the ranked list changes. The cap is applied before places without a
    // usable position are dropped. With a cap of 50, where 3 of the first 50 lack a location, 47
    // pins show.
    val pins = remember(ui.mapRankedPlaces) {
        ui.mapRankedPlaces.take(AppConfig.mapMerchantDisplayCap).mapNotNull { place ->
            place.toLatLngOrNull()?.let { place to it }
        }
    }

    val context = LocalContext.current
    // Remembered, so recomposition keeps the same view and its map, and it is built with the
    // composable's context.
    val mapView = remember { MapView(context) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Passes the host's lifecycle events on to the MapView. An observer added to a lifecycle that
    // has already started is replayed the events up to the current state, so onCreate, onStart and
    // onResume run as soon as the tab opens.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Gets a fresh empty Bundle, so no saved map state is restored.
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(Bundle())
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Leaving the tab, or the activity going away, ends the map view with the composition.
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.onDestroy()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = {
                mapView.apply {
                    // The factory runs once for this AndroidView. Storing the map in Compose state
                    // triggers the recomposition that enables the effects below.
                    getMapAsync { map ->
                        map.setOnMarkerClickListener { marker ->
                            (marker.tag as? Place)?.let { shell.openPlace(it) }
                            // Returning true consumes the click, so the default info window and
                            // camera move do not happen.
                            true
                        }
                        googleMap = map
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        googleMap?.let { map ->
            // Built once the map is ready, when the Maps descriptor factory is initialized.
            val pin = rememberMerchantPinDescriptor(MapPinStyle.EXPLORE_HEIGHT_DP)
            // Re-centers when the map first arrives and whenever the center changes, for example
            // when the anchor replaces the fallback.
            LaunchedEffect(map, center) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, MapZoom))
            }
            // Any change to the pins or the descriptor clears every marker and re-adds them all.
            // Clearing also removes any other overlay on this map.
            LaunchedEffect(map, pins, pin) {
                map.clear()
                // The tag holds the Place that the click listener reads back. When addMarker
                // returns null, the tag is skipped.
                pins.forEach { (place, position) ->
                    map.addMarker(
                        MarkerOptions()
                            .position(position)
                            .title(place.name)
                            .icon(pin),
                    )?.tag = place
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(12.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
                IconButton(onClick = { showDebug = !showDebug }) {
                    Icon(
                        Icons.Outlined.BugReport,
                        contentDescription = stringResource(R.string.map_distance_debug_cd),
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            if (showDebug) {
                // Rebuilt only when the anchor, the search center or the ranked list changes. The
                // effect below logs each new snapshot once.
                val snapshot = remember(geo.anchor, ui.searchCenterLat, ui.searchCenterLng, ui.mapRankedPlaces) {
                    MapDistanceDebug.buildSnapshot(
                        anchor = geo.anchor,
                        searchLat = ui.searchCenterLat,
                        searchLng = ui.searchCenterLng,
                        rankedPlaces = ui.mapRankedPlaces,
                        markerCap = AppConfig.mapMerchantDisplayCap,
                    )
                }
                LaunchedEffect(snapshot) { MapDistanceDebug.logSnapshot(snapshot) }
                MapDistanceDebugPanel(
                    snapshot = snapshot,
                    onDismiss = { showDebug = false },
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Shown under the debug panel whenever the view model reports an error.
            ui.error?.let { err ->
                Text(
                    text = err,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

        // One spinner covers both the first load and loading more.
        if (ui.isLoading || ui.isLoadingMore) {
            CircularProgressIndicator(
                color = BestiSwiftPink,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(36.dp),
            )
        }
    }
}
