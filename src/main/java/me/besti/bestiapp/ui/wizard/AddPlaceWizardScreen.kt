/*
 * Renders the add-place wizard from the shell's current navigation page. It reads that page and
 * the user from the shell view model, the draft, similar places, picked media and saved-draft flag
 * from the add-place view model, and the map anchor from the geo view model. The instructions page
 * fills the whole screen; every other page gets a scaffold with a back arrow, a progress indicator
 * and the step for that page. Steps with a next button first check that step's validator on the
 * add-place view model, and only then ask the shell to advance. A draft error is shown over
 * everything at the bottom.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.besti.bestiapp.R
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.ui.places.ExploreGeoViewModel
import me.besti.bestiapp.ui.places.PlacesViewModel
import me.besti.bestiapp.ui.shell.ShellViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddPlaceWizardScreen(
    shell: ShellViewModel,
    placesVm: PlacesViewModel,
    addPlaceVm: AddPlaceViewModel,
    exploreGeoVm: ExploreGeoViewModel,
) {
    val navigation by shell.navigation.collectAsState()
    val user by shell.user.collectAsState()
    val page = navigation.page
    val draft by addPlaceVm.draft.collectAsState()
    val similarPlaces by addPlaceVm.similarPlaces.collectAsState()
    val pickedMedia by addPlaceVm.pickedMedia.collectAsState()
    val hasSavedDraft by addPlaceVm.hasSavedDraft.collectAsState()

    // Keyed on the page, so the add-place view model learns the current wizard page on first
    // composition and after every page change.
    LaunchedEffect(page) { addPlaceVm.setWizardPage(page) }

    val exploreGeo by exploreGeoVm.geoState.collectAsState()
    val anchor = exploreGeo.anchor
    // Keyed on the two coordinates rather than on the anchor object, so the effect reruns only
    // when the position changes. With no anchor it returns early and leaves any earlier bias as it
    // was.
    LaunchedEffect(anchor?.latitude, anchor?.longitude) {
        val currentAnchor = exploreGeo.anchor ?: return@LaunchedEffect
        addPlaceVm.setNameSearchBias(currentAnchor.latitude, currentAnchor.longitude)
    }

    // Leaving the flow always goes through the shell. The places list is refreshed at the anchor
    // only when one exists. This callback is handed only to the images step.
    val onExit: () -> Unit = {
        shell.exitAddPlaceFlow()
        exploreGeo.anchor?.let { anchor ->
            placesVm.refresh(anchor.latitude, anchor.longitude, false)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The instructions page skips the scaffold, so it has no top bar, back arrow or progress
        // indicator.
        if (page == AppPage.AddPlaceInstructions) {
            // Starting new discards the saved draft only when one exists, then advances from the
            // instructions page.
            AddPlaceInstructionsFull(
                shell = shell,
                draftName = draft.name,
                hasDraft = hasSavedDraft,
                onStartNew = {
                    if (hasSavedDraft) addPlaceVm.discardDraft()
                    shell.advanceAddPlace(AppPage.AddPlaceInstructions)
                },
                onResumeDraft = {
                    val resumePage = addPlaceVm.consumeResumePage()
                    if (resumePage != null) {
                        // consumeResumePage may return null. In that case the flow advances as for
                        // a new start, but the draft is not discarded.
                        shell.resumeAddPlace(resumePage)
                    } else {
                        shell.advanceAddPlace(AppPage.AddPlaceInstructions)
                    }
                },
                onDiscard = { addPlaceVm.discardDraft() },
            )
        } else {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(addPlaceTitle(page)) },
                        navigationIcon = {
                            IconButton(onClick = { shell.backAddPlace(page) }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                            }
                        },
                    )
                },
            ) { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                ) {
                    AddPlaceSwiftProgressIndicator(currentPage = page)
                    // The weight gives the step all the height left below the progress indicator.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (page) {
                            // If nameStepValid returns false, tapping next does nothing here. The
                            // same pattern guards the description and hashtags steps.
                            AppPage.AddPlaceName -> AddPlaceNameStep(
                                draft = draft,
                                similarPlaces = similarPlaces,
                                user = user,
                                vm = addPlaceVm,
                                shell = shell,
                                onNext = {
                                    if (addPlaceVm.nameStepValid()) {
                                        shell.advanceAddPlace(AppPage.AddPlaceName)
                                    }
                                },
                            )
                            AppPage.AddPlaceDescription -> AddPlaceDescriptionStep(
                                draft = draft,
                                vm = addPlaceVm,
                                onNext = {
                                    if (addPlaceVm.descriptionStepValid()) {
                                        shell.advanceAddPlace(AppPage.AddPlaceDescription)
                                    }
                                },
                            )
                            AppPage.AddPlaceHashtags -> AddPlaceHashtagsStep(
                                draft = draft,
                                vm = addPlaceVm,
                                onNext = {
                                    if (addPlaceVm.hashtagsStepValid()) {
                                        shell.advanceAddPlace(AppPage.AddPlaceHashtags)
                                    }
                                },
                            )
                            // This step gets no onNext. It receives the shell itself, so any move
                            // past it happens inside the step.
                            AppPage.AddPlaceLocation -> AddPlaceLocationStep(
                                draft = draft,
                                vm = addPlaceVm,
                                shell = shell,
                            )
                            // The host supplies the onAddMediaTap callback passed to the images
                            // step. Every batch of URIs it reports is appended to the view model's
                            // picked media.
                            AppPage.AddPlaceImages -> AddPlaceMediaSourceHost(
                                onMediaUrisPicked = { uris -> addPlaceVm.appendPickedUris(uris) },
                            ) { onAddMediaTap ->
                                AddPlaceImagesStep(
                                    pickedMedia = pickedMedia,
                                    vm = addPlaceVm,
                                    user = user,
                                    isSubmitting = draft.isSubmitting,
                                    onAddMediaTap = onAddMediaTap,
                                    onExit = onExit,
                                )
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

        // Error message clears itself after a few seconds.
        draft.error?.let { err ->
            LaunchedEffect(err) {
                // Keyed on the message, so a different error restarts the 4000 ms timer, while
                // setting the same text again does not. If the error is cleared earlier, this
                // block leaves composition and the effect is cancelled.
                delay(4000)
                addPlaceVm.clearError()
            }
            // Drawn last inside the Box, so the message sits on top of both the instructions page
            // and the scaffold.
            Text(
                err,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Maps a page to its title. The instructions page and any other page both resolve to
 * add_place_title. The scaffold never asks for the instructions title, because that page takes the
 * other branch.
 */
@Composable
private fun addPlaceTitle(page: AppPage): String = when (page) {
    AppPage.AddPlaceName -> stringResource(R.string.add_place_name_title)
    AppPage.AddPlaceDescription -> stringResource(R.string.add_place_description_title)
    AppPage.AddPlaceHashtags -> stringResource(R.string.add_place_hashtags_title)
    AppPage.AddPlaceLocation -> stringResource(R.string.add_place_location_title)
    AppPage.AddPlaceImages -> stringResource(R.string.add_place_images_title)
    AppPage.AddPlaceInstructions -> stringResource(R.string.add_place_title)
    else -> stringResource(R.string.add_place_title)
}
