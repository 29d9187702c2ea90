/*
 * Drives the app shell's navigation and its signed-in user from Supabase session status. An
 * init-time collector maps each status to a NavigationState, a user and an auth gate flag, and
 * links or unlinks the OneSignal user along the way. Public methods rewrite the same navigation
 * flow for auth steps, tabs, the add-place steps, place detail, the gallery and the limited
 * profile. Two private flags, guestExplore and pendingSignUpEmailVerification, decide where a
 * NotAuthenticated status sends the user; skipGuestExplore and markPendingSignUpEmailVerification
 * set them, and other calls clear them.
 */
package me.besti.bestiapp.ui.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place
import me.besti.bestiapp.core.navigation.AppPage
import me.besti.bestiapp.core.navigation.MainTab
import me.besti.bestiapp.core.navigation.NavigationFlow
import me.besti.bestiapp.core.navigation.NavigationState
import me.besti.bestiapp.data.auth.AuthRepository
import me.besti.bestiapp.data.notification.OneSignalManager

/**
 * Owns all shell-level navigation state: tab selection, the add-place flow, place detail,
 * image gallery, limited profile, and Supabase auth handoffs.
 */
class ShellViewModel(
    private val authRepository: AuthRepository,
    private val oneSignalManager: OneSignalManager,
) : ViewModel() {

    /**
     * Holds flow, page, selected tab and the place, gallery and limited-user payloads; most
     * methods change it with update, so each change builds on the latest value.
     */
    private val _navigation = MutableStateFlow(NavigationState())
    val navigation: StateFlow<NavigationState> = _navigation.asStateFlow()

    /**
     * Filled from loadAppUserForSession when a session enters the main shell, after the sign-up
     * profile step, or on reloadSessionUser. onAddPlaceTab reads it to decide whether the add flow
     * is allowed.
     */
    private val _user = MutableStateFlow<AppUser?>(null)
    val user: StateFlow<AppUser?> = _user.asStateFlow()

    /** False until the first session status from Supabase has been handled. */
    private val _authGateComplete = MutableStateFlow(false)
    /**
     * Every branch of the collector sets it true, as does skipGuestExplore; nothing here sets it
     * back to false.
     */
    val authGateComplete: StateFlow<Boolean> = _authGateComplete.asStateFlow()

    /**
     * Set only by skipGuestExplore. While true, a NotAuthenticated status leaves navigation alone
     * so the guest stays in the main shell. An Authenticated status, onAddPlaceTab for a
     * signed-out user and signOut clear it.
     */
    private var guestExplore: Boolean = false

    /** Set while a sign-up request is in flight; cleared by most auth navigation calls. */
    private var pendingSignUpEmailVerification: Boolean = false

    init {
        // Each status is handled to completion before the next one; return@collect ends only the
        // handling of the current status, not the collection.
        viewModelScope.launch {
            authRepository.getSessionStatus().collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        guestExplore = false
                        // Linking runs before any navigation decision, so a session that stays on
                        // the verification or photo step still gets the OneSignal login.
                        linkOneSignalUser()

                        val nav = _navigation.value
                        // Only while in the auth flow does the current page decide the outcome. A
                        // session arriving from anywhere else in the auth flow lands on the Explore
                        // tab; one arriving again in the main shell keeps its page.
                        if (nav.flow == NavigationFlow.Auth) {
                            val gotrue = authRepository.currentAuthUserOrNull()
                            // A null auth user counts as unconfirmed, so on SignUpForm it leads to
                            // EmailVerification.
                            val emailConfirmed = gotrue?.emailConfirmedAt != null
                            when (nav.page) {
                                // Only the gate opens here; user, navigation and the pending flag
                                // stay as they are. The photo step later enters the shell through
                                // completeSignUpProfileAndEnterMain.
                                AppPage.EmailVerification,
                                AppPage.SignUpProfileImage,
                                -> {
                                    _authGateComplete.value = true
                                    return@collect
                                }
                                // A confirmed email on the form falls through to the main-shell
                                // entry below; an unconfirmed one moves to EmailVerification
                                // without loading the user.
                                AppPage.SignUpForm ->
                                    if (!emailConfirmed) {
                                        _navigation.update {
                                            it.copy(page = AppPage.EmailVerification)
                                        }
                                        _authGateComplete.value = true
                                        return@collect
                                    }
                                else -> Unit
                            }
                        }

                        // Cleared only after the stay-on-step branches above have returned. Every
                        // path that reaches here enters the main shell, or stays in it.
                        pendingSignUpEmailVerification = false

                        // The user is set before navigation moves to Main, so anything reacting to
                        // the Main flow can already read it.
                        _user.value = authRepository.loadAppUserForSession()
                        // Attaches the app user's email as well; linkOneSignalUser attached the
                        // auth user's email, and blank or null addresses are skipped.
                        attachOneSignalEmail(_user.value?.email)
                        requestPushPermission()
                        _navigation.update {
                            // A token refresh or session reload in the main shell keeps the open
                            // place, gallery, profile page or add-place step.
                            if (it.flow == NavigationFlow.Main) return@update it
                            it.copy(
                                flow = NavigationFlow.Main,
                                page = AppPage.Places,
                                selectedTab = MainTab.Explore,
                            )
                        }
                        _authGateComplete.value = true
                    }

                    is SessionStatus.NotAuthenticated -> {
                        // Logout runs for every NotAuthenticated status, including guest explore
                        // and the stay-on-step cases below.
                        unlinkOneSignalUser()
                        // The guest's user is already null from skipGuestExplore, and the guest's
                        // navigation is left as it is.
                        if (guestExplore) {
                            _authGateComplete.value = true
                            return@collect
                        }
                        val nav = _navigation.value
                        // While the user is on the sign-up verification / photo step, keep them there
                        // instead of sending them back to auth landing.
                        if (
                            nav.flow == NavigationFlow.Auth &&
                            (nav.page == AppPage.EmailVerification || nav.page == AppPage.SignUpProfileImage)
                        ) {
                            // Flow, page and the pending flag stay unchanged; only the user is
                            // dropped.
                            _user.value = null
                            _authGateComplete.value = true
                            return@collect
                        }
                        // A sign-up still in flight on the form moves on to email verification
                        // instead of auth landing.
                        if (
                            pendingSignUpEmailVerification &&
                            nav.page == AppPage.SignUpForm
                        ) {
                            // Cleared so a later NotAuthenticated status on EmailVerification is
                            // handled by the stay-on-step branch instead.
                            pendingSignUpEmailVerification = false
                            _user.value = null
                            _navigation.update {
                                it.copy(
                                    flow = NavigationFlow.Auth,
                                    page = AppPage.EmailVerification,
                                )
                            }
                            _authGateComplete.value = true
                            return@collect
                        }
                        _user.value = null
                        _navigation.update {
                            it.copy(
                                flow = NavigationFlow.Auth,
                                page = AppPage.AuthLanding,
                            )
                        }
                        _authGateComplete.value = true
                    }

                    else -> {
                        // Any other status only opens the gate; user and navigation keep their
                        // last values.
                        _authGateComplete.value = true
                    }
                }
            }
        }
    }

    /**
     * Logs into OneSignal with the trimmed auth user id; with no id, nothing is linked and no
     * email is attached. A failed login is swallowed, and the email is still attached afterwards.
     */
    private suspend fun linkOneSignalUser() {
        val gotrue = authRepository.currentAuthUserOrNull()
        val id = gotrue?.id?.trim().orEmpty()
        if (id.isEmpty()) return
        runCatching { oneSignalManager.login(id) }
        attachOneSignalEmail(gotrue?.email)
    }

    /**
     * Blank or null emails are skipped; a failing setEmail is swallowed, so the collector keeps
     * running.
     */
    private suspend fun attachOneSignalEmail(email: String?) {
        val trimmed = email?.trim().orEmpty()
        if (trimmed.isEmpty()) return
        runCatching { oneSignalManager.setEmail(trimmed) }
    }

    /**
     * A failing logout is swallowed, so the NotAuthenticated handling always goes on to
     * navigation.
     */
    private suspend fun unlinkOneSignalUser() {
        runCatching { oneSignalManager.logout() }
    }

    /**
     * A failing permission request is swallowed and does not stop the main-shell entry.
     */
    private suspend fun requestPushPermission() {
        runCatching { oneSignalManager.requestPushPermission() }
    }

    fun skipGuestExplore() {
        pendingSignUpEmailVerification = false
        guestExplore = true
        _user.value = null
        // Replaces the whole state instead of copying it, which drops any open place, gallery or
        // limited user.
        _navigation.value = NavigationState(
            flow = NavigationFlow.Main,
            page = AppPage.Places,
            selectedTab = MainTab.Explore,
        )
        // Opens the gate at once, without waiting for a session status.
        _authGateComplete.value = true
        // Runs in its own coroutine so the caller returns before the permission request finishes.
        viewModelScope.launch {
            requestPushPermission()
        }
    }

    fun navigateToAuthLanding() {
        // Clearing the flag means a later NotAuthenticated status on the form lands on auth
        // landing, not verification.
        pendingSignUpEmailVerification = false
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.AuthLanding)
        }
    }

    /** Arm before the sign-up request so a NotAuthenticated status mid-flight leads to email verification instead of auth landing. */
    fun markPendingSignUpEmailVerification() {
        // Only the collector reads it, and only while the page is SignUpForm.
        pendingSignUpEmailVerification = true
    }

    fun navigateToLogin() {
        pendingSignUpEmailVerification = false
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.Login)
        }
    }

    /** Enter the EULA step of sign-up. */
    fun navigateToSignUpEula() {
        pendingSignUpEmailVerification = false
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.SignUpEula)
        }
    }

    fun navigateToSignUpForm() {
        pendingSignUpEmailVerification = false
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.SignUpForm)
        }
    }

    /** Show the email verification step of sign-up. */
    fun navigateToEmailVerification() {
        // Cleared here too, so an explicit move to verification is not handled again by the
        // pending branch.
        pendingSignUpEmailVerification = false
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.EmailVerification)
        }
    }

    /** Profile picture step of sign-up (stays in auth flow). */
    fun navigateToSignUpProfileImage() {
        // Unlike the other auth steps, this one leaves pendingSignUpEmailVerification as it is.
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.SignUpProfileImage)
        }
    }

    /** Back from verify-email — return to the registration form. */
    fun navigateBackToSignUpForm() {
        pendingSignUpEmailVerification = false
        _navigation.update {
            it.copy(flow = NavigationFlow.Auth, page = AppPage.SignUpForm)
        }
    }

    /** Continue from the sign-up profile step into the main shell. */
    fun completeSignUpProfileAndEnterMain() {
        pendingSignUpEmailVerification = false
        // Enters the shell like the collector does, but switches even when the flow is already
        // Main and does not check the session status.
        viewModelScope.launch {
            _user.value = authRepository.loadAppUserForSession()
            attachOneSignalEmail(_user.value?.email)
            requestPushPermission()
            _navigation.update {
                it.copy(
                    flow = NavigationFlow.Main,
                    page = AppPage.Places,
                    selectedTab = MainTab.Explore,
                )
            }
        }
    }

    fun exitAddPlaceFlow() {
        // Flow and place stay as they are; only page and tab change.
        _navigation.update {
            it.copy(page = AppPage.Places, selectedTab = MainTab.Explore)
        }
    }

    /**
     * Accepts any page; nothing checks that it belongs to the add-place steps.
     */
    fun resumeAddPlace(page: AppPage) {
        _navigation.update {
            it.copy(page = page, selectedTab = MainTab.Add)
        }
    }

    fun advanceAddPlace(current: AppPage) {
        // Example: AddPlaceHashtags gives AddPlaceLocation. AddPlaceImages and any other page
        // return with no change, so images is the last step.
        val next = when (current) {
            AppPage.AddPlaceInstructions -> AppPage.AddPlaceName
            AppPage.AddPlaceName -> AppPage.AddPlaceDescription
            AppPage.AddPlaceDescription -> AppPage.AddPlaceHashtags
            AppPage.AddPlaceHashtags -> AppPage.AddPlaceLocation
            AppPage.AddPlaceLocation -> AppPage.AddPlaceImages
            else -> return
        }
        _navigation.update {
            it.copy(page = next, selectedTab = MainTab.Add)
        }
    }

    fun backAddPlace(current: AppPage) {
        // Steps back one page without resetting the tab. From AddPlaceInstructions or any page
        // outside the steps it leaves via exitAddPlaceFlow to the Explore tab.
        when (current) {
            AppPage.AddPlaceInstructions -> exitAddPlaceFlow()
            AppPage.AddPlaceName -> _navigation.update {
                it.copy(page = AppPage.AddPlaceInstructions)
            }
            AppPage.AddPlaceDescription -> _navigation.update {
                it.copy(page = AppPage.AddPlaceName)
            }
            AppPage.AddPlaceHashtags -> _navigation.update {
                it.copy(page = AppPage.AddPlaceDescription)
            }
            AppPage.AddPlaceLocation -> _navigation.update {
                it.copy(page = AppPage.AddPlaceHashtags)
            }
            AppPage.AddPlaceImages -> _navigation.update {
                it.copy(page = AppPage.AddPlaceLocation)
            }
            else -> exitAddPlaceFlow()
        }
    }

    fun openPlace(place: Place) {
        // The tab is kept so dismissPlaceDetail can return to that tab's page.
        _navigation.update {
            it.copy(page = AppPage.ViewPlace, place = place)
        }
    }

    fun dismissPlaceDetail() {
        // Example: a place opened from the Map tab returns to AppPage.Map with place cleared. The
        // Add tab maps to Places while selectedTab stays Add.
        _navigation.update { state ->
            val page = when (state.selectedTab) {
                MainTab.Explore -> AppPage.Places
                MainTab.Map -> AppPage.Map
                MainTab.Favorites -> AppPage.Favorites
                MainTab.Profile -> AppPage.Profile
                MainTab.Add -> AppPage.Places
            }
            state.copy(page = page, place = null)
        }
    }

    fun selectTab(tab: MainTab) {
        // The Add tab goes through onAddPlaceTab because it needs a signed-in user; the Add branch
        // below only makes the when exhaustive.
        if (tab == MainTab.Add) {
            onAddPlaceTab()
            return
        }
        _navigation.update { state ->
            when (tab) {
                MainTab.Explore -> state.copy(selectedTab = tab, page = AppPage.Places)
                MainTab.Map -> state.copy(selectedTab = tab, page = AppPage.Map)
                MainTab.Favorites -> state.copy(selectedTab = tab, page = AppPage.Favorites)
                MainTab.Profile -> state.copy(selectedTab = tab, page = AppPage.Profile)
                MainTab.Add -> state
            }
        }
    }

    fun onAddPlaceTab() {
        // Signed-out users, guests included, get a fresh state on auth landing with the Explore
        // tab. guestExplore is cleared so later NotAuthenticated statuses are no longer ignored.
        val signedIn = _user.value != null
        if (!signedIn) {
            guestExplore = false
            _navigation.value = NavigationState(
                flow = NavigationFlow.Auth,
                page = AppPage.AuthLanding,
                selectedTab = MainTab.Explore,
            )
            return
        }
        _navigation.update {
            it.copy(page = AppPage.AddPlaceInstructions, selectedTab = MainTab.Add)
        }
    }

    fun signOut() {
        guestExplore = false
        // Only asks the repository to sign out and swallows failures. User and navigation are left
        // to the collector, which routes a NotAuthenticated status to auth landing now that
        // guestExplore is false.
        viewModelScope.launch {
            runCatching { authRepository.signOut() }
        }
    }

    fun reloadSessionUser() {
        // Refreshes the user and its OneSignal email without touching navigation or push
        // permission.
        viewModelScope.launch {
            _user.value = authRepository.loadAppUserForSession()
            attachOneSignalEmail(_user.value?.email)
        }
    }

    fun navigateToBlockedUsers() {
        _navigation.update {
            // Setting the Profile tab keeps dismissPlaceDetail and tab logic pointing at the
            // profile.
            it.copy(page = AppPage.BlockedUsers, selectedTab = MainTab.Profile)
        }
    }

    fun navigateToReadEula() {
        _navigation.update {
            it.copy(page = AppPage.ReadEula, selectedTab = MainTab.Profile)
        }
    }

    fun popProfileSubpage() {
        _navigation.update {
            // The selected tab is left as it was.
            it.copy(page = AppPage.Profile)
        }
    }

    fun openImageGallery(images: List<Map<String, String>>, startIndex: Int = 0) {
        if (images.isEmpty()) return
        // Example: three images with startIndex 7 give index 2; startIndex -1 gives 0. An empty
        // list opens nothing.
        val index = startIndex.coerceIn(0, images.lastIndex)
        _navigation.update {
            it.copy(page = AppPage.ImageGallery, imageGallery = images, imageGalleryStartIndex = index)
        }
    }

    fun dismissImageGallery() {
        _navigation.update {
            // Always returns to ViewPlace; place is untouched, so the detail it came from shows
            // again.
            it.copy(page = AppPage.ViewPlace, imageGallery = null, imageGalleryStartIndex = 0)
        }
    }

    /** Opens read-only profile for [user]. */
    fun openLimitedProfile(user: AppUser) {
        // Place is kept so popLimitedProfile can return to its detail.
        _navigation.update {
            it.copy(page = AppPage.LimitedProfile, limitedUser = user)
        }
    }

    fun popLimitedProfile() {
        _navigation.update {
            // Always returns to ViewPlace, wherever the profile was opened from.
            it.copy(page = AppPage.ViewPlace, limitedUser = null)
        }
    }
}
