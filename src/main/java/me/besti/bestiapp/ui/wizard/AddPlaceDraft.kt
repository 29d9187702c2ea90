/*
 * Holds the add-place form state as immutable values: text and hashtag fields, the address,
 * optional coordinates, a submit flag and an error, with the country code defaulting from
 * CountriesData.
 */
package me.besti.bestiapp.ui.wizard

data class AddPlaceDraft(
    val name: String = "",
    val description: String = "",
    val hashtags: List<String> = emptyList(),
    val hashtagInput: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val countryCode: String = CountriesData.defaultCountryCode(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isSubmitting: Boolean = false,
    val error: String? = null,
)
