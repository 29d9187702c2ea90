/*
 * Keeps the places screen's fixed list rows and chat icon as composable lambdas in vals on one
 * object, so the same instance is reused on every composition. The three location message rows
 * share one style and differ only in their string. The loading row and the chat icon both center
 * their content inside a Box.
 */
package me.besti.bestiapp.ui.places

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.theme.BestiSwiftPink

// Shared composable lambdas used by the places screen.
internal object PlacesScreenSingletons {
    /**
     * Each LazyItemScope lambda is meant to be passed as the content of a single lazy list item,
     * and the 24 dp padding surrounds the message text on every side.
     */
    internal val needLocationItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.explore_need_location),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(24.dp),
        )
    }

    internal val resolvingLocationItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.explore_location_resolving),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(24.dp),
        )
    }

    internal val unavailableLocationItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.explore_location_unavailable),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(24.dp),
        )
    }

    /**
     * The Box spans the full row width with 16 dp above and below, so the 28 dp spinner sits
     * centered horizontally in the list.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = BestiSwiftPink,
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * fillMaxSize makes the Box take all the space its container gives, so the 22 dp icon is
     * centered within it. The chat title string doubles as the icon's spoken description.
     */
    internal val chatIcon: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Filled.Chat,
                contentDescription = stringResource(R.string.places_chat_title),
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }
    }
}
