/*
 * Compile-time constants for the backend endpoints, storage bucket names, the merchant search RPC
 * and the explore and map limits. As const vals they are inlined into every reader, so a change
 * takes effect only after a rebuild.
 */
package me.besti.bestiapp.core.config

/**
 * The app's settings. The backend URLs point at the stand-in server on this machine (stubs/).
 */
object AppConfig {
    const val supabaseUrl = "http://localhost:54321"
    const val supabaseAnonKey = "besti-local-anon-key"

    /** The app's own HTTP API (`/api/places/search`, places chat, auth helpers). */
    const val bestiApiBaseUrl = "http://localhost:54321"

    /** Google Places REST (`…/autocomplete/json`, `…/details/json`). */
    const val googlePlacesApiBaseUrl = "http://localhost:54321/maps/api/place"

    const val onesignalAppId = "00000000-0000-0000-0000-000000000000"

    const val profileImagesBucket = "ProfilePictures"
    const val merchantMediaBucket = "MerchantMedia"

    const val merchantSearchRpcName = "search_merchants"
    const val useDirectMerchantSearchRpc: Boolean = false

    const val exploreSearchRadiusKm: Double = 50.0
    const val exploreSearchResultLimit = 100
    const val explorePageSize = 10

    /**
     * The fetch candidate count, 100, is twice the display cap of 50.
     */
    const val mapMerchantDisplayCap = 50
    const val mapMerchantFetchCandidates: Int = 100
}
