/*
 * A sign-up step where the user picks a profile photo from the gallery or the camera, sees it in a
 * circular preview, and saves it before entering the main area. Three remembered states drive the
 * screen: preview holds the chosen bitmap, showPicker opens the source dialog, and busy is set
 * while a save runs. The dialog starts one of two activity-result launchers, and their callbacks
 * write preview. Save reads preview, scales and compresses it, uploads it, records it on the
 * profile, and then hands control to ShellViewModel, as Skip and Back also do.
 */
package me.besti.bestiapp.ui.auth

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.data.profile.ProfileImageUtils
import me.besti.bestiapp.ui.LocalAppContainer
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

@Composable
fun SignUpProfileImageScreen(shell: ShellViewModel) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val authRepository = container.authRepository
    val profileRepository = container.profileRepository
    // The scope belongs to this composition, so a save coroutine is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // A null value means no photo is chosen yet: the circle shows placeholder text and the save
    // button is disabled.
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // While true, Skip, the photo circle and Save are all disabled and a spinner overlay is drawn,
    // so a second save or a skip cannot overlap a running upload.
    var busy by remember { mutableStateOf(false) }

    // The picker returns a null Uri when the user backs out, and in that case the earlier preview
    // is kept.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // If the stream cannot be opened, use is skipped and preview is unchanged; if
            // BitmapFactory cannot decode the data it returns null, which clears preview back to
            // the placeholder.
            context.contentResolver.openInputStream(uri)?.use { input ->
                preview = BitmapFactory.decodeStream(input)
            }
        }
    }
    // TakePicturePreview returns only a small in-memory bitmap, with no file, and null on cancel,
    // which leaves the earlier preview in place.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
    ) { bitmap -> if (bitmap != null) preview = bitmap }

    // The outer Box lets the busy overlay stack on top of the Column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back goes to the auth landing without saving and ignores busy.
                IconButton(onClick = { shell.navigateToAuthLanding() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Spacer(modifier = Modifier.weight(1f))
                // Skip completes sign-up with no photo; it is disabled while busy so it cannot
                // race the save's own call to the same shell method.
                Text(
                    text = stringResource(R.string.skip),
                    modifier = Modifier
                        .clickable(enabled = !busy) { shell.completeSignUpProfileAndEnterMain() }
                        .padding(8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Text(
                text = stringResource(R.string.add_profile_photo_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 16.dp),
            )

            // A fixed 180dp circle; tapping it only opens the source dialog and does not change
            // preview directly.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !busy) { showPicker = true },
                contentAlignment = Alignment.Center,
            ) {
                // Crop fills the circle and trims the parts of a non-square photo that fall
                // outside it.
                preview?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Text(
                    text = stringResource(R.string.pick_profile_photo),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(modifier = Modifier.height(80.dp))

            // The early return guards a null preview even though the button is already disabled in
            // that state.
            AuthFilledButton(
                text = stringResource(R.string.profile_save_changes),
                onClick = {
                    val bmp = preview ?: return@AuthFilledButton
                    scope.launch {
                        // busy is set inside the coroutine, so the spinner appears when the
                        // coroutine starts rather than at the moment of the tap.
                        busy = true
                        // Failures are ignored; the user stays on this screen and may retry.
                        runCatching {
                            // A missing user or an id that is blank after trimming throws here,
                            // which runCatching absorbs, so nothing is uploaded.
                            val userId = authRepository.currentAuthUserOrNull()?.id?.trim()
                                ?.takeIf { it.isNotEmpty() }
                                ?: throw IllegalArgumentException("Not signed in")
                            // The 1024 size limit and JPEG quality 70 are passed to
                            // ProfileImageUtils; the scaled copy, not the original bitmap, is what
                            // gets encoded.
                            val scaled = ProfileImageUtils.scaleToMaxDimension(bmp, 1024)
                            val jpeg = ProfileImageUtils.toJpeg(scaled, 70)
                            // The upload must finish first because its returned URL and ref are
                            // what the profile column stores. If the column update fails, the
                            // uploaded file stays and navigation does not happen.
                            val (url, ref) = profileRepository.uploadProfileJpeg(userId, jpeg)
                            profileRepository.updateProfilePictureJsonColumn(userId, url, ref)
                            // Navigation happens only after both the upload and the column update
                            // have returned without throwing.
                            shell.completeSignUpProfileAndEnterMain()
                        }
                        // runCatching swallows every failure, so this line runs after success or
                        // failure alike and re-enables the controls for a retry.
                        busy = false
                    }
                },
                enabled = preview != null && !busy,
            )
        }

        // Drawn after the Column so it sits on top; it does not consume touches, so input is
        // blocked by the controls' enabled flags, not by this Box.
        if (busy) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    color = BestiSwiftPink,
                )
            }
        }
    }

    // The dialog is placed outside the Box and opens as its own window; tapping outside it or
    // pressing back only clears showPicker.
    if (showPicker) {
        Dialog(onDismissRequest = { showPicker = false }) {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text(
                        text = stringResource(R.string.pick_profile_photo),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Each option closes the dialog first, so it is already gone when the external
                    // picker returns.
                    TextButton(
                        onClick = {
                            showPicker = false
                            galleryLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                    ) { Text("Gallery") }
                    TextButton(
                        onClick = {
                            showPicker = false
                            cameraLauncher.launch(null)
                        },
                    ) { Text("Takes a photo") }
                    // Cancel only closes the dialog and keeps any preview that was already chosen.
                    TextButton(onClick = { showPicker = false }) { Text("Cancel") }
                }
            }
        }
    }
}
