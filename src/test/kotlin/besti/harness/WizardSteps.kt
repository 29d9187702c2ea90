/*
 * Gives wizard and upload tests a device they can control: two Robolectric shadows replace the
 * platform geocoder and the video frame reader, and WizardSteps resets the app state that outlives
 * a test. The geocoder's answers live in companion fields shared by every instance, so a test sets
 * them before the wizard asks, and clean() restores empty answers. clean() also empties the draft
 * and upload queue, grants the camera, brings the network online and swaps in a new WorkManager.
 * offMain, the sample JPEG and the video bytes feed the stores and pickers.
 */
package besti.harness

import android.Manifest
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import me.besti.bestiapp.ui.wizard.clearPickedMediaCache
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device's geocoder for wizard tests (answers set by the test, one per process like the platform service):
 * `@Config(shadows = [DeviceGeocoder::class])`.
 */
@Implements(Geocoder::class)
class DeviceGeocoder {
    companion object {
        /**
         * Volatile, so a value the test thread sets is seen by a geocoder call made on another
         * thread.
         */
        @Volatile var byName: (String) -> List<Address> = { emptyList() }
        @Volatile var near: List<Address> = emptyList()

        /**
         * Reports the geocoder as available, so the app does not take its no-geocoder path.
         */
        @JvmStatic @Implementation fun isPresent() = true

        fun address(street: String = "", number: String = "", city: String = "", zip: String = "", country: String = "US", lat: Double = 0.0, lng: Double = 0.0) =
            Address(Locale.US).apply {
                // Blank arguments become null, so an address built with only a city has no street,
                // number or postal code.
                thoroughfare = street.ifEmpty { null }; subThoroughfare = number.ifEmpty { null }; locality = city.ifEmpty { null }
                postalCode = zip.ifEmpty { null }; countryCode = country; latitude = lat; longitude = lng
            }
    }

    /**
     * Ignores the coordinates: every reverse lookup returns the same near list, cut to maxResults.
     */
    @Implementation fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = near.take(maxResults)

    /**
     * Hands the query text to byName, so a test can answer per query, for example one address for
     * one street and nothing otherwise.
     */
    @Implementation fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = byName(locationName).take(maxResults)
}

/** The device's media framework reads a first frame from any video file: `@Config(shadows = [DeviceVideoFrames::class])`. */
@Implements(MediaMetadataRetriever::class)
class DeviceVideoFrames : ShadowMediaMetadataRetriever() {
    /**
     * Every call returns a new blank 64x48 bitmap, whatever bytes the file holds.
     */
    @Implementation override fun getFrameAtTime(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
}

/** Files and state for the add-place wizard and upload tests. */
object WizardSteps {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Empties the draft, the upload queue and their folders (DataStore files outlive a test), grants the camera. */
    fun clean() {
        val c = AuthSteps.container
        runBlocking {
            c.addPlaceDraftStore.clear()
            // The job list is read first, then each job is removed by its id inside the same
            // blocking call.
            c.placeUploadQueueStore.readJobs().forEach { c.placeUploadQueueStore.removeJob(it.id) }
        }
        clearPickedMediaCache(app)
        // Queued upload files stored outside DataStore are deleted along with their folder.
        File(app.filesDir, "pending_uploads").deleteRecursively()
        DeviceGeocoder.byName = { emptyList() }
        DeviceGeocoder.near = emptyList()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        online()
        freshWorkManager()
    }

    /**
     * A WorkManager of this test's app, as a device has one per process start (androidx.startup initializes
     * WorkManager once per JVM sandbox, so later tests would otherwise run workers with an earlier test's app).
     */
    fun freshWorkManager() {
        // Cancels all work in any existing instance and blocks on the result, so no earlier worker
        // keeps running; if there is no instance, the call is skipped.
        WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
        // setDelegate makes getInstance return this new manager, built on the current test's app
        // with default configuration.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
    }

    /** The device's network is up and validated (WorkManager's CONNECTED constraint asks for both). */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the network that is active at this moment.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A real JPEG of [w]x[h] pixels, as a camera or gallery would hold. */
    fun jpeg(w: Int = 40, h: Int = 30): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * Runs a DataStore call off the main thread while the main looper keeps running: the app's stores run their
     * transforms in the caller's context, so blocking the main thread on them while a view model's edit waits for
     * the main thread would deadlock.
     */
    fun <T> offMain(block: suspend () -> T): T {
        var out: Result<T>? = null
        // The block runs on a new thread, and runCatching keeps any exception to rethrow on the
        // caller's thread.
        Thread { out = runCatching { runBlocking { block() } } }.start()
        val end = System.currentTimeMillis() + 10_000
        // Idling the main looper on each pass lets main-thread work that the store call waits on
        // proceed; polling stops after 10 s.
        while (out == null && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // A null result means the call never finished, so the test fails with a timeout; otherwise
        // the value or the caught exception comes back.
        return checkNotNull(out) { "store call timed out" }.getOrThrow()
    }

    /** Bytes standing for a recorded video (the frame comes from [DeviceVideoFrames]). */
    val video: ByteArray = ByteArray(2048) { (it % 251).toByte() }
}
