// Stands in for the Google Maps renderer under Robolectric: a MapView that draws nothing and hands out a GoogleMap that only keeps what the app puts on it (markers, camera, marker-click listener), so a test can read the pins and tap one.
package besti.stubs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzah
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup

/** MapView without a renderer: lifecycle calls do nothing; getMapAsync answers (posted, as the real one) with one stand-in map per view. */
@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    private var map: GoogleMap? = null

    @Implementation fun onCreate(savedInstanceState: Bundle?) {}
    @Implementation fun onStart() {}
    @Implementation fun onResume() {}
    @Implementation fun onPause() {}
    @Implementation fun onStop() {}
    @Implementation fun onDestroy() {}
    @Implementation fun onLowMemory() {}
    @Implementation fun onSaveInstanceState(outState: Bundle) {}

    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        val m = map ?: GoogleMap::class.java.getConstructor(IGoogleMapDelegate::class.java).newInstance(null).also { map = it }
        println("STUBDIAG getMapAsync $this $m")
        Handler(Looper.getMainLooper()).post { println("STUBDIAG ready"); try { callback.onMapReady(m) } catch (t: Throwable) { t.printStackTrace(System.out); throw t }; println("STUBDIAG ready done") }
    }
}

/** GoogleMap that keeps its markers, camera and marker-click listener. */
@Implements(GoogleMap::class)
class ShadowGoogleMap {
    /** The markers on the map, oldest first. */
    val markers = mutableListOf<Marker>()

    /** Where the last moveCamera/animateCamera put the camera (null: never moved). */
    var camera: CameraPosition? = null
        private set

    private var markerClick: GoogleMap.OnMarkerClickListener? = null

    @Implementation fun __constructor__(delegate: IGoogleMapDelegate?) {
        synchronized(created) { created += this }
    }

    @Implementation fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(null as zzah?)
        Shadow.extract<ShadowMarker>(marker).init(options, this)
        markers += marker
        return marker
    }

    @Implementation fun clear() = markers.clear()

    @Implementation fun moveCamera(update: CameraUpdate) {
        camera = ObjectWrapper.unwrap<Any?>(update.zza()) as? CameraPosition
        println("STUBDIAG move $camera")
    }

    @Implementation fun animateCamera(update: CameraUpdate) = moveCamera(update)

    @Implementation fun setOnMarkerClickListener(listener: GoogleMap.OnMarkerClickListener?) {
        markerClick = listener
        println("STUBDIAG listener")
    }

    /** Taps [marker] as a person would (the app's marker-click listener, if any). */
    fun tap(marker: Marker): Boolean = markerClick?.onMarkerClick(marker) ?: false

    companion object {
        private val created = mutableListOf<ShadowGoogleMap>()

        /** The map most recently handed to the app, or null. */
        @JvmStatic fun latest(): ShadowGoogleMap? = synchronized(created) { created.lastOrNull() }

        @Resetter @JvmStatic fun reset() = synchronized(created) { created.clear() }
    }
}

/** A marker made from its MarkerOptions: position, title, icon (descriptor) and tag. */
@Implements(Marker::class)
class ShadowMarker {
    lateinit var options: MarkerOptions
        private set
    private var owner: ShadowGoogleMap? = null
    private var tag: Any? = null

    internal fun init(options: MarkerOptions, owner: ShadowGoogleMap) {
        this.options = options
        this.owner = owner
    }

    @Implementation fun __constructor__(delegate: zzah?) {}
    @Implementation fun getPosition(): LatLng = options.position
    @Implementation fun getTitle(): String? = options.title
    @Implementation fun getTag(): Any? = tag
    @Implementation fun setTag(value: Any?) { tag = value }
    @Implementation fun remove() { owner?.markers?.removeIf { Shadow.extract<ShadowMarker>(it) === this } }
}

/** Camera updates that carry the CameraPosition they ask for. */
@Implements(CameraUpdateFactory::class)
class ShadowCameraUpdateFactory {
    companion object {
        private fun update(position: CameraPosition): CameraUpdate =
            CameraUpdate::class.java.getDeclaredConstructor(IObjectWrapper::class.java)
                .apply { isAccessible = true }
                .newInstance(ObjectWrapper.wrap(position))

        @JvmStatic @Implementation
        fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = update(CameraPosition.fromLatLngZoom(latLng, zoom))

        @JvmStatic @Implementation
        fun newCameraPosition(position: CameraPosition): CameraUpdate = update(position)
    }
}
