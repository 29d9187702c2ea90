package me.besti.bestiapp.ui.places.chat

/**
 * Group 1 is scheme plus host, so "$1" drops only the ":443" after the host; a longer port such as
 * ":4430" does not match.
 */
private val HOST_HTTPS_PORT_443 = Regex("^(https://[^:/]+):443(?=[/?#]|$)", RegexOption.IGNORE_CASE)

/**
 * Strips an explicit `:443` port from an https URL. Returns null for blank or non-https input.
 */
internal fun normalizePlaceChatImageUrl(imageUrl: String?): String? {
    val trimmed = imageUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (!trimmed.startsWith("https://", ignoreCase = true)) return null
    return trimmed.replace(HOST_HTTPS_PORT_443, "$1")
}
