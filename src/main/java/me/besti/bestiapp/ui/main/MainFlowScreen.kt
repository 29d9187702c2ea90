/*
 * Turns the shell's navigation state into exactly one page composable and lays the floating bottom
 * bar over it. The shared view models are created here through the factory. Because they are
 * unkeyed and scoped to the same store owner, Places, Map and the add-place wizard all receive the
 * same instances. Location permission is asked for when the screen first appears if the geo state
 * lacks it. Both the permission result and every resume are passed back to the geo view model.
 * Each change of the selected tab is passed to the places view model.
 */
package me.besti.bestiapp.ui.main

import android.Manifest
import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.favorites.FavoritesScreen
import me.besti.bestiapp.ui.gallery.ImageGalleryScreen
import me.besti.bestiapp.ui.map.MapScreen
import me.besti.bestiapp.ui.places.ExploreGeoViewModel
import me.besti.bestiapp.ui.places.PlaceUploadViewModel
import me.besti.bestiapp.ui.places.PlacesChatViewModel
import me.besti.bestiapp.ui.places.PlacesScreen
import me.besti.bestiapp.ui.places.PlacesViewModel
import me.besti.bestiapp.ui.profile.BlockedUsersScreen
import me.besti.bestiapp.ui.profile.LimitedProfileScreen
import me.besti.bestiapp.ui.profile.ProfileScreen
import me.besti.bestiapp.ui.profile.ReadEulaScreen
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.shell.ShellViewModelFactory
import me.besti.bestiapp.ui.viewplace.ViewPlaceScreen
import me.besti.bestiapp.ui.viewplace.ViewPlaceViewModelFactory
import me.besti.bestiapp.ui.wizard.AddPlaceViewModel
import me.besti.bestiapp.ui.wizard.AddPlaceWizardScreen

/**
 * Main shell: routes the current page and floats [BestiBottomBar] over it, except on edge-to-edge
 * pages. Owns the location permission request and the resume refresh of the Explore anchor.
 */
@Composable
fun MainFlowScreen(shell: ShellViewModel, factory: ShellViewModelFactory) {
    val nav by shell.navigation.collectAsState()
    val context = LocalContext.current
    // Unkeyed viewModel calls are cached by class under the current store owner, so these survive
    // recomposition and page switches.
    val placesVm: PlacesViewModel = viewModel(factory = factory)
    val placesChatVm: PlacesChatViewModel = viewModel(factory = factory)
    val exploreGeoVm: ExploreGeoViewModel = viewModel(factory = factory)
    val placeUploadVm: PlaceUploadViewModel = viewModel(factory = factory)
    val addPlaceVm: AddPlaceViewModel = viewModel(factory = factory)

    // The granted map is ignored, and the geo view model reads the permission state back from the
    // context, so grant and denial take the same path.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { exploreGeoVm.onRuntimePermissionResult(context) }
    // Fine and coarse are asked for together. The same lambda is passed to PlacesScreen so Explore
    // can ask again later.
    val requestLocationPermission = {
        permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }
    // Keyed on Unit, so this runs once per entry into composition. It reads the current value
    // instead of collecting, so a later permission change does not retrigger it.
    LaunchedEffect(Unit) {
        if (!exploreGeoVm.geoState.value.hasLocationPermission) requestLocationPermission()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Rebound when the lifecycle owner changes and removed on dispose. An observer added to an
    // already resumed lifecycle receives ON_RESUME at once, so a refresh also runs right after
    // this screen is composed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) exploreGeoVm.refreshOnResume(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs on the first composition and again on every change of selectedTab.
    LaunchedEffect(nav.selectedTab) { placesVm.onBrowseTabChanged(nav.selectedTab) }

    // Edge-to-edge pages draw under the status bar and get no bottom bar. Every other page gets
    // status bar padding and the floating bar.
    val edgeToEdge = nav.page.isEdgeToEdgeTop
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = if (edgeToEdge) Modifier.fillMaxSize() else Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            // The first matching branch wins. A page with no branch renders nothing inside the
            // box.
            when {
                nav.page == AppPage.Places -> PlacesScreen(
                    shell = shell,
                    placesVm = placesVm,
                    placesChatVm = placesChatVm,
                    exploreGeoVm = exploreGeoVm,
                    placeUploadVm = placeUploadVm,
                    onRequestLocationPermission = requestLocationPermission,
                )
                nav.page.isAddPlaceFlow -> AddPlaceWizardScreen(
                    shell = shell,
                    placesVm = placesVm,
                    addPlaceVm = addPlaceVm,
                    exploreGeoVm = exploreGeoVm,
                )
                // A missing gallery list becomes an empty one instead of null.
                nav.page == AppPage.ImageGallery -> ImageGalleryScreen(
                    shell = shell,
                    images = nav.imageGallery.orEmpty(),
                    startIndex = nav.imageGalleryStartIndex,
                )
                nav.page == AppPage.ReadEula -> ReadEulaScreen(shell)
                // These view models are unkeyed too, so one instance per class is reused on every
                // visit while the store owner lives.
                nav.page == AppPage.Profile -> ProfileScreen(shell = shell, vm = viewModel(factory = factory))
                nav.page == AppPage.BlockedUsers -> BlockedUsersScreen(shell = shell, vm = viewModel(factory = factory))
                // Keyed by the place id, so the place's view model survives the gallery and limited profile round trips.
                nav.page == AppPage.ViewPlace -> nav.place?.let { place ->
                    ViewPlaceScreen(
                        shell = shell,
                        vm = viewModel(
                            key = "view_place_${place.id}",
                            factory = ViewPlaceViewModelFactory(
                                context.applicationContext as Application,
                                LocalAppContainer.current,
                                place,
                            ),
                        ),
                    )
                }
                // Keyed by user id, so each author gets a separate view model. A null limitedUser
                // renders nothing, like a null place above.
                nav.page == AppPage.LimitedProfile -> nav.limitedUser?.let { target ->
                    LimitedProfileScreen(
                        shell = shell,
                        vm = viewModel(key = "limited_profile_${target.userId}", factory = factory),
                        target = target,
                    )
                }
                nav.page == AppPage.Favorites -> FavoritesScreen(shell = shell, favoritesVm = viewModel(factory = factory))
                nav.page == AppPage.Map -> MapScreen(shell = shell, placesVm = placesVm, exploreGeoVm = exploreGeoVm)
                else -> Unit
            }
        }
        // Drawn after the page box, so it sits on top of the page's lower edge.
        if (!edgeToEdge) {
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                BestiBottomBar(shell, nav.selectedTab)
            }
        }
    }
}
