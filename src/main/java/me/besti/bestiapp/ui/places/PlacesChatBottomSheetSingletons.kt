/*
 * Holds the places chat bottom sheet's fixed UI pieces as composable lambdas stored in vals on one
 * object, so every caller passes the same lambda instance instead of building a new one on each
 * recomposition. Each lambda fills a slot of a bottom sheet, a button, a text field or a lazy list
 * item. String resources are read inside the lambdas, so text is looked up when they compose, not
 * when the object loads.
 */
package me.besti.bestiapp.ui.places

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.theme.BestiSwiftPink

// Shared composable lambdas used by the places chat bottom sheet.
internal object PlacesChatBottomSheetSingletons {
    /**
     * The opt-in is needed because BottomSheetDefaults is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val clearButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.places_chat_clear),
            color = BestiSwiftPink,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * This icon carries a content description because it stands alone. The navigation icon below
     * has none, since its adjacent text already labels that button.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.places_chat_close),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * The RowScope receiver lets this fill a button's content slot, laid out left to right as a 20
     * dp icon, an 8 dp gap, then the label.
     */
    internal val locationButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Navigation,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.places_chat_use_my_location),
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val welcomeItem: @Composable LazyItemScope.() -> Unit = {
        WelcomeBubble(stringResource(R.string.places_chat_welcome))
    }

    internal val typingItem: @Composable LazyItemScope.() -> Unit = {
        TypingIndicatorBubble()
    }

    internal val messageHint: @Composable () -> Unit = {
        Text(
            stringResource(R.string.places_chat_message_hint),
            color = ChatMutedText,
        )
    }

    internal val sendButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.places_chat_send),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
