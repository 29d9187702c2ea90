/*
 * Two button styles shared by the auth screens, with one corner shape and one height so a filled
 * and an outlined button stacked together match. Each applies its fixed height on top of the
 * caller's modifier. Because the modifier defaults to fillMaxWidth, passing any other modifier
 * drops full width unless the caller adds it.
 */
package me.besti.bestiapp.ui.auth.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * A 25 dp radius on a 50 dp height rounds the ends into full semicircles.
 */
private val AuthButtonShape = RoundedCornerShape(25.dp)
private val AuthButtonHeight = 50.dp

/** Full-width pink primary button of the auth screens. */
@Composable
fun AuthFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
) {
    // Only the enabled container and content colours are set, so the disabled state uses
    // Material's default colours.
    Button(
        onClick = onClick,
        modifier = modifier.height(AuthButtonHeight),
        enabled = enabled,
        shape = AuthButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = BestiSwiftPink,
            contentColor = Color.White,
        ),
    ) {
        // Both styles use the same 17 sp semibold label.
        Text(text = text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Full-width white outlined button of the auth screens, with an optional leading logo. */
@Composable
fun AuthOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    icon: Painter? = null,
    colorFilter: ColorFilter? = null,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(AuthButtonHeight),
        enabled = enabled,
        shape = AuthButtonShape,
        border = BorderStroke(1.dp, Color(0xFFDDDDDD)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = Color.Black,
        ),
    ) {
        // The icon and its 10 dp gap appear only when an icon is given, and colorFilter, if any,
        // tints just the icon.
        if (icon != null) {
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = colorFilter,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(text = text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
