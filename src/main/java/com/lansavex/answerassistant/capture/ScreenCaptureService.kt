/*
 * Runs as a foreground service that mirrors the screen into an ImageReader through
 * MediaProjection. It turns each new frame into a bitmap and reads it with OCR. Frames classified
 * as questions are matched against the cached bank, the result goes to FloatingResultBus, and each
 * recognized frame appends a diagnostic record to the log. Every capture carries a generation
 * number, which releasing advances, so frames and callbacks of an older capture change nothing.
 * All fields are touched on the main thread: the scope uses Main.immediate and the callbacks use a
 * main-looper Handler.
 */
package com.lansavex.answerassistant.capture

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.lansavex.answerassistant.AnswerAssistantApp
import com.lansavex.answerassistant.accessibility.AccessibilityRecognitionGate
import com.lansavex.answerassistant.accessibility.LatestRecognitionQueue
import com.lansavex.answerassistant.diagnostics.RecognitionDiagnosticRecord
import com.lansavex.answerassistant.domain.QuestionMatchResult
import com.lansavex.answerassistant.domain.QuestionMatcher
import com.lansavex.answerassistant.domain.ScreenState
import com.lansavex.answerassistant.domain.TextNormalizer
import com.lansavex.answerassistant.domain.classifyScreenState
import com.lansavex.answerassistant.domain.formatMatchedAnswers
import com.lansavex.answerassistant.floating.FloatingResultBus
import com.lansavex.answerassistant.floating.FloatingWindowService
import com.lansavex.answerassistant.ocr.MlKitOcrEngine
import com.lansavex.answerassistant.ocr.OcrResult
import com.lansavex.answerassistant.recognition.RecognitionSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mirrors the screen through MediaProjection, reads each frame with OCR and shows the matched
 * answers on the floating window.
 */
class ScreenCaptureService : Service() {
    // Not cancelled on destroy: the cleanup that onDestroy launches must still run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Projection callbacks and image listeners run on this handler, so they share the main thread
     * with the scope.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val captureGeneration = CaptureGenerationGate()
    /**
     * Both releasing a capture and opening a new one are launched through this coordinator.
     */
    private val cleanupJobs = CleanupJobCoordinator()
    /**
     * submit returns a frame to start with only when none is being read, and complete hands over
     * the frame left waiting, or null.
     */
    private val frames = LatestRecognitionQueue<Bitmap>()
    private val matcher = QuestionMatcher()
    private val app: AnswerAssistantApp get() = application as AnswerAssistantApp

    private var projection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var ocrEngine: MlKitOcrEngine? = null
    private var recognitionJob: Job? = null
    /**
     * Numbers the diagnostic records. It increments for every record and is not reset by a new
     * capture.
     */
    private var sequence = 0

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Unknown or null actions are ignored. Both stop actions release the capture and then stop the
     * service for this start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ScreenCaptureContract.ACTION_START_CAPTURE -> startCapture(intent)
            FloatingWindowService.ACTION_STOP_CAPTURE -> {
                stopCapture(FloatingStopAction.FULL_STOP)
                stopSelf(startId)
            }
            ScreenCaptureContract.ACTION_STOP_OCR_CAPTURE -> {
                stopCapture(FloatingStopAction.OCR_ONLY_STOP)
                stopSelf(startId)
            }
        }
        // After being killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopCapture(FloatingStopAction.SERVICE_DESTROY)
        super.onDestroy()
    }

    private fun startCapture(intent: Intent) {
        // Without the grant data the method returns before going to the foreground.
        val resultCode = intent.getIntExtra(ScreenCaptureContract.EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
        @Suppress("DEPRECATION")
        val resultData = intent.getParcelableExtra<Intent>(ScreenCaptureContract.EXTRA_RESULT_DATA) ?: return
        // The projection may only be taken once the service is in the foreground.
        startForegroundWithNotification()
        // A capture still held is released first; the new one waits for that cleanup.
        releaseCapture()
        // This is the generation after releaseCapture advanced it. If another release happens
        // before the open runs, runIfCurrent skips the open.
        val generation = captureGeneration.current()
        cleanupJobs.launchOrJoinExisting(scope) {
            captureGeneration.runIfCurrent(generation) { openCapture(resultCode, resultData, generation) }
        }
    }

    private fun openCapture(resultCode: Int, resultData: Intent, generation: Long) {
        // When the manager returns null, nothing is opened or stored.
        val mediaProjection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(resultCode, resultData) ?: return
        val metrics = resources.displayMetrics
        // The reader is sized from the display metrics at open time. Two buffers let
        // acquireLatestImage drop an older image in favour of the newest.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, MAX_IMAGES)
        // Registered before the display is created, as MediaProjection requires.
        mediaProjection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // The system ended the projection; a stop of our own has already let go of it.
                if (projection !== mediaProjection) return
                stopCapture(FloatingStopAction.OCR_ONLY_STOP)
                stopSelf()
            }
        }, mainHandler)
        // The fields are set before the display starts producing frames, so releaseCapture always
        // finds every resource to close.
        projection = mediaProjection
        imageReader = reader
        ocrEngine = MlKitOcrEngine()
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "answer-assistant-capture",
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            mainHandler,
        )
        // Each listener carries the generation it was opened under.
        reader.setOnImageAvailableListener({ onFrameAvailable(it, generation) }, mainHandler)
    }

    private fun onFrameAvailable(reader: ImageReader, generation: Long) {
        // acquireLatestImage skips older pending images, and use closes the image after copying,
        // which frees a reader slot. The method returns when no image is ready.
        val frame = reader.acquireLatestImage()?.use { it.toBitmap() } ?: return
        // Only the newest frame waits while one is being read.
        val next = frames.submit(frame) ?: return
        // A loop is launched only when the queue had nothing in progress, so at most one loop
        // runs. With the 800 ms pause between frames, it reads no more than about 1.25 frames per
        // second.
        recognitionJob = scope.launch {
            var current: Bitmap? = next
            while (current != null) {
                recognizeFrame(current, generation)
                delay(FRAME_INTERVAL_MILLIS)
                current = frames.complete()
            }
        }
    }

    private suspend fun recognizeFrame(frame: Bitmap, generation: Long) {
        // After a release the engine is null, and the frame is dropped.
        val engine = ocrEngine ?: return
        val ocr = engine.recognize(frame)
        val screenState = classifyScreenState(ocr.text)
        val results = if (screenState == ScreenState.QUESTION) {
            // The bank is fetched from the cache, and matching runs on the Default dispatcher.
            val bank = app.questionBank.get()
            withContext(Dispatchers.Default) { matcher.matchAll(ocr.text, bank, ocr.lines) }
        } else {
            emptyList()
        }
        // A frame of a capture that was stopped meanwhile changes nothing.
        val displayText = captureGeneration.getIfCurrent(generation) {
            when (screenState) {
                ScreenState.ANSWER_ANALYSIS, ScreenState.ANSWER_CARD ->
                    FloatingResultBus.showWaitingNext(FloatingResultBus.ResultSource.OCR)
                ScreenState.OTHER -> FloatingResultBus.showWaitingForQuestion(FloatingResultBus.ResultSource.OCR)
                ScreenState.QUESTION -> if (results.isEmpty()) {
                    FloatingResultBus.showNotMatched(FloatingResultBus.ResultSource.OCR)
                } else {
                    FloatingResultBus.showAnswer(
                        formatMatchedAnswers(results),
                        FloatingResultBus.ResultSource.OCR,
                        results.joinToString("\n") { TextNormalizer.normalizeQuestion(it.question.stem) },
                    )
                }
            }
            // The logged display text is whatever the bus now shows: the answer text, or the
            // status text when there is none.
            FloatingResultBus.state.value.let { it.answerText ?: it.statusText }
        } ?: return
        val record = diagnosticRecord(screenState, ocr, results, displayText)
        // Records are appended only for the current generation, since a stale frame returned
        // above.
        withContext(Dispatchers.IO) { app.recognitionLog.append(record) }
    }

    /**
     * Only the first match result is logged in detail. Without a match its fields are null and the
     * lists and strings are empty.
     */
    private fun diagnosticRecord(
        screenState: ScreenState,
        ocr: OcrResult,
        results: List<QuestionMatchResult>,
        displayText: String,
    ): RecognitionDiagnosticRecord {
        val best = results.firstOrNull()
        return RecognitionDiagnosticRecord(
            timestampMillis = System.currentTimeMillis(),
            sequence = ++sequence,
            stage = screenState.name,
            ocrText = ocr.text,
            ocrTextLength = ocr.text.length,
            matchedStem = best?.question?.stem,
            questionScore = best?.questionScore,
            confident = best?.confident,
            questionAnswerLetters = best?.question?.answerLetters.orEmpty().joinToString(""),
            questionAnswerTexts = best?.question?.answerTexts.orEmpty(),
            questionOptions = best?.question?.options.orEmpty().toOptionLines(),
            currentOptions = matcher.bestCurrentOptionsForDiagnostics(best?.question, ocr.text, ocr.lines).toOptionLines(),
            currentAnswerLetters = best?.currentAnswers.orEmpty().joinToString("") { it.currentLetter },
            currentAnswerDetails = best?.currentAnswers.orEmpty().map { "${it.currentLetter}. ${it.answerText}" },
            currentAnswerScores = best?.currentAnswers.orEmpty().map { it.score.toString() },
            ocrLayoutLines = ocr.lines.map { "${it.left},${it.top},${it.right},${it.bottom} ${it.text}" },
            answerSource = best?.answerSource.orEmpty(),
            displayText = displayText,
        )
    }

    private fun Map<String, String>.toOptionLines(): List<String> = map { (letter, text) -> "$letter. $text" }

    /**
     * Three helper predicates decide, for the given action, whether the bus shows stopped, the
     * accessibility session is cleared and the gate is disabled. Every action then releases the
     * capture.
     */
    private fun stopCapture(action: FloatingStopAction) {
        if (shouldResetRecognitionStateForStopAction(action)) {
            FloatingResultBus.showStopped()
        }
        if (shouldClearAccessibilitySessionForStopAction(action)) {
            RecognitionSessionStore(this).setActive(false)
        }
        if (shouldDisableAccessibilityGateForStopAction(action)) {
            AccessibilityRecognitionGate.disable()
        }
        releaseCapture()
    }

    /**
     * The fields are cleared at once and the queue reset, so a new capture can store its own
     * resources while the old ones are closed through the local copies.
     */
    private fun releaseCapture() {
        // Frames of the released capture are dropped from here on.
        captureGeneration.advance()
        frames.reset()
        val job = recognitionJob
        val display = virtualDisplay
        val reader = imageReader
        val mediaProjection = projection
        val engine = ocrEngine
        recognitionJob = null
        virtualDisplay = null
        imageReader = null
        projection = null
        ocrEngine = null
        cleanupJobs.launchOrJoinExisting(scope) {
            // The engine is closed only after the frame it may be reading is done.
            job?.cancelAndJoin()
            display?.release()
            reader?.close()
            // Stopping the projection fires its onStop callback. Because the projection field is
            // already null, that callback returns without stopping the service again.
            mediaProjection?.stop()
            engine?.close()
        }
    }

    private fun startForegroundWithNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "屏幕识别", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("答题助手正在识别屏幕")
            .setOngoing(true)
            .build()
        // From API 29 on, a projection needs the media-projection foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    // Rows may be padded past the width; the padding is cropped off.
    private fun Image.toBitmap(): Bitmap {
        // Example: width 1080, rowStride 4352 bytes and pixelStride 4 give 1088 pixels per row.
        // The bitmap is filled at 1088 wide and then cropped to 1080.
        val plane = planes[0]
        val rowPixels = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        return if (rowPixels == width) padded else Bitmap.createBitmap(padded, 0, 0, width, height)
    }

    private companion object {
        const val CHANNEL_ID = "screen_capture"
        const val NOTIFICATION_ID = 1
        /**
         * Two images are enough for acquireLatestImage to keep the newest.
         */
        const val MAX_IMAGES = 2
        /**
         * This is the pause after each recognized frame before the waiting one is read.
         */
        const val FRAME_INTERVAL_MILLIS = 800L
    }
}
