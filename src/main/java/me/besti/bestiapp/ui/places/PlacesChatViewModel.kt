/*
 * Keeps a places chat thread as observable state and sends each user turn to the Besti API, with
 * the earlier turns as history. A send checks the text, then runs in one coroutine job: it reads
 * an access token, appends the user bubble, builds the request from the bubbles before it, and
 * then appends the assistant reply or sets an error. Only one send job is tracked at a time, and a
 * new send, clearThread or cancelInFlightSend cancels the previous one. A 401 response gets one
 * retry after a session refresh.
 */
package me.besti.bestiapp.ui.places

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.data.auth.AuthRepository
import me.besti.bestiapp.data.remote.BestiApiClient
import me.besti.bestiapp.data.remote.PlacesChatApiException
import me.besti.bestiapp.data.remote.PlacesChatHistoryTurnDto
import me.besti.bestiapp.data.remote.PlacesChatRequestDto
import me.besti.bestiapp.data.remote.PlacesChatResponseDto

class PlacesChatViewModel(
    private val authRepository: AuthRepository,
    private val bestiApi: BestiApiClient,
) : ViewModel() {

    private val _messages = MutableStateFlow<List<PlacesChatBubble>>(emptyList())
    val messages: StateFlow<List<PlacesChatBubble>> = _messages.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _error = MutableStateFlow<PlacesChatError?>(null)
    val error: StateFlow<PlacesChatError?> = _error.asStateFlow()

    /**
     * Holds the latest launched send, and the finally block uses it to decide which job may reset
     * isSending.
     */
    private var sendJob: Job? = null

    fun dismissError() {
        _error.value = null
    }

    /** Drops the thread and stops any in-flight request. */
    fun clearThread() {
        sendJob?.cancel()
        sendJob = null
        _isSending.value = false
        _messages.value = emptyList()
        _error.value = null
    }

    fun cancelInFlightSend() {
        sendJob?.cancel()
        sendJob = null
        _isSending.value = false
    }

    fun send(userText: String, lat: Double?, lng: Double?) {
        val trimmed = userText.trim()
        if (trimmed.isEmpty()) return
        // Text longer than 4000 characters after trimming is dropped silently, with no error
        // shown.
        if (trimmed.length > 4000) return

        // A cancelled earlier turn keeps the user bubble it already appended but never gets an
        // assistant reply.
        sendJob?.cancel()
        sendJob = viewModelScope.launch {
            val token = authRepository.accessTokenForBestiApiOrNull()
            // Without a token, no bubble is added and isSending is not set, because this return
            // comes before the try block. The error carries an empty message and only the code.
            if (token.isNullOrBlank()) {
                _error.value = PlacesChatError(
                    message = "",
                    code = CODE_NOT_SIGNED_IN,
                    httpCode = 401,
                )
                return@launch
            }

            _isSending.value = true
            _error.value = null

            _messages.update { it + PlacesChatBubble.User(trimmed) }

            // The history leaves out the bubble just appended. For example, a thread of User a,
            // Assistant b, then User c gives history [user a, assistant b] with message c. On a
            // first turn the list is empty and is sent as null.
            val historyBeforeThisTurn: List<PlacesChatHistoryTurnDto> =
                _messages.value.dropLast(1).map { bubble ->
                    when (bubble) {
                        is PlacesChatBubble.User ->
                            PlacesChatHistoryTurnDto(role = "user", content = bubble.text)
                        is PlacesChatBubble.Assistant ->
                            PlacesChatHistoryTurnDto(role = "assistant", content = bubble.text)
                    }
                }

            val requestBody = PlacesChatRequestDto(
                message = trimmed,
                lat = lat,
                lng = lng,
                radiusKm = AppConfig.exploreSearchRadiusKm,
                matchCount = 12,
                history = historyBeforeThisTurn.takeIf { it.isNotEmpty() },
            )

            try {
                val response = postPlacesChatWithOptionalRefresh(requestBody, token)
                // Coordinates from the response take priority, and each one falls back to the
                // caller's value on its own.
                val resolvedLat = response.location?.lat ?: lat
                val resolvedLng = response.location?.lng ?: lng
                _messages.update {
                    it + PlacesChatBubble.Assistant(
                        text = response.reply,
                        places = response.places,
                        stubLat = resolvedLat,
                        stubLng = resolvedLng,
                    )
                }
            } catch (e: CancellationException) {
                // This is rethrown so that a cancelled send is never shown as an error.
                throw e
            } catch (e: PlacesChatApiException) {
                val shown = e.message?.takeIf { it.isNotBlank() }
                _error.value = PlacesChatError(
                    message = shown ?: "Request failed",
                    code = e.errorCode,
                    httpCode = e.httpCode,
                )
            } catch (e: Exception) {
                _error.value = PlacesChatError(
                    message = e.message?.takeIf { it.isNotBlank() } ?: "Request failed",
                    code = null,
                    httpCode = null,
                )
            } finally {
                // Also runs on cancellation, so the flag is reset however the job ends, unless a
                // newer send has replaced this job and owns the flag now.
                if (sendJob?.isActive != true || sendJob === coroutineContext[Job]) _isSending.value = false
            }
        }
    }

    /** On a 401, refreshes the session and retries once with the new token. */
    private suspend fun postPlacesChatWithOptionalRefresh(
        body: PlacesChatRequestDto,
        firstToken: String,
    ): PlacesChatResponseDto {
        try {
            return bestiApi.postPlacesChat(body, firstToken)
        } catch (e: PlacesChatApiException) {
            // Only a 401 leads to a refresh. If the refresh yields no token, the original 401 is
            // rethrown, and a failure on the retry propagates without a further attempt.
            if (e.httpCode != 401) throw e
            authRepository.refreshAuthSession()
            val retryToken = authRepository.accessTokenForBestiApiOrNull()
            if (retryToken.isNullOrBlank()) throw e
            return bestiApi.postPlacesChat(body, retryToken)
        }
    }

    companion object {
        /**
         * This is set as the error code when send finds no usable access token.
         */
        const val CODE_NOT_SIGNED_IN = "NOT_SIGNED_IN"
    }
}
