/*
 * Runs one queued place upload in the background: it finds the job whose id came in the input
 * data, creates its merchant, then uploads each saved media file in sort order and adds it to the
 * gallery. After each step it writes the changed job back to the queue store, so a rerun can pick
 * up from the saved merchant id and uploaded count. On success it marks the job completed and
 * deletes its pending directory. Any throwable marks the job failed, then ends as failure or
 * retry.
 */
package me.besti.bestiapp.data.wizard

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.CancellationException
import me.besti.bestiapp.BestiApplication
import me.besti.bestiapp.data.places.AddPlaceRepository
import me.besti.bestiapp.ui.wizard.deletePendingUploadDir
import me.besti.bestiapp.ui.wizard.pendingUploadDir
import me.besti.bestiapp.ui.wizard.readUriBytes
import me.besti.bestiapp.ui.wizard.uriToJpegBytes
import me.besti.bestiapp.ui.wizard.videoFirstFrameJpeg

class PlaceUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val uploadId = inputData.getString(KEY_UPLOAD_ID) ?: return Result.failure()
        val app = applicationContext as BestiApplication
        val store = app.container.placeUploadQueueStore
        val addPlaceRepository = app.container.addPlaceRepository

        // With no id or no matching stored job there is nothing to resume, so the work fails
        // without retry.
        var job = store.readJobs().firstOrNull { it.id == uploadId } ?: return Result.failure()

        // Reassigns the captured job so that the phase and message are stored on top of whatever
        // progress was already saved.
        suspend fun markFailure(message: String) {
            job = job.copy(
                phase = PlaceUploadPhase.FAILED.name,
                errorMessage = message,
            )
            store.upsertJob(job)
        }

        return try {
            // Clears the error message a failed earlier attempt left behind.
            job = job.copy(phase = PlaceUploadPhase.CREATING_MERCHANT.name, errorMessage = null)
            store.upsertJob(job)
            val draft = AddPlaceRepository.NewMerchantDraft(
                name = job.name,
                description = job.description,
                tags = job.tags,
                street = job.street,
                zip = job.zip,
                city = job.city,
                countryCode = job.countryCode,
                latitude = job.latitude,
                longitude = job.longitude,
                authorSupabaseUserId = job.authorUserId,
            )
            // A merchant created by an earlier attempt is reused.
            val merchantId = job.merchantId ?: addPlaceRepository.insertMerchant(draft)
            // The new id is saved before any media upload, so a later failure does not create a
            // second merchant.
            if (job.merchantId == null) {
                job = job.copy(merchantId = merchantId)
                store.upsertJob(job)
            }

            val context = applicationContext
            val dir = pendingUploadDir(context, uploadId)
            // Sorting keeps index i stable across attempts, since i is both the resume position
            // and the gallery position passed to insertGalleryImage.
            val mediaFiles = job.mediaFiles.sortedBy { it.sortOrder }

            // Resumes after the media already uploaded by an earlier attempt.
            for (i in job.uploadedMediaCount until mediaFiles.size) {
                // Returns before markFailure runs, so a stopped job keeps its UPLOADING_MEDIA
                // phase and count.
                if (isStopped) return Result.retry()
                job = job.copy(phase = PlaceUploadPhase.UPLOADING_MEDIA.name, uploadedMediaCount = i)
                store.upsertJob(job)

                val mediaFile = mediaFiles[i]
                val local = File(dir, mediaFile.fileName)
                if (!local.exists()) throw IllegalStateException("Missing media file for upload")
                val uri = Uri.fromFile(local)
                // A video sends its raw bytes plus a first-frame JPEG poster, while a photo is
                // re-encoded to JPEG.
                val slot = if (mediaFile.isVideo) {
                    val bytes = readUriBytes(context, uri) ?: throw IllegalStateException("Could not read video")
                    val poster = videoFirstFrameJpeg(context, uri) ?: throw IllegalStateException("Could not read video thumbnail")
                    AddPlaceRepository.GalleryUploadSlot.Video(bytes, poster)
                } else {
                    val bytes = uriToJpegBytes(context, uri) ?: throw IllegalStateException("Could not read image")
                    AddPlaceRepository.GalleryUploadSlot.Photo(bytes)
                }
                val uploadResult = addPlaceRepository.uploadSingleGallerySlot(merchantId, slot)
                addPlaceRepository.insertGalleryImage(merchantId, uploadResult, i)

                job = job.copy(uploadedMediaCount = i + 1)
                store.upsertJob(job)
            }

            job = job.copy(phase = PlaceUploadPhase.COMPLETED.name, errorMessage = null)
            store.upsertJob(job)
            // The local files are removed only after COMPLETED has been stored.
            deletePendingUploadDir(context, uploadId)
            Result.success()
        } catch (t: Throwable) {
            // java.util.concurrent.CancellationException extends IllegalStateException, so the
            // check below excludes it by name, and a cancelled run is still stored as FAILED but
            // asks for retry.
            markFailure(t.message ?: "Upload failed")
            // A missing or unreadable local file (the IllegalStateExceptions above) cannot
            // recover, so it fails instead of retrying; Retry or the next start re-runs it.
            if (t is IllegalStateException && t !is CancellationException) Result.failure() else Result.retry()
        }
    }

    companion object {
        /**
         * The enqueuing code must put the job id under this key, or doWork fails at once.
         */
        const val KEY_UPLOAD_ID = "upload_id"
        const val UNIQUE_WORK_PREFIX = "place_upload_"
    }
}
