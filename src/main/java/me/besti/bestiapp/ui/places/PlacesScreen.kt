/*
 * Renders the places explore tab: a search field over a pull-to-refresh list of nearby places,
 * with cards for place uploads in progress, status messages about location permission and fix, and
 * a button that opens a chat sheet. Each view model's StateFlow is collected as Compose state, so
 * any emission recomposes the screen. A long-lived effect watches the query and the geo anchor
 * and, after a debounce, asks placesVm to refresh. A gate item at the end of the list asks for the
 * next page when it is composed. Upload cards dismiss themselves five seconds after completion and
 * then refresh the list.
 */
package me.besti.bestiapp.ui.places

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import compose.icons.FeatherIcons
import compose.icons.feathericons.MessageCircle

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest

import me.besti.bestiapp.R
import me.besti.bestiapp.data.wizard.PlaceUploadPhase
import me.besti.bestiapp.debug.InfiniteScrollDebug
import me.besti.bestiapp.ui.main.BestiTabBarFloatingBandHeight
import me.besti.bestiapp.ui.places.components.PlaceRow
import me.besti.bestiapp.ui.places.components.PlaceUploadBanner
import me.besti.bestiapp.ui.places.components.PlacesSearchBar
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

private val PlacesChatFabSize = 56.dp

/**
 * The FAB's bottom edge sits 28dp, half of its 56dp size, below the band height. Its centre
 * therefore lies exactly BestiTabBarFloatingBandHeight above the bottom of the enclosing Box.
 */
private val PlacesChatFabBottom = BestiTabBarFloatingBandHeight - 28.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacesScreen(
    shell: ShellViewModel,
    placesVm: PlacesViewModel,
    placesChatVm: PlacesChatViewModel,
    exploreGeoVm: ExploreGeoViewModel,
    placeUploadVm: PlaceUploadViewModel,
    onRequestLocationPermission: () -> Unit,
) {
    // Every collected value here is a delegated State. Reads inside lambdas and coroutines fetch
    // the current value at the moment of reading, not a copy taken at composition.
    val ui by placesVm.ui.collectAsState()
    val user by shell.user.collectAsState()
    val geo by exploreGeoVm.geoState.collectAsState()
    val uploads by placeUploadVm.uploads.collectAsState()
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // This uses plain remember rather than a saveable variant, so the chat sheet closes again
    // after the activity is recreated.
    var showChat by remember { mutableStateOf(false) }

    // The Unit key starts this effect once for the life of the composition. The prev* variables
    // live inside the coroutine and persist between emissions.
    LaunchedEffect(Unit) {
        var prevQuery: String? = null
        var prevLat: Double? = null
        var prevLng: Double? = null
        // snapshotFlow re-runs this block whenever ui or geo changes. distinctUntilChanged drops
        // repeated triples. collectLatest cancels a running block, including its delay, when a new
        // triple arrives, so only the last change in a burst reaches refresh.
        snapshotFlow {
            Triple(
                ui.query,
                geo.anchor?.latitude,
                geo.anchor?.longitude,
            )
        }.distinctUntilChanged().collectLatest { (query, lat, lng) ->
            if (lat == null || lng == null) {
                // With no coordinates nothing is fetched, but the values are still recorded.
                // Example: the query is "" while the anchor is missing, then the anchor arrives at
                // (52.1, 4.3). prevQuery is "", the query is unchanged and prevLat was null, so
                // that emission counts as an anchor shift.
                prevQuery = query
                prevLat = lat
                prevLng = lng
                return@collectLatest
            }
            // This is true only when an earlier emission was recorded, the query is the same as
            // before and at least one coordinate differs.
            val anchorShift =
                prevQuery != null &&
                    prevQuery == query &&
                    (prevLat != lat || prevLng != lng)
            // Debounce: short wait on first load or an anchor move, longer while the query is being typed.
            val delayMs =
                when {
                    // prevQuery is null only on the first emission, because every later path
                    // stores the current query in it.
                    prevQuery == null -> 90L
                    anchorShift -> 100L
                    else -> 280L
                }
            // The values are stored before the delay so that a cancelled run still counts as seen.
            // Example: the user types "caf" and the anchor moves 50ms later. That second emission
            // compares against "caf", is treated as an anchor shift and waits 100ms.
            prevQuery = query
            prevLat = lat
            prevLng = lng
            kotlinx.coroutines.delay(delayMs)
            // The call uses the coordinates carried by this emission, not the anchor at the moment
            // the delay ends.
            placesVm.refresh(lat, lng, false)
        }
    }

    // The outer Box lets the FAB and the chat sheet draw over the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            PlacesSearchBar(
                query = ui.query,
                onQueryChange = placesVm::onQueryChange,
            )
            HorizontalDivider(
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Full-height list under search.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The refresh indicator follows ui.isLoading, so it also spins for the debounced
                // refreshes started above. A manual pull does nothing while there is no anchor.
                PullToRefreshBox(
                    isRefreshing = ui.isLoading,
                    onRefresh = {
                        val anchor = geo.anchor ?: return@PullToRefreshBox
                        placesVm.refresh(anchor.latitude, anchor.longitude, false)
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            top = 16.dp,
                            end = 16.dp,
                            // Extra bottom room so the last row clears the floating tab bar.
                            bottom = 96.dp + BestiTabBarFloatingBandHeight,
                        ),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // An error takes priority: while ui.error is non-null, the list shows only
                        // the error and no uploads or places. The run branch executes only when
                        // error is null, because item returns Unit and let therefore yields a
                        // non-null value.
                        ui.error?.let { err ->
                            item(key = "explore_error") {
                                Text(
                                    text = err,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.padding(24.dp),
                                )
                            }
                        } ?: run {
                            // Permission is known to be missing once geo resolution has finished.
                            if (!geo.hasLocationPermission && geo.resolutionComplete) {
                                item(key = "explore_need_location") {
                                    Text(
                                        text = stringResource(R.string.location_permission_explore_message),
                                        modifier = Modifier.padding(24.dp),
                                    )
                                }
                            } else if (geo.hasLocationPermission && !geo.resolutionComplete) {
                                // Permission is granted but the location is still being resolved.
                                item(key = "explore_resolving") {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(24.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        CircularProgressIndicator(color = BestiSwiftPink)
                                    }
                                }
                            } else if (geo.hasLocationPermission && geo.resolutionComplete && geo.anchor == null) {
                                // Permission is granted and resolution has finished, but it
                                // produced no anchor.
                                item(key = "explore_no_fix") {
                                    Text(
                                        text = stringResource(R.string.location_no_fix_explore_message),
                                        modifier = Modifier.padding(24.dp),
                                    )
                                }
                            } else {
                                // This branch is also reached when permission is missing and
                                // resolution has not finished. Each upload card is keyed by its
                                // job id, so the card's state and its timer effect stay with the
                                // same job as the list changes.
                                uploads.forEach { state ->
                                    item(key = "place_upload_${state.job.id}") {
                                        androidx.compose.material3.Card(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 12.dp, vertical = 4.dp),
                                            colors = androidx.compose.material3.CardDefaults.cardColors(
                                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                                            ),
                                        ) {
                                            PlaceUploadBanner(
                                                upload = state,
                                                onDismiss = { placeUploadVm.dismissCompleted(state.job.id) },
                                                onRetry = { placeUploadVm.retry(state.job.id) },
                                            )
                                        }
                                        // The timer starts when a completed card is composed. If
                                        // the card leaves composition before five seconds pass,
                                        // the effect is cancelled, and it starts again from zero
                                        // when the card is composed again.
                                        if (state.job.phaseEnum() == PlaceUploadPhase.COMPLETED) {
                                            LaunchedEffect(state.job.id) {
                                                kotlinx.coroutines.delay(5_000)
                                                placeUploadVm.dismissCompleted(state.job.id)
                                                // geo is read after the delay, so the refresh uses
                                                // the anchor current at dismissal time. No refresh
                                                // happens if the anchor has gone.
                                                val anchor = geo.anchor
                                                if (anchor != null) placesVm.refresh(anchor.latitude, anchor.longitude, false)
                                            }
                                        }
                                    }
                                }
                                // Places without an id get a key built from their index and name;
                                // for example, the third place, "Cafe", becomes "2-Cafe". Such
                                // rows receive no favorite callback, since onFavoriteToggle is
                                // null for them.
                                itemsIndexed(
                                    items = ui.places,
                                    key = { i, place -> place.id ?: "$i-${place.name}" },
                                ) { _, place ->
                                    PlaceRow(
                                        place = place,
                                        user = user,
                                        onClick = {
                                            shell.openPlace(place)
                                        },
                                        onFavoriteToggle = place.id?.let { pid ->
                                            { favorite: Boolean ->
                                                placesVm.setFavorite(
                                                    user,
                                                    pid,
                                                    favorite,
                                                )
                                            }
                                        },
                                    )
                                }
                                // A bottom spinner shows while a further page loads. The existing
                                // rows stay visible.
                                if (ui.isLoadingMore) {
                                    item(key = "explore_loading_more") {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(24.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            CircularProgressIndicator(color = BestiSwiftPink)
                                        }
                                    }
                                }
                                // The gate appears only when more pages exist and no load is
                                // running. The list size in its key gives each page a new item.
                                // Example: with 20 places the key is explore_load_gate_20; after a
                                // page of 20 more it becomes explore_load_gate_40, and its effect
                                // runs again.
                                if (ui.hasMore && !ui.isLoading && !ui.isLoadingMore) {
                                    item(key = "explore_load_gate_${ui.places.size}") {
                                        // This logs the gate's presence each time one of the four
                                        // values changes. The dispose step is empty.
                                        DisposableEffect(ui.places.size, ui.hasMore, ui.isLoading, ui.isLoadingMore) {
                                            InfiniteScrollDebug.gateItemPresent(
                                                ui.places.size,
                                                ui.hasMore,
                                                ui.isLoading,
                                                ui.isLoadingMore,
                                            )
                                            onDispose { }
                                        }
                                        // LazyColumn composes items only near the viewport, so
                                        // this effect starts once the user scrolls close to the
                                        // end of the list.
                                        LaunchedEffect(ui.places.size, ui.hasMore) {
                                            InfiniteScrollDebug.gateLaunchedEffect(
                                                ui.places.size,
                                                ui.hasMore,
                                                placesVm.ui.value.isLoading,
                                                placesVm.ui.value.isLoadingMore,
                                            )
                                            // The state is re-read from the view model because the
                                            // ui values captured at composition may be out of date
                                            // when the coroutine runs. The check stops a second
                                            // load when one has already begun.
                                            val latest = placesVm.ui.value
                                            if (!latest.hasMore || latest.isLoading || latest.isLoadingMore) {
                                                InfiniteScrollDebug.gateBailedStale(
                                                    latest.hasMore,
                                                    latest.isLoading,
                                                    latest.isLoadingMore,
                                                )
                                                return@LaunchedEffect
                                            }
                                            InfiniteScrollDebug.gateInvokingLoadMore()
                                            placesVm.loadMoreExplore()
                                        }
                                        // The 1dp spacer gives the gate item a measurable size
                                        // inside the list.
                                        Spacer(modifier = Modifier.height(1.dp))
                                    }
                                }
                            }
                        }
                    }
                }
                // A centred spinner covers only the first load, when there are no places and no
                // error yet. The pull indicator is also active, since ui.isLoading drives both.
                if (ui.isLoading && ui.places.isEmpty() && ui.error == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = BestiSwiftPink)
                    }
                }
            }
        }

        // Chat FAB sits above the floating tab bar.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 20.dp,
                    bottom = PlacesChatFabBottom,
                )
                .size(PlacesChatFabSize)
                .clickable { showChat = true },
            shape = CircleShape,
            color = BestiSwiftPink,
            shadowElevation = 6.dp,
        ) {
            // The chat icon is 22dp, centred in the 56dp circle.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    FeatherIcons.MessageCircle,
                    contentDescription = stringResource(R.string.places_chat_fab_cd),
                    modifier = Modifier.size(22.dp),
                )
            }
        }

        // The sheet is always composed and showChat drives its visibility. It receives the anchor
        // coordinates, which are null while no anchor exists.
        PlacesChatBottomSheet(
            visible = showChat,
            onDismiss = { showChat = false },
            shell = shell,
            vm = placesChatVm,
            exploreGeoVm = exploreGeoVm,
            onRequestLocationPermission = onRequestLocationPermission,
            anchorLat = geo.anchor?.latitude,
            anchorLng = geo.anchor?.longitude,
        )
    }
}
