/*
 * Drives AnswerAccessibilityService through Robolectric. Each test fakes the quiz app's active
 * window as a tree of text nodes, sends a content-changed event, and reads the outcome from the
 * floating result bus. Setup must run in order: process state is reset, then the main activity is
 * launched, the service connected and the floating panel opened, all before any test taps 开始. The
 * tests cover the answer for a bank question, the status for unknown questions and for screens
 * without a question, matching a question whose text contains 判断, dropping stale or stopped
 * results, and the trial quota that stops answers after ten.
 */
package com.lansavex.answerassistant.accessibility

import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.lansavex.answerassistant.allTexts
import com.lansavex.answerassistant.bus
import com.lansavex.answerassistant.connectAccessibilityService
import com.lansavex.answerassistant.floating.FloatingResultBus
import com.lansavex.answerassistant.floating.FloatingResultBus.ResultSource
import com.lansavex.answerassistant.floatingPanelTap
import com.lansavex.answerassistant.launchMain
import com.lansavex.answerassistant.openFloatingPanel
import com.lansavex.answerassistant.pickQuestionBankFiles
import com.lansavex.answerassistant.resetProcessState
import com.lansavex.answerassistant.waitUntil
import com.lansavex.answerassistant.writeWorkbook
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AccessibilityRecognitionTest {
    private lateinit var main: ActivityController<com.lansavex.answerassistant.MainActivity>
    private lateinit var service: AnswerAccessibilityService

    /**
     * Runs before every test, so each test starts from reset shared state with a connected service
     * and an open panel.
     */
    @Before
    fun connectAndOpenThePanel() {
        resetProcessState()
        main = launchMain()
        service = connectAccessibilityService(AnswerAccessibilityService::class.java)
        openFloatingPanel(main.get())
    }

    @Test
    fun startReadsTheWindowAndShowsWhereTheAnswerStandsNow() {
        showWindow(electricShockQuestion)
        floatingPanelTap("开始")
        waitUntil { bus.answerText != null }
        // The bus text is the chosen letter, a newline, then the full option line as it appeared
        // on screen.
        assertEquals("当前应选：C\nC. 立即切断电源", bus.answerText)
        assertEquals(ResultSource.ACCESSIBILITY, bus.source)
    }

    @Test
    fun aQuestionNotInTheBankAndAScreenWithoutQuestionShowTheirState() {
        // Here the session starts before any window is shown, so each later window change is read
        // as it arrives.
        floatingPanelTap("开始")
        showWindow(listOf("单选题[4/50]", "地球绕太阳转一圈需要多长时间？", "A. 一天", "B. 一个月", "C. 一年", "D. 十年"))
        waitUntil { bus.statusText == "识别失败" }

        showWindow(electricShockQuestion)
        waitUntil { bus.answerText != null }
        // A screen with no option lines moves the status to 等待下题 rather than 识别失败.
        showWindow(listOf("答题卡", "已答 3 题"))
        waitUntil { bus.statusText == "等待下题" }
    }

    @Test
    fun aSingleChoiceQuestionThatSaysJudgeIsStillMatchedAsSingleChoice() {
        // Each bank row is the type, the question, four option texts and the answer letter. Letter
        // A names the first option text, not a position on screen.
        val bank = listOf(
            listOf("单选题", "进入有限空间作业前，首先应当做什么？", "检测并判断气体是否合格", "直接进入", "先进入再通风", "只戴口罩", "A"),
            listOf("单选题", "判断线路是否带电，应当使用什么？", "验电器", "手指触摸", "目测", "听声音", "A"),
        )
        pickQuestionBankFiles(main.get(), writeWorkbook(File.createTempFile("judge", ".xlsx"), bank))
        waitUntil { main.get().statusText.text.startsWith("题库状态：已导入") }
        floatingPanelTap("开始")
        // The correct text sits at B on screen though the bank marks it A, so the answer is
        // matched by option text, giving 当前应选：B.
        showWindow(listOf("单选题[1/2]", "进入有限空间作业前，首先应当做什么？", "A. 直接进入", "B. 检测并判断气体是否合格", "C. 先进入再通风", "D. 只戴口罩"))
        // The wait also ends on 识别失败, so a miss is reported by the assertion below with the actual
        // text.
        waitUntil { bus.answerText != null || bus.statusText == "识别失败" }
        assertEquals("当前应选：B\nB. 检测并判断气体是否合格", bus.answerText)
        showWindow(listOf("单选题[2/2]", "判断线路是否带电，应当使用什么？", "A. 手指触摸", "B. 目测", "C. 验电器", "D. 听声音"))
        waitUntil { bus.answerText?.contains("验电器") == true || bus.statusText == "识别失败" }
        assertEquals("当前应选：C\nC. 验电器", bus.answerText)
    }

    @Test
    fun resultsOfAStoppedSessionOrOfAnOlderWindowAreDropped() {
        floatingPanelTap("开始")
        // Two windows before the first is read: only the newer one is shown, and counted.
        showWindow(electricShockQuestion, idle = false)
        showWindow(groundingQuestion)
        waitUntil { bus.answerText != null }
        assertEquals("当前应选：A\nA. 接地端", bus.answerText)
        // The trial starts at 10 answers. Nine left shows that only the newer window was charged.
        assertEquals(9, FloatingResultBus.trialStore!!.remainingAnswers())

        // A window read while 停止 is pressed, and events after it, change nothing.
        showWindow(electricShockQuestion, idle = false)
        floatingPanelTap("停止")
        showWindow(electricShockQuestion)
        // This gives real time for any reading still in progress, then runs what it posted on the
        // main looper. Neither the status nor the count may change.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已停止", bus.statusText)
        assertEquals(9, FloatingResultBus.trialStore!!.remainingAnswers())
    }

    @Test
    fun afterTenAnsweredQuestionsTheTrialBlocksTheNextAnswer() {
        // Eleven questions, one more than the trial allows. Each has answer B, so the expected
        // option text is 乙 followed by the number.
        val bank = (1..11).map { listOf("单选题", "第${it}道试用题目的内容是什么？", "甲$it", "乙$it", "丙$it", "丁$it", "B") }
        pickQuestionBankFiles(main.get(), writeWorkbook(File.createTempFile("trial", ".xlsx"), bank))
        waitUntil { main.get().statusText.text.startsWith("题库状态：已导入") }
        floatingPanelTap("开始")
        for (number in 1..11) {
            showWindow(listOf("单选题[$number/11]", "第${number}道试用题目的内容是什么？", "A. 甲$number", "B. 乙$number", "C. 丙$number", "D. 丁$number"))
            // The wait ends on either the expected answer or the quota status, so the eleventh
            // window cannot hang the loop.
            waitUntil { bus.answerText?.contains("乙$number") == true || bus.statusText == "额度用尽，请充值！" }
        }
        assertEquals("额度用尽，请充值！", bus.statusText)
        assertEquals(null, bus.answerText)

        // The main screen is checked after a pause and resume, where it reports 0 remaining.
        main.pause().resume()
        assertTrue("试用状态：剩余 0 次" in main.get().window.decorView.allTexts())
    }

    /** The quiz app's window changes to show the lines, one node each, top to bottom. */
    private fun showWindow(lines: List<String>, idle: Boolean = true) {
        // The root spans a 1080 by 1920 screen and carries the quiz app's package name.
        val root = AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(0, 0, 1080, 1920))
            packageName = "com.example.quiz"
        }
        lines.forEachIndexed { index, line ->
            val node = AccessibilityNodeInfo.obtain().apply {
                text = line
                // Each line gets an 80 px tall row, 120 px below the previous one. For example,
                // the third line (index 2) covers y 440 to 520, so the nodes' positions follow
                // reading order.
                setBoundsInScreen(Rect(40, 200 + index * 120, 1040, 280 + index * 120))
            }
            shadowOf(root).addChild(node)
        }
        // The new root replaces the active window before the event is sent, so the service reads
        // this tree when it handles the event.
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        // With idle false, work posted to the main looper stays queued. This lets a test send a
        // second window before the first result is shown.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    private val electricShockQuestion =
        listOf("单选题[3/50]", "发现有人触电时，首先应当怎么做？", "A. 大声呼救后离开", "B. 直接用手拉开触电者", "C. 立即切断电源", "D. 用潮湿的木棍挑开电线")
    private val groundingQuestion =
        listOf("单选题[5/50]", "装设接地线时，应当先接哪一端？", "A. 接地端", "B. 导体端", "C. 任意一端", "D. 中间部位")
}
