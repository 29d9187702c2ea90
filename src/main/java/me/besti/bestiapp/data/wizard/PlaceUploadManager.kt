package me.besti.bestiapp.data.wizard

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.wizard.draftMediaDir
import me.besti.bestiapp.ui.wizard.pendingUploadDir

/**
 * App-scoped entry point for the background upload pipeline.
 *
 * Owns three responsibilities:
 *  1. Reading the persisted job queue ([PlaceUploadQueueStore]) and exposing it as UI states.
 *  2. Enqueueing newly created uploads by writing the job to the queue and scheduling
 *     [PlaceUploadWorker] under a unique work name (REPLACE so retry is a clean restart).
 *  3. Re-scheduling work for jobs that are still active or have failed.
 *
 * This class only marshals files into the staging directory and asks WorkManager to run
 * the worker.
 */
class PlaceUploadManager(
    private val context: Context,
    private val queueStore: PlaceUploadQueueStore,
) {

    /** Long-lived supervisor scope for fire-and-forget work. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Reactive view of the queue as UI states. */
    val uploadsFlow: Flow<List<PlaceUploadUiState>> = queueStore.jobsFlow.map { jobs ->
        jobs.map { it.toUiState(context) }
    }

    /**
     * Re-schedules the worker for every job that is still active or has failed, so work
     * that was persisted but not (or no longer) scheduled picks back up.
     */
    fun reconcilePendingWork() {
        scope.launch {
            val jobs = queueStore.readJobs()
            // Failed jobs are rescheduled along with active ones; completed jobs stay in the queue
            // untouched.
            jobs.filter { it.isActive || it.phaseEnum() == PlaceUploadPhase.FAILED }
                .forEach { scheduleWork(it.id) }
        }
    }

    /**
     * Persists the job as PENDING and enqueues the worker. Returns once the job is queued —
     * the actual upload runs in the background.
     */
    suspend fun enqueue(job: PlaceUploadJob) {
        // The job is stored as PENDING before any work is scheduled, so the id handed to the
        // worker already has a queue entry.
        queueStore.upsertJob(job.copy(phase = PlaceUploadPhase.PENDING.name))
        scheduleWork(job.id)
    }

    /** Deletes a finished or failed job from the queue. */
    suspend fun dismissCompleted(id: String) {
        queueStore.removeJob(id)
    }

    /**
     * Re-arms a failed job by flipping the phase back to PENDING and enqueuing the worker
     * again.
     */
    suspend fun retry(id: String) {
        // An id that is no longer in the queue returns silently and schedules nothing.
        val job = queueStore.readJobs().find { it.id == id } ?: return
        queueStore.upsertJob(job.copy(phase = PlaceUploadPhase.PENDING.name))
        scheduleWork(id)
    }

    private fun scheduleWork(uploadId: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Exponential backoff starting at 30 seconds, for example 30s, 60s, 120s between attempts.
        // The worker receives the job id under the "upload_id" key.
        val request = OneTimeWorkRequestBuilder<PlaceUploadWorker>()
            .setConstraints(constraints)
            .setInputData(Data.Builder().putString(PlaceUploadWorker.KEY_UPLOAD_ID, uploadId).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Work name is unique per job so parallel uploads do not replace each other.
        WorkManager.getInstance(context).enqueueUniqueWork(
            PlaceUploadWorker.UNIQUE_WORK_PREFIX + uploadId,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    companion object {
        /**
         * Copies source files into the per-upload staging directory and returns [UploadMediaFile]
         * descriptors that reference the relative names.
         */
        suspend fun stageMediaFiles(
            context: Context,
            uploadId: String,
            sourceFiles: List<Pair<File, Boolean>>,
        ): List<UploadMediaFile> {
            val dir = pendingUploadDir(context, uploadId)
            // The index prefix keeps staged names distinct when two sources share a name, for
            // example "0_photo.jpg" and "1_photo.jpg", and preserves order.
            return sourceFiles.mapIndexed { index, (source, isVideo) ->
                val ext = source.extension.ifBlank { if (isVideo) "mp4" else "jpg" }
                val target = File(dir, "${index}_${source.nameWithoutExtension}.$ext")
                // Staging the same upload again overwrites earlier copies instead of failing.
                source.copyTo(target, overwrite = true)
                UploadMediaFile(
                    fileName = target.name,
                    isVideo = isVideo,
                    sortOrder = index,
                )
            }
        }

        /**
         * Resolves draft PersistedPickedMedia entries to (source File, isVideo) pairs under
         * draftMediaDir, skipping files that no longer exist.
         */
        fun sourceFilesFromDraftMedia(
            context: Context,
            media: List<PersistedPickedMedia>,
        ): List<Pair<File, Boolean>> {
            val mediaDir = draftMediaDir(context)
            // Missing files are dropped, so the result can be shorter than the input list.
            return media.mapNotNull { item ->
                val file = File(mediaDir, item.fileName)
                if (file.exists()) file to item.isVideo else null
            }
        }
    }
}

/**
 * Maps a persisted job onto a status-strip-friendly UI model.
 */
private fun PlaceUploadJob.toUiState(context: Context): PlaceUploadUiState {
    val phaseEnum = phaseEnum()
    val progress = progressFraction()
    // This when covers every phase, so each new phase needs a branch here.
    val message = when (phaseEnum) {
        PlaceUploadPhase.PENDING ->
            context.getString(R.string.place_upload_status_queued, placeName)
        PlaceUploadPhase.CREATING_MERCHANT ->
            context.getString(R.string.place_upload_status_creating, placeName)
        PlaceUploadPhase.UPLOADING_MEDIA -> {
            // With no media files the total shows as 1. The uploaded count is capped, so 5
            // uploaded of 3 files shows 3 of 3.
            val total = mediaFiles.size.coerceAtLeast(1)
            context.getString(
                R.string.place_upload_status_media,
                placeName,
                uploadedMediaCount.coerceAtMost(total),
                total,
            )
        }
        PlaceUploadPhase.COMPLETED ->
            context.getString(R.string.place_upload_status_done, placeName)
        // Without an error message the short variant is shown.
        PlaceUploadPhase.FAILED ->
            errorMessage?.let { context.getString(R.string.place_upload_status_failed, placeName, it) }
                ?: context.getString(R.string.place_upload_status_failed_short, placeName)
    }
    return PlaceUploadUiState(
        job = this,
        progress = progress,
        statusLine = message,
    )
}
