/*
 * Builds the country list for the add-place search from the platform's ISO region codes, each
 * named in the default locale and sorted by name, with a fallback default code.
 */
package me.besti.bestiapp.ui.wizard

import java.util.Locale

/** ISO 3166 countries with their names in the device language, for the add-place country search. */
object CountriesData {
    data class Country(val code: String, val name: String)

    /**
     * A getter rather than a stored list, so every read rebuilds and re-sorts all entries.
     */
    val countries: List<Country>
        get() = Locale.getISOCountries()
            .map { code -> Country(code, Locale.Builder().setRegion(code).build().displayCountry) }
            .sortedBy { it.name }

    /** The device locale's country, or "US" when the locale names none. */
    fun defaultCountryCode(): String =
        Locale.getDefault().country.uppercase(Locale.US).ifBlank { "US" }
}
