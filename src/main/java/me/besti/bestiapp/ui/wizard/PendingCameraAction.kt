/*
 * Tells a pending photo capture apart from a pending video capture.
 */
package me.besti.bestiapp.ui.wizard

enum class PendingCameraAction {
    Photo,
    Video,
}
