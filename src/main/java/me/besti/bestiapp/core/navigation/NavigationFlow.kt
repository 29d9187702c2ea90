/*
 * Splits navigation into two top-level flows: signing in and the main app.
 */
package me.besti.bestiapp.core.navigation

enum class NavigationFlow {
    Auth,
    Main
}
