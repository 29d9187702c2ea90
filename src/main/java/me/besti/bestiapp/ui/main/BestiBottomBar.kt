/*
 * Draws a bottom navigation bar. It is a fixed-height white strip with a top divider, four labeled
 * tab buttons and a raised pink add circle in the middle slot. BestiBottomBar only reads the
 * `selected` tab, to tint the buttons and to pick the Favorites icon. Taps go to ShellViewModel:
 * selectTab for the tabs and onAddPlaceTab for the circle. The highlight therefore moves only when
 * the caller passes a new `selected` value on recomposition. All five slots in the row take weight
 * 1f, so they split the width evenly.
 */
package me.besti.bestiapp.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.besti.bestiapp.core.navigation.MainTab
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

val BestiTabBarContentOverlap: Dp = 23.dp

/**
 * Height of the bar's own Box. The navigation-bar inset is added below it. The 1dp divider takes
 * part of this height, and the weighted white area gets the remaining 79dp.
 */
val BestiTabBarChromeHeight: Dp = 80.dp

/** Floating band height — same as the chrome height. */
val BestiTabBarFloatingBandHeight: Dp = BestiTabBarChromeHeight

/** Top inset for the tab row. */
private val TabBarTopPadding: Dp = 12.dp

/** How far the add control floats above the row. */
private val AddButtonLift: Dp = 35.dp
/**
 * Diameter of the add circle. The Row's 12dp top padding minus the 35dp lift puts the circle's top
 * 23dp above the white area. Its bottom then sits 41dp below that edge (64 - 23).
 */
private val AddButtonSize: Dp = 64.dp

private val TabBorderColor = Color(0xFFEFEFEF)
/**
 * Shared by the icon and the label of every unselected button.
 */
private val TabInactiveGray = Color(0xFF8E8E93)

/**
 * Bottom tab bar: chrome = [BestiTabBarChromeHeight]; the add circle sits in a weighted middle column
 * and floats upward via [Modifier.offset].
 */
@Composable
fun BestiBottomBar(
    shell: ShellViewModel,
    selected: MainTab,
) {
    // navigationBarsPadding adds the system navigation inset under the chrome, so the total height
    // is 80dp plus that inset.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The add circle is placed with a negative offset. Offset moves drawing but not layout, so
        // this Box still measures exactly BestiTabBarChromeHeight while the circle shows above it.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(BestiTabBarChromeHeight)
                    .graphicsLayer(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Tab row under the top border + background
            Column(modifier = Modifier.fillMaxSize()) {
                // Drawn first in the Column, so the border line sits above the white area and is
                // not covered by it.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = TabBorderColor,
                )
                // weight(1f) gives this Box whatever height the divider leaves.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(Color.White),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Each of the five children carries weight(1f), so each gets one fifth of the
                    // width. Because the add slot is the third child, it lands in the horizontal
                    // center.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(top = TabBarTopPadding),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TabBarButton(
                            label = "Explore",
                            icon = Icons.Filled.Search,
                            selected = selected == MainTab.Explore,
                            selectionTint = BestiSwiftPink,
                            onClick = { shell.selectTab(MainTab.Explore) },
                        )
                        // The only tab whose icon changes with selection: a filled heart when
                        // selected, an outlined one otherwise. The other tabs change only their
                        // tint.
                        TabBarButton(
                            label = "Favorites",
                            icon =
                                if (selected == MainTab.Favorites) {
                                    Icons.Filled.Favorite
                                } else {
                                    Icons.Outlined.FavoriteBorder
                                },
                            selected = selected == MainTab.Favorites,
                            selectionTint = BestiSwiftPink,
                            onClick = { shell.selectTab(MainTab.Favorites) },
                        )
                        // Column holding the elevated add control
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Add control: circle lifted above the tab row.
                            Surface(
                                modifier =
                                    Modifier
                                        .align(Alignment.TopCenter)
                                        .offset(y = -AddButtonLift)
                                        .size(AddButtonSize)
                                        .shadow(
                                            elevation = 8.dp,
                                            shape = CircleShape,
                                            clip = false,
                                            ambientColor = BestiSwiftPink.copy(alpha = 0.18f),
                                            spotColor = BestiSwiftPink.copy(alpha = 0.28f),
                                        )
                                        .clickable { shell.onAddPlaceTab() },
                                shape = CircleShape,
                                color = BestiSwiftPink,
                                shadowElevation = 0.dp,
                            ) {
                                // Fills the 64dp circle and centers the 28dp glyph, leaving 18dp
                                // of pink on each side ((64 - 28) / 2).
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    AddPlusGlyph(modifier = Modifier.size(28.dp))
                                }
                            }
                        }
                        // Map and Profile come after the add slot, so they take the fourth and
                        // fifth fifths of the row.
                        TabBarButton(
                            label = "Map",
                            icon = Icons.Outlined.LocationOn,
                            selected = selected == MainTab.Map,
                            selectionTint = BestiSwiftPink,
                            onClick = { shell.selectTab(MainTab.Map) },
                        )
                        TabBarButton(
                            label = "Profile",
                            icon = Icons.Outlined.AccountCircle,
                            selected = selected == MainTab.Profile,
                            selectionTint = BestiSwiftPink,
                            onClick = { shell.selectTab(MainTab.Profile) },
                        )
                    }
                }
            }

        }
    }
}

/**
 * Declared on RowScope so it can use weight(1f) inside the bar's Row. `selected` only chooses the
 * tint. The actual tab switch happens in the onClick supplied by the caller.
 */
@Composable
private fun RowScope.TabBarButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    selectionTint: Color,
    onClick: () -> Unit,
) {
    // One tint value drives both the icon and the text, so the two always change color together.
    val tint = if (selected) selectionTint else TabInactiveGray
    // The click area is the whole slot, not just the icon. With the 79dp white area minus 12dp of
    // top padding, each slot is 67dp tall and one fifth of the width.
    Column(
        modifier =
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The visible label doubles as the icon's contentDescription, so accessibility services
        // announce the same word the user sees.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
        // Fixed 4dp gap between the 24dp icon and the 11sp label. Both hang from the slot's top
        // because of Arrangement.Top.
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            color = tint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
