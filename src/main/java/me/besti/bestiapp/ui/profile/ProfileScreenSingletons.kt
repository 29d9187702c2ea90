/*
 * Keeps the Profile screen's fixed slot contents in one object, so each lambda is created once and
 * ProfileScreen passes the same instance on every recomposition. ProfileScreen hands them straight
 * to Material3 slots: dialog titles, texts and buttons, the text field label, placeholder and
 * leading icon, the avatar badge, the stat cards and the account rows. Each lambda reads its
 * string resource or theme color only when it is composed, so nothing from the current
 * configuration is captured when the object is created. The object holds no mutable state.
 */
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

/**
 * Every member is a val initialized once when the object is first accessed, so all ProfileScreen
 * compositions share the same lambdas.
 */
internal object ProfileScreenSingletons {
    /**
     * RowScope receivers fit Material3 button content slots. The plain () -> Unit members fit
     * title, text, label, placeholder and icon slots.
     */
    internal val alertOkButtonText: @Composable RowScope.() -> Unit = @Composable {
        // stringResource looks up the string during composition, so the text follows locale or
        // configuration changes without keeping a cached copy.
        Text(stringResource(R.string.ok))
    }

    /**
     * The sign-out dialog's title and body are separate strings, passed as the AlertDialog title
     * and text slots.
     */
    internal val signOutTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.sign_out_question))
    }

    internal val signOutText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.sign_out_confirmation))
    }

    /**
     * Uses the same sign_out string as the account row, so the confirm button and the row that
     * opened the dialog read the same.
     */
    internal val signOutConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.sign_out))
    }

    /**
     * Both dialogs' cancel buttons use R.string.cancel, so their wording changes together.
     */
    internal val signOutCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    internal val deleteAccountTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_account_question))
    }

    internal val deleteAccountText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.delete_account_confirmation))
    }

    /**
     * Reuses the delete_account string from the row label as the confirm button text.
     */
    internal val deleteAccountConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.delete_account))
    }

    internal val deleteAccountCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Title of the dialog that shows a failed account deletion; the body is the error text
     * supplied by ProfileScreen.
     */
    internal val deleteErrorTitle: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.error))
    }

    /**
     * Same OK string as alertOkButtonText; it is kept as a separate member for the delete-error
     * dialog.
     */
    internal val deleteErrorOkButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.ok))
    }

    /**
     * This is the only icon here with a content description, so screen readers announce the
     * photo-change action.
     */
    internal val changePhotoIcon: @Composable () -> Unit = @Composable {
        // The 18 dp icon leaves a margin inside the 32 dp circular badge, which is centred by the
        // Box in ProfileScreen.
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(R.string.profile_change_photo),
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Material3 moves the label above the field when it is focused or has text, and shows the
     * placeholder only when the field is focused and empty.
     */
    internal val nameLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_name_label))
    }

    internal val namePlaceholder: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_name_placeholder))
    }

    /**
     * Decorative icon with a null description, so screen readers skip it and the field label
     * carries the meaning.
     */
    internal val nameLeadingIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            tint = BestiSwiftPink,
        )
    }

    internal val phoneLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_phone_label))
    }

    /**
     * Paired with the Phone keyboard type set on the field in ProfileScreen.
     */
    internal val phonePlaceholder: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.profile_phone_placeholder))
    }

    /**
     * Same icon as above, but the tint comes from the theme's primary color, so it changes with
     * the theme instead of staying fixed.
     */
    internal val blockedUsersIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Shares the theme primary tint with blockedUsersIcon, so both navigation rows change with the
     * theme.
     */
    internal val readEulaIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The leading FF byte of this ARGB literal makes the tint fully opaque.
     */
    internal val signOutIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
            tint = Color(0xFFFF9800),
        )
    }

    /**
     * The theme's error color marks the delete action as destructive.
     */
    internal val deleteAccountIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Text for the sheet option that launches the image-only gallery picker.
     */
    internal val chooseFromLibraryButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_choose_library))
    }

    /**
     * Text for the sheet option that launches the camera preview capture.
     */
    internal val takePhotoButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.profile_take_photo))
    }

    /**
     * Same Edit image as changePhotoIcon, but 24 dp, pink and with no description, because the
     * stat card's count and label carry the meaning.
     */
    internal val placesAddedIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = BestiSwiftPink,
        )
    }

    /**
     * Sized and tinted like placesAddedIcon so the two stat cards match.
     */
    internal val postsAndReactionsIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.ThumbUp,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = BestiSwiftPink,
        )
    }
}
