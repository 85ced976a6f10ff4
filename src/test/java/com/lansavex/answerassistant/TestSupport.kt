package com.lansavex.answerassistant

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.lansavex.answerassistant.accessibility.AccessibilityRecognitionGate
import com.lansavex.answerassistant.floating.FloatingResultBus
import com.lansavex.answerassistant.floating.FloatingWindowService
import java.io.File
import java.time.Duration
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

val app: AnswerAssistantApp get() = RuntimeEnvironment.getApplication() as AnswerAssistantApp

val bus: FloatingResultBus.ResultState get() = FloatingResultBus.state.value

/** Clears what lives in the process beyond one test: the overlay's state and the recognition gate. */
fun resetProcessState() {
    // Services of an earlier test are gone with it; their listeners on the gate must go too.
    runningServices.values.forEach { runCatching { it.destroy() } }
    runningServices.clear()
    shadowOf(app).clearStartedServices()
    FloatingResultBus.reset()
    AccessibilityRecognitionGate.disable()
}

/**
 * Runs the main looper until the condition holds; the app also works on its own threads. The
 * looper's clock moves on with the time waited, so delays in the app pass as on a device.
 */
fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(POLL_MILLIS))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        Thread.sleep(POLL_MILLIS)
    }
}

private const val POLL_MILLIS = 20L

fun writeWorkbook(file: File, rows: List<List<String?>>, header: List<String> = BANK_HEADER): Uri {
    XSSFWorkbook().use { workbook ->
        val sheet = workbook.createSheet()
        (listOf(header) + rows).forEachIndexed { rowIndex, values ->
            val row = sheet.createRow(rowIndex)
            values.forEachIndexed { column, value -> value?.let { row.createCell(column).setCellValue(it) } }
        }
        file.outputStream().use(workbook::write)
    }
    return Uri.fromFile(file)
}

val BANK_HEADER = listOf("题型", "题目", "A", "B", "C", "D", "答案")

/** Starts the launcher activity and waits until the bank status is shown. */
fun launchMain(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil { controller.get().statusText.text.startsWith("题库状态：当前共") }
    return controller
}

fun View.findText(text: String): TextView? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

fun View.allTexts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allTexts() }
    else -> emptyList()
}

fun Activity.tap(label: String) {
    checkNotNull(window.decorView.findText(label)) { "No view shows $label" }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** The user picking files in the system's document picker that the import button opened. */
fun pickQuestionBankFiles(main: Activity, vararg uris: Uri) {
    main.tap("导入题库")
    val request = shadowOf(main).nextStartedActivityForResult
    check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT)
    val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
}

private val runningServices = mutableMapOf<Class<*>, ServiceController<*>>()

/**
 * What the system does with the service intent the app just sent: creates the service unless it
 * runs, hands it the command, and destroys it once it has stopped itself.
 */
fun <T : Service> startRecordedService(type: Class<T>): T {
    val intent = checkNotNull(shadowOf(app).nextStartedService) { "No service was started" }
    check(intent.component?.className == type.name) { "Started ${intent.component}" }
    @Suppress("UNCHECKED_CAST")
    val controller = (runningServices[type] as ServiceController<T>?)?.withIntent(intent)
        ?: Robolectric.buildService(type, intent).create().also { runningServices[type] = it }
    val service = controller.startCommand(0, runningServices.size).get()
    if (shadowOf(service).isStoppedBySelf) destroyService(type)
    return service
}

/** The system destroying a running service. */
fun destroyService(type: Class<out Service>) {
    runningServices.remove(type)?.destroy()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The system binding and connecting the accessibility service. */
fun <T : AccessibilityService> connectAccessibilityService(type: Class<T>): T {
    val controller = Robolectric.buildService(type).create().also { runningServices[type] = it }
    val service = controller.get()
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    return service
}

/** Opens the floating window from the main screen (overlay allowed) and expands its panel. */
fun openFloatingPanel(main: Activity): FloatingWindowService {
    ShadowSettings.setCanDrawOverlays(true)
    main.tap("悬浮窗")
    val service = startRecordedService(FloatingWindowService::class.java)
    floatingView("答").dispatchTap()
    return service
}

/** The view showing the label among the windows that the app added to the screen. */
fun floatingView(label: String): TextView {
    val windowManager = app.getSystemService(WindowManager::class.java)
    return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.reversed()
        .firstNotNullOfOrNull { it.findText(label) } ?: error("No window shows $label")
}

fun floatingPanelTap(label: String) {
    floatingView(label).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A finger down and up on the same spot. */
fun View.dispatchTap() {
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

fun startedActivity(): Intent = checkNotNull(shadowOf(app).nextStartedActivity) { "No activity was started" }
