package me.besti.bestiapp.ui.map

/** Shared Google Maps pin sizing for merchant markers (`bestimapmrk`). */
object MapPinStyle {
    const val EXPLORE_HEIGHT_DP = 32f
    const val PLACE_DETAIL_HEIGHT_DP = 36f
    /**
     * Alpha byte (0..255) of the pin shadow; 40 is about 16% opaque.
     */
    const val SHADOW_ALPHA = 40
}
