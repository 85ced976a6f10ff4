/*
 * Tests the main screen's recognition-mode button and the floating window. The mode button cycles
 * from 仅无障碍 to 无障碍 + OCR备用 to 仅OCR and back, keeps its mode when the activity is recreated, and
 * sends ACTION_STOP_OCR_CAPTURE to ScreenCaptureService when leaving 仅OCR. Without overlay
 * permission, the floating window first sends the user to the system permission screen. Once open,
 * it shows answers compact, expands them on tap and folds to a 答 view.
 */
package com.lansavex.answerassistant.floating

import android.os.Looper
import android.provider.Settings
import com.lansavex.answerassistant.app
import com.lansavex.answerassistant.capture.ScreenCaptureContract
import com.lansavex.answerassistant.capture.ScreenCaptureService
import com.lansavex.answerassistant.dispatchTap
import com.lansavex.answerassistant.findText
import com.lansavex.answerassistant.floatingPanelTap
import com.lansavex.answerassistant.floatingView
import com.lansavex.answerassistant.launchMain
import com.lansavex.answerassistant.openFloatingPanel
import com.lansavex.answerassistant.resetProcessState
import com.lansavex.answerassistant.startedActivity
import com.lansavex.answerassistant.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    @Before
    fun setUp() = resetProcessState()

    @Test
    fun theModeButtonCyclesKeepsTheModeAndStopsOcrWhenLeavingIt() {
        val controller = launchMain()
        controller.get().tap("识别模式：仅无障碍")
        controller.get().tap("识别模式：无障碍 + OCR备用")
        // Moving into and out of the OCR-backup mode starts no service.
        assertNull(shadowOf(app).nextStartedService)

        // After recreation the label still reads 仅OCR, so the chosen mode survives.
        controller.recreate()
        controller.get().tap("识别模式：仅OCR")
        val stop = shadowOf(app).nextStartedService
        assertEquals(ScreenCaptureContract.ACTION_STOP_OCR_CAPTURE, stop.action)
        assertEquals(ScreenCaptureService::class.java.name, stop.component?.className)
        assertNotNull(controller.get().window.decorView.findText("识别模式：仅无障碍"))
    }

    @Test
    fun theFloatingWindowAsksForTheOverlayPermissionAndThenOpens() {
        val main = launchMain().get()
        // Without overlay permission, tapping 悬浮窗 opens the system permission screen for this
        // package instead of the panel.
        ShadowSettings.setCanDrawOverlays(false)
        main.tap("悬浮窗")
        val ask = startedActivity()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:com.lansavex.answerassistant", ask.dataString)

        openFloatingPanel(main)
        FloatingResultBus.showAnswer("当前应选：C\nC. 立即切断电源", FloatingResultBus.ResultSource.OCR, "q")
        shadowOf(Looper.getMainLooper()).idle()
        // Compact first; a tap on the answer shows it in full.
        floatingView("当前应选：C").dispatchTap()
        assertNotNull(floatingView("当前应选：C\nC. 立即切断电源"))
        floatingPanelTap("收起")
        // 收起 folds the panel to a single 答 view.
        assertNotNull(floatingView("答"))
    }
}
