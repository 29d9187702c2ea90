package me.besti.bestiapp.ui.wizard

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.data.places.PlacesAutocompleteClient
import me.besti.bestiapp.ui.places.resolveAddPlaceCurrentLatLng
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState

/** Full-screen first page of the add-place flow: start fresh, or resume or discard a saved draft. */
@Composable
fun AddPlaceInstructionsFull(
    shell: ShellViewModel,
    draftName: String,
    hasDraft: Boolean,
    onStartNew: () -> Unit,
    onResumeDraft: () -> Unit,
    onDiscard: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(BestiSwiftPink)
                .statusBarsPadding()
                .padding(8.dp),
        ) {
            IconButton(
                onClick = { shell.exitAddPlaceFlow() },
                content = AddPlaceStepContentSingletons.arrowBackIcon,
            )
            Text(
                stringResource(R.string.add_place_title),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            InstructionRow(AddPlaceStepContentSingletons.favoriteIcon, stringResource(R.string.add_place_instructions_share))
            InstructionRow(AddPlaceStepContentSingletons.modeEditIcon, stringResource(R.string.add_place_instructions_draft))
            if (hasDraft && draftName.isNotBlank()) {
                Text(
                    stringResource(R.string.add_place_saved_draft, draftName),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (hasDraft) {
                Button(
                    onClick = onResumeDraft,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = BestiSwiftPink),
                    content = AddPlaceStepContentSingletons.resumeButtonText,
                )
            }
            OutlinedButton(
                onClick = onStartNew,
                modifier = Modifier.fillMaxWidth(),
                content = AddPlaceStepContentSingletons.startFreshButtonText,
            )
            if (hasDraft) {
                TextButton(onClick = onDiscard, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.add_place_discard_draft))
                }
            }
        }
    }
}

@Composable
private fun InstructionRow(icon: @Composable () -> Unit, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.size(16.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Name step; places already known under a similar name are listed as a duplicate hint. */
@Composable
fun AddPlaceNameStep(
    draft: AddPlaceDraft,
    similarPlaces: List<Place>,
    user: AppUser?,
    vm: AddPlaceViewModel,
    shell: ShellViewModel,
    onNext: () -> Unit,
) {
    AddPlaceStepColumn(
        nextEnabled = vm.nameStepValid(),
        onNext = onNext,
        nextContent = AddPlaceStepContentSingletons.nameNextButtonText,
    ) {
        OutlinedTextField(
            value = draft.name,
            onValueChange = vm::setName,
            modifier = Modifier.fillMaxWidth(),
            label = AddPlaceStepContentSingletons.searchSpotsLabel,
            singleLine = true,
        )
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            if (similarPlaces.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.add_place_similar_places),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            items(similarPlaces) { place ->
                Column(Modifier.padding(vertical = 8.dp)) {
                    Text(place.name, style = MaterialTheme.typography.bodyLarge)
                    if (place.readableAddress.isNotBlank()) {
                        Text(
                            place.readableAddress,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AddPlaceDescriptionStep(
    draft: AddPlaceDraft,
    vm: AddPlaceViewModel,
    onNext: () -> Unit,
) {
    AddPlaceStepColumn(
        nextEnabled = vm.descriptionStepValid(),
        onNext = onNext,
        nextContent = AddPlaceStepContentSingletons.descriptionNextButtonText,
    ) {
        OutlinedTextField(
            value = draft.description,
            onValueChange = vm::setDescription,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp),
        )
        Spacer(Modifier.weight(1f))
    }
}

@Composable
fun AddPlaceHashtagsStep(
    draft: AddPlaceDraft,
    vm: AddPlaceViewModel,
    onNext: () -> Unit,
) {
    val tags = draft.hashtags
    val itemContent = remember(tags, vm) { HashtagItemContent(tags, vm) }
    AddPlaceStepColumn(
        nextEnabled = vm.hashtagsStepValid(),
        onNext = onNext,
        nextContent = AddPlaceStepContentSingletons.hashtagsNextButtonText,
    ) {
        OutlinedTextField(
            value = draft.hashtagInput,
            onValueChange = vm::setHashtagInput,
            modifier = Modifier.fillMaxWidth(),
            label = AddPlaceStepContentSingletons.hashtagFieldLabel,
            trailingIcon = {
                IconButton(onClick = vm::commitHashtagInput, content = AddPlaceStepContentSingletons.nextIcon)
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { vm.commitHashtagInput() }),
            singleLine = true,
        )
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(tags.size) { index -> itemContent(this, index) }
        }
    }
}

@Composable
fun HashtagPill(tag: String, onRemove: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(BestiSwiftPink)
            .padding(start = 12.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "#$tag",
            modifier = Modifier.weight(1f, fill = false),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(32.dp),
            content = AddPlaceStepContentSingletons.closeIconSmall,
        )
    }
}

/**
 * Location step: street with address suggestions, zip with city lookup, city, country search and
 * current location. Next needs the view model's location fields; without coordinates the typed
 * address is geocoded first, and the step advances once it is found.
 */
@Composable
fun AddPlaceLocationStep(
    draft: AddPlaceDraft,
    vm: AddPlaceViewModel,
    shell: ShellViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var streetQuery by remember { mutableStateOf<String?>(null) }
    var predictions by remember { mutableStateOf<List<PlacesAutocompleteClient.Prediction>>(emptyList()) }
    var countryQuery by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val countries = remember { CountriesData.countries }
    val permissionDeniedMessage = stringResource(R.string.add_place_location_permission_denied)
    val noLocationMessage = stringResource(R.string.add_place_location_unavailable)

    // Only typed streets are searched, after a short pause.
    LaunchedEffect(streetQuery) {
        val query = streetQuery ?: return@LaunchedEffect
        delay(300)
        predictions = vm.addressSuggestions(query, draft.latitude, draft.longitude)
    }

    fun pickPrediction(prediction: PlacesAutocompleteClient.Prediction) {
        streetQuery = null
        predictions = emptyList()
        vm.setStreet(prediction.primaryText)
        scope.launch {
            val place = vm.resolveSuggestion(prediction.placeId) ?: return@launch
            vm.applyAddressParts(GeocodeAddressParts(place.street, place.city, place.zip, place.countryCode))
            vm.setCoordinates(place.latitude, place.longitude)
        }
    }

    fun useCurrentLocation() {
        busy = true
        resolveAddPlaceCurrentLatLng(context) { latLng ->
            if (latLng == null) {
                busy = false
                vm.setLocationError(noLocationMessage)
            } else {
                vm.applyReverseGeocode(latLng.latitude, latLng.longitude) { busy = false }
            }
        }
    }

    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.any { it }) useCurrentLocation() else vm.setLocationError(permissionDeniedMessage)
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        useCurrentLocation()
                    } else {
                        locationPermission.launch(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        )
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.MyLocation, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.add_place_use_current_location))
            }
            OutlinedTextField(
                value = draft.street,
                onValueChange = {
                    vm.setStreet(it)
                    streetQuery = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = AddPlaceStepContentSingletons.streetLabel,
                singleLine = true,
            )
            predictions.forEach { prediction ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { pickPrediction(prediction) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    Text(prediction.primaryText, style = MaterialTheme.typography.bodyLarge)
                    if (prediction.secondaryText.isNotBlank()) {
                        Text(
                            prediction.secondaryText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = draft.zip,
                    onValueChange = vm::setZip,
                    modifier = Modifier.weight(1f),
                    label = AddPlaceStepContentSingletons.zipLabel,
                    trailingIcon = {
                        IconButton(onClick = vm::lookupZipCity) {
                            Icon(Icons.Default.Search, contentDescription = null)
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.lookupZipCity() }),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = draft.city,
                    onValueChange = vm::setCity,
                    modifier = Modifier.weight(1f),
                    label = AddPlaceStepContentSingletons.cityLabel,
                    singleLine = true,
                )
            }
            OutlinedButton(
                onClick = {
                    busy = true
                    vm.geocodeManualAddress { busy = false }
                },
                enabled = vm.locationFieldsValid() && !busy,
                modifier = Modifier.fillMaxWidth(),
                content = AddPlaceStepContentSingletons.lookupAddressButtonContent,
            )
            val lat = draft.latitude
            val lon = draft.longitude
            if (lat != null && lon != null) {
                Text(
                    stringResource(R.string.add_place_coordinates, lat, lon),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val selectedCountry = countries.firstOrNull { it.code == draft.countryCode }?.name ?: draft.countryCode
            OutlinedTextField(
                value = countryQuery,
                onValueChange = { countryQuery = it },
                modifier = Modifier.fillMaxWidth(),
                label = AddPlaceStepContentSingletons.searchCountryLabel,
                supportingText = { Text("$selectedCountry (${draft.countryCode})") },
                singleLine = true,
            )
            val query = countryQuery.trim()
            if (query.isNotEmpty()) {
                countries
                    .filter { it.name.contains(query, ignoreCase = true) || it.code.equals(query, ignoreCase = true) }
                    .take(6)
                    .forEach { country ->
                        Text(
                            "${country.name} (${country.code})",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    vm.setCountryCode(country.code)
                                    countryQuery = ""
                                }
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                        )
                    }
            }
        }
        Button(
            onClick = {
                if (draft.latitude != null && draft.longitude != null) {
                    shell.advanceAddPlace(AppPage.AddPlaceLocation)
                } else {
                    busy = true
                    vm.geocodeManualAddress { found ->
                        busy = false
                        if (found) shell.advanceAddPlace(AppPage.AddPlaceLocation)
                    }
                }
            },
            enabled = vm.locationFieldsValid() && !busy,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.next))
            }
        }
    }
}

/**
 * Images step: media is added through the host's source sheet, removed from each tile and
 * reordered by long-press dragging; the first item is the cover. Submit enqueues the upload and
 * exits the flow.
 */
@Composable
fun AddPlaceImagesStep(
    pickedMedia: List<PickedMediaItem>,
    vm: AddPlaceViewModel,
    user: AppUser?,
    isSubmitting: Boolean,
    onAddMediaTap: () -> Unit,
    onExit: () -> Unit,
) {
    val gridState = rememberLazyGridState()
    val reorderState = rememberReorderableLazyGridState(gridState) { from, to ->
        val reordered = vm.pickedMedia.value.toMutableList()
        reordered.add(to.index, reordered.removeAt(from.index))
        vm.reorderPickedMedia(reordered)
    }
    AddPlaceStepColumn(
        nextEnabled = user != null && !isSubmitting && vm.imagesStepValid(),
        onNext = { user?.let { vm.submit(it, onEnqueued = onExit) } },
        nextContent = AddPlaceStepContentSingletons.submitButtonText,
    ) {
        OutlinedButton(
            onClick = onAddMediaTap,
            enabled = !isSubmitting,
            modifier = Modifier.fillMaxWidth(),
            content = AddPlaceStepContentSingletons.addMediaButtonContent,
        )
        LazyVerticalGrid(
            columns = GridCells.Adaptive(105.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(pickedMedia, key = { it.id }) { item ->
                ReorderableItem(reorderState, key = item.id) { isDragging ->
                    val itemScope = this
                    Box(Modifier.longPressDraggableHandle()) {
                        AddPlaceImagesItemContent(item, vm, pickedMedia)(itemScope, isDragging)
                    }
                }
            }
        }
        if (isSubmitting) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = BestiSwiftPink)
        }
    }
}

@Composable
fun PickedMediaGridThumbnail(item: PickedMediaItem, modifier: Modifier = Modifier) {
    AsyncImage(
        model = item.thumbnailUri ?: item.uri,
        contentDescription = null,
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
    )
}

/** A step's page: [content] above its full-width [nextContent] button. */
@Composable
private fun AddPlaceStepColumn(
    nextEnabled: Boolean,
    onNext: () -> Unit,
    nextContent: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        content()
        Button(onClick = onNext, enabled = nextEnabled, modifier = Modifier.fillMaxWidth(), content = nextContent)
    }
}
