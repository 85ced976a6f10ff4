/*
 * Holds the single floating-window result as a StateFlow that observers collect, and offers show
 * methods that each build a candidate ResultState and write it. Most of them pass the candidate
 * through shouldKeepCurrent first. That check lets an answer already on screen survive a later
 * failure or OCR update for the same question. showAnswer first consults the optional trialStore:
 * it shows the expiry status when the trial is used up, and otherwise passes the questionKey to
 * incrementIfNewQuestion. reset and showStopped overwrite the state without any check.
 */
package com.lansavex.answerassistant.floating

import com.lansavex.answerassistant.activation.TrialStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FloatingResultBus {
    private const val STATUS_NOT_STARTED = "未开始"
    private const val STATUS_RECOGNIZING = "识别中"
    private const val STATUS_STOPPED = "已停止"
    private const val STATUS_ANSWER = "识别成功"
    private const val STATUS_WAITING_NEXT = "等待下题"
    private const val STATUS_NOT_MATCHED = "识别失败"
    private const val STATUS_TRIAL_EXPIRED = "额度用尽，请充值！"

    /**
     * Optional; while it is null, showAnswer skips every trial check and every counting call.
     */
    var trialStore: TrialStore? = null

    enum class ResultSource {
        OCR,
        ACCESSIBILITY,
        SYSTEM
    }

    data class ResultState(
        val statusText: String = STATUS_NOT_STARTED,
        val answerText: String? = null,
        val source: ResultSource = ResultSource.SYSTEM,
        val questionKey: String? = null,
        val timestampMillis: Long = 0L
    )

    /**
     * Starts at the not-started default; StateFlow drops writes equal to the current value, so
     * data-class equality, including timestampMillis, decides what observers receive.
     */
    private val mutableState = MutableStateFlow(ResultState())
    val state: StateFlow<ResultState> = mutableState.asStateFlow()

    fun reset() {
        mutableState.value = ResultState(statusText = STATUS_NOT_STARTED)
    }

    fun showStopped() {
        mutableState.value = ResultState(statusText = STATUS_STOPPED)
    }

    fun showRecognizing(source: ResultSource = ResultSource.SYSTEM) {
        val next = ResultState(
            statusText = STATUS_RECOGNIZING,
            source = source
        )
        val current = mutableState.value
        mutableState.value = if (shouldKeepCurrent(current = current, next = next)) current else next
    }

    fun showAnswer(
        answer: String,
        source: ResultSource = ResultSource.SYSTEM,
        questionKey: String? = null,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        // 试用模式检查
        val ts = trialStore
        // An expired trial writes the expiry status directly, bypassing shouldKeepCurrent, so it
        // replaces even a kept answer and clears answerText.
        if (ts != null && ts.isTrialExpired()) {
            // 试用用尽，拦截显示答案，显示充值提示
            val expiredState = ResultState(
                statusText = STATUS_TRIAL_EXPIRED,
                source = source
            )
            mutableState.value = expiredState
            return
        }
        if (ts != null) {
            // Counting runs before the duplicate check, so a repeated answer still reaches the
            // store.
            ts.incrementIfNewQuestion(questionKey)
        }

        val next = ResultState(
            statusText = STATUS_ANSWER,
            answerText = answer,
            source = source,
            questionKey = questionKey,
            timestampMillis = nowMillis
        )
        val current = mutableState.value
        mutableState.value = if (shouldKeepCurrent(current = current, next = next)) current else next
    }

    fun showNotMatched(
        source: ResultSource = ResultSource.SYSTEM,
        questionKey: String? = null,
        keepExistingAnswer: Boolean = true
    ) {
        val next = ResultState(
            statusText = STATUS_NOT_MATCHED,
            source = source,
            questionKey = questionKey
        )
        val current = mutableState.value
        mutableState.value =
            if (keepExistingAnswer && shouldKeepCurrent(current = current, next = next)) {
                current
            } else {
                next
            }
    }

    fun showWaitingNext(source: ResultSource = ResultSource.SYSTEM) {
        val next = ResultState(
            statusText = STATUS_WAITING_NEXT,
            source = source
        )
        val current = mutableState.value
        mutableState.value = if (shouldKeepCurrent(current = current, next = next)) current else next
    }

    fun showWaitingForQuestion(source: ResultSource = ResultSource.SYSTEM) {
        // A null or blank answer leads to the recognizing status; a visible answer leads to
        // waiting for the next question.
        if (mutableState.value.answerText.isNullOrBlank()) {
            showRecognizing(source)
        } else {
            showWaitingNext(source)
        }
    }

    private fun shouldKeepCurrent(current: ResultState, next: ResultState): Boolean {
        // Status, answer, source and key are compared but timestampMillis is not, so a repeated
        // answer keeps the earlier time.
        if (isExactDuplicateOf(current, next)) {
            return true
        }
        // Waiting-next always replaces the current state unless it is an exact duplicate.
        if (next.statusText == STATUS_WAITING_NEXT) {
            return false
        }
        // Failures built here never carry answerText, so any non-OCR failure from a different
        // source than the visible answer keeps that answer, e.g. an accessibility answer followed
        // by a SYSTEM failure.
        if (
            next.source != ResultSource.OCR &&
            next.statusText == STATUS_NOT_MATCHED &&
            !current.answerText.isNullOrBlank() &&
            next.answerText.isNullOrBlank() &&
            current.source != next.source
        ) {
            return true
        }
        if (
            next.source != ResultSource.OCR &&
            next.statusText == STATUS_NOT_MATCHED &&
            !current.answerText.isNullOrBlank() &&
            next.answerText.isNullOrBlank() &&
            current.source == ResultSource.OCR &&
            (
                isMultiQuestionAnswer(current.answerText) ||
                    next.questionKey == null ||
                    current.questionKey == next.questionKey
                )
        ) {
            return true
        }
        // A failure from the same accessibility source keeps its answer only when both carry the
        // same non-null questionKey.
        if (
            next.source != ResultSource.OCR &&
            next.statusText == STATUS_NOT_MATCHED &&
            !current.answerText.isNullOrBlank() &&
            next.answerText.isNullOrBlank() &&
            current.source == ResultSource.ACCESSIBILITY &&
            current.questionKey != null &&
            current.questionKey == next.questionKey
        ) {
            return true
        }
        // From here on only OCR candidates can be held back; every other source replaces.
        if (next.source != ResultSource.OCR) {
            return false
        }
        if (
            current.source == ResultSource.ACCESSIBILITY &&
            current.answerText.isNullOrBlank()
        ) {
            // An accessibility state without an answer blocks an OCR candidate that has no text or
            // whose text contains that fixed substring.
            return next.answerText == null || next.answerText.contains("未定位")
        }
        if (current.source != ResultSource.ACCESSIBILITY || current.answerText.isNullOrBlank()) {
            return false
        }
        // An unkeyed OCR result never displaces an accessibility answer; a keyed one replaces it
        // when the current key is null or different.
        if (next.questionKey == null) {
            return true
        }
        if (current.questionKey == null) {
            return false
        }
        return current.questionKey == next.questionKey
    }

    private fun isMultiQuestionAnswer(answerText: String?): Boolean {
        // Only the first line is tested, and it must consist solely of the fixed prefix, one or
        // more digits and the fixed suffix.
        val firstLine = answerText?.lineSequence()?.firstOrNull() ?: return false
        return Regex("^共\\d+题$").matches(firstLine)
    }

    private fun isExactDuplicateOf(current: ResultState, other: ResultState): Boolean {
        return current.statusText == other.statusText &&
            current.answerText == other.answerText &&
            current.source == other.source &&
            current.questionKey == other.questionKey
    }
}
