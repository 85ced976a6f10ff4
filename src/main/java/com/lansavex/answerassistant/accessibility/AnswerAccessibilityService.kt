/*
 * Reads the active window and shows answers on the floating window while the recognition gate
 * holds a positive token. Each accessibility event or session start walks the window's node tree
 * into a numbered snapshot and passes it to a latest-only queue. That queue lets one coroutine
 * read snapshots at a time and keeps only the newest one waiting. The coroutine parses and matches
 * each snapshot off the main thread. Its outcome is shown only if the snapshot's session token is
 * still current and no newer snapshot has been taken since.
 */
package com.lansavex.answerassistant.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.lansavex.answerassistant.AnswerAssistantApp
import com.lansavex.answerassistant.diagnostics.AccessibilityNodeRecord
import com.lansavex.answerassistant.diagnostics.AccessibilityNodeSnapshotRecord
import com.lansavex.answerassistant.domain.QuestionMatcher
import com.lansavex.answerassistant.domain.TextNormalizer
import com.lansavex.answerassistant.domain.formatMatchedAnswers
import com.lansavex.answerassistant.floating.FloatingResultBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the question on the active window while a recognition session is open, and shows its
 * answer on the floating window.
 */
class AnswerAccessibilityService : AccessibilityService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and onDestroy cancels the
     * scope with any running recognition.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val requests = LatestRecognitionQueue<RecognitionRequest>()
    private val parser = AccessibilityQuestionParser()
    private val matcher = QuestionMatcher()
    /**
     * Counts the snapshots taken, and a result is applied only while its snapshot's sequence still
     * equals this value, so any newer snapshot makes older results stale.
     */
    private var latestSequence = 0

    // A new session (开始) reads the window at once instead of waiting for the next event.
    private val sessionListener: (Long) -> Unit = { recognizeActiveWindow(SESSION_STARTED) }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Registration calls the listener at once if a session is already active, so the window is
        // read as soon as the service connects.
        AccessibilityRecognitionGate.registerSessionListener(sessionListener)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Events outside a session return before the node tree is walked.
        if (!AccessibilityRecognitionGate.isEnabled()) return
        recognizeActiveWindow(event.eventType.toAccessibilityEventName())
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        AccessibilityRecognitionGate.unregisterSessionListener(sessionListener)
        scope.cancel()
        super.onDestroy()
    }

    private fun recognizeActiveWindow(eventType: String) {
        // The token is captured now and compared again after the slow work, to detect a session
        // that ended or restarted meanwhile.
        val token = AccessibilityRecognitionGate.currentToken() ?: return
        val root = rootInActiveWindow ?: return
        val nodes = mutableListOf<AccessibilityNodeRecord>()
        root.collectNodes(nodes)
        val snapshot = AccessibilityNodeSnapshotRecord(
            timestampMillis = System.currentTimeMillis(),
            sequence = ++latestSequence,
            packageName = root.packageName?.toString().orEmpty(),
            eventType = eventType,
            nodeCount = nodes.size,
            visibleText = nodes.mapNotNull { it.text },
            nodes = nodes,
        )
        // Only the newest snapshot waits while one is being read.
        val next = requests.submit(RecognitionRequest(token, snapshot)) ?: return
        // The loop drains the queue: complete() returns the newest request submitted meanwhile, or
        // returns null and marks the queue idle, which ends the coroutine.
        scope.launch {
            var request: RecognitionRequest? = next
            while (request != null) {
                recognize(request)
                request = requests.complete()
            }
        }
    }

    private suspend fun recognize(request: RecognitionRequest) {
        val snapshot = request.snapshot
        // A null screen means no question was found in the snapshot.
        val screen = withContext(Dispatchers.Default) { parser.parse(snapshot) }
        val result = screen?.let {
            val bank = (application as AnswerAssistantApp).questionBank.get()
            val results = withContext(Dispatchers.Default) { matcher.matchAll(it.screenText, bank) }
            AccessibilityRecognitionResult(
                stage = if (results.isEmpty()) STAGE_NOT_MATCHED else STAGE_MATCHED,
                screenText = it.screenText,
                displayText = formatMatchedAnswers(results),
                questionKey = TextNormalizer.normalizeQuestion(it.questionKeyText),
                complete = results.isNotEmpty(),
            )
        }
        // The check comes after both suspending steps because the session or sequence may have
        // moved during them.
        val tokenIsCurrent = AccessibilityRecognitionGate.isCurrent(request.token)
        when {
            // Example: snapshot 5 finishing while latestSequence is 7 shows nothing, since
            // snapshot 7 is waiting or running and will show its own result.
            result == null -> if (shouldProcessAccessibilityRecognitionRequest(tokenIsCurrent, snapshot.sequence, latestSequence)) {
                FloatingResultBus.showWaitingForQuestion(FloatingResultBus.ResultSource.ACCESSIBILITY)
            }
            result.complete -> if (shouldApplyAccessibilityRecognitionResult(tokenIsCurrent, snapshot.sequence, latestSequence)) {
                FloatingResultBus.showAnswer(result.displayText, FloatingResultBus.ResultSource.ACCESSIBILITY, result.questionKey)
            }
            else -> if (shouldApplyAccessibilityRecognitionMiss(tokenIsCurrent, snapshot.sequence, latestSequence)) {
                FloatingResultBus.showNotMatched(FloatingResultBus.ResultSource.ACCESSIBILITY, result.questionKey)
            }
        }
    }

    /**
     * Walks the tree depth first and records each node before its children, so list order follows
     * tree order; null children are skipped.
     */
    private fun AccessibilityNodeInfo.collectNodes(into: MutableList<AccessibilityNodeRecord>) {
        val bounds = Rect().also(::getBoundsInScreen)
        into += AccessibilityNodeRecord(
            text = text?.toString(),
            contentDescription = contentDescription?.toString(),
            boundsInScreen = "${bounds.left},${bounds.top},${bounds.right},${bounds.bottom}",
        )
        for (index in 0 until childCount) {
            getChild(index)?.collectNodes(into)
        }
    }

    private data class RecognitionRequest(val token: Long, val snapshot: AccessibilityNodeSnapshotRecord)

    private companion object {
        const val SESSION_STARTED = "SESSION_STARTED"
        const val STAGE_MATCHED = "MATCHED"
        const val STAGE_NOT_MATCHED = "NOT_MATCHED"
    }
}

private fun Int.toAccessibilityEventName(): String = when (this) {
    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "TYPE_WINDOW_STATE_CHANGED"
    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "TYPE_WINDOW_CONTENT_CHANGED"
    AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> "TYPE_VIEW_TEXT_CHANGED"
    AccessibilityEvent.TYPE_VIEW_SCROLLED -> "TYPE_VIEW_SCROLLED"
    else -> toString()
}

internal fun shouldApplyAccessibilityRecognitionResult(
    tokenIsCurrent: Boolean,
    resultSequence: Int,
    latestSequence: Int
): Boolean = shouldProcessAccessibilityRecognitionRequest(tokenIsCurrent, resultSequence, latestSequence)

internal fun shouldApplyAccessibilityRecognitionMiss(
    tokenIsCurrent: Boolean,
    resultSequence: Int,
    latestSequence: Int
): Boolean = shouldProcessAccessibilityRecognitionRequest(tokenIsCurrent, resultSequence, latestSequence)

/**
 * True only for the newest snapshot of the still-current session; with the token current, sequence
 * 4 against latest 5 gives false.
 */
internal fun shouldProcessAccessibilityRecognitionRequest(
    tokenIsCurrent: Boolean,
    requestSequence: Int,
    latestSequence: Int
): Boolean = tokenIsCurrent && requestSequence == latestSequence
