/*
 * Tests activation and update prompts against a StandInServer opened over a temporary copy of the
 * update description, and once with no server at all. Activation is driven through the main
 * screen's 激活 dialog. Its results are read from toasts, the trial store and the main screen's
 * text. Update prompts are read from the latest shown dialog and from the stored dismissed
 * version.
 */
package com.lansavex.answerassistant.activation

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.lansavex.answerassistant.allTexts
import com.lansavex.answerassistant.app
import com.lansavex.answerassistant.findText
import com.lansavex.answerassistant.floating.FloatingResultBus
import com.lansavex.answerassistant.host.StandInServer
import com.lansavex.answerassistant.latestDialog
import com.lansavex.answerassistant.launchMain
import com.lansavex.answerassistant.resetProcessState
import com.lansavex.answerassistant.tap
import com.lansavex.answerassistant.update.UpdatePreferenceStore
import com.lansavex.answerassistant.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationAndUpdateTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own copy. This lets
     * aForcedUpdateCannotBePutOff rewrite the mandatory flag without touching
     * stubs/server/update.json.
     */
    private val updateFile = File.createTempFile("update", ".json").apply { writeText(File("stubs/server/update.json").readText()) }

    @Before
    fun setUp() = resetProcessState()

    @Test
    fun aRefusedCodeShowsTheServersErrorAndTheButtonComesBack() {
        StandInServer(app, updateFile).use {
            val main = launchMain().get()
            val button = enterActivationCode(main, "LANSAVEX-ABCDE-FGHIJ-KL")
            // The button is disabled while the code is being checked and enabled again once the
            // answer arrives.
            assertFalse(button.isEnabled)
            waitUntil { button.isEnabled }
            assertEquals("激活码无效或已被使用", ShadowToast.getTextOfLatestToast())
            // A refused code leaves the trial store unactivated and the trial count at its
            // starting 10.
            assertFalse(checkNotNull(FloatingResultBus.trialStore).isActivated())
            assertTrue("试用状态：剩余 10 次" in main.window.decorView.allTexts())
        }
    }

    @Test
    fun aNewerVersionIsOfferedUntilItIsPutOffWithLater() {
        StandInServer(app, updateFile).use {
            val controller = launchMain()
            val prompt = awaitUpdatePrompt()
            assertEquals("发现新版本 1.1", shadowOf(prompt).title)
            assertEquals("导入题库更快\n悬浮窗答案更清楚", shadowOf(prompt).message)
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Later stores the offered version code, 2.
            assertEquals(2L, UpdatePreferenceStore(app).dismissedVersionCode())

            controller.pause().stop().destroy()
            // A fresh launch after full teardown must honour the stored dismissal. settleNetwork
            // gives the update check time to finish before the test asserts that no dialog is
            // showing.
            launchMain()
            settleNetwork()
            assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        }
    }

    @Test
    fun aForcedUpdateCannotBePutOff() {
        updateFile.writeText(updateFile.readText().replace("\"mandatory\": false", "\"mandatory\": true"))
        // Version 2 is marked dismissed first, to show that a mandatory update ignores an earlier
        // Later.
        UpdatePreferenceStore(app).markDismissed(2L)
        StandInServer(app, updateFile).use {
            launchMain()
            val prompt = awaitUpdatePrompt()
            // A mandatory prompt hides its Later button and cannot be cancelled.
            assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            assertFalse(shadowOf(prompt).isCancelable)
        }
    }

    @Test
    fun withoutTheServerNoUpdateIsOfferedAndActivationFails() {
        val main = launchMain().get()
        val button = enterActivationCode(main, "LANSAVEX-ABCDE-FGHIJ-KL")
        waitUntil { button.isEnabled }
        assertEquals("网络验证失败，请检查网络后重试", ShadowToast.getTextOfLatestToast())
        // Only the activation dialog is showing: without a server, no update prompt was added.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        assertEquals("题库状态：当前共 8 道题", main.statusText.text.toString())
    }

    /**
     * Returns the dialog's 激活 button so callers can watch it go disabled and come back.
     */
    private fun enterActivationCode(main: Activity, code: String): Button {
        main.tap("激活")
        val content = latestDialog().window!!.decorView
        checkNotNull(findEditText(content)).setText(code)
        val button = content.findText("激活") as Button
        button.performClick()
        return button
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if there
     * is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    private fun awaitUpdatePrompt(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return latestDialog()
    }

    /**
     * Runs twenty rounds of a 25 ms sleep plus a main-looper idle, about half a second in all.
     * Work finishing on another thread can post its result before the test asserts that it is
     * absent.
     */
    private fun settleNetwork() {
        repeat(20) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
