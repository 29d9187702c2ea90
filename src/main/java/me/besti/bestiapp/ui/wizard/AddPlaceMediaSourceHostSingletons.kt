/*
 * Holds the media source picker's Compose content lambdas as object properties, so each lambda is
 * built once on first access and every caller gets the same instance.
 */
package me.besti.bestiapp.ui.wizard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import me.besti.bestiapp.R

/** Icon and button slots for the media source host. */
object AddPlaceMediaSourceHostSingletons {
    /**
     * All three icons pass a null contentDescription, so screen readers announce nothing for them
     * and any spoken label must come from the surrounding control.
     */
    val photoLibraryIcon: @Composable () -> Unit =
        { Icon(Icons.Default.PhotoLibrary, contentDescription = null) }
    val photoCameraIcon: @Composable () -> Unit =
        { Icon(Icons.Default.PhotoCamera, contentDescription = null) }
    val videocamIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Videocam, contentDescription = null) }
    /** RowScope slot for the cancel TextButton content. */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
}
