// Stands in for Google Maps' BitmapDescriptorFactory under Robolectric (the real one needs the Maps renderer): descriptors simply wrap what they were made from.
package besti.stubs

import android.graphics.Bitmap
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BitmapDescriptorFactory::class)
class ShadowBitmapDescriptorFactory {
    /**
     * The real factory throws until the Maps SDK is initialized; these never throw, and wrap a
     * plain label or the bitmap itself.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun defaultMarker(): BitmapDescriptor = BitmapDescriptor(ObjectWrapper.wrap("defaultMarker"))

        @JvmStatic
        @Implementation
        fun defaultMarker(hue: Float): BitmapDescriptor = BitmapDescriptor(ObjectWrapper.wrap("defaultMarker:$hue"))

        @JvmStatic
        @Implementation
        fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(ObjectWrapper.wrap(image))

        @JvmStatic
        @Implementation
        fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(ObjectWrapper.wrap("resource:$resourceId"))
    }
}
