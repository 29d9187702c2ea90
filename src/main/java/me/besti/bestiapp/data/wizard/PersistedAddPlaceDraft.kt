/*
 * Stores the Add place wizard's fields and current page as a serializable snapshot, tells whether
 * it holds anything worth keeping, and maps the stored page name back to an AppPage.
 */
package me.besti.bestiapp.data.wizard

import kotlinx.serialization.Serializable
import me.besti.bestiapp.core.navigation.AppPage

/**
 * Persisted snapshot of an in-progress "Add place" wizard.
 */
@Serializable
data class PersistedAddPlaceDraft(
    val name: String = "",
    val description: String = "",
    val hashtags: List<String> = emptyList(),
    val hashtagInput: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val countryCode: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val wizardPage: String = "AddPlaceInstructions",
    val media: List<PersistedPickedMedia> = emptyList(),
) {
    /**
     * Zip, countryCode, coordinates and hashtagInput alone don't count; leaving the start page
     * does.
     */
    fun hasMeaningfulContent(): Boolean =
        name.isNotBlank() ||
            description.isNotBlank() ||
            hashtags.isNotEmpty() ||
            street.isNotBlank() ||
            city.isNotBlank() ||
            media.isNotEmpty() ||
            wizardPage != "AddPlaceInstructions"

    fun wizardPageOrDefault(): AppPage =
        try {
            AppPage.valueOf(wizardPage)
        } catch (e: Throwable) {
            // An unknown page name makes valueOf throw, so the wizard restarts at its first page.
            AppPage.AddPlaceInstructions
        }
}
