/*
 * Gives composables the AppContainer provided higher in the tree.
 */
package me.besti.bestiapp.ui

import androidx.compose.runtime.staticCompositionLocalOf
import me.besti.bestiapp.core.di.AppContainer

val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    // Reading it without a provider fails immediately.
    error("AppContainer not provided — wrap UI in CompositionLocalProvider(LocalAppContainer provides …)")
}
