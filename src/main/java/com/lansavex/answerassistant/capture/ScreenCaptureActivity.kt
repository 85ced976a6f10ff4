/*
 * Shows the system screen-capture consent prompt as soon as it is created, then closes itself. On
 * approval it starts ScreenCaptureService as a foreground service and passes it the result code
 * and consent intent. On refusal it reports a not-matched OCR result, unless the stored
 * recognition mode uses accessibility.
 */
package com.lansavex.answerassistant.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import com.lansavex.answerassistant.floating.FloatingResultBus
import com.lansavex.answerassistant.recognition.RecognitionModeStore

class ScreenCaptureActivity : Activity() {
    private val mediaProjectionManager by lazy {
        getSystemService(MediaProjectionManager::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK with non-null data is forwarded, because the consent data is what the
        // service receives as EXTRA_RESULT_DATA.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            startCaptureService(resultCode, data)
        } else if (requestCode == REQUEST_SCREEN_CAPTURE) {
            val mode = RecognitionModeStore(this).get()
            // In an accessibility-based mode, a refused prompt shows no OCR failure.
            if (!mode.usesAccessibility) {
                FloatingResultBus.showNotMatched(FloatingResultBus.ResultSource.OCR)
            }
        }

        // finish runs for every result, including unrelated request codes, so the activity never
        // stays after the prompt.
        finish()
    }

    private fun startCaptureService(resultCode: Int, data: Intent) {
        val serviceIntent = Intent(this, ScreenCaptureService::class.java).apply {
            action = ScreenCaptureContract.ACTION_START_CAPTURE
            putExtra(ScreenCaptureContract.EXTRA_RESULT_CODE, resultCode)
            putExtra(ScreenCaptureContract.EXTRA_RESULT_DATA, data)
        }
        startForegroundService(serviceIntent)
    }

    companion object {
        private const val REQUEST_SCREEN_CAPTURE = 1001

        fun createIntent(context: Context): Intent =
            Intent(context, ScreenCaptureActivity::class.java)
    }
}
