/*
 * Shows a bottom sheet offering three media sources (gallery, photo capture and video capture) and
 * delivers the chosen or captured URIs through one callback. The caller's content gets a click
 * handler that only opens the sheet. Each sheet row hides the sheet and starts an activity-result
 * launcher. The camera rows check the CAMERA permission first. If it is missing, the chosen action
 * is stored and the permission result resumes it once granted. The capture launchers read and
 * clear an output URI that is stored just before the camera starts, so that URI must be set before
 * launch.
 */
package me.besti.bestiapp.ui.wizard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import me.besti.bestiapp.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddPlaceMediaSourceHost(
    onMediaUrisPicked: (List<Uri>) -> Unit,
    content: @Composable (onClick: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Plain remember, so the sheet's visibility is not kept across activity recreation, unlike the
    // saved camera values below.
    var sheetVisible by remember { mutableStateOf(false) }
    // Saved with the activity's state, so a result that arrives after the activity was recreated
    // behind the permission dialog or the camera still finds its action and output URI.
    var pendingCameraAction by rememberSaveable { mutableStateOf<PendingCameraAction?>(null) }
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            onMediaUrisPicked(uris)
        }
    }

    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = pendingCameraUri
        pendingCameraUri = null
        // TakePicture reports true once the photo is saved to the URI it was given, and that URI
        // is then passed on as a one-element list.
        if (success && uri != null) {
            onMediaUrisPicked(listOf(uri))
        }
    }

    val captureVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo(),
    ) { success ->
        val uri = pendingCameraUri
        pendingCameraUri = null
        if (success && uri != null) {
            onMediaUrisPicked(listOf(uri))
        }
    }

    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The action comes from saved state, so it is still there if the activity was
            // recreated while the dialog was showing. Null means no request from this host was
            // pending, so nothing is launched.
            when (pendingCameraAction) {
                PendingCameraAction.Photo -> launchPhotoCapture(
                    context = context,
                    launcher = takePhoto,
                    setPendingUri = { pendingCameraUri = it },
                )
                PendingCameraAction.Video -> launchVideoCapture(
                    context = context,
                    launcher = captureVideo,
                    setPendingUri = { pendingCameraUri = it },
                )
                null -> Unit
            }
        }
        // Cleared whether the permission was granted or denied, so a later grant cannot replay an
        // old choice.
        pendingCameraAction = null
    }

    // Example: the first tap on the photo row without permission stores Photo and shows the system
    // dialog, and granting it starts the camera from the permission callback. With permission
    // already held, the camera starts at once from here.
    fun openWithCameraPermission(action: PendingCameraAction) {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

        if (hasPermission) {
            when (action) {
                PendingCameraAction.Photo -> launchPhotoCapture(
                    context = context,
                    launcher = takePhoto,
                    setPendingUri = { pendingCameraUri = it },
                )
                PendingCameraAction.Video -> launchVideoCapture(
                    context = context,
                    launcher = captureVideo,
                    setPendingUri = { pendingCameraUri = it },
                )
            }
        } else {
            // The action must be stored before the request launches, because the result callback
            // reads it to decide which capture to start.
            pendingCameraAction = action
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // The caller only receives a handler that shows the sheet; all launching happens from the
    // sheet rows.
    content {
        sheetVisible = true
    }

    if (sheetVisible) {
        ModalBottomSheet(
            onDismissRequest = { sheetVisible = false },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Text(
                    text = stringResource(R.string.add_place_media_source_title),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Hides the sheet, then opens the system picker for images and videos together.
                // Multiple selection comes from the PickMultipleVisualMedia contract above.
                MediaSourceRow(
                    icon = {
                        Icon(
                            imageVector = Icons.Default.PhotoLibrary,
                            contentDescription = null,
                        )
                    },
                    label = stringResource(R.string.add_place_media_gallery),
                    onClick = {
                        sheetVisible = false
                        pickMedia.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                            ),
                        )
                    },
                )
                // Hides the sheet and routes through the permission check, which starts photo
                // capture directly or after a grant.
                MediaSourceRow(
                    icon = {
                        Icon(
                            imageVector = Icons.Default.PhotoCamera,
                            contentDescription = null,
                        )
                    },
                    label = stringResource(R.string.add_place_media_take_photo),
                    onClick = {
                        sheetVisible = false
                        openWithCameraPermission(PendingCameraAction.Photo)
                    },
                )
                // Same flow as the photo row, but with the Video action and the CaptureVideo
                // launcher.
                MediaSourceRow(
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Videocam,
                            contentDescription = null,
                        )
                    },
                    label = stringResource(R.string.add_place_media_record_video),
                    onClick = {
                        sheetVisible = false
                        openWithCameraPermission(PendingCameraAction.Video)
                    },
                )
                // Only hides the sheet; no launcher starts and the callback is not called.
                TextButton(
                    onClick = { sheetVisible = false },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.cancel))
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Full-width text button that lays out the icon, a 16 dp gap and the label from the start edge.
 * The icons pass a null content description because the label next to them names the action.
 */
@Composable
private fun MediaSourceRow(
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Spacer(Modifier.size(16.dp))
            Text(label)
        }
    }
}

/**
 * Stores the new URI through setPendingUri before launching, because the TakePicture result
 * callback reads pendingCameraUri and drops the result when it finds null.
 */
private fun launchPhotoCapture(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    setPendingUri: (Uri?) -> Unit,
) {
    val uri = newCameraPhotoUri(context)
    setPendingUri(uri)
    launcher.launch(uri)
}

/**
 * Mirrors launchPhotoCapture, taking its URI from newCameraVideoUri and handing it to the
 * CaptureVideo launcher, whose result reads the same pending slot.
 */
private fun launchVideoCapture(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    setPendingUri: (Uri?) -> Unit,
) {
    val uri = newCameraVideoUri(context)
    setPendingUri(uri)
    launcher.launch(uri)
}
