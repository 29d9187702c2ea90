/*
 * Holds one immutable navigation snapshot. The defaults start in the Auth flow on AuthLanding with
 * Explore selected, and the nullable fields carry per-page data.
 */
package me.besti.bestiapp.core.navigation

import me.besti.bestiapp.core.model.AppUser
import me.besti.bestiapp.core.model.Place

data class NavigationState(
    val flow: NavigationFlow = NavigationFlow.Auth,
    val page: AppPage = AppPage.AuthLanding,
    val selectedTab: MainTab = MainTab.Explore,
    val place: Place? = null,
    val imageGallery: List<Map<String, String>>? = null,
    val imageGalleryStartIndex: Int = 0,
    val limitedUser: AppUser? = null
)
