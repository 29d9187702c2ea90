package me.besti.bestiapp.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.besti.bestiapp.R
import me.besti.bestiapp.ui.theme.BestiSwiftPink

@Suppress("ktlint:standard:property-naming")
internal object ProfileScreenSingletons {
    /**
     * RowScope receivers fit Material3 button content slots. The plain () -> Unit members fit
     * title, text, label, placeholder and icon slots.
     */
    internal val `lambda$1501410376`: @Composable RowScope.() -> Unit = @Composable {
        // stringResource looks up the string during composition, so the text follows locale or
        // configuration changes without keeping a cached copy.
        Text(stringResource(R.string.ok))
    }

    internal val `lambda$_1191308894`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.sign_out_question))
    }

    internal val `lambda$_1323632639`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.sign_out_confirmation))
    }

    internal val `lambda$860324233`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.sign_out))
    }

    internal val `lambda$595676743`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$_1832395037`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_account_question))
    }

    internal val `lambda$_1964718782`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_account_confirmation))
    }

    internal val `lambda$219238090`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete_account))
    }

    internal val `lambda$_45409400`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$1645145257`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.error))
    }

    internal val `lambda$_599700318`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.ok))
    }

    /**
     * This is the only icon here with a content description, so screen readers announce the
     * photo-change action.
     */
    internal val `lambda$243269845`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(R.string.profile_change_photo),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val `lambda$_1669995703`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_name_label))
    }

    internal val `lambda$1920111272`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_name_placeholder))
    }

    /**
     * Decorative icon with a null description, so screen readers skip it and the field label
     * carries the meaning.
     */
    internal val `lambda$1215250951`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            tint = BestiSwiftPink,
        )
    }

    internal val `lambda$1933506752`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_phone_label))
    }

    internal val `lambda$_1127396257`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_phone_placeholder))
    }

    /**
     * Same icon as above, but the tint comes from the theme's primary color, so it changes with
     * the theme instead of staying fixed.
     */
    internal val `lambda$1241430945`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val `lambda$_52565224`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The leading FF byte of this ARGB literal makes the tint fully opaque.
     */
    internal val `lambda$_1952481703`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
            tint = Color(0xFFFF9800),
        )
    }

    /**
     * The theme's error color marks the delete action as destructive.
     */
    internal val `lambda$442569114`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$_1949383877`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_choose_library))
    }

    internal val `lambda$1756015460`: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_take_photo))
    }

    internal val `lambda$504178606`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = BestiSwiftPink,
        )
    }

    internal val `lambda$1795280869`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.ThumbUp,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = BestiSwiftPink,
        )
    }
}
