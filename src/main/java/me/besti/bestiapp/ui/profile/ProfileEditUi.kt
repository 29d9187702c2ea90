package me.besti.bestiapp.ui.profile

import android.graphics.Bitmap
import android.net.Uri

// UI state for editing the user's profile.
data class ProfileEditUi(
    val name: String = "",
    val phone: String = "",
    val placesAddedCount: Int = 0,
    val postsAndReactionsCount: Int = 0,
    val pickedGalleryUri: Uri? = null,
    val pickedCameraBitmap: Bitmap? = null,
    val isSaving: Boolean = false,
    val showImagePickerSheet: Boolean = false,
    val alertTitle: String? = null,
    val alertMessage: String? = null,
    val alertIsSuccess: Boolean = false
)
