package com.lansavex.answerassistant.ocr

import android.graphics.Bitmap

/**
 * Turns a bitmap into recognized text, suspending until recognition ends.
 */
interface OcrEngine {
    suspend fun recognize(bitmap: Bitmap): OcrResult
}
