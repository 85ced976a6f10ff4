/*
 * Runs an overlay window above other apps that starts and stops recognition and shows the latest
 * answer published on FloatingResultBus. onCreate checks the overlay permission, resumes a stored
 * accessibility session when needed, shows the collapsed button and starts collecting bus state on
 * the main thread. The collector writes into resultTextView and resultStatusView, which are
 * non-null only while the expanded window is shown. Collapsed and expanded windows are swapped
 * through replaceFloatingView, which reuses one LayoutParams, so a dragged position survives each
 * swap. Touch handlers on the views move that shared LayoutParams, keep the window on screen and
 * snap it to a side edge after a drag.
 */
package com.lansavex.answerassistant.floating

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.lansavex.answerassistant.accessibility.AccessibilityRecognitionGate
import com.lansavex.answerassistant.capture.ScreenCaptureActivity
import com.lansavex.answerassistant.capture.ScreenCaptureContract
import com.lansavex.answerassistant.capture.ScreenCaptureService
import com.lansavex.answerassistant.recognition.RecognitionModeStore
import com.lansavex.answerassistant.recognition.RecognitionSessionStore
import com.lansavex.answerassistant.recognition.shouldRestoreAccessibilitySession
import com.lansavex.answerassistant.recognition.shouldStopOcrCaptureBeforeModeStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.abs

class FloatingWindowService : Service() {
    /**
     * Main.immediate runs the state collector on the main thread, where it may touch views; the
     * scope is cancelled in onDestroy, which ends the collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    /**
     * Null until the first replaceFloatingView; after that one instance is kept and only its size
     * is reset, so x and y persist across collapse and expand.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    private var isExpanded = false
    /**
     * Null while collapsed, so bus updates and mode toggles are dropped until the expanded window
     * is rebuilt from the current state.
     */
    private var resultTextView: TextView? = null
    private var resultStatusView: TextView? = null
    /**
     * A field of the service, so the chosen mode survives collapsing and re-expanding the window.
     */
    private var answerDisplayMode = FloatingAnswerDisplayMode.COMPACT

    override fun onCreate() {
        super.onCreate()
        // Without the permission no TYPE_APPLICATION_OVERLAY window can be shown, so the service
        // stops at once and reports not running.
        if (!canDrawOverlays()) {
            isRunning = false
            stopSelf()
            return
        }
        isRunning = true
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Runs before the window exists; any recognizing state it posts is read when the expanded
        // window is built.
        restoreAccessibilitySessionIfNeeded()
        showCollapsedWindow()
        observeResultState()
    }

    override fun onDestroy() {
        // Closing the overlay also ends recognition: the session flag is cleared, the gate
        // disabled, capture told to stop and a stopped state posted.
        stopScreenCapture()
        isRunning = false
        // The collector is cancelled before the views are removed and the references cleared.
        scope.cancel()
        removeFloatingView()
        resultTextView = null
        resultStatusView = null
        windowManager = null
        super.onDestroy()
    }

    private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(this)

    private fun showCollapsedWindow() {
        isExpanded = false
        // Cleared first so the collector stops writing to views that replaceFloatingView is about
        // to detach.
        resultTextView = null
        resultStatusView = null
        val collapsedView = TextView(this).apply {
            text = "答"
            textSize = 12f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setBackgroundColor(SEMI_TRANSPARENT_BACKGROUND)
            applyFloatingTextStyle()
        }

        // A tap expands the window; a drag only moves it.
        collapsedView.attachDragAndClick(
            onClick = { showExpandedWindow() },
        )
        replaceFloatingView(
            view = collapsedView,
            width = dp(COLLAPSED_SIZE_DP),
            height = dp(COLLAPSED_SIZE_DP),
        )
    }

    private fun showExpandedWindow() {
        isExpanded = true
        val resultText = TextView(this).apply {
            // Seeded from the current state value because the collector writes only on later
            // emissions.
            text = formatAnswer(FloatingResultBus.state.value)
            textSize = 13f
            minHeight = dp(32)
            setSingleLine(false)
            includeFontPadding = false
            applyFloatingTextStyle()
        }
        resultTextView = resultText
        val resultStatus = TextView(this).apply {
            text = formatStatus(FloatingResultBus.state.value)
            textSize = 10f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            applyFloatingTextStyle(alpha = 210)
        }
        resultStatusView = resultStatus

        // These use plain click listeners with no drag handler, so a drag cannot start on a
        // button.
        val startButton = createControlText("开始") { startScreenCapture() }
        val stopButton = createControlText("停止") { stopScreenCapture() }
        val collapseButton = createControlText("收起") { showCollapsedWindow() }

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(startButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(stopButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(collapseButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(EXPANDED_HORIZONTAL_PADDING_DP), dp(3), dp(EXPANDED_HORIZONTAL_PADDING_DP), dp(3))
            setBackgroundColor(SEMI_TRANSPARENT_BACKGROUND)
            addView(resultText, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(resultStatus)
            addView(controls)
        }

        // The text, the status line and the root background each get their own handler, so a drag
        // starting on any of them moves the window and a tap on any of them toggles the answer
        // display mode.
        resultText.attachDragAndClick(
            onClick = { toggleAnswerDisplayMode() },
        )
        resultStatus.attachDragAndClick(
            onClick = { toggleAnswerDisplayMode() },
        )
        root.attachDragAndClick(
            onClick = { toggleAnswerDisplayMode() },
        )

        // Height wraps content, so the window grows and shrinks with the answer text.
        replaceFloatingView(
            view = root,
            width = expandedWindowWidth(),
            height = WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun createControlText(text: String, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 10f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(dp(3), dp(3), dp(3), dp(3))
            applyFloatingTextStyle(alpha = 220)
            setOnClickListener { onClick() }
        }
    }

    private fun TextView.applyFloatingTextStyle(alpha: Int = 255) {
        setTextColor(Color.argb(alpha, 255, 255, 255))
        setShadowLayer(3f, 0f, 1f, Color.BLACK)
    }

    private fun startScreenCapture() {
        // The mode is read from the store on every press, so a change made elsewhere applies to
        // the next start.
        val mode = RecognitionModeStore(this).get()
        // Accessibility modes store an active session so restoreAccessibilitySessionIfNeeded can
        // resume it when the service is created again; other modes clear that flag and disable the
        // gate.
        if (mode.usesAccessibility) {
            RecognitionSessionStore(this).setActive(true)
            AccessibilityRecognitionGate.startNewSession()
            FloatingResultBus.showRecognizing(FloatingResultBus.ResultSource.ACCESSIBILITY)
        } else {
            RecognitionSessionStore(this).setActive(false)
            AccessibilityRecognitionGate.disable()
            FloatingResultBus.showRecognizing(FloatingResultBus.ResultSource.OCR)
        }
        // When the helper asks for it, the OCR capture is stopped and no activity is launched;
        // otherwise OCR modes open ScreenCaptureActivity, which needs FLAG_ACTIVITY_NEW_TASK
        // because it is started from a Service.
        if (shouldStopOcrCaptureBeforeModeStart(mode)) {
            stopOcrCapture()
        } else if (mode.usesOcr) {
            val intent = Intent(this, ScreenCaptureActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    private fun restoreAccessibilitySessionIfNeeded() {
        // Resumes only when the helper accepts the stored mode, the stored session flag and the
        // gate's current state together.
        if (!shouldRestoreAccessibilitySession(
                RecognitionModeStore(this).get(),
                RecognitionSessionStore(this).isActive(),
                AccessibilityRecognitionGate.isEnabled(),
            )
        ) {
            return
        }
        AccessibilityRecognitionGate.startNewSession()
        val currentAnswerText = FloatingResultBus.state.value.answerText
        // An answer already on the bus stays visible; the recognizing state is posted only when
        // there is none.
        if (currentAnswerText.isNullOrBlank()) {
            FloatingResultBus.showRecognizing(FloatingResultBus.ResultSource.ACCESSIBILITY)
        }
    }

    private fun stopScreenCapture() {
        RecognitionSessionStore(this).setActive(false)
        AccessibilityRecognitionGate.disable()
        // Sends ACTION_STOP_CAPTURE, not the OCR-only stop action used by stopOcrCapture.
        val intent = Intent(this, ScreenCaptureService::class.java).apply {
            action = ACTION_STOP_CAPTURE
        }
        startService(intent)
        FloatingResultBus.showStopped()
    }

    private fun stopOcrCapture() {
        // Unlike stopScreenCapture, this leaves the session store, the gate and the bus state
        // untouched.
        val intent = Intent(this, ScreenCaptureService::class.java).apply {
            action = ScreenCaptureContract.ACTION_STOP_OCR_CAPTURE
        }
        startService(intent)
    }

    private fun observeResultState() {
        scope.launch {
            // Runs for the service's lifetime; safe calls make each emission a no-op while
            // collapsed.
            FloatingResultBus.state.collect { state: FloatingResultBus.ResultState ->
                resultTextView?.text = formatAnswer(state)
                resultStatusView?.text = formatStatus(state)
            }
        }
    }

    private fun toggleAnswerDisplayMode() {
        // Only the answer text is reformatted; the status line does not depend on the mode.
        answerDisplayMode = when (answerDisplayMode) {
            FloatingAnswerDisplayMode.COMPACT -> FloatingAnswerDisplayMode.DETAILED
            FloatingAnswerDisplayMode.DETAILED -> FloatingAnswerDisplayMode.COMPACT
        }
        resultTextView?.text = formatAnswer(FloatingResultBus.state.value)
    }

    private fun formatAnswer(state: FloatingResultBus.ResultState): CharSequence {
        val answerText = answerTextForDisplay(state, answerDisplayMode)
        // A blank answer gets placeholder text from the helper and no highlighting.
        if (answerText.isBlank()) {
            return floatingAnswerPlaceholderText(state)
        }
        return highlightIncompleteAnswer(answerText)
    }

    // Marks the answer body and any unlocated options in red.
    private fun highlightIncompleteAnswer(answerText: String): CharSequence {
        // Two layouts are recognised by their first-line prefix; without a newline after the
        // prefix the text is returned unstyled. Example: a body line "B" followed by the
        // manual-choice note colours "B\n" as one span and the note to the end as another.
        val spanned = SpannableString(answerText)
        if (answerText.startsWith("答案内容：")) {
            val firstLineEnd = answerText.indexOf('\n').takeIf { it >= 0 } ?: return spanned
            val answerStart = firstLineEnd + 1
            val summaryStart = answerText.indexOf("（请根据内容手动选择具体的选项）").takeIf { it >= 0 }
                ?: answerText.length
            // Skips an empty or reversed range, which happens when the note sits directly after,
            // or inside, the first line.
            if (answerStart < summaryStart) {
                setRed(spanned, answerStart, summaryStart)
            }
            if (summaryStart < answerText.length) {
                setRed(spanned, summaryStart, answerText.length)
            }
            return spanned
        }
        if (!answerText.startsWith("已定位当前选项：")) {
            return spanned
        }
        val firstLineEnd = answerText.indexOf('\n').takeIf { it >= 0 } ?: return spanned
        // A match is a run of characters with no '；' and no newline that ends with the unlocated
        // marker, so each unlocated option is coloured on its own.
        val incompleteRegex = Regex("""[^；\n]+（未定位）""")
        val answerBody = answerText.substring(firstLineEnd + 1)
        // Offsets are relative to answerBody, so firstLineEnd + 1 is added back, and range.last is
        // inclusive, hence + 1. Example: firstLineEnd 8 and a match at body range 4..9 give the
        // span 13 to 19.
        incompleteRegex.findAll(answerBody).forEach { match ->
            setRed(spanned, firstLineEnd + 1 + match.range.first, firstLineEnd + 1 + match.range.last + 1)
        }
        return spanned
    }

    private fun setRed(spanned: SpannableString, start: Int, end: Int) {
        // Exclusive bounds keep text inserted at either edge uncoloured; the spannable is not
        // edited after this.
        spanned.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun formatStatus(state: FloatingResultBus.ResultState): String {
        return floatingStatusText(state)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun replaceFloatingView(view: View, width: Int, height: Int) {
        // The old view is removed first, so at most one overlay view is attached at a time.
        removeFloatingView()

        val params = layoutParams ?: createDefaultLayoutParams()
        params.width = width
        params.height = height
        layoutParams = params
        floatingView = view

        // After onDestroy windowManager is null, so the view is recorded but never added.
        windowManager?.addView(view, params)
    }

    private fun createDefaultLayoutParams(): WindowManager.LayoutParams {
        // FLAG_NOT_FOCUSABLE leaves key input with the app behind, and TRANSLUCENT lets the
        // semi-transparent background show through.
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Top-start gravity makes x and y offsets from the top-left corner, which is the 0 to
            // screen-size range the clamping code assumes.
            gravity = Gravity.TOP or Gravity.START
            x = dp(24)
            y = dp(120)
        }
    }

    private fun removeFloatingView() {
        // No-op when nothing is shown; clearing the field makes a repeated call harmless.
        val view = floatingView ?: return
        windowManager?.removeView(view)
        floatingView = null
    }

    private fun View.attachDragAndClick(
        onClick: () -> Unit,
    ) {
        // Each call creates its own gesture state, captured by this view's listener.
        var initialX = 0
        var initialY = 0
        var touchX = 0f
        var touchY = 0f
        val touchSlop = dp(TOUCH_SLOP_DP)

        setOnTouchListener { _, event ->
            val params = this@FloatingWindowService.layoutParams ?: return@setOnTouchListener false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Moves are computed from these finger-down values rather than from the last
                    // move, so rounding errors do not build up.
                    initialX = params.x
                    initialY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - touchX).toInt()
                    val dy = (event.rawY - touchY).toInt()
                    params.x = initialX + dx
                    params.y = initialY + dy
                    // Sizes are taken from the whole window view, falling back to the touched
                    // view.
                    clampFullyOnScreen(floatingView ?: this, params)
                    floatingView?.let { windowManager?.updateViewLayout(it, params) }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Classified from the total distance between the down and up points, measured
                    // against the slop in pixels.
                    when (classifyFloatingGesture(
                        abs(event.rawX - touchX),
                        abs(event.rawY - touchY),
                        touchSlop,
                    )) {
                        FloatingGesture.TAP -> onClick()
                        FloatingGesture.DRAG -> {
                            // Only a drag snaps the window; a tap leaves the position unchanged.
                            snapToReachableScreenEdgeIfClose(floatingView ?: this, params)
                            floatingView?.let { windowManager?.updateViewLayout(it, params) }
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun clampFullyOnScreen(view: View, params: WindowManager.LayoutParams) {
        val screenWidth = view.resources.displayMetrics.widthPixels
        val screenHeight = view.resources.displayMetrics.heightPixels
        // The measured size comes first, then the params size, then a constant; before layout both
        // are 0, and WRAP_CONTENT is negative, so the expanded window's height falls back to the
        // collapsed size.
        val viewWidth = when {
            view.width > 0 -> view.width
            params.width > 0 -> params.width
            else -> dp(EXPANDED_WIDTH_DP)
        }
        val viewHeight = when {
            view.height > 0 -> view.height
            params.height > 0 -> params.height
            else -> dp(COLLAPSED_SIZE_DP)
        }
        // If the view is wider or taller than the screen, the maximum stays 0, keeping the
        // coerceIn range valid and pinning the window to the top-left edge.
        val maxX = (screenWidth - viewWidth).coerceAtLeast(0)
        val maxY = (screenHeight - viewHeight).coerceAtLeast(0)
        params.x = params.x.coerceIn(0, maxX)
        params.y = params.y.coerceIn(0, maxY)
    }

    private fun snapToReachableScreenEdgeIfClose(view: View, params: WindowManager.LayoutParams) {
        clampFullyOnScreen(view, params)
        val screenWidth = view.resources.displayMetrics.widthPixels
        val snapThreshold = dp(EDGE_SNAP_THRESHOLD_DP)
        val viewWidth = when {
            view.width > 0 -> view.width
            params.width > 0 -> params.width
            else -> dp(EXPANDED_WIDTH_DP)
        }
        val maxX = (screenWidth - viewWidth).coerceAtLeast(0)

        // Only x snaps. Example at density 3: threshold 72px and maxX 240 give x 50 → 0, x 180 →
        // 240 (since 180 ≥ 168) and x 120 unchanged.
        params.x = when {
            params.x <= snapThreshold -> 0
            params.x >= maxX - snapThreshold -> maxX
            else -> params.x
        }
    }

    /**
     * Truncates toward zero, e.g. 6dp at density 2.625 gives 15.75, which becomes 15px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun expandedWindowWidth(): Int {
        // Example: a 720px screen at density 2 leaves 656px, so 560px (280dp) is used. A 480px
        // screen leaves 416px, but the 440px minimum wins, so the minimum takes priority over the
        // margin on narrow screens.
        val availableWidth = resources.displayMetrics.widthPixels - dp(SCREEN_HORIZONTAL_MARGIN_DP)
        return dp(EXPANDED_WIDTH_DP).coerceAtMost(availableWidth)
            .coerceAtLeast(dp(MIN_EXPANDED_WIDTH_DP))
    }

    companion object {
        /**
         * Volatile so callers on any thread see the latest value, which onCreate and onDestroy
         * write.
         */
        @Volatile
        private var isRunning = false

        /**
         * Intent action sent to ScreenCaptureService by stopScreenCapture.
         */
        const val ACTION_STOP_CAPTURE = "com.lansavex.answerassistant.action.STOP_CAPTURE"

        fun isRunning(): Boolean = isRunning

        private const val COLLAPSED_SIZE_DP = 32
        private const val EXPANDED_WIDTH_DP = 280
        private const val MIN_EXPANDED_WIDTH_DP = 220
        private const val SCREEN_HORIZONTAL_MARGIN_DP = 32
        private const val EXPANDED_HORIZONTAL_PADDING_DP = 4
        private const val TOUCH_SLOP_DP = 6
        private const val EDGE_SNAP_THRESHOLD_DP = 24
        private val SEMI_TRANSPARENT_BACKGROUND = Color.argb(96, 0, 0, 0)
    }
}
