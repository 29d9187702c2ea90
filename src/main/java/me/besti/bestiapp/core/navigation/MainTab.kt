/*
 * Names the five tabs that a navigation state can hold as selected.
 */
package me.besti.bestiapp.core.navigation

enum class MainTab {
    Explore,
    Favorites,
    Add,
    Map,
    Profile
}
