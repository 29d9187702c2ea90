/*
 * Renders the Profile tab from two state sources: the session user collected from shell.user and
 * the screen state collected from vm.ui. A null user returns early to the guest prompt, before any
 * vm state is read or any effect starts. Otherwise, edits, image picks, saves and alert dismissals
 * go to vm, and the fields, avatar and dialogs read the results back from vm.ui. Navigation and
 * sign-out go to shell. The image sheet and the generic alert are driven by vm.ui, while the
 * sign-out, delete and delete-error dialogs use flags held locally. After vm.onAppear runs for the
 * current uid, every vm.profileSaved emission goes to a ProfileReloadCollector built on shell.
 */
package me.besti.bestiapp.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.main.BestiTabBarFloatingBandHeight
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

/**
 * Profile tab: avatar with the change-photo sheet, the user's stats, name and phone editing, and
 * the account rows (blocked users, EULA, sign out, delete account). A guest sees a sign-in prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(shell: ShellViewModel, vm: ProfileViewModel) {
    // Delegated state: reading it here subscribes this composable to shell.user, so a sign-in or
    // sign-out recomposes the whole screen.
    val sessionUser by shell.user.collectAsState()
    // Copied into a local val because a delegated property cannot be smart-cast; the null check
    // below then makes user non-null for the rest of the body.
    val user = sessionUser
    // The guest path returns before the launchers, effects and remembered flags below are created,
    // so a guest composition holds none of them.
    if (user == null) {
        ProfileGuestPlaceholder(shell)
        return
    }
    // Collected only after the null check, so a guest never subscribes to vm.ui.
    val ui by vm.ui.collectAsState()
    // These dialog flags live in plain remember, not in vm, so they are lost when the screen
    // leaves composition or the activity is recreated.
    var showSignOut by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Non-null exactly while the delete-error dialog is shown; it holds the text of the failure
    // reported by vm.deleteAccount.
    var deleteError by remember { mutableStateOf<String?>(null) }

    // Keyed on the uid only: the reload after a save must not reset the fields or the alert.
    LaunchedEffect(user.userId) { vm.onAppear(user) }
    // Keyed on vm and shell, so the collection starts once, restarts only if either instance
    // changes, and is cancelled when the screen leaves composition.
    LaunchedEffect(vm, shell) { vm.profileSaved.collect(ProfileReloadCollector(shell)) }

    // A null uri means the picker was closed without a choice, so the current pick in vm stays as
    // it was.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) vm.setPickedGallery(uri) }
    // TakePicturePreview takes no input, hence launch(null) below, and yields a small preview
    // bitmap, or null when the capture is cancelled.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
    ) { bitmap -> if (bitmap != null) vm.setPickedCamera(bitmap) }

    // The bottom padding is 24 dp plus BestiTabBarFloatingBandHeight, so the last rows can scroll
    // above that band instead of stopping under it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 24.dp, bottom = 24.dp + BestiTabBarFloatingBandHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer 120 dp box exists so the pink badge can be aligned to the bottom-end corner
        // over the clipped circular avatar.
        Box(modifier = Modifier.size(120.dp)) {
            // The avatar tap opens the image sheet but is disabled while ui.isSaving, so the pick
            // cannot be changed during a save.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !ui.isSaving) { vm.showImagePicker(true) },
                contentAlignment = Alignment.Center,
            ) {
                // A blank stored URL is treated the same as a missing one, so it falls through to
                // the placeholder icon instead of loading an empty model.
                val picUrl = user.profilePicUrl?.takeIf { it.isNotBlank() }
                val camera = ui.pickedCameraBitmap
                // Order of precedence: camera bitmap, then gallery uri, then stored URL, then the
                // icon. For example, if both a camera bitmap and a gallery uri are set, the bitmap
                // is shown.
                when {
                    camera != null -> Image(
                        bitmap = camera.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The elvis prefers ui.pickedGalleryUri, so a fresh gallery pick is previewed
                    // over the stored URL before anything is saved.
                    ui.pickedGalleryUri != null || picUrl != null -> AsyncImage(
                        model = ui.pickedGalleryUri ?: picUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    else -> Icon(
                        imageVector = Icons.Outlined.Person,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = BestiSwiftPink,
                    )
                }
            }
            // The badge does the same thing as the avatar tap and is disabled on the same
            // ui.isSaving condition.
            Surface(
                onClick = { vm.showImagePicker(true) },
                enabled = !ui.isSaving,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(32.dp),
                shape = CircleShape,
                color = BestiSwiftPink,
                contentColor = Color.White,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    ProfileScreenSingletons.changePhotoIcon()
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            text = user.name,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // The email line is left out entirely when blank, rather than drawn as an empty Text.
        if (user.email.isNotBlank()) {
            Text(
                text = user.email,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(20.dp))
        // Each stat has weight 1f, so the two cards split the width remaining after the 12 dp gap
        // equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProfileStat(
                icon = ProfileScreenSingletons.placesAddedIcon,
                count = ui.placesAddedCount,
                label = stringResource(R.string.profile_places_added),
                modifier = Modifier.weight(1f),
            )
            ProfileStat(
                icon = ProfileScreenSingletons.postsAndReactionsIcon,
                count = ui.postsAndReactionsCount,
                label = stringResource(R.string.profile_posts_reactions),
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(20.dp))
        // The field owns no text: each keystroke goes to vm.setName, and the field shows ui.name,
        // so the input changes only once ui is updated.
        OutlinedTextField(
            value = ui.name,
            onValueChange = vm::setName,
            modifier = Modifier.fillMaxWidth(),
            label = ProfileScreenSingletons.nameLabel,
            placeholder = ProfileScreenSingletons.namePlaceholder,
            leadingIcon = ProfileScreenSingletons.nameLeadingIcon,
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = ui.phone,
            onValueChange = vm::setPhone,
            modifier = Modifier.fillMaxWidth(),
            label = ProfileScreenSingletons.phoneLabel,
            placeholder = ProfileScreenSingletons.phonePlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Spacer(Modifier.height(16.dp))
        // vm.save receives the session user. The button is disabled while ui.isSaving, so a second
        // tap cannot start another save until the current one ends.
        Button(
            onClick = { vm.save(user) },
            enabled = !ui.isSaving,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BestiSwiftPink),
        ) {
            // The spinner replaces the label while saving; the fixed 50 dp height keeps the button
            // from changing size when its content swaps.
            if (ui.isSaving) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.profile_save_changes), fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        // The account rows only call shell for navigation; this screen keeps no state for them.
        ProfileRow(
            icon = ProfileScreenSingletons.blockedUsersIcon,
            label = stringResource(R.string.profile_blocked_users),
            onClick = { shell.navigateToBlockedUsers() },
        )
        ProfileRow(
            icon = ProfileScreenSingletons.readEulaIcon,
            label = stringResource(R.string.profile_read_eula),
            onClick = { shell.navigateToReadEula() },
        )
        // Sign out and delete only raise local flags here, and the real action runs from the
        // confirm button of the matching dialog below.
        ProfileRow(
            icon = ProfileScreenSingletons.signOutIcon,
            label = stringResource(R.string.sign_out),
            onClick = { showSignOut = true },
        )
        ProfileRow(
            icon = ProfileScreenSingletons.deleteAccountIcon,
            label = stringResource(R.string.delete_account),
            onClick = { showDelete = true },
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Sheet visibility is read from vm.ui, so every close path, dismiss or option tap, goes
    // through vm.showImagePicker(false).
    if (ui.showImagePickerSheet) {
        // skipPartiallyExpanded = true opens the sheet straight to its expanded state instead of
        // stopping at half height.
        ModalBottomSheet(
            onDismissRequest = { vm.showImagePicker(false) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // The sheet closes before the picker or camera starts.
                TextButton(
                    onClick = {
                        vm.showImagePicker(false)
                        galleryLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ProfileScreenSingletons.chooseFromLibraryButtonText,
                )
                // Same order as the library option: the sheet flag is cleared first, then the
                // camera contract is launched.
                TextButton(
                    onClick = {
                        vm.showImagePicker(false)
                        cameraLauncher.launch(null)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ProfileScreenSingletons.takePhotoButtonText,
                )
            }
        }
    }

    // Local val so alertTitle smart-casts to String inside the dialog's title lambda.
    val alertTitle = ui.alertTitle
    if (alertTitle != null) {
        // Shown whenever ui.alertTitle is non-null, and a null ui.alertMessage renders as empty
        // text. Both the OK button and an outside tap call vm.dismissAlert, so clearing the alert
        // is left to vm.
        AlertDialog(
            onDismissRequest = vm::dismissAlert,
            confirmButton = {
                TextButton(onClick = vm::dismissAlert, content = ProfileScreenSingletons.alertOkButtonText)
            },
            title = { Text(alertTitle) },
            text = { Text(ui.alertMessage.orEmpty()) },
        )
    }

    // The flag is cleared before shell.signOut(), so the dialog is already gone when the session
    // changes.
    if (showSignOut) {
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            title = ProfileScreenSingletons.signOutTitle,
            text = ProfileScreenSingletons.signOutText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showSignOut = false
                        shell.signOut()
                    },
                    content = ProfileScreenSingletons.signOutConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showSignOut = false }, content = ProfileScreenSingletons.signOutCancelButtonText)
            },
        )
    }

    // The confirm button closes this dialog first. Only a non-null exception in the
    // vm.deleteAccount callback sets deleteError, falling back to toString() when the message is
    // null.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = ProfileScreenSingletons.deleteAccountTitle,
            text = ProfileScreenSingletons.deleteAccountText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showDelete = false
                        // A successful delete signs out in the repository; the session status
                        // then returns the app to the landing.
                        vm.deleteAccount { e ->
                            if (e != null) deleteError = e.message ?: e.toString()
                        }
                    },
                    content = ProfileScreenSingletons.deleteAccountConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }, content = ProfileScreenSingletons.deleteAccountCancelButtonText)
            },
        )
    }

    // Local val smart-casts the delegated state for the Text below; the dialog stays open until OK
    // or an outside tap clears deleteError.
    val error = deleteError
    if (error != null) {
        AlertDialog(
            onDismissRequest = { deleteError = null },
            title = ProfileScreenSingletons.deleteErrorTitle,
            text = { Text(error) },
            confirmButton = {
                TextButton(onClick = { deleteError = null }, content = ProfileScreenSingletons.deleteErrorOkButtonText)
            },
        )
    }
}

/**
 * Stat card with the icon, count and label centred on white; the caller's modifier carries the
 * weight that shares the row between cards.
 */
@Composable
private fun ProfileStat(
    icon: @Composable () -> Unit,
    count: Int,
    label: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 12.dp, horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon()
            Text(
                text = count.toString(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Clickable list row followed by its own divider. The color applies only to the label, because the
 * icon slot sets its own tint; Color.Unspecified leaves Text at its default color.
 */
@Composable
private fun ProfileRow(
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit,
    color: Color = Color.Unspecified,
) {
    ListItem(
        headlineContent = { Text(label, color = color) },
        leadingContent = icon,
        modifier = Modifier.clickable(onClick = onClick),
    )
    HorizontalDivider()
}

/** What a guest sees on the Profile tab: a prompt that leads to sign-in. */
@Composable
private fun ProfileGuestPlaceholder(shell: ShellViewModel) {
    // The bottom padding equals BestiTabBarFloatingBandHeight, so the centred prompt sits in the
    // space above that band rather than in the full height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp)
            .padding(bottom = BestiTabBarFloatingBandHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            tint = BestiSwiftPink,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.profile_guest_message),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // Only navigates to the auth landing; any sign-in result reaches ProfileScreen through
        // shell.user.
        Button(
            onClick = { shell.navigateToAuthLanding() },
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BestiSwiftPink),
        ) {
            Text(stringResource(R.string.login), fontWeight = FontWeight.SemiBold)
        }
    }
}
