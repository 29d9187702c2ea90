/*
 * Holds the state for one place's screen: the place itself, a paged feed of its posts, all of its
 * feed media, its author, the favorite flag, deletion progress and a draft post with picked media.
 * Each piece is a private MutableStateFlow that is exposed read-only, and the work runs in
 * viewModelScope coroutines. Creation starts the server refresh, the author lookup, the gallery
 * load and the first posts page, and they run side by side. Sharing runs in a set order: open the
 * sheet, add media copied to cache, then submit. Submit turns the media into upload slots, creates
 * the post, puts it at the top of the feed and clears the draft.
 */
package me.besti.bestiapp.ui.viewplace

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.besti.bestiapp.R
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.core.model.PlacePost
import me.besti.bestiapp.core.model.PostMedia
import me.besti.bestiapp.data.favorites.FavoritesRepository
import me.besti.bestiapp.data.places.DeletePlaceRepository
import me.besti.bestiapp.data.user.AppUserRepository
import me.besti.bestiapp.data.viewplace.MerchantPostsRepository
import me.besti.bestiapp.data.viewplace.ViewPlaceRepository
import me.besti.bestiapp.ui.wizard.PickedMediaItem
import me.besti.bestiapp.ui.wizard.PostMediaLimits
import me.besti.bestiapp.ui.wizard.clearSharePostDraftMedia
import me.besti.bestiapp.ui.wizard.deleteSharePostMediaFiles
import me.besti.bestiapp.ui.wizard.importSharePostUriToCache
import me.besti.bestiapp.ui.wizard.prepareVideoBytesForPost
import me.besti.bestiapp.ui.wizard.uriToJpegBytesForPost
import me.besti.bestiapp.ui.wizard.videoFirstFrameJpeg

/**
 * initialPlace is shown until the server copy arrives; when its id is null, favorites, posts and
 * deletion do nothing or report an error.
 */
class ViewPlaceViewModel(
    application: Application,
    private val viewPlaceRepository: ViewPlaceRepository,
    private val merchantPostsRepository: MerchantPostsRepository,
    private val favoritesRepository: FavoritesRepository,
    private val appUserRepository: AppUserRepository,
    private val deletePlaceRepository: DeletePlaceRepository,
    initialPlace: Place,
) : AndroidViewModel(application) {

    /**
     * Replaced only when fetchMerchantPlace returns a non-null place; its id gates every network
     * action below.
     */
    private val _place = MutableStateFlow(initialPlace)
    val place: StateFlow<Place> = _place.asStateFlow()

    /**
     * Pages added by loadPosts, plus posts created here, which go at the front.
     */
    private val _posts = MutableStateFlow<List<PlacePost>>(emptyList())
    val posts: StateFlow<List<PlacePost>> = _posts.asStateFlow()

    /** All feed photos/videos for this place (not only the current page). */
    private val _postGalleryMedia = MutableStateFlow<List<PostMedia>>(emptyList())
    val postGalleryMedia: StateFlow<List<PostMedia>> = _postGalleryMedia.asStateFlow()

    /**
     * Stops a second page fetch while one is running; the check happens inside the launched
     * coroutine.
     */
    private val _postsLoading = MutableStateFlow(false)
    val postsLoading: StateFlow<Boolean> = _postsLoading.asStateFlow()

    /**
     * Turns false once a page comes back shorter than postPageSize; a reset sets it back to true.
     */
    private val _hasMorePosts = MutableStateFlow(true)
    val hasMorePosts: StateFlow<Boolean> = _hasMorePosts.asStateFlow()

    /**
     * Moves from Hidden to Loading and then to Loaded or Deleted, as loadAuthor decides.
     */
    private val _author = MutableStateFlow<AuthorUiState>(AuthorUiState.Hidden)
    val author: StateFlow<AuthorUiState> = _author.asStateFlow()

    private val _isFavorite = MutableStateFlow(false)
    val isFavorite: StateFlow<Boolean> = _isFavorite.asStateFlow()

    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()

    private val _showShareExperienceSheet = MutableStateFlow(false)
    val showShareExperienceSheet: StateFlow<Boolean> = _showShareExperienceSheet.asStateFlow()

    /**
     * While true, dismissing the sheet and a second submit are both ignored.
     */
    private val _isCreatingPost = MutableStateFlow(false)
    val isCreatingPost: StateFlow<Boolean> = _isCreatingPost.asStateFlow()

    private val _createPostError = MutableStateFlow<String?>(null)
    val createPostError: StateFlow<String?> = _createPostError.asStateFlow()

    /**
     * Draft media for the share sheet, capped at PostMediaLimits.MAX_ITEMS; each item's cached
     * files are deleted when it is removed or when the draft is cleared.
     */
    private val _sharePostMedia = MutableStateFlow<List<PickedMediaItem>>(emptyList())
    val sharePostMedia: StateFlow<List<PickedMediaItem>> = _sharePostMedia.asStateFlow()

    private val postPageSize = 10
    /**
     * Counts the posts fetched plus the posts created here, so the next page starts after
     * everything already shown.
     */
    private var postsOffset = 0

    /**
     * Carries a message that was already read from string resources, shown to the user as it is.
     */
    private class SharePostMediaException(message: String) : Exception(message)

    /**
     * These jobs run at the same time, so loadAuthor and loadPostGalleryMedia may read
     * initialPlace before refreshFromServer replaces it.
     */
    init {
        viewModelScope.launch {
            refreshFromServer()
        }
        viewModelScope.launch {
            loadAuthor()
        }
        viewModelScope.launch { loadPostGalleryMedia() }
        loadPosts(reset = true)
    }

    /**
     * Nothing happens without a place id or a user; if the repository call fails, the flag keeps
     * its old value.
     */
    fun toggleFavorite(user: AppUser?, toLiked: Boolean) {
        val placeId = _place.value.id ?: return
        if (user == null) return
        viewModelScope.launch {
            runCatching {
                if (toLiked) {
                    favoritesRepository.addFavorite(user, placeId)
                } else {
                    favoritesRepository.removeFavorite(user, placeId)
                }
            }.onSuccess {
                // The flag takes the requested value only once the add or remove call succeeded,
                // so it keeps matching the server.
                _isFavorite.value = toLiked
            }
        }
    }

    /**
     * A null user clears the flag at once; any repository failure also reads as not a favorite.
     */
    fun refreshFavorite(user: AppUser?) {
        val placeId = _place.value.id ?: return
        if (user == null) {
            _isFavorite.value = false
            return
        }
        viewModelScope.launch {
            _isFavorite.value = runCatching {
                favoritesRepository.isFavorite(user, placeId)
            }.getOrDefault(false)
        }
    }

    private suspend fun refreshFromServer() {
        val placeId = _place.value.id ?: return
        viewPlaceRepository.fetchMerchantPlace(placeId)?.let { _place.value = it }
    }

    private suspend fun loadPostGalleryMedia() {
        // A blank or whitespace id skips the load; a failed fetch replaces the gallery with an
        // empty list.
        val placeId = _place.value.id?.trim()?.takeIf { it.isNotEmpty() } ?: return
        _postGalleryMedia.value = runCatching {
            merchantPostsRepository.fetchAllPostMediaForPlace(placeId)
        }.getOrDefault(emptyList())
    }

    /**
     * Runs in order, so the gallery load uses the id of the refreshed place.
     */
    fun refreshPlaceFromServer() {
        viewModelScope.launch {
            refreshFromServer()
            loadPostGalleryMedia()
        }
    }

    /**
     * A blank authorId hides the author with no lookup. Otherwise the Supabase id is tried first,
     * then the Firebase uid. A null from both, or an exception, shows Deleted.
     */
    private fun loadAuthor() {
        val authorId = _place.value.authorId.trim()
        if (authorId.isEmpty()) {
            _author.value = AuthorUiState.Hidden
            return
        }
        _author.value = AuthorUiState.Loading
        viewModelScope.launch {
            val loaded = runCatching {
                appUserRepository.fetchBySupabaseUserId(authorId)
                    ?: appUserRepository.fetchByFirebaseUid(authorId)
            }.getOrNull()
            _author.value = if (loaded != null) {
                AuthorUiState.Loaded(loaded)
            } else {
                AuthorUiState.Deleted
            }
        }
    }

    /**
     * A blank id reports an error right away. A call made while a delete is running is ignored.
     * The callbacks run after isDeleting has been reset, and onError gets a fallback text when the
     * failure has no message.
     */
    fun deletePlace(user: AppUser, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val placeId = _place.value.id?.trim().orEmpty()
        if (placeId.isEmpty()) {
            onError("Missing place id")
            return
        }
        if (_isDeleting.value) return
        viewModelScope.launch {
            _isDeleting.value = true
            val owners = ownerUserIdsForDelete(user)
            val result = deletePlaceRepository.deletePlaceComprehensive(placeId, owners)
            _isDeleting.value = false
            result.fold(
                onSuccess = { onSuccess() },
                onFailure = { onError(it.message ?: "Could not delete place") },
            )
        }
    }

    fun openShareExperienceSheet() {
        // Clears an error left over from an earlier attempt before the sheet opens again.
        _createPostError.value = null
        _showShareExperienceSheet.value = true
    }

    /**
     * Closing the sheet throws the draft away and deletes its cached files.
     */
    fun dismissShareExperienceSheet() {
        if (_isCreatingPost.value) return
        _showShareExperienceSheet.value = false
        _createPostError.value = null
        clearSharePostDraft()
    }

    /**
     * Uris that fail to import are dropped without notice; the error shows only when none of them
     * import. The existing items stay first, so any overflow past the limit drops the newest
     * picks.
     */
    fun appendSharePostMedia(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            val picks = withContext(Dispatchers.IO) {
                uris.mapNotNull { importSharePostUriToCache(app, it) }
            }
            if (picks.isEmpty()) {
                _createPostError.value = app.getString(R.string.view_place_share_media_read_failed)
                return@launch
            }
            _sharePostMedia.update { (it + picks).take(PostMediaLimits.MAX_ITEMS) }
        }
    }

    /**
     * An unknown id does nothing; the item's files are deleted before it leaves the list.
     */
    fun removeSharePostMedia(id: String) {
        val item = _sharePostMedia.value.find { it.id == id }
        if (item != null) {
            deleteSharePostMediaFiles(item)
            _sharePostMedia.update { list -> list.filter { it.id != id } }
        }
    }

    /**
     * Deletes each item's own files, then the app-wide draft media.
     */
    private fun clearSharePostDraft() {
        _sharePostMedia.value.forEach { deleteSharePostMediaFiles(it) }
        _sharePostMedia.value = emptyList()
        clearSharePostDraftMedia(getApplication())
    }

    /**
     * A blank place id or a post already in progress makes the call a no-op. Text or media is
     * required. The media list is read here, before the coroutine starts.
     */
    fun submitPost(user: AppUser, content: String) {
        val placeId = _place.value.id?.trim().orEmpty()
        if (placeId.isEmpty()) return
        if (_isCreatingPost.value) return
        val trimmed = content.trim()
        val items = _sharePostMedia.value
        if (trimmed.isEmpty() && items.isEmpty()) {
            _createPostError.value = getApplication<Application>().getString(R.string.view_place_share_sheet_empty)
            return
        }
        viewModelScope.launch {
            _isCreatingPost.value = true
            _createPostError.value = null
            try {
                val app = getApplication<Application>()
                // Turns each item into a slot in order on the IO dispatcher; the first item that
                // can't be read stops the whole submit with its message.
                val slots = withContext(Dispatchers.IO) {
                    items.map { item ->
                        if (item.isVideo) {
                            val bytes = prepareVideoBytesForPost(app, item.uri)
                                ?: throw SharePostMediaException(
                                    app.getString(R.string.view_place_share_video_too_large),
                                )
                            // The picked thumbnail is used first; if there is none or it fails,
                            // the first frame of the video is taken; if both fail, the submit
                            // stops.
                            val thumb = item.thumbnailUri?.let { uriToJpegBytesForPost(app, it) }
                                ?: videoFirstFrameJpeg(app, item.uri, 480, 78)
                                ?: throw SharePostMediaException(
                                    app.getString(R.string.view_place_share_media_read_failed),
                                )
                            MerchantPostsRepository.PostMediaUploadSlot.Video(bytes, thumb)
                        } else {
                            val bytes = uriToJpegBytesForPost(app, item.uri)
                                ?: throw SharePostMediaException(
                                    app.getString(R.string.view_place_share_media_read_failed),
                                )
                            MerchantPostsRepository.PostMediaUploadSlot.Photo(bytes)
                        }
                    }
                }
                val placeSnap = _place.value
                // Takes the first gallery row's "url", falling back to "thumbnailUrl"; blank
                // values count as missing, and an empty gallery gives null.
                val placeImageUrl = placeSnap.imageGallery.firstOrNull()?.let { row ->
                    row["url"]?.trim()?.takeIf { it.isNotEmpty() }
                        ?: row["thumbnailUrl"]?.trim()?.takeIf { it.isNotEmpty() }
                }
                val created = merchantPostsRepository.createPost(
                    merchantId = placeId,
                    content = trimmed,
                    user = user,
                    placeName = placeSnap.name,
                    placeImageUrl = placeImageUrl,
                    media = slots,
                )
                // The new post goes to the top of the feed and its media goes to the end of the
                // gallery.
                _posts.update { listOf(created) + it }
                _postGalleryMedia.update { it + created.media }
                // Moves the offset past the new post so the next page starts after it.
                postsOffset += 1
                _showShareExperienceSheet.value = false
                clearSharePostDraft()
            } catch (e: SharePostMediaException) {
                _createPostError.value = e.message
            } catch (e: IllegalArgumentException) {
                _createPostError.value = getApplication<Application>()
                    .getString(R.string.view_place_share_sheet_empty)
            } catch (_: Throwable) {
                _createPostError.value =
                    getApplication<Application>().getString(R.string.view_place_share_post_failed)
            } finally {
                // Runs on both success and failure; on failure the sheet and the draft stay as
                // they were.
                _isCreatingPost.value = false
            }
        }
    }

    /**
     * Example with page size 10: a full first page gives offset 10 and hasMore true. A next page
     * of 4 gives offset 14 and hasMore false, after which calls without reset return early. A
     * failed fetch leaves the offset and hasMore unchanged.
     */
    fun loadPosts(reset: Boolean = false) {
        val placeId = _place.value.id ?: return
        viewModelScope.launch {
            if (_postsLoading.value) return@launch
            // A reset empties the list and puts hasMore back to true, so the fetch below always
            // runs.
            if (reset) {
                postsOffset = 0
                _posts.value = emptyList()
                _hasMorePosts.value = true
            }
            if (!_hasMorePosts.value && !reset) return@launch
            _postsLoading.value = true
            runCatching {
                merchantPostsRepository.fetchPosts(
                    merchantId = placeId,
                    limit = postPageSize,
                    offset = postsOffset,
                )
            }.onSuccess { page ->
                if (reset) {
                    _posts.value = page
                } else {
                    _posts.update { current -> current + page }
                }
                postsOffset += page.size
                _hasMorePosts.value = page.size == postPageSize
            }
            _postsLoading.value = false
        }
    }
}
