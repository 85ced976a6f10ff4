// Stand-in for the device's screen pipeline behind an ImageReader, as a Robolectric shadow (NATIVE
// graphics). Robolectric's host ImageReader always reports a buffer ready, so acquireLatestImage()
// never returns: this shadow counts the frames posted to the reader and answers "no buffer" when
// none is queued, as a device does. It also keeps the surface the app hands to its virtual display,
// so that a run can put a screen on it with show().
package com.lansavex.answerassistant.host

import android.graphics.Bitmap
import android.media.ImageReader
import android.view.Surface
import java.lang.ref.WeakReference
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import org.robolectric.util.reflector.WithType

@Implements(value = ImageReader::class, minSdk = 35, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowScreenImageReader : ShadowNativeImageReader() {
    @field:RealObject
    private lateinit var reader: ImageReader
    private var queuedFrames = 0

    @Implementation
    override fun getSurface(): Surface = super.getSurface().also { screenSurface = it }

    @Implementation(minSdk = 35)
    protected fun acquireNextSurfaceImage(@ClassName("android.media.ImageReader\$SurfaceImage") image: Any): Int {
        synchronized(this) {
            if (queuedFrames == 0) return ACQUIRE_NO_BUFS
            queuedFrames -= 1
        }
        return reflector(ImageReaderReflector::class.java, reader).acquireNextSurfaceImage(image)
    }

    @ForType(ImageReader::class)
    private interface ImageReaderReflector {
        @Direct
        fun acquireNextSurfaceImage(@WithType("android.media.ImageReader\$SurfaceImage") image: Any): Int

        @Static
        @Direct
        fun postEventFromNative(selfRef: Any)
    }

    companion object {
        private const val ACQUIRE_NO_BUFS = 1

        @Volatile
        private var screenSurface: Surface? = null

        @JvmStatic
        @Implementation
        fun postEventFromNative(selfRef: Any) {
            @Suppress("UNCHECKED_CAST")
            (selfRef as WeakReference<ImageReader>).get()?.let { reader ->
                val shadow = Shadow.extract<ShadowScreenImageReader>(reader)
                synchronized(shadow) { shadow.queuedFrames += 1 }
            }
            reflector(ImageReaderReflector::class.java).postEventFromNative(selfRef)
        }

        /** Puts a screen on the surface of the latest capture, as the mirrored display would. */
        fun show(screen: Bitmap) {
            val surface = checkNotNull(screenSurface) { "No capture surface" }
            val canvas = surface.lockHardwareCanvas()
            canvas.drawBitmap(screen, 0f, 0f, null)
            surface.unlockCanvasAndPost(canvas)
        }
    }
}
