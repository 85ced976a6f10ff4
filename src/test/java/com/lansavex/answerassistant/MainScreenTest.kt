/*
 * Robolectric tests that drive MainActivity through its buttons and a simulated document picker.
 * They check the seeded default bank, merging imports, failed imports, the preview text, and that
 * a cleared bank stays empty after a restart. setUp resets state held in process-wide objects
 * between tests. Coroutine results are awaited with waitUntil, which keeps running the main
 * looper.
 */
package com.lansavex.answerassistant

import com.lansavex.answerassistant.data.QuestionBankVersionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = resetProcessState()

    @Test
    fun firstStartSeedsBothDefaultBanksAndShowsTheStatus() {
        val main = launchMain().get()
        // The two default banks give 8 questions. The trial starts at 10 answers, and the single
        // seed sets the bank version to 1.
        assertEquals("题库状态：当前共 8 道题", main.statusText.text.toString())
        assertTrue("试用状态：剩余 10 次" in main.window.decorView.allTexts())
        assertEquals(1L, QuestionBankVersionStore(app).currentVersion())
    }

    @Test
    fun importMergesThePickedWorkbooksIntoTheBank() {
        val main = launchMain().get()
        val first = writeWorkbook(
            File.createTempFile("bank", ".xlsx"),
            listOf(
                // Already in the bank, with another answer: it replaces the stored one.
                listOf("单选题", "发现有人触电时，首先应当怎么做？", "立即切断电源", "直接用手拉开触电者", "大声呼救后离开", "拨打急救电话", "D"),
                listOf("单选题", "安全帽的主要作用是什么？", "保护头部", "装饰", "防晒", "保暖", "A"),
            ),
        )
        // The second workbook holds one true/false question, with the C and D cells left empty.
        val second = writeWorkbook(File.createTempFile("bank", ".xlsx"), listOf(listOf("判断题", "高处作业应系好安全带。", "正确", "错误", null, null, "A")))
        pickQuestionBankFiles(main, first, second)
        waitUntil { main.statusText.text.startsWith("题库状态：已导入") }
        // Three rows are read from the two files. One of them replaces a stored question, so the
        // total is 8 + 3 - 1 = 10.
        assertEquals("题库状态：已导入 2 个文件，本次 3 道，当前共 10 道题", main.statusText.text.toString())
        assertEquals("导入成功：当前共 10 道题", ShadowToast.getTextOfLatestToast())
        val replaced = runBlocking { app.database.questionDao().getAll() }.single { it.stem == "发现有人触电时，首先应当怎么做？" }
        assertEquals("D", replaced.answerLetters)
    }

    @Test
    fun aFailedImportLeavesTheBank() {
        val main = launchMain().get()
        val bad = writeWorkbook(
            File.createTempFile("bank", ".xlsx"),
            listOf(listOf("单选题", "没有答案列的题目？", "甲", "乙")),
            header = listOf("题型", "题目", "A", "B"),
        )
        pickQuestionBankFiles(main, bad)
        // The header lacks the 答案 column, so the import fails and the bank keeps its 8 rows.
        waitUntil { main.statusText.text == "题库状态：导入失败" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败：Excel 表头必须包含"))
        assertEquals(8, runBlocking { app.database.questionDao().count() })

        // The disk fails while the merged rows are written back.
        app.database.openHelper.writableDatabase.execSQL(
            "CREATE TRIGGER failing_disk BEFORE INSERT ON questions BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END"
        )
        pickQuestionBankFiles(main, writeWorkbook(File.createTempFile("bank", ".xlsx"), listOf(listOf("单选题", "安全帽的主要作用是什么？", "保护头部", "装饰", "防晒", "保暖", "A"))))
        waitUntil { "disk I/O error" in ShadowToast.getTextOfLatestToast() }
        assertEquals(8, runBlocking { app.database.questionDao().count() })
    }

    @Test
    fun previewShowsTheCountAndTheFirstQuestions() {
        val main = launchMain().get()
        main.tap("预览题库")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val preview = shadowOf(latestDialog()).message.toString()
        assertTrue(preview.startsWith("当前题库共 8 道题\n\n1. [单选题] 发现有人触电时，首先应当怎么做？\n答案：A\n\n2. "))
    }

    @Test
    fun aClearedBankStaysEmptyOnTheNextStart() {
        val controller = launchMain()
        controller.get().tap("清空题库")
        waitUntil { controller.get().statusText.text == "题库状态：当前共 0 道题" }
        // The activity is fully torn down, then a new instance starts. The cleared state persists,
        // and seeding is not repeated.
        controller.pause().stop().destroy()
        assertEquals("题库状态：当前共 0 道题", launchMain().get().statusText.text.toString())
    }
}
