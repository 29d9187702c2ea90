/*
 * Builds each screen's ViewModel for the Android lifecycle library by matching the requested
 * class, then passing the needed members of AppContainer and, for some models, the Application to
 * its constructor. Several models take the same container properties, such as authRepository and
 * appUserRepository.
 */
package me.besti.bestiapp.ui.shell

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import me.besti.bestiapp.core.di.AppContainer
import me.besti.bestiapp.ui.favorites.FavoritesViewModel
import me.besti.bestiapp.ui.places.ExploreGeoViewModel
import me.besti.bestiapp.ui.places.PlaceUploadViewModel
import me.besti.bestiapp.ui.places.PlacesChatViewModel
import me.besti.bestiapp.ui.places.PlacesViewModel
import me.besti.bestiapp.ui.profile.BlockedUsersViewModel
import me.besti.bestiapp.ui.profile.LimitedProfileViewModel
import me.besti.bestiapp.ui.profile.ProfileViewModel
import me.besti.bestiapp.ui.wizard.AddPlaceViewModel

class ShellViewModelFactory(
    private val container: AppContainer,
    private val application: Application
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked at compile time. Each branch only runs after isAssignableFrom has
     * confirmed that the built type can be assigned to the requested class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // Branches are tested from top to bottom and the first match wins. Because
        // isAssignableFrom also accepts supertypes, a request for a shared parent such as
        // ViewModel itself would get a ShellViewModel.
        modelClass.isAssignableFrom(ShellViewModel::class.java) -> ShellViewModel(container.authRepository, container.oneSignalManager) as T
        modelClass.isAssignableFrom(ExploreGeoViewModel::class.java) -> ExploreGeoViewModel(application) as T
        modelClass.isAssignableFrom(PlacesViewModel::class.java) -> PlacesViewModel(container.placeSearchRepository, container.favoritesRepository) as T
        modelClass.isAssignableFrom(PlacesChatViewModel::class.java) -> PlacesChatViewModel(container.authRepository, container.bestiApi) as T
        modelClass.isAssignableFrom(FavoritesViewModel::class.java) -> FavoritesViewModel(container.favoritesRepository) as T
        modelClass.isAssignableFrom(PlaceUploadViewModel::class.java) -> PlaceUploadViewModel(container.placeUploadManager) as T
        // Takes the Application plus four container members. placeSearchRepository is also passed
        // to PlacesViewModel, and placeUploadManager to PlaceUploadViewModel.
        modelClass.isAssignableFrom(AddPlaceViewModel::class.java) -> AddPlaceViewModel(
            application,
            container.placeSearchRepository,
            container.placesAutocompleteClient,
            container.addPlaceDraftStore,
            container.placeUploadManager
        ) as T
        modelClass.isAssignableFrom(ProfileViewModel::class.java) -> ProfileViewModel(
            application,
            container.profileRepository,
            container.authRepository,
            container.limitedProfileRepository,
            container.appUserRepository
        ) as T
        modelClass.isAssignableFrom(BlockedUsersViewModel::class.java) -> BlockedUsersViewModel(container.appUserRepository) as T
        // A class that matches none of these branches falls through to an IllegalArgumentException
        // that includes its name.
        modelClass.isAssignableFrom(LimitedProfileViewModel::class.java) -> LimitedProfileViewModel(container.limitedProfileRepository, container.appUserRepository) as T
        else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
