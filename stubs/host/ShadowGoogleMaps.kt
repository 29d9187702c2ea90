// Stands in for the Google Maps renderer under Robolectric: a MapView that draws nothing and hands out a GoogleMap that only keeps what the app puts on it (markers, camera, marker-click listener), so a test can read the pins and tap one.
package besti.stubs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup

/** MapView without a renderer: lifecycle calls do nothing; getMapAsync answers (posted, as the real one) with one stand-in map per view. */
@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    /** The map handed out by getMapAsync (null until the app asks for it). */
    var map: GoogleMap? = null
        private set

    @Implementation fun onCreate(savedInstanceState: Bundle?) {}
    @Implementation fun onStart() {}
    @Implementation fun onResume() {}
    @Implementation fun onPause() {}
    @Implementation fun onStop() {}
    @Implementation fun onDestroy() {}
    @Implementation fun onLowMemory() {}
    @Implementation fun onSaveInstanceState(outState: Bundle) {}

    /**
     * The real getMapAsync throws unless it is called on the main thread; this one never checks
     * the calling thread.
     */
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        val m = map ?: GoogleMap::class.java.getConstructor(IGoogleMapDelegate::class.java).newInstance(null).also { map = it }
        Handler(Looper.getMainLooper()).post { callback.onMapReady(m) }
    }
}

/** GoogleMap that keeps its markers, camera and marker-click listener. */
@Implements(GoogleMap::class)
class ShadowGoogleMap {
    /** The markers on the map, oldest first. */
    val markers = mutableListOf<Marker>()

    /** Where the last moveCamera put the camera (null: never moved). */
    var camera: CameraPosition? = null
        private set

    private var markerClick: GoogleMap.OnMarkerClickListener? = null

    @Implementation fun __constructor__(delegate: IGoogleMapDelegate?) {}

    @Implementation fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(null as zzah?)
        Shadow.extract<ShadowMarker>(marker).options = options
        markers += marker
        return marker
    }

    @Implementation fun clear() = markers.clear()

    @Implementation fun moveCamera(update: CameraUpdate) {
        camera = ObjectWrapper.unwrap<Any?>(update.zza()) as? CameraPosition
    }

    /**
     * When no listener is set, or the listener returns false, the real map centres on the marker
     * and opens its info window; tap does neither.
     */
    @Implementation fun setOnMarkerClickListener(listener: GoogleMap.OnMarkerClickListener?) {
        markerClick = listener
    }

    /** Taps [marker] as a person would (the app's marker-click listener, if any). */
    fun tap(marker: Marker): Boolean = markerClick?.onMarkerClick(marker) ?: false

    companion object {
        /** The stand-in map of the first MapView in [root]'s view tree, once the app has asked for it. */
        @JvmStatic fun shownIn(root: View): ShadowGoogleMap? {
            if (root is MapView) return Shadow.extract<ShadowMapView>(root).map?.let { Shadow.extract<ShadowGoogleMap>(it) }
            if (root is ViewGroup) for (i in 0 until root.childCount) shownIn(root.getChildAt(i))?.let { return it }
            return null
        }
    }
}

/** A marker made from its MarkerOptions: position, title, icon (descriptor) and tag. */
@Implements(Marker::class)
class ShadowMarker {
    lateinit var options: MarkerOptions
        internal set
    private var tag: Any? = null

    @Implementation fun __constructor__(delegate: zzah?) {}
    @Implementation fun getPosition(): LatLng = options.position
    @Implementation fun getTitle(): String? = options.title
    @Implementation fun getTag(): Any? = tag
    @Implementation fun setTag(value: Any?) { tag = value }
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
    }
}
