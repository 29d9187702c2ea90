/*
 * Holds the add-place wizard's state: the draft fields, picked media, similar-name suggestions and
 * the page to resume, each exposed as a read-only StateFlow. On creation it reads the draft store
 * and restores a saved draft. Most edits update the draft flow and call schedulePersist, which
 * writes a snapshot to the store after a 400 ms debounce. The wizard page, the name-search bias
 * and the Places session token are plain fields shared by these methods, and reset renews the
 * session token. submit validates the draft, stages the media, enqueues an upload job, clears the
 * store and resets the wizard.
 */
package me.besti.bestiapp.ui.wizard

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.data.places.PlaceSearchRepository
import me.besti.bestiapp.data.places.PlacesAutocompleteClient
import me.besti.bestiapp.data.wizard.AddPlaceDraftStore
import me.besti.bestiapp.data.wizard.PersistedAddPlaceDraft
import me.besti.bestiapp.data.wizard.PersistedPickedMedia
import me.besti.bestiapp.data.wizard.PlaceUploadJob
import me.besti.bestiapp.data.wizard.PlaceUploadManager
import me.besti.bestiapp.data.wizard.PlaceUploadPhase

class AddPlaceViewModel(
    application: Application,
    private val placeSearchRepository: PlaceSearchRepository,
    private val placesAutocomplete: PlacesAutocompleteClient,
    private val draftStore: AddPlaceDraftStore,
    private val uploadManager: PlaceUploadManager,
) : AndroidViewModel(application) {

    /**
     * Every setter replaces the draft through update with a copy, so collectors always see a whole
     * immutable snapshot.
     */
    private val _draft = MutableStateFlow(AddPlaceDraft())
    val draft: StateFlow<AddPlaceDraft> = _draft.asStateFlow()

    private val _pickedMedia = MutableStateFlow<List<PickedMediaItem>>(emptyList())
    val pickedMedia: StateFlow<List<PickedMediaItem>> = _pickedMedia.asStateFlow()

    private val _similarPlaces = MutableStateFlow<List<Place>>(emptyList())
    val similarPlaces: StateFlow<List<Place>> = _similarPlaces.asStateFlow()

    private val _hasSavedDraft = MutableStateFlow(false)
    val hasSavedDraft: StateFlow<Boolean> = _hasSavedDraft.asStateFlow()

    /**
     * Set only by init, when a restored draft's page is past the instructions page, and cleared by
     * consumeResumePage or discardDraft.
     */
    private val _resumeWizardPage = MutableStateFlow<AppPage?>(null)
    val resumeWizardPage: StateFlow<AppPage?> = _resumeWizardPage.asStateFlow()

    /**
     * Holds the pending debounced similar-name search, so a newer keystroke or reset can cancel it
     * before a stale result overwrites the list.
     */
    private var nameSearchJob: Job? = null
    /**
     * The pending debounced write; schedulePersist cancels it before starting a new one.
     */
    private var persistJob: Job? = null
    /**
     * Shared by addressSuggestions and resolveSuggestion so autocomplete and resolve calls go out
     * under one token; reset replaces it.
     */
    private var googlePlacesSession = UUID.randomUUID().toString()
    /**
     * Read only when a name search is launched, so a bias set mid-debounce is still used by the
     * pending search.
     */
    private var nameSearchLat: Double? = null
    private var nameSearchLng: Double? = null
    /**
     * Saved by name in the persisted draft and restored from it; setWizardPage accepts only
     * add-place pages.
     */
    private var wizardPage: AppPage = AppPage.AddPlaceInstructions

    /**
     * The store is read asynchronously, so the flows start at defaults and change once the read
     * finishes; a draft without meaningful content is ignored.
     */
    init {
        viewModelScope.launch {
            val saved = draftStore.read()
            if (saved != null && saved.hasMeaningfulContent()) {
                restoreFromPersisted(saved)
                _hasSavedDraft.value = true
                val page = saved.wizardPageOrDefault()
                if (page != AppPage.AddPlaceInstructions) {
                    _resumeWizardPage.value = page
                }
            }
        }
    }

    /**
     * One-shot read: the first call returns the pending page and clears it, and any later call
     * returns null.
     */
    fun consumeResumePage(): AppPage? {
        val page = _resumeWizardPage.value
        _resumeWizardPage.value = null
        return page
    }

    fun setWizardPage(page: AppPage) {
        // Pages outside the add-place flow are ignored, so the persisted page stays a wizard page.
        if (!page.isAddPlaceFlow) return
        wizardPage = page
        schedulePersist()
    }

    fun setNameSearchBias(lat: Double?, lng: Double?) {
        nameSearchLat = lat
        nameSearchLng = lng
    }

    fun setName(v: String) {
        _draft.update { it.copy(name = v) }
        schedulePersist()
        nameSearchJob?.cancel()
        // A blank or whitespace-only name clears suggestions at once and launches no search.
        val q = v.trim()
        if (q.isEmpty()) {
            _similarPlaces.value = emptyList()
            return
        }
        nameSearchJob = viewModelScope.launch {
            // With a 350 ms wait, typing "Caf" then "Cafe" within that time cancels the first job
            // during its delay, so only "Cafe" is fetched, with at most 12 results. A failed fetch
            // is swallowed and the previous list stays.
            delay(350)
            runCatching {
                _similarPlaces.value = placeSearchRepository.fetchRankedPlaces(
                    q,
                    nameSearchLat,
                    nameSearchLng,
                    12,
                )
            }
        }
    }

    fun setDescription(v: String) {
        _draft.update { it.copy(description = v) }
        schedulePersist()
    }

    fun setHashtagInput(v: String) {
        _draft.update { it.copy(hashtagInput = v) }
        schedulePersist()
    }

    fun setStreet(v: String) {
        _draft.update { it.copy(street = v) }
        schedulePersist()
    }

    fun setZip(v: String) {
        _draft.update { it.copy(zip = v) }
        schedulePersist()
    }

    fun setCity(v: String) {
        _draft.update { it.copy(city = v) }
        schedulePersist()
    }

    fun setCountryCode(v: String) {
        // Uppercases and keeps two characters: "de" becomes "DE", "usa" becomes "US", an empty
        // string stays empty.
        val cc = v.uppercase(Locale.US).take(2)
        _draft.update { it.copy(countryCode = cc) }
        schedulePersist()
    }

    fun setCoordinates(lat: Double, lon: Double) {
        _draft.update { it.copy(latitude = lat, longitude = lon) }
        schedulePersist()
    }

    /**
     * Street, zip and city are overwritten even when the parts are empty; the country is kept when
     * the parts bring an empty code.
     */
    fun applyAddressParts(parts: GeocodeAddressParts) {
        _draft.update {
            it.copy(
                street = parts.street,
                zip = parts.zip,
                city = parts.city,
                countryCode = parts.countryCode.ifEmpty { it.countryCode },
            )
        }
        schedulePersist()
    }

    fun commitHashtagInput() {
        // Whitespace is removed anywhere in the input, so " my tag\n" becomes "mytag".
        val raw = _draft.value.hashtagInput.filterNot { it in " \n\t\r" }
        if (raw.isEmpty()) return
        // Duplicates are compared ignoring case: "Pizza" after "pizza" is rejected, and the input
        // text is left in place.
        if (_draft.value.hashtags.any { it.equals(raw, ignoreCase = true) }) return
        _draft.update {
            it.copy(
                hashtags = (it.hashtags + raw),
                hashtagInput = "",
            )
        }
        schedulePersist()
    }

    fun removeHashtag(tag: String) {
        // Removes every tag equal to the given one ignoring case; an unknown tag leaves the list
        // as it is.
        _draft.update { st -> st.copy(hashtags = st.hashtags.filter { !it.equals(tag, ignoreCase = true) }) }
        schedulePersist()
    }

    fun appendPickedUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            val added = withContext(Dispatchers.IO) {
                // Imports run on the IO dispatcher; any uri the import cannot read yields null and
                // is dropped.
                uris.mapNotNull { uri -> importPickedUriToCache(app, uri) }
            }
            if (added.isNotEmpty()) {
                _pickedMedia.update { it + added }
                schedulePersist()
            }
            // With 3 uris and 2 imported, the error reads "2 of 3 were added"; with none imported
            // the single-image message is used. A full success does not touch the error.
            if (added.size < uris.size) {
                _draft.update {
                    it.copy(
                        error = if (added.isEmpty()) {
                            "Could not read one of the images."
                        } else {
                            "Some items could not be read; ${added.size} of ${uris.size} were added."
                        },
                    )
                }
            }
        }
    }

    /**
     * The item is looked up before filtering so its files can be deleted; an unknown id changes
     * nothing but still schedules a write.
     */
    fun removePickedMedia(id: String) {
        val removed = _pickedMedia.value.find { it.id == id }
        _pickedMedia.update { it.filter { item -> item.id != id } }
        removed?.let { deletePickedMediaFiles(it) }
        schedulePersist()
    }

    /**
     * The caller's list replaces the current one as given, with no check against the existing
     * items.
     */
    fun reorderPickedMedia(newOrder: List<PickedMediaItem>) {
        _pickedMedia.value = newOrder
        schedulePersist()
    }

    fun clearError() {
        _draft.update { it.copy(error = null) }
    }

    fun setLocationError(message: String) {
        _draft.update { it.copy(error = message) }
    }

    fun discardDraft() {
        // Persisted state is cleared here directly, so reset skips its own clearing branch; the
        // draft's media files go with it.
        reset(clearPersisted = false)
        clearPickedMediaCache(getApplication())
        _hasSavedDraft.value = false
        _resumeWizardPage.value = null
        viewModelScope.launch { draftStore.clear() }
    }

    /**
     * Cancels the pending name search and starts a new Places session. With clearPersisted it also
     * empties the store and the media cache and drops the saved-draft flag.
     */
    fun reset(clearPersisted: Boolean = true) {
        nameSearchJob?.cancel()
        googlePlacesSession = UUID.randomUUID().toString()
        if (clearPersisted) {
            viewModelScope.launch { draftStore.clear() }
            clearPickedMediaCache(getApplication())
            _hasSavedDraft.value = false
        }
        _draft.value = AddPlaceDraft()
        _pickedMedia.value = emptyList()
        _similarPlaces.value = emptyList()
        wizardPage = AppPage.AddPlaceInstructions
    }

    /**
     * Validity checks trim first, so a value of only spaces counts as empty.
     */
    fun nameStepValid(): Boolean = _draft.value.name.trim().isNotEmpty()

    fun descriptionStepValid(): Boolean = _draft.value.description.trim().isNotEmpty()

    fun hashtagsStepValid(): Boolean = _draft.value.hashtags.isNotEmpty()

    /**
     * Only street and city are required here; zip and country are not checked.
     */
    fun locationFieldsValid(): Boolean {
        val d = _draft.value
        return d.street.trim().isNotEmpty() && d.city.trim().isNotEmpty()
    }

    /** At least one photo or video must be picked. */
    fun imagesStepValid(): Boolean {
        return _pickedMedia.value.isNotEmpty()
    }

    suspend fun addressSuggestions(
        streetQuery: String,
        biasLat: Double?,
        biasLng: Double?,
    ): List<PlacesAutocompleteClient.Prediction> = placesAutocomplete.autocomplete(
        input = streetQuery,
        sessionToken = googlePlacesSession,
        biasLat = biasLat,
        biasLng = biasLng,
    )

    suspend fun resolveSuggestion(placeId: String): PlacesAutocompleteClient.ResolvedPlace? =
        placesAutocomplete.resolvePlace(placeId, googlePlacesSession)

    /**
     * Uses the trimmed zip and current country code; the city is overwritten only when the lookup
     * returns a non-blank name, otherwise the draft stays unchanged with no error.
     */
    fun lookupZipCity() {
        val zip = _draft.value.zip.trim()
        if (zip.isEmpty()) return
        val cc = _draft.value.countryCode
        viewModelScope.launch {
            val app = getApplication<Application>()
            val city = lookupCityFromPostal(app, zip, cc)
            if (!city.isNullOrBlank()) {
                _draft.update { it.copy(city = city) }
                schedulePersist()
            }
        }
    }

    fun geocodeManualAddress(onDone: (Boolean) -> Unit) {
        val d = _draft.value
        // Fields are trimmed and joined, e.g. "Main St 1", "Berlin", "", "DE" gives "Main St 1,
        // Berlin, , DE". If every field is blank only commas remain, so onDone(false) runs at once
        // with no lookup.
        val full = listOf(d.street, d.city, d.zip, d.countryCode).joinToString(", ") { it.trim() }.trim()
        if (full.replace(",", "").isBlank()) {
            onDone(false)
            return
        }
        viewModelScope.launch {
            val app = getApplication<Application>()
            val coords = geocodeFullAddress(app, full)
            // The pair holds latitude first and longitude second; on failure an error is set and
            // the coordinates stay as they were.
            if (coords != null) {
                _draft.update { it.copy(latitude = coords.first, longitude = coords.second) }
                schedulePersist()
                onDone(true)
            } else {
                _draft.update { it.copy(error = "Could not find that address. Try adjusting street or city.") }
                onDone(false)
            }
        }
    }

    /**
     * onDone always gets true: when reverse geocoding returns nothing only the coordinates are
     * stored. The write scheduled by applyAddressParts is cancelled by the next schedulePersist,
     * so one write follows.
     */
    fun applyReverseGeocode(lat: Double, lon: Double, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            reverseGeocode(app, lat, lon)?.let { parts ->
                applyAddressParts(parts)
                _draft.update { it.copy(latitude = lat, longitude = lon) }
            } ?: _draft.update { d -> d.copy(latitude = lat, longitude = lon) }
            schedulePersist()
            onDone(true)
        }
    }

    fun submit(user: AppUser, onEnqueued: () -> Unit) {
        // Checks run in order: author id, then finite coordinates, then media. The first failure
        // sets error and nothing is enqueued.
        val author = resolveAuthorUuid(user)
        if (author == null) {
            _draft.update { it.copy(error = "Missing account id — sign in again.") }
            return
        }
        // The draft is captured here, so edits made while the job is staged do not reach the
        // upload job.
        val d = _draft.value
        val lat = d.latitude
        val lon = d.longitude
        if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) {
            _draft.update { it.copy(error = "Location missing. Use address lookup or current location.") }
            return
        }
        val media = _pickedMedia.value
        if (media.isEmpty()) {
            _draft.update { it.copy(error = "Add at least one photo or video.") }
            return
        }

        viewModelScope.launch {
            _draft.update { it.copy(isSubmitting = true, error = null) }
            val app = getApplication<Application>()
            val jobId = UUID.randomUUID().toString()
            // An item is kept only if its uri has a path and the file exists; any drop aborts the
            // submit before staging, with isSubmitting reset.
            val sourceFiles = media.mapNotNull { item ->
                item.uri.path?.let { path -> File(path).takeIf { it.exists() }?.let { it to item.isVideo } }
            }
            if (sourceFiles.size != media.size) {
                _draft.update {
                    it.copy(
                        isSubmitting = false,
                        error = "Could not read one of the images.",
                    )
                }
                return@launch
            }
            // A staging or enqueue failure ends the submit with its error, and the draft stays.
            try {
                // Staging runs on IO, keyed by the new job id, which also becomes the job's id.
                val staged = withContext(Dispatchers.IO) {
                    PlaceUploadManager.stageMediaFiles(
                        context = app,
                        uploadId = jobId,
                        sourceFiles = sourceFiles,
                    )
                }
                // name is trimmed while placeName keeps the text as typed; the phase is stored as
                // the enum's name string.
                val job = PlaceUploadJob(
                    id = jobId,
                    name = d.name.trim(),
                    placeName = d.name,
                    description = d.description,
                    tags = d.hashtags,
                    street = d.street,
                    zip = d.zip,
                    city = d.city,
                    countryCode = d.countryCode,
                    latitude = lat,
                    longitude = lon,
                    authorUserId = author,
                    mediaFiles = staged,
                    phase = PlaceUploadPhase.PENDING.name,
                )
                // The store is cleared only after enqueue returns, so an enqueue failure keeps the
                // persisted draft.
                withContext(Dispatchers.IO) {
                    uploadManager.enqueue(job)
                    draftStore.clear()
                }
            } catch (e: Exception) {
                _draft.update { it.copy(isSubmitting = false, error = e.message ?: "Upload failed") }
                return@launch
            }
            // Reached only on success: the picked-media cache is cleared after staging, and reset
            // skips its clearing branch because the store was emptied above.
            clearPickedMediaCache(app)
            _draft.update { it.copy(isSubmitting = false) }
            reset(clearPersisted = false)
            _hasSavedDraft.value = false
            onEnqueued()
        }
    }

    /**
     * Each call restarts the 400 ms wait, so a burst of edits yields one write; persistNow reads
     * the state when it runs, so the last edit is written.
     */
    private fun schedulePersist() {
        persistJob?.cancel()
        persistJob = viewModelScope.launch {
            delay(400)
            persistNow()
        }
    }

    private suspend fun persistNow() {
        val d = _draft.value
        // With only zip, city, country or coordinates filled, nothing is written, and an earlier
        // stored draft is left untouched.
        if (d.name.isBlank() &&
            d.description.isBlank() &&
            d.hashtags.isEmpty() &&
            d.street.isBlank() &&
            _pickedMedia.value.isEmpty() &&
            wizardPage == AppPage.AddPlaceInstructions
        ) {
            return
        }
        val dir = draftMediaDir(getApplication())
        // Only file names are kept; restoreFromPersisted resolves them against draftMediaDir.
        // Items without a path or whose file is missing are left out.
        val persistedMedia = _pickedMedia.value.mapNotNull { item ->
            val path = item.uri.path ?: return@mapNotNull null
            val file = File(path)
            if (!file.exists()) return@mapNotNull null
            PersistedPickedMedia(
                id = item.id,
                fileName = file.name,
                isVideo = item.isVideo,
                thumbnailFileName = item.thumbnailUri?.path?.let { File(it).name },
            )
        }
        draftStore.write(
            PersistedAddPlaceDraft(
                name = d.name,
                description = d.description,
                hashtags = d.hashtags,
                hashtagInput = d.hashtagInput,
                street = d.street,
                zip = d.zip,
                city = d.city,
                countryCode = d.countryCode,
                latitude = d.latitude,
                longitude = d.longitude,
                wizardPage = wizardPage.name,
                media = persistedMedia,
            ),
        )
        // Set after a completed write, so the flag reports that the store holds a draft.
        _hasSavedDraft.value = true
    }

    private fun restoreFromPersisted(saved: PersistedAddPlaceDraft) {
        // The page comes from wizardPageOrDefault, the same accessor init uses for the resume
        // page.
        wizardPage = saved.wizardPageOrDefault()
        // error and isSubmitting are not persisted and start at their defaults. A blank
        // saved country falls back to the default code.
        _draft.value = AddPlaceDraft(
            name = saved.name,
            description = saved.description,
            hashtags = saved.hashtags,
            hashtagInput = saved.hashtagInput,
            street = saved.street,
            zip = saved.zip,
            city = saved.city,
            countryCode = saved.countryCode.ifBlank { CountriesData.defaultCountryCode() },
            latitude = saved.latitude,
            longitude = saved.longitude,
        )
        val dir = draftMediaDir(getApplication())
        // Items whose file no longer exists are skipped; a missing thumbnail leaves the item in
        // place with a null thumbnail.
        _pickedMedia.value = saved.media.mapNotNull { p ->
            val file = File(dir, p.fileName)
            if (!file.exists()) return@mapNotNull null
            val thumbFile = p.thumbnailFileName?.let { File(dir, it) }?.takeIf { it.exists() }
            PickedMediaItem(
                id = p.id,
                uri = Uri.fromFile(file),
                isVideo = p.isVideo,
                thumbnailUri = thumbFile?.let { Uri.fromFile(it) },
            )
        }
    }

    private fun resolveAuthorUuid(user: AppUser): String? {
        // supabaseUserId is tried before userId, both trimmed; the first non-empty value that
        // parses as a UUID is returned as trimmed, and if neither parses the result is null.
        val candidates = listOfNotNull(user.supabaseUserId?.trim(), user.userId.trim())
        for (raw in candidates) {
            if (raw.isEmpty()) continue
            if (runCatching { UUID.fromString(raw) }.isSuccess) return raw
        }
        return null
    }
}
