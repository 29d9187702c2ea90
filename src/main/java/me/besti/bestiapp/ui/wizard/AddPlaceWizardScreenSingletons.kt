/*
 * Keeps one back arrow lambda instance, and with no tint it uses the current content colour,
 * unlike the white step arrow.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Back arrow icon slot. */
object AddPlaceWizardScreenSingletons {
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}
