/*
 * Lists every screen the app can show and adds three derived flags. Callers can ask whether a page
 * is an add-place step, a sign-in step or an edge-to-edge top page without listing cases
 * themselves.
 */
package me.besti.bestiapp.core.navigation

enum class AppPage {
    AuthLanding,
    Login,
    SignUpEula,
    SignUpForm,
    EmailVerification,
    SignUpProfileImage,
    Places,
    ViewPlace,
    ImageGallery,
    Profile,
    Map,
    Favorites,
    BlockedUsers,
    ReadEula,
    LimitedProfile,
    AddPlaceInstructions,
    AddPlaceName,
    AddPlaceCategories,
    AddPlaceCuisines,
    AddPlaceHashtags,
    AddPlaceDescription,
    AddPlaceLocation,
    AddPlaceImages,
    AddPost,
    EditPlace,
    AuthName,
    AuthPhone,
    Auth2FA,
    AuthEmail,
    AuthImage;

    /**
     * True only for the eight AddPlace steps. EditPlace and AddPost fall to false.
     */
    val isAddPlaceFlow: Boolean
        get() = when (this) {
            AddPlaceInstructions,
            AddPlaceName,
            AddPlaceCategories,
            AddPlaceCuisines,
            AddPlaceHashtags,
            AddPlaceDescription,
            AddPlaceLocation,
            AddPlaceImages -> true
            else -> false
        }

    /**
     * True for the eleven sign-in and sign-up pages. A page added to the enum counts as false
     * until it is listed here.
     */
    val isAuthPage: Boolean
        get() = when (this) {
            AuthLanding,
            Login,
            SignUpEula,
            SignUpForm,
            EmailVerification,
            SignUpProfileImage,
            AuthName,
            AuthPhone,
            Auth2FA,
            AuthEmail,
            AuthImage -> true
            else -> false
        }

    /**
     * Builds on isAddPlaceFlow, so every add-place step plus ViewPlace and ImageGallery gives
     * true, and all others give false.
     */
    val isEdgeToEdgeTop: Boolean
        get() = isAddPlaceFlow || this == ViewPlace || this == ImageGallery
}
