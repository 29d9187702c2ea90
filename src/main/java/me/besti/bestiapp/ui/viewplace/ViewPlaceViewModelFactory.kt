/*
 * Builds the ViewPlaceViewModel for one place, taking its repositories from the app container and
 * seeding it with the given place. ViewModelProvider calls create. A requested class that
 * ViewPlaceViewModel cannot be assigned to fails the require with IllegalArgumentException, and
 * the unchecked cast to T relies on that check.
 */
package me.besti.bestiapp.ui.viewplace

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import me.besti.bestiapp.core.di.AppContainer
import me.besti.bestiapp.core.model.Place

class ViewPlaceViewModelFactory(
    private val application: Application,
    private val container: AppContainer,
    private val place: Place
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(ViewPlaceViewModel::class.java))
        return ViewPlaceViewModel(
            application = application,
            viewPlaceRepository = container.viewPlaceRepository,
            merchantPostsRepository = container.merchantPostsRepository,
            favoritesRepository = container.favoritesRepository,
            appUserRepository = container.appUserRepository,
            deletePlaceRepository = container.deletePlaceRepository,
            initialPlace = place
        ) as T
    }
}
