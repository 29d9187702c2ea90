package me.besti.bestiapp.ui.places

/** Chat send error — message, optional error code and HTTP code. */
data class PlacesChatError(
    val message: String,
    val code: String? = null,
    val httpCode: Int? = null,
)
