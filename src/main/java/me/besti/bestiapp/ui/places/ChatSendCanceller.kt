package me.besti.bestiapp.ui.places

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the chat send in progress when the sheet closes. */
class ChatSendCanceller(
    private val vm: PlacesChatViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so a send never outlives the
     * screen.
     */
    override fun dispose() {
        vm.cancelInFlightSend()
    }
}
