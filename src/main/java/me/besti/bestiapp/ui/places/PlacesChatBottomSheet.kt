/*
 * Shows a modal chat sheet in which the user asks PlacesChatViewModel about places and reads its
 * replies, which may carry place cards. The sheet collects the view model's messages, sending flag
 * and error, plus the geo state from ExploreGeoViewModel, and redraws the header, the message list
 * and the input row from them. Text typed into ChatInputRowIosLike goes to vm.send together with
 * the caller's anchor coordinates. A tap on a place in an assistant bubble goes to openChatPlace,
 * which opens an explicit maps link, a Google Maps search or the shell's own place screen. The
 * list scroll state is shared between the message list and an effect that follows new items.
 */
package me.besti.bestiapp.ui.places

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.besti.bestiapp.R
import me.besti.bestiapp.data.remote.PlacesChatPlaceDto
import me.besti.bestiapp.data.remote.toStubPlace
import me.besti.bestiapp.ui.places.chat.PlacesChatMessageContent
import me.besti.bestiapp.ui.places.chat.PlacesChatPlaceCards
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

private val ChatSheetBackground = Color(0xFFF2F2F7)
private val ChatDivider = Color(0xFFE5E5EA)
private val ChatFieldBorder = Color(0xFFD1D1D6)
/**
 * Unlike its neighbours this color is internal, so other files in the module can use it.
 */
internal val ChatMutedText = Color(0xFF8E8E93)
/**
 * The welcome bubble and the assistant bubble both use this border, a 32% alpha tint of the brand
 * pink.
 */
private val ChatWelcomeBorder = BestiSwiftPink.copy(alpha = 0.32f)
private val ChatUserBubble = Color(0xFFE8E8ED)
private val ChatTypingBubble = Color(0xFFE8E8ED)
private val ChatTypingDot = Color(0xFF8E8E93)
private val SendDisabledBg = Color(0xFFE8E8E8)
private val SendDisabledFg = Color(0xFF9E9E9E)

/**
 * Draws the whole chat sheet while visible is true. onDismiss is called both for a swipe or scrim
 * tap and for the close button. anchorLat and anchorLng pass unchanged to every send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacesChatBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    shell: ShellViewModel,
    vm: PlacesChatViewModel,
    exploreGeoVm: ExploreGeoViewModel,
    onRequestLocationPermission: () -> Unit,
    anchorLat: Double?,
    anchorLng: Double?,
) {
    // Returning before any remember means the scroll state and the input field's text are dropped
    // while the sheet is hidden, so each reopening starts with an empty field.
    if (!visible) return
    // Keyed on Unit, so this runs once each time the sheet appears; on dispose the error is
    // cleared, so a stale error is not shown when the sheet opens again.
    DisposableEffect(Unit) {
        onDispose { vm.dismissError() }
    }
    val messages by vm.messages.collectAsState()
    val isSending by vm.isSending.collectAsState()
    val error by vm.error.collectAsState()
    val geoState by exploreGeoVm.geoState.collectAsState()
    // The sheet opens straight to full expansion, never to a half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    // The sheet is capped at 62% of the screen height, e.g. an 800dp screen gives a 496dp cap.
    val sheetMaxHeight = screenHeightDp * 0.62f
    // Keyed on both the message count and the sending flag, so the list scrolls when a message is
    // added and when the typing row appears or goes away. With 3 messages while sending, count is
    // 4 and the list scrolls to index 3, the typing row.
    LaunchedEffect(messages.size, isSending) {
        // With no messages the list only holds the welcome bubble.
        val count = if (messages.isEmpty() && !isSending) 1 else messages.size + if (isSending) 1 else 0
        if (count > 0) listState.animateScrollToItem(count - 1)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ChatSheetBackground,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The column grows with its content between 220dp and the height cap, and navigation bar
        // padding keeps the input row above the system bar.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 220.dp, max = sheetMaxHeight)
                    .navigationBarsPadding()
                    .background(ChatSheetBackground)
                    .padding(horizontal = 20.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.places_chat_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.places_chat_subtitle),
                        style = MaterialTheme.typography.bodySmall,
                        color = ChatMutedText,
                    )
                    // Clearing is offered only once the thread has messages, and it is disabled
                    // while a reply is pending.
                    if (messages.isNotEmpty()) {
                        TextButton(
                            onClick = { vm.clearThread() },
                            modifier = Modifier.padding(top = 2.dp),
                            enabled = !isSending,
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Text(stringResource(R.string.places_chat_clear))
                        }
                    }
                }
                // The close button reuses the disabled send grey as its round background.
                IconButton(
                    onClick = onDismiss,
                    modifier =
                        Modifier
                            .size(40.dp)
                            .background(SendDisabledBg, CircleShape),
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.places_chat_close_content_description),
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = ChatDivider, thickness = 1.dp)
            Spacer(Modifier.height(12.dp))
            // With permission granted this asks the geo view model to refresh the anchor; without
            // it, it asks the caller to request permission. The anchor coordinates sent with
            // messages still come from this composable's parameters.
            OutlinedButton(
                onClick = {
                    if (geoState.hasLocationPermission) {
                        exploreGeoVm.startAnchorRefresh()
                    } else {
                        onRequestLocationPermission()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                border = BorderStroke(1.dp, ChatFieldBorder),
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Icon(
                    Icons.Filled.Place,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    stringResource(R.string.places_chat_refresh_location),
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The list takes the space left in the column, bounded between 140dp and the sheet cap
            // minus 280dp, e.g. 496dp − 280dp = 216dp.
            LazyColumn(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 140.dp, max = sheetMaxHeight - 280.dp)
                        .fillMaxWidth()
                        .background(ChatSheetBackground),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With an empty thread the only message item is the welcome bubble; it vanishes
                // once the first message arrives.
                if (messages.isEmpty()) {
                    item(key = "welcome") {
                        WelcomeBubble(stringResource(R.string.places_chat_welcome))
                    }
                } else {
                    // Keys join the role with the list index, e.g. "u0", "a1", so a key stays with
                    // its item while messages are only appended.
                    itemsIndexed(
                        messages,
                        key = { idx, message -> when (message) { is PlacesChatBubble.User -> "u$idx"; is PlacesChatBubble.Assistant -> "a$idx" } },
                    ) { _, message ->
                        when (message) {
                            is PlacesChatBubble.User -> UserBubbleIosLike(message.text)
                            is PlacesChatBubble.Assistant -> AssistantBubble(
                                message.text,
                                message.places,
                            ) { openChatPlace(context, shell, it, message.stubLat, message.stubLng) }
                        }
                    }
                }
                // The typing row is always the last item, after the messages.
                if (isSending) {
                    item(key = "typing") {
                        TypingIndicatorBubble()
                    }
                }
            }
            // error is a delegated state property, so it cannot be smart-cast and is read again
            // with !! inside.
            if (error != null) {
                Text(
                    text = resolveChatErrorText(error!!),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // The old error is cleared before each send, and the whole input row is disabled while
            // a send is in progress.
            ChatInputRowIosLike(enabled = !isSending, onSend = {
                vm.dismissError()
                vm.send(it, anchorLat, anchorLng)
            })
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Left-aligned typing row; its label is drawn as text above the dots and also set as the column's
 * content description.
 */
@Composable
internal fun TypingIndicatorBubble() {
    val label = stringResource(R.string.places_chat_typing)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.semantics { contentDescription = label },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                label,
                modifier = Modifier.padding(start = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = ChatMutedText,
            )
            Row(
                modifier =
                    Modifier
                        .background(ChatTypingBubble, RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChatTypingDots()
            }
        }
    }
}

/**
 * Three dots share one infinite transition; each scales from 0.45 to 1 and back over 480ms,
 * starting at 0, 140 and 280ms, so the pulse moves left to right.
 */
@Composable
private fun ChatTypingDots() {
    val transition = rememberInfiniteTransition(label = "chatTyping")
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(3) { index ->
            // Each dot pulses with a staggered start.
            val scale by transition.animateFloat(
                initialValue = 0.45f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 480, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(index * 140),
                    ),
                label = "typingDot$index",
            )
            // graphicsLayer scales only the drawing, not the 8dp layout size, so the row does not
            // shift while the dots pulse. The background comes after it in the chain, so the
            // circle is scaled too.
            Box(
                Modifier
                    .size(8.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    }
                    .background(ChatTypingDot, CircleShape),
            )
        }
    }
}

/**
 * Left-aligned white bubble with the pink border, at most 340dp wide, used for the greeting shown
 * in an empty thread.
 */
@Composable
internal fun WelcomeBubble(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier =
                Modifier
                    .widthIn(max = 340.dp)
                    .border(1.dp, ChatWelcomeBorder, RoundedCornerShape(16.dp))
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * Checks run in order, and the first match wins: not signed in, then HTTP 401, then HTTP 403, then
 * NEED_LOCATION, and otherwise the error's own message. An error with code NEED_LOCATION and
 * httpCode 403 therefore shows the admin-only text.
 */
@Composable
private fun resolveChatErrorText(e: PlacesChatError): String =
    when {
        e.code == PlacesChatViewModel.CODE_NOT_SIGNED_IN -> stringResource(R.string.places_chat_sign_in_required)
        e.httpCode == 401 -> stringResource(R.string.places_chat_auth_failed)
        e.httpCode == 403 -> stringResource(R.string.places_chat_admin_only)
        e.code == "NEED_LOCATION" -> stringResource(R.string.places_chat_need_location)
        else -> e.message
    }

/**
 * The user's message is right-aligned in a grey bubble of at most 300dp width.
 */
@Composable
internal fun UserBubbleIosLike(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier =
                Modifier
                    .widthIn(max = 300.dp)
                    .background(ChatUserBubble, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * Left-aligned assistant reply. With places present the bubble takes the full width so the cards
 * fit; otherwise it is capped at 340dp like the welcome bubble. onPlaceClick goes to both the
 * message content and the cards.
 */
@Composable
internal fun AssistantBubble(
    text: String,
    places: List<PlacesChatPlaceDto>,
    onPlaceClick: (PlacesChatPlaceDto) -> Unit,
) {
    val useCardStyle = places.isNotEmpty()
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier =
                Modifier
                    .then(if (useCardStyle) Modifier.fillMaxWidth() else Modifier.widthIn(max = 340.dp))
                    .border(1.dp, ChatWelcomeBorder, RoundedCornerShape(16.dp))
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Always drawn, with or without places; the cards follow below only when the list is
            // non-empty.
            PlacesChatMessageContent(text, places, onPlaceClick)
            if (places.isNotEmpty()) {
                PlacesChatPlaceCards(
                    places,
                    onPlaceClick,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Holds the draft text locally and hands it to onSend. enabled comes from the sheet and is false
 * while a reply is pending.
 */
@Composable
private fun ChatInputRowIosLike(
    enabled: Boolean,
    onSend: (String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // The send button needs both an enabled row and non-blank text; "   " cannot be sent.
    val canSend = enabled && text.isNotBlank()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.length <= 4000) text = it },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            placeholder = { Text(stringResource(R.string.places_chat_input_hint)) },
            maxLines = 4,
            shape = RoundedCornerShape(26.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    focusedBorderColor = ChatFieldBorder,
                    unfocusedBorderColor = ChatFieldBorder,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    cursorColor = BestiSwiftPink,
                ),
        )
        Button(
            onClick = {
                if (text.isNotBlank()) {
                    onSend(text)
                    text = ""
                }
            },
            enabled = canSend,
            shape = RoundedCornerShape(22.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = BestiSwiftPink,
                    contentColor = Color.White,
                    disabledContainerColor = SendDisabledBg,
                    disabledContentColor = SendDisabledFg,
                ),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Text("→")
        }
    }
}

/**
 * Opens a place from a chat reply. A non-blank mapsUrl wins; otherwise a Google result opens a
 * Maps search; anything else goes to the shell as a stub place built from the DTO and the given
 * coordinates.
 */
internal fun openChatPlace(
    context: Context,
    shell: ShellViewModel,
    dto: PlacesChatPlaceDto,
    stubLat: Double?,
    stubLng: Double?,
) {
    // A mapsUrl that is null, empty or only spaces counts as absent.
    val explicit = dto.mapsUrl?.trim()?.takeIf { it.isNotEmpty() }
    if (explicit != null) {
        // The flag lets startActivity work from a context that is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(explicit)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return
    }
    // Google results have no local place record, so open a Maps search instead.
    if (dto.source == "google" || dto.id.startsWith("google:")) {
        // A null city adds nothing, and trim drops the trailing space, e.g. name "Cafe Rio" with
        // no city gives "Cafe Rio".
        val query = "${dto.name} ${dto.city.orEmpty()}".trim()
        // The query is URI-encoded so spaces and symbols in the name survive in the search URL.
        val enc = Uri.encode(query)
        val fallback = "https://www.google.com/maps/search/?api=1&query=$enc"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } else {
        // The stub coordinates come from the assistant message that listed this place.
        shell.openPlace(dto.toStubPlace(stubLat, stubLng))
    }
}
