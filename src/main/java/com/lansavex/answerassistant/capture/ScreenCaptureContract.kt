/*
 * Intent action names and extra keys shared by the consent activity and the capture service; both
 * sides must use these exact strings.
 */
package com.lansavex.answerassistant.capture

object ScreenCaptureContract {
    const val ACTION_START_CAPTURE = "com.lansavex.answerassistant.action.START_CAPTURE"
    const val ACTION_STOP_OCR_CAPTURE = "com.lansavex.answerassistant.action.STOP_OCR_CAPTURE"
    const val EXTRA_RESULT_CODE = "extra_result_code"
    const val EXTRA_RESULT_DATA = "extra_result_data"
}
