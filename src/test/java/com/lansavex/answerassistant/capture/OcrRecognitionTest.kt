/*
 * Runs the OCR path end to end. The main screen switches to OCR-only mode, the floating panel
 * starts a session, ScreenCaptureActivity has its consent answered with a StandInMediaProjection,
 * and ScreenCaptureService starts. ShadowScreenImageReader then carries bitmaps drawn by show() to
 * the captured display. Results are read from the floating result bus, the recognition log and
 * each projection's stopped flag. The tests check answers and states for recognized screens, log
 * export and clearing, what each kind of stop releases or resets, and that a frame still being
 * read when capture stops has no effect.
 */
package com.lansavex.answerassistant.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import com.lansavex.answerassistant.accessibility.AccessibilityRecognitionGate
import com.lansavex.answerassistant.app
import com.lansavex.answerassistant.bus
import com.lansavex.answerassistant.destroyService
import com.lansavex.answerassistant.floating.FloatingResultBus.ResultSource
import com.lansavex.answerassistant.floatingPanelTap
import com.lansavex.answerassistant.host.ShadowScreenImageReader
import com.lansavex.answerassistant.host.StandInMediaProjection
import com.lansavex.answerassistant.launchMain
import com.lansavex.answerassistant.openFloatingPanel
import com.lansavex.answerassistant.recognition.RecognitionSessionStore
import com.lansavex.answerassistant.resetProcessState
import com.lansavex.answerassistant.startRecordedService
import com.lansavex.answerassistant.startedActivity
import com.lansavex.answerassistant.tap
import com.lansavex.answerassistant.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics turns drawn text into real pixels. The qualifiers fix the display at 360 by 640
 * dp at xhdpi (2x), so show() draws a 720 by 1280 pixel screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowScreenImageReader::class], qualifiers = "w360dp-h640dp-xhdpi")
class OcrRecognitionTest {
    private lateinit var main: Activity
    private lateinit var projection: StandInMediaProjection

    @Before
    fun startOcrCapture() {
        resetProcessState()
        main = launchMain().get()
        // The mode label names the current mode, and each tap moves to the next. Two taps from
        // 仅无障碍 leave OCR-only mode selected.
        main.tap("识别模式：仅无障碍")
        main.tap("识别模式：无障碍 + OCR备用")
        openFloatingPanel(main)
        floatingPanelTap("开始")
        // ScreenCaptureActivity asks for consent; the user allows it.
        val capture = Robolectric.buildActivity(ScreenCaptureActivity::class.java, startedActivity()).setup().get()
        val consent = shadowOf(capture).nextStartedActivityForResult
        projection = StandInMediaProjection()
        // Later tests watch this projection's stopped flag to learn when capture was released.
        shadowOf(capture).receiveResult(consent.intent, Activity.RESULT_OK, projection.consentResult())
        startRecordedService(ScreenCaptureService::class.java)
    }

    @Test
    fun aQuestionOnScreenGetsItsAnswerFromTheBank() {
        show("单选题[3/50]", "发现有人触电时，首先应当怎么做？", "A. 大声呼救后离开", "B. 直接用手拉开触电者", "C. 立即切断电源", "D. 用潮湿的木棍挑开电线")
        // The wait also checks the source, since an accessibility result on the bus would not
        // prove the OCR path.
        waitUntil { bus.source == ResultSource.OCR && bus.answerText != null }
        assertEquals("当前应选：C\nC. 立即切断电源", bus.answerText)
    }

    @Test
    fun screensThatAreNoBankQuestionShowTheirState() {
        show("单选题[4/50]", "地球绕太阳转一圈需要多长时间？", "A. 一天", "B. 一个月", "C. 一年", "D. 十年")
        // 识别中 is the status while reading is in progress. Waiting past it lets the final status
        // settle before the check.
        waitUntil { bus.source == ResultSource.OCR && bus.statusText != "识别中" }
        assertEquals("识别失败", bus.statusText)

        // An explanation screen with no options moves the status to 等待下题, still attributed to OCR.
        show("答案解析", "正确答案：C", "地球公转一周约为一年。")
        waitUntil { bus.statusText == "等待下题" }
        assertEquals(ResultSource.OCR, bus.source)
    }

    @Test
    fun recognitionsAreLoggedAndTheLogIsExportedAndCleared() {
        show("单选题[5/50]", "装设接地线时，应当先接哪一端？", "A. 接地端", "B. 导体端", "C. 任意一端", "D. 中间部位")
        // The log is written after the result, so the test waits until the file has content before
        // exporting.
        waitUntil { app.recognitionLog.exportFile().length() > 0 }

        main.tap("导出识别日志")
        val request = shadowOf(main).nextStartedActivityForResult
        val exported = File.createTempFile("log", ".jsonl")
        // Answers the save request with a file URI, as if the user had picked where to save.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        waitUntil { exported.length() > 0 }
        // single() requires exactly one line: one recognition gives one JSON record holding the
        // OCR text and the text shown.
        val record = JSONObject(exported.readLines().single())
        assertTrue(record.getString("ocrText").contains("接地线"))
        assertEquals("当前应选：A\nA. 接地端", record.getString("displayText"))

        main.tap("清空识别日志")
        // Clearing empties the log file at once, with no wait.
        assertEquals(0L, app.recognitionLog.exportFile().length())
    }

    @Test
    fun eachStopReleasesTheCaptureAndResetsOnlyWhatItOwns() {
        // Leaving OCR mode on the main screen stops OCR only: the overlay and the gate stay.
        AccessibilityRecognitionGate.startNewSession()
        main.tap("识别模式：仅OCR")
        // Delivers the ACTION_STOP_OCR_CAPTURE start that leaving OCR mode sends to the service.
        startRecordedService(ScreenCaptureService::class.java)
        waitUntil { projection.stopped }
        assertEquals("识别中", bus.statusText)
        assertTrue(AccessibilityRecognitionGate.isEnabled())

        // 停止 on the floating panel also resets the overlay and closes the accessibility session.
        val second = startCaptureWith(StandInMediaProjection())
        floatingPanelTap("停止")
        startRecordedService(ScreenCaptureService::class.java)
        waitUntil { second.stopped }
        assertEquals("已停止", bus.statusText)
        assertFalse(AccessibilityRecognitionGate.isEnabled())
        // Stopping from the panel also ends the stored recognition session.
        assertFalse(RecognitionSessionStore(app).isActive())

        // The system destroying the service releases the capture and nothing else.
        AccessibilityRecognitionGate.startNewSession()
        val third = startCaptureWith(StandInMediaProjection())
        // Unlike the two stops above, destroying the service leaves the gate session started here
        // enabled.
        destroyService(ScreenCaptureService::class.java)
        waitUntil { third.stopped }
        assertTrue(AccessibilityRecognitionGate.isEnabled())
    }

    @Test
    fun aFrameStillBeingReadWhenCaptureStopsChangesNothing() {
        show("单选题[3/50]", "发现有人触电时，首先应当怎么做？", "A. 大声呼救后离开", "B. 直接用手拉开触电者", "C. 立即切断电源", "D. 用潮湿的木棍挑开电线")
        floatingPanelTap("停止")
        startRecordedService(ScreenCaptureService::class.java)
        waitUntil { projection.stopped }
        // This gives 1.5 s of real time for reading of the shown frame to finish, then runs what
        // it posted on the main looper. The stopped state must stand, and no answer may appear.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已停止", bus.statusText)
        assertEquals(null, bus.answerText)
    }

    /**
     * Sends the start action straight to the service with an OK result and the token's consent
     * data, skipping the consent activity. It returns the token so the caller can check its
     * stopped flag.
     */
    private fun startCaptureWith(token: StandInMediaProjection): StandInMediaProjection {
        app.startForegroundService(
            Intent(app, ScreenCaptureService::class.java)
                .setAction(ScreenCaptureContract.ACTION_START_CAPTURE)
                .putExtra(ScreenCaptureContract.EXTRA_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(ScreenCaptureContract.EXTRA_RESULT_DATA, token.consentResult())
        )
        startRecordedService(ScreenCaptureService::class.java)
        return token
    }

    /** Draws a phone screen showing the lines and puts it on the captured display. */
    private fun show(vararg lines: String) {
        val metrics = app.resources.displayMetrics
        val screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 36f
        }
        // Lines start 40 px in, with baselines 90 px apart starting at 160. For example, the
        // fourth line (index 3) sits at y 430, in 36 px black text on white.
        lines.forEachIndexed { index, line -> canvas.drawText(line, 40f, 160f + index * 90f, paint) }
        // The bitmap goes onto the capture surface, then the main looper runs so the frame event
        // is handled.
        ShadowScreenImageReader.show(screen)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
