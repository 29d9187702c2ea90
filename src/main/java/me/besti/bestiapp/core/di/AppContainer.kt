/*
 * Creates one Supabase client with Auth, Postgrest and Storage installed, and hands that same
 * client to every repository, so they share one session and one serializer. Properties initialize
 * in declaration order. That is why supabase comes first, and why the API client and the app-user
 * repository come before the auth and favorites repositories that take them. The Android context
 * is only passed on to the stores and managers that need it; it is not kept as a property.
 */
package me.besti.bestiapp.core.di

import android.content.Context
import com.russhwolf.settings.SharedPreferencesSettings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsCodeVerifierCache
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import kotlinx.serialization.json.Json
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.data.auth.AuthRepository
import me.besti.bestiapp.data.favorites.FavoritesRepository
import me.besti.bestiapp.data.notification.OneSignalManager
import me.besti.bestiapp.data.places.AddPlaceRepository
import me.besti.bestiapp.data.places.DeletePlaceRepository
import me.besti.bestiapp.data.places.PlaceSearchRepository
import me.besti.bestiapp.data.places.PlacesAutocompleteClient
import me.besti.bestiapp.data.profile.LimitedProfileRepository
import me.besti.bestiapp.data.profile.ProfileRepository
import me.besti.bestiapp.data.remote.BestiApiClient
import me.besti.bestiapp.data.user.AppUserRepository
import me.besti.bestiapp.data.viewplace.MerchantPostsRepository
import me.besti.bestiapp.data.viewplace.ViewPlaceRepository
import me.besti.bestiapp.data.wizard.AddPlaceDraftStore
import me.besti.bestiapp.data.wizard.PlaceUploadManager
import me.besti.bestiapp.data.wizard.PlaceUploadQueueStore

/** Builds the Supabase client and every repository, store, client and manager once per process. */
class AppContainer(context: Context) {

    /** Auth redirects come back to `me.besti.bestiapp://login-callback` (the manifest's intent filter). */
    val supabase: SupabaseClient = createSupabaseClient(AppConfig.supabaseUrl, AppConfig.supabaseAnonKey) {
        // Row classes decode partial rows.
        defaultSerializer = KotlinXSerializer(Json { ignoreUnknownKeys = true })
        install(Auth) {
            // Scheme and host together form the deep-link redirect that returns to the app after
            // an auth flow.
            scheme = "me.besti.bestiapp"
            host = "login-callback"
            // Session and PKCE code verifier are kept in one private preferences file, so a
            // signed-in session survives process restarts and a verifier survives leaving the app
            // during the flow.
            val settings = SharedPreferencesSettings(context.getSharedPreferences("supabase_auth", Context.MODE_PRIVATE))
            sessionManager = SettingsSessionManager(settings)
            codeVerifierCache = SettingsCodeVerifierCache(settings)
        }
        install(Postgrest)
        install(Storage)
    }

    val bestiApi = BestiApiClient()
    val appUserRepository = AppUserRepository(supabase)
    /**
     * Depends on bestiApi and appUserRepository, so it must stay declared after them.
     */
    val authRepository = AuthRepository(supabase, bestiApi, appUserRepository)
    val favoritesRepository = FavoritesRepository(supabase, appUserRepository)
    val placeSearchRepository = PlaceSearchRepository(supabase)
    val placesAutocompleteClient = PlacesAutocompleteClient()
    val addPlaceRepository = AddPlaceRepository(supabase)
    val deletePlaceRepository = DeletePlaceRepository(supabase)
    val profileRepository = ProfileRepository(supabase)
    val limitedProfileRepository = LimitedProfileRepository(supabase)
    val viewPlaceRepository = ViewPlaceRepository(supabase)
    val merchantPostsRepository = MerchantPostsRepository(supabase)
    val addPlaceDraftStore = AddPlaceDraftStore(context)
    val placeUploadQueueStore = PlaceUploadQueueStore(context)
    /**
     * Shares the queue store instance above, so the manager and any other reader of
     * placeUploadQueueStore see the same object.
     */
    val placeUploadManager = PlaceUploadManager(context, placeUploadQueueStore)
    val oneSignalManager = OneSignalManager(context)
}
