/*
 * Builds the launcher screen in code. It has a bank status line, a trial line and a mode button,
 * plus buttons to import, preview and clear the bank, open the floating window, activate, and
 * export or clear the recognition log. On create, one coroutine seeds the default bank and then
 * shows the count, while a second checks for updates on the IO dispatcher. Both picker buttons go
 * through startActivityForResult, and onActivityResult routes the result back by request code.
 * Coroutines run in a MainScope that onDestroy cancels.
 */
package com.lansavex.answerassistant

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.lansavex.answerassistant.activation.OnlineVerifier
import com.lansavex.answerassistant.activation.TrialStore
import com.lansavex.answerassistant.capture.ScreenCaptureContract
import com.lansavex.answerassistant.capture.ScreenCaptureService
import com.lansavex.answerassistant.data.AppDatabase
import com.lansavex.answerassistant.data.DefaultQuestionBankSeeder
import com.lansavex.answerassistant.data.QuestionBankVersionStore
import com.lansavex.answerassistant.data.formatQuestionBankPreview
import com.lansavex.answerassistant.data.shouldSeedDefaultQuestionBank
import com.lansavex.answerassistant.floating.FloatingResultBus
import com.lansavex.answerassistant.floating.FloatingWindowService
import com.lansavex.answerassistant.recognition.RecognitionModeStore
import com.lansavex.answerassistant.recognition.shouldStopOcrCaptureAfterModeChange
import com.lansavex.answerassistant.update.UpdateChecker
import com.lansavex.answerassistant.update.UpdateInfo
import com.lansavex.answerassistant.update.UpdatePreferenceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    /**
     * Counts for one import. The test's status line "已导入 2 个文件，本次 3 道，当前共 10 道题" shows the order:
     * files picked, questions read, then the bank total afterwards.
     */
    data class ImportSummary(
        val fileCount: Int,
        val importedQuestionCount: Int,
        val totalQuestionCount: Int,
    )

    /**
     * The main dispatcher brings every coroutine back to the UI thread after a suspending DAO
     * call, so the views can be written directly.
     */
    private val scope = MainScope()
    private val app: AnswerAssistantApp get() = application as AnswerAssistantApp

    val database: AppDatabase get() = app.database
    // The process-wide instance that AnswerAssistantApp hands to FloatingResultBus.
    val trialStore: TrialStore get() = checkNotNull(FloatingResultBus.trialStore)
    /**
     * Set in onCreate from string resources, so using it before onCreate throws.
     */
    lateinit var onlineVerifier: OnlineVerifier
    lateinit var updateChecker: UpdateChecker
    /**
     * Public so that tests can read the bank status from it.
     */
    lateinit var statusText: TextView
    private lateinit var trialText: TextView
    private lateinit var modeButton: Button

    /**
     * A new store object is made on every call, built on this activity's context.
     */
    fun questionBankVersionStore(): QuestionBankVersionStore = QuestionBankVersionStore(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onlineVerifier = OnlineVerifier(getString(R.string.activation_url))
        updateChecker = UpdateChecker(getString(R.string.update_url))
        // This placeholder stays until the seeding coroutine has finished.
        statusText = TextView(this).apply { text = "题库状态：加载中" }
        trialText = TextView(this)
        // The label is left empty here; showRecognitionMode fills it in once the layout exists.
        modeButton = createButton("") { switchRecognitionMode() }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(statusText)
            addView(trialText)
            addView(modeButton)
            addView(createButton("导入题库") { pickQuestionBanks() })
            addView(createButton("预览题库") { previewQuestionBank() })
            addView(createButton("清空题库") { clearQuestionBank() })
            addView(createButton("悬浮窗") { openFloatingWindow() })
            addView(createButton("激活") { showActivationDialog() })
            addView(createButton("导出识别日志") { exportRecognitionLog() })
            addView(createButton("清空识别日志") { clearRecognitionLog() })
        }
        setContentView(ScrollView(this).apply { addView(content) })
        showRecognitionMode()

        // Seeding must finish before the count is read. On a first start this makes the status
        // show the seeded total (8 in the tests) and not 0.
        scope.launch {
            seedDefaultQuestionBank()
            showQuestionBankStatus()
        }
        scope.launch {
            // checkForUpdates runs on the IO dispatcher and turns any failure into null, which
            // shows no dialog. promptForUpdate runs back on the main thread.
            withContext(Dispatchers.IO) { checkForUpdates() }?.let(::promptForUpdate)
        }
    }

    override fun onResume() {
        super.onResume()
        // The trial store is shared by the whole process. Refreshing on every resume shows answers
        // that were used up in the floating window while this screen was away.
        updateTrialStatus()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun updateTrialStatus() {
        trialText.text = if (trialStore.isActivated()) {
            "试用状态：已激活"
        } else {
            "试用状态：剩余 ${trialStore.remainingAnswers()} 次"
        }
    }

    /**
     * Whether to seed depends on the row count and on whether the user cleared the bank. The test
     * shows that a bank the user emptied is not refilled on the next start. onSeeded bumps the
     * bank version, which reads 1 after the first start.
     */
    private suspend fun seedDefaultQuestionBank() {
        val versionStore = questionBankVersionStore()
        DefaultQuestionBankSeeder(
            context = this,
            dao = database.questionDao(),
            shouldSeed = { count -> shouldSeedDefaultQuestionBank(count, versionStore.wasClearedByUser()) },
            onSeeded = { versionStore.markChanged() },
        ).seedIfEmpty()
    }

    private suspend fun showQuestionBankStatus() {
        statusText.text = "题库状态：当前共 ${database.questionDao().count()} 道题"
    }

    /**
     * Several xlsx files may be picked. The result arrives in onActivityResult under
     * REQUEST_IMPORT_QUESTION_BANKS.
     */
    private fun pickQuestionBanks() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = XLSX_MIME_TYPE
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_IMPORT_QUESTION_BANKS)
    }

    private fun previewQuestionBank() {
        scope.launch {
            val dao = database.questionDao()
            // At most the first 30 rows are previewed, together with the total count. The dialog
            // text begins "当前题库共 N 道题".
            val preview = formatQuestionBankPreview(dao.getPreview(30), totalQuestionCount = dao.count())
            AlertDialog.Builder(this@MainActivity)
                .setTitle("题库预览")
                .setMessage(preview)
                .setPositiveButton("关闭", null)
                .show()
        }
    }

    /**
     * The records are cleared first and the count is read afterwards, so the status line shows the
     * emptied bank.
     */
    private fun clearQuestionBank() {
        scope.launch {
            clearQuestionBankRecords()
            showQuestionBankStatus()
        }
    }

    /**
     * Advances the stored mode and relabels the button. When the helper says the change leaves OCR
     * unused, it sends the stop-OCR action to the capture service. That service handles the action
     * by releasing its capture and stopping itself.
     */
    private fun switchRecognitionMode() {
        val modeStore = RecognitionModeStore(this)
        val previous = modeStore.get()
        val next = previous.next()
        modeStore.set(next)
        showRecognitionMode()
        if (shouldStopOcrCaptureAfterModeChange(previous, next)) {
            startService(
                Intent(this, ScreenCaptureService::class.java)
                    .setAction(ScreenCaptureContract.ACTION_STOP_OCR_CAPTURE)
            )
        }
    }

    private fun showRecognitionMode() {
        modeButton.text = "识别模式：${RecognitionModeStore(this).get().displayName}"
    }

    private fun openFloatingWindow() {
        // Without overlay permission this opens the system settings page for this package. The
        // user has to tap the button again after granting it.
        if (Settings.canDrawOverlays(this)) {
            startService(Intent(this, FloatingWindowService::class.java))
        } else {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    /**
     * The dialog uses its own button, not an AlertDialog positive button, which would dismiss the
     * dialog on click. The dialog therefore stays open while the code is checked, and
     * activateWithCode receives both the dialog and the button.
     */
    private fun showActivationDialog() {
        val codeInput = EditText(this).apply {
            hint = "LANSAVEX-XXXXX-XXXXX-CC"
            setSingleLine()
        }
        val activateButton = Button(this).apply { text = "激活" }
        val dialog = AlertDialog.Builder(this)
            .setTitle("输入激活码")
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(codeInput)
                addView(activateButton)
            })
            .setNegativeButton("取消", null)
            .create()
        activateButton.setOnClickListener {
            // Disabled at once so that repeated taps send no duplicate requests while one is
            // running.
            activateButton.isEnabled = false
            // A missing ANDROID_ID becomes an empty string here instead of null.
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            scope.launch { activateWithCode(codeInput.text.toString().trim(), deviceId, dialog, activateButton) }
        }
        dialog.show()
    }

    /**
     * Returns early when shouldPrompt is false. A non-forced update is skipped when its latest
     * version is at or below the version the user dismissed: with 12 dismissed, 12 is skipped and
     * 13 prompts. A forced update ignores the dismissal, cannot be cancelled and has no "稍后"
     * button.
     */
    private fun promptForUpdate(info: UpdateInfo) {
        val versionCode = installedVersionCode()
        val forced = info.isForcedUpdate(versionCode)
        val preferences = UpdatePreferenceStore(this)
        if (!info.shouldPrompt(versionCode)) return
        if (!forced && info.latestVersionCode <= preferences.dismissedVersionCode()) return
        val builder = AlertDialog.Builder(this)
            .setTitle(info.title)
            .setMessage(info.releaseNotes.joinToString("\n"))
            .setCancelable(!forced)
            .setPositiveButton("下载") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
            }
        if (!forced) {
            builder.setNegativeButton("稍后") { _, _ -> preferences.markDismissed(info.latestVersionCode) }
        }
        builder.show()
    }

    /**
     * longVersionCode exists from API 28 on; older systems give an int, which is widened to Long.
     */
    private fun installedVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    }

    private fun exportRecognitionLog() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
            putExtra(Intent.EXTRA_TITLE, "recognition_log.jsonl")
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_EXPORT_RECOGNITION_LOG)
    }

    /**
     * Copies the log's export file into the chosen document on the IO dispatcher. runCatching also
     * catches a null output stream, which error() raises, and shows its message in a toast. Both
     * streams are closed by use.
     */
    private fun exportRecognitionLogTo(uri: Uri) {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val output = contentResolver.openOutputStream(uri) ?: error("无法写入选择的文件")
                    output.use { app.recognitionLog.exportFile().inputStream().use { input -> input.copyTo(it) } }
                }
            }.onSuccess {
                Toast.makeText(this@MainActivity, "识别日志已导出", Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                Toast.makeText(this@MainActivity, "导出失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun clearRecognitionLog() {
        app.recognitionLog.clear()
        Toast.makeText(this, "识别日志已清空", Toast.LENGTH_SHORT).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without data does nothing.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_IMPORT_QUESTION_BANKS -> {
                // Several files come back as clip data, a single one as data.
                val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
                    ?: listOfNotNull(data.data)
                // Several picked files arrive as ClipData and a single one as data; both forms end
                // up in one list of URIs.
                scope.launch { importQuestionBanks(uris) }
            }
            // The export is written only when the picker returned a URI.
            REQUEST_EXPORT_RECOGNITION_LOG -> data.data?.let(::exportRecognitionLogTo)
        }
    }

    private fun createButton(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private companion object {
        /**
         * These two codes tell apart the two pickers that onActivityResult handles.
         */
        const val REQUEST_IMPORT_QUESTION_BANKS = 2001
        const val REQUEST_EXPORT_RECOGNITION_LOG = 2002
        const val XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }
}
