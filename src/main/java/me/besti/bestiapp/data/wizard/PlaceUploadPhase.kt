package me.besti.bestiapp.data.wizard

/**
 * Phase the durable upload job is currently in. Jobs store the phase by name, so the
 * names must remain stable.
 */
enum class PlaceUploadPhase {
    /**
     * Renaming an entry stops stored jobs from matching their phase.
     */
    PENDING,
    CREATING_MERCHANT,
    UPLOADING_MEDIA,
    COMPLETED,
    FAILED,
}
