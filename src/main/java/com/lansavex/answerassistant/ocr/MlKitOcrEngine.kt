/*
 * Runs ML Kit's Chinese text recognizer on a bitmap and suspends until its Task finishes. A
 * failure to start or a failed task is logged and becomes an OcrResult with empty text.
 * Cancellation, whether of the caller or of the task, is rethrown. The private bitmap copy is
 * recycled once: by the completion listener after the task starts, or in recognize's catch block
 * if the failure happens before that. close releases the recognizer.
 */
package com.lansavex.answerassistant.ocr

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MlKitOcrEngine : OcrEngine, AutoCloseable {
    private val recognizer: TextRecognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    override suspend fun recognize(bitmap: Bitmap): OcrResult {
        // Work on a private copy; it is recycled once recognition completes or fails to start.
        val isolatedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        // The flag tells the catch block whether the completion listener already owns recycling
        // the copy.
        var started = false
        return try {
            val image = InputImage.fromBitmap(isolatedBitmap, 0)
            val task = recognizer.process(image)
            started = true
            awaitRecognizedText(task) {
                if (!isolatedBitmap.isRecycled) isolatedBitmap.recycle()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            if (!started && !isolatedBitmap.isRecycled) isolatedBitmap.recycle()
            Log.w(TAG, "ML Kit OCR failed", throwable)
            OcrResult("")
        }
    }

    override fun close() {
        recognizer.close()
    }

    private suspend fun awaitRecognizedText(task: Task<Text>, onComplete: () -> Unit): OcrResult {
        val deferred = CompletableDeferred<OcrResult>()
        task.addOnCompleteListener { finished ->
            onComplete()
            when {
                // A cancelled task makes await throw CancellationException, which propagates out
                // of recognize.
                finished.isCanceled -> deferred.completeExceptionally(
                    CancellationException("ML Kit OCR task was cancelled")
                )
                finished.isSuccessful -> deferred.complete(finished.result.toOcrResult())
                else -> {
                    finished.exception?.let { Log.w(TAG, "Text recognition task failed", it) }
                    deferred.complete(OcrResult(""))
                }
            }
        }
        return try {
            deferred.await()
        } catch (cancelled: CancellationException) {
            // When the caller is cancelled mid-wait, this keeps waiting without cancellation until
            // the listener has run, so the bitmap is recycled before cancellation propagates.
            // runCatching swallows the deferred's own failure.
            withContext(NonCancellable) { runCatching { deferred.await() } }
            throw cancelled
        }
    }

    private companion object {
        const val TAG = "MlKitOcrEngine"
    }
}
