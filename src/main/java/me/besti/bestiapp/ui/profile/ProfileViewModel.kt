/*
 * Backs a profile-edit screen. It keeps the editable form in one StateFlow, loads activity counts,
 * saves the name, phone and an optional new photo, and deletes the account. onAppear seeds the
 * form from an AppUser and starts the stats fetch. The setters and picker methods change that same
 * state through copies. save reads the state, chooses an upload path, and reports the outcome
 * through alert fields and a one-shot profileSaved event. save turns failures into alert text, the
 * stats load drops them, and deleteAccount hands them to its callback.
 */
package me.besti.bestiapp.ui.profile

import android.app.Application
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.data.auth.AuthRepository
import me.besti.bestiapp.data.profile.LimitedProfileRepository
import me.besti.bestiapp.data.profile.ProfileImageUtils
import me.besti.bestiapp.data.profile.ProfileRepository
import me.besti.bestiapp.data.user.AppUserRepository

class ProfileViewModel(
    application: Application,
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
    private val limitedProfileRepository: LimitedProfileRepository,
    private val appUserRepository: AppUserRepository,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(ProfileEditUi())
    val ui: StateFlow<ProfileEditUi> = _ui.asStateFlow()

    /**
     * There is no replay, so an emission made while nothing collects is never delivered. The
     * one-slot buffer lets the non-suspending tryEmit in save succeed while a collector is still
     * busy.
     */
    private val _profileSaved = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val profileSaved: SharedFlow<Unit> = _profileSaved.asSharedFlow()

    private fun getRes(): Resources = getApplication<Application>().resources

    /**
     * Clears any pending image pick and alert so the screen starts clean each time it appears. The
     * stat counts keep their previous values until loadProfileStats succeeds.
     */
    fun onAppear(user: AppUser) {
        _ui.update {
            it.copy(
                name = user.name,
                phone = user.phoneNumber,
                pickedGalleryUri = null,
                pickedCameraBitmap = null,
                alertTitle = null,
                alertMessage = null,
            )
        }
        loadProfileStats(user)
    }

    private fun loadProfileStats(user: AppUser) {
        // A blank stored id counts as missing. For example, "  " trims to empty and triggers the
        // lookup. If both sources give nothing, the coroutine ends and the counts stay unchanged.
        viewModelScope.launch {
            // Without a stored Supabase id, look it up through the Firebase uid.
            val supabaseId = user.supabaseUserId?.trim()?.takeIf { it.isNotEmpty() }
                ?: appUserRepository.fetchByFirebaseUid(user.userId.trim())?.supabaseUserId?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@launch
            // A failing stats fetch is caught and ignored, so no alert is raised for it.
            runCatching { limitedProfileRepository.fetchProfileStats(supabaseId) }.onSuccess { stats ->
                _ui.update {
                    it.copy(
                        placesAddedCount = stats.placesAdded,
                        postsAndReactionsCount = stats.postsAndReactions,
                    )
                }
            }
        }
    }

    fun setName(v: String) = _ui.update { it.copy(name = v) }
    fun setPhone(v: String) = _ui.update { it.copy(phone = v) }
    fun showImagePicker(show: Boolean) = _ui.update { it.copy(showImagePickerSheet = show) }

    /**
     * Choosing a gallery image clears any camera bitmap, so at most one pick is pending when save
     * runs. Passing null clears both.
     */
    fun setPickedGallery(uri: Uri?) = _ui.update {
        it.copy(pickedGalleryUri = uri, pickedCameraBitmap = null)
    }

    /**
     * The mirror of setPickedGallery: a camera bitmap replaces any gallery Uri.
     */
    fun setPickedCamera(bitmap: Bitmap?) = _ui.update {
        it.copy(pickedGalleryUri = null, pickedCameraBitmap = bitmap)
    }

    fun dismissAlert() = _ui.update { it.copy(alertTitle = null, alertMessage = null) }

    /**
     * Validation runs on trimmed values, and those trimmed values are what gets saved. A name of "
     * " shows the error alert and starts no coroutine.
     */
    fun save(user: AppUser) {
        val name = _ui.value.name.trim()
        val phone = _ui.value.phone.trim()
        if (name.isEmpty() || phone.isEmpty()) {
            _ui.update {
                it.copy(
                    alertTitle = getRes().getString(R.string.error),
                    alertMessage = getRes().getString(R.string.profile_fill_all_fields),
                    alertIsSuccess = false,
                )
            }
            return
        }
        viewModelScope.launch {
            // Set before any network work and cleared again in both onSuccess and onFailure.
            _ui.update { it.copy(isSaving = true) }
            runCatching {
                var contactUpdate: PostgrestResult? = null
                // The picks are read once when the coroutine starts. Camera wins in the when,
                // though the setters already keep the two exclusive.
                val galleryUri = _ui.value.pickedGalleryUri
                val cameraBmp = _ui.value.pickedCameraBitmap
                when {
                    cameraBmp != null -> {
                        val scaled = ProfileImageUtils.scaleToMaxDimension(cameraBmp)
                        val jpeg = ProfileImageUtils.toJpeg(scaled, 85)
                        // Upload comes first because its URL and storage ref feed the contact
                        // update. A failure here skips the update and lands in onFailure.
                        val (url, ref) = profileRepository.uploadProfileJpeg(user.userId, jpeg)
                        contactUpdate = profileRepository.updateContactAndPhoto(
                            firebaseUid = user.userId,
                            name = name,
                            phone = phone,
                            profilePicUrl = url,
                            profilePicRef = ref,
                        )
                    }
                    galleryUri != null -> {
                        // decodeUri returns null when the stream can't be opened or its bytes are
                        // not a decodable image. The thrown message becomes the alert text through
                        // onFailure.
                        val decoded = decodeUri(galleryUri) ?: throw IllegalStateException(
                            getRes().getString(R.string.profile_failed_process_image),
                        )
                        val scaled = ProfileImageUtils.scaleToMaxDimension(decoded)
                        val jpeg = ProfileImageUtils.toJpeg(scaled, 85)
                        val (url, ref) = profileRepository.uploadProfileJpeg(user.userId, jpeg)
                        contactUpdate = profileRepository.updateContactAndPhoto(
                            firebaseUid = user.userId,
                            name = name,
                            phone = phone,
                            profilePicUrl = url,
                            profilePicRef = ref,
                        )
                    }
                    else -> {
                        contactUpdate = profileRepository.updateContact(
                            firebaseUid = user.userId,
                            name = name,
                            phone = phone,
                        )
                    }
                }
                // onSuccess ignores this value. Success depends only on whether the block finished
                // without throwing.
                contactUpdate
            }.onSuccess {
                // The picks are cleared only on success, so a failed save keeps the chosen image
                // for a retry. A later save with no new pick takes the contact-only path.
                _ui.update {
                    it.copy(
                        pickedGalleryUri = null,
                        pickedCameraBitmap = null,
                        isSaving = false,
                        alertTitle = getRes().getString(R.string.success),
                        alertMessage = getRes().getString(R.string.profile_updated),
                        alertIsSuccess = true,
                    )
                }
                // Emitted after the success state is published, so collectors see the updated
                // alert fields.
                _profileSaved.tryEmit(Unit)
            }.onFailure { e ->
                _ui.update {
                    it.copy(
                        isSaving = false,
                        alertTitle = getRes().getString(R.string.error),
                        alertMessage = e.message ?: getRes().getString(R.string.profile_unknown_error),
                        alertIsSuccess = false,
                    )
                }
            }
        }
    }

    /**
     * The use block closes the input stream even if decoding throws.
     */
    private fun decodeUri(uri: Uri): Bitmap? =
        getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }

    /**
     * The callback gets null on success or the caught throwable on failure. It runs from the
     * viewModelScope coroutine.
     */
    fun deleteAccount(onResult: (Throwable?) -> Unit) {
        viewModelScope.launch {
            runCatching { authRepository.deleteAccount() }
                .onSuccess { onResult(null) }
                .onFailure { onResult(it) }
        }
    }
}
