/*
 * Holds a geocoded address as street, city, zip and country code.
 */
package me.besti.bestiapp.ui.wizard

data class GeocodeAddressParts(
    val street: String,
    val city: String,
    val zip: String,
    val countryCode: String,
)
