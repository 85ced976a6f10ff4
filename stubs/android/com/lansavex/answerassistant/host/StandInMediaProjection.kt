// Stand-in for the system's screen-capture consent token: the IMediaProjection binder that the
// system hands back to ScreenCaptureActivity when the user allows capture. Under Robolectric,
// MediaProjectionManager.getMediaProjection builds a real MediaProjection around it.
package com.lansavex.answerassistant.host

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class StandInMediaProjection : IMediaProjection.Stub() {
    private var callback: IMediaProjectionCallback? = null

    /** True once the projection was stopped, by the app or by the system. */
    var stopped = false
        private set

    /** The consent result data, as the system returns it with RESULT_OK. */
    fun consentResult(): Intent =
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder()) })

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun stop() {
        stopped = true
        callback?.onStop()
    }

    override fun registerCallback(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun unregisterCallback(callback: IMediaProjectionCallback) = Unit

    override fun canProjectAudio(): Boolean = false

    override fun canProjectVideo(): Boolean = true

    override fun canProjectSecureVideo(): Boolean = false

    override fun applyVirtualDisplayFlags(flags: Int): Int = flags

    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null

    override fun setLaunchCookie(launchCookie: ActivityOptions.LaunchCookie?) = Unit

    override fun getTaskId(): Int = -1

    override fun setTaskId(taskId: Int) = Unit

    override fun isValid(): Boolean = true

    override fun notifyVirtualDisplayCreated(displayId: Int) = Unit
}
