/*
 * Holds two profile counts: places added, and posts plus reactions.
 */
package me.besti.bestiapp.data.profile

data class ProfileStats(
    val placesAdded: Int,
    val postsAndReactions: Int,
)
