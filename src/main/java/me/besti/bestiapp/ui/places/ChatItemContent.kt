/*
 * Picks the bubble at the given index and draws either the user's text or an assistant reply with
 * its places. Taps on those places go to openChatPlace together with that bubble's stub
 * coordinates.
 */
package me.besti.bestiapp.ui.places

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.besti.bestiapp.data.remote.PlacesChatPlaceDto
import me.besti.bestiapp.ui.shell.ShellViewModel

/** Draws one bubble of the chat list; a place tap in the assistant's bubble goes to [openChatPlace]. */
@Composable
fun ChatItemContent(
    items: List<PlacesChatBubble>,
    index: Int,
    context: Context,
    shell: ShellViewModel,
) {
    // items[index] throws if the index is out of range. The remembered tap lambda is rebuilt only
    // when context, shell or the bubble changes, so an equal bubble keeps the same handler.
    when (val bubble = items[index]) {
        is PlacesChatBubble.User -> UserBubbleIosLike(bubble.text)
        is PlacesChatBubble.Assistant ->
            AssistantBubble(
                bubble.text,
                bubble.places,
                remember(context, shell, bubble) {
                    { dto: PlacesChatPlaceDto -> openChatPlace(context, shell, dto, bubble.stubLat, bubble.stubLng) }
                },
            )
    }
}
