/*
 * Works out which bank question is on an exam screen and which on-screen option letters hold that
 * question's answers. The text's type header narrows the bank. The stem is then found either as an
 * exact normalized substring or by longest-common-subsequence similarity. Options are read two
 * ways: from OCR line geometry (columns and row bands) and from the flat text. Each option set is
 * mapped onto the bank's answer letters, and the highest-scoring mapping wins; if neither yields
 * answers, answer texts are searched directly in the screen. matchAll does the same per stem on
 * multi-question pages, slicing text and OCR lines around each located stem first.
 */
package com.lansavex.answerassistant.domain

import kotlin.math.abs
import kotlin.math.max

/**
 * minQuestionScore gates the stem score from bestQuestionFor; exact stem hits score 1.0, so it
 * only rejects similarity fallbacks. minOptionScore is the lowest answerOptionScore accepted when
 * pairing a screen option with a bank answer option.
 */
class QuestionMatcher(
    private val minQuestionScore: Double = 0.48,
    private val minOptionScore: Double = 0.60,
) {
    /**
     * Returns at most one result. It filters by detected type, picks the single best stem and
     * matches answers for it. The result is null when no bank question has the detected type, the
     * stem score is below minQuestionScore, or no answer could be found.
     */
    fun match(
        screenText: String,
        questions: List<Question>,
        ocrLines: List<OcrTextLine> = emptyList(),
    ): QuestionMatchResult? {
        val typeCandidates = typeCandidatesFor(screenText, questions)
        if (typeCandidates.isEmpty()) return null

        // The stem score threshold is not checked here; matchQuestion applies it.
        val bestQuestion = bestQuestionFor(screenText, typeCandidates) ?: return null
        return matchQuestion(screenText, ocrLines, bestQuestion)
    }

    /**
     * Only candidates whose stem is located at a line start are matched, each inside its own slice
     * of text and OCR lines. Results are deduplicated by normalized stem and ordered by where the
     * stem starts in the running normalized text, so the output follows screen order.
     */
    fun matchAll(
        screenText: String,
        questions: List<Question>,
        ocrLines: List<OcrTextLine> = emptyList(),
    ): List<QuestionMatchResult> {
        val typeCandidates = typeCandidatesFor(screenText, questions)
        if (typeCandidates.isEmpty()) return emptyList()

        return typeCandidates.mapNotNull { question ->
            val position = exactQuestionStemPosition(screenText, question) ?: return@mapNotNull null
            matchQuestion(
                screenText = sliceAroundQuestionStem(screenText, question, typeCandidates),
                ocrLines = sliceAroundQuestionStem(ocrLines, question, typeCandidates),
                bestQuestion = question to 1.0,
            )?.let { position to it }
        }
            .distinctBy { TextNormalizer.normalizeQuestion(it.second.question.stem) }
            .sortedBy { it.first }
            .map { it.second }
            .ifEmpty {
                // When no stem was located exactly on a page containing the "案例题" marker, nothing
                // is returned rather than falling back to one whole-page fuzzy match.
                if ("案例题" in screenText) {
                    emptyList()
                } else {
                    listOfNotNull(match(screenText, questions, ocrLines))
                }
            }
    }

    /**
     * A null type set means no header string was found, so every question stays a candidate. If a
     * header is found but no bank question has that type, the result is empty and both match entry
     * points return nothing.
     */
    private fun typeCandidatesFor(screenText: String, questions: List<Question>): List<Question> {
        val candidateTypes = detectCandidateQuestionTypes(screenText)
        return if (candidateTypes == null) {
            questions
        } else {
            questions.filter { it.type in candidateTypes }
        }
    }

    /**
     * Answers come first from the best option-set mapping. Without one, a true/false question
     * reports all bank answers with blank letters. Other types keep only the answers found in the
     * screen text, and each gets the letter of a text-extracted option whose normalized text
     * equals it, or a blank letter. A result is confident only when every answer has a letter and
     * the answer count equals the bank's; for example, two bank answers with only one found gives
     * size 1 ≠ 2, so not confident.
     */
    private fun matchQuestion(
        screenText: String,
        ocrLines: List<OcrTextLine>,
        bestQuestion: Pair<Question, Double>,
    ): QuestionMatchResult? {
        val question = bestQuestion.first
        val score = bestQuestion.second
        if (score < minQuestionScore) return null

        val layoutMatch = bestCurrentOptionMatch(question, screenText, ocrLines)
        val answerMap = layoutMatch?.answers ?: run {
            if (question.type == QuestionType.TRUE_FALSE) {
                // Every entry here has a blank letter, so this true/false fallback is never marked
                // confident.
                question.answerTexts.map { AnswerMatch(currentLetter = "", answerText = it, score = 1.0) }
            } else {
                val textOnlyOptions = extractCurrentOptions(screenText)
                question.answerTexts.mapNotNull { answerText ->
                    if (!answerAppearsInScreen(answerText, screenText)) return@mapNotNull null
                    val normalizedAnswer = TextNormalizer.normalizeOption(answerText)
                    AnswerMatch(
                        currentLetter = textOnlyOptions.entries
                            .firstOrNull {
                                TextNormalizer.normalizeOption(it.value) == normalizedAnswer
                            }
                            ?.key
                            ?: "",
                        answerText = answerText,
                        score = 1.0,
                    )
                }
            }
        }

        // A question with no answer texts, or one whose answers appear nowhere, yields no result.
        if (answerMap.isEmpty()) return null

        return QuestionMatchResult(
            question = question,
            currentAnswers = answerMap,
            questionScore = score,
            confident = answerMap.none { it.currentLetter.isBlank() } && answerMap.size == question.answerTexts.size,
            answerSource = layoutMatch?.source ?: fallbackAnswerSource(question),
        )
    }

    /**
     * 严格题干定位可能在案例题页返回多个结果。
     * 只把当前匹配题干的局部区域送去匹配答案，避免同一页其他题目的答案标记造成串题。
     */
    private fun sliceAroundQuestionStem(
        screenText: String,
        question: Question,
        allCandidates: List<Question>,
    ): String {
        // Each screen line is paired with its normalized form and running offsets. The slice
        // starts at the first numbered line that begins the stem, or else at the first pre-option
        // line where the stem begins. It ends before the next line where another candidate's
        // numbered stem starts, so answer markers of neighbouring questions stay out. If the stem
        // cannot be located, the whole text is returned unchanged.
        val lines = runningNormalizedRanges(
            screenText.lineSequence().map { LineText(it) to TextNormalizer.normalizeQuestion(it) },
        )
        val start = firstQuestionStartLineIndex(lines, question)
            ?: firstUnnumberedQuestionStartLineIndexBeforeOptions(lines, question)
            ?: return screenText
        val end = firstOtherQuestionLineIndexAfter(
            lines = lines,
            startLineIndex = start,
            allCandidates = allCandidates,
            currentQuestion = question,
        ) ?: lines.size
        return lines.subList(start, end)
            .joinToString("\n") { it.text.text }
    }

    private fun sliceAroundQuestionStem(
        lines: List<OcrTextLine>,
        question: Question,
        allCandidates: List<Question>,
    ): List<OcrTextLine> {
        if (lines.isEmpty()) return lines
        // Lines are sorted top-to-bottom, then left-to-right, so indices follow reading order. The
        // returned slice is in this sorted order, not the caller's order.
        val indexed = lines.sortedWith(compareBy<OcrTextLine> { it.top }.thenBy { it.left })
            .map { it to TextNormalizer.normalizeQuestion(it.text) }
        val lineRanges = runningNormalizedRanges(indexed.map { (line, normalized) -> line.toLineText() to normalized })
        val start = firstQuestionStartLineIndex(lineRanges, question)
            ?: firstUnnumberedQuestionStartLineIndexBeforeOptions(lineRanges, question)
            ?: return lines
        val end = firstOtherQuestionLineIndexAfter(
            lines = lineRanges,
            startLineIndex = start,
            allCandidates = allCandidates,
            currentQuestion = question,
        ) ?: lineRanges.size
        return indexed.subList(start, end).map { it.first }
    }

    /**
     * Returns the offset of the stem's first line within the concatenated normalized screen text.
     * For normalized lines "ab", "cde", "f" the starts are 0, 2, 5, so a stem found on the third
     * line gives 5. Null means the stem normalizes to empty or was not located.
     */
    private fun exactQuestionStemPosition(
        screenText: String,
        question: Question,
    ): Int? {
        if (TextNormalizer.normalizeQuestion(question.stem).isEmpty()) return null
        val lines = runningNormalizedRanges(
            screenText.lineSequence().map { LineText(it) to TextNormalizer.normalizeQuestion(it) },
        )
        val start = firstQuestionStartLineIndex(lines, question)
            ?: firstUnnumberedQuestionStartLineIndexBeforeOptions(lines, question)
            ?: return null
        return lines[start].start
    }

    /**
     * Only numbered stem starts of the other candidates end a slice; the unnumbered fallback is
     * not used here. The nearest such start strictly after startLineIndex wins, and null lets
     * callers run to the last line.
     */
    private fun firstOtherQuestionLineIndexAfter(
        lines: List<NormalizedLineRange<LineText>>,
        startLineIndex: Int,
        allCandidates: List<Question>,
        currentQuestion: Question,
    ): Int? {
        return allCandidates
            .asSequence()
            .filterNot { it == currentQuestion }
            .mapNotNull { firstQuestionStartLineIndex(lines, it) }
            .filter { it > startLineIndex }
            .minOrNull()
    }

    /**
     * Returns the earliest line that carries a question-number prefix and from which the stem
     * begins, with or without that prefix.
     */
    private fun firstQuestionStartLineIndex(
        lines: List<NormalizedLineRange<LineText>>,
        question: Question,
    ): Int? {
        val normalizedStem = TextNormalizer.normalizeQuestion(question.stem)
        if (normalizedStem.isEmpty()) return null

        return lines.indices.firstOrNull { index ->
            startsWithQuestionStemAt(lines, index, normalizedStem)
        }
    }

    /**
     * Only lines above the first option line are tried; with no option line, every line is tried.
     * Each start index builds wrapped concatenations up to the stem length plus
     * MAX_WRAPPED_STEM_OVERREAD characters and checks whether one begins with the stem.
     */
    private fun firstUnnumberedQuestionStartLineIndexBeforeOptions(
        lines: List<NormalizedLineRange<LineText>>,
        question: Question,
    ): Int? {
        val normalizedStem = TextNormalizer.normalizeQuestion(question.stem)
        if (normalizedStem.isEmpty()) return null

        val firstOptionIndex = lines.withIndex().firstOrNull { (_, line) ->
            isOptionLine(line.text.text)
        }?.index ?: lines.size
        return lines.indices
            .take(firstOptionIndex)
            .firstOrNull { index ->
                wrappedStemCandidatesFrom(
                    lines = lines,
                    startLineIndex = index,
                    maxNormalizedLength = normalizedStem.length + MAX_WRAPPED_STEM_OVERREAD,
                ).any { candidate -> candidate.startsWith(normalizedStem) }
            }
    }

    /**
     * The line must begin with a QUESTION_LINE_PREFIX_REGEX match. The allowed length adds the
     * prefix's normalized length, so with a 2-character prefix and a 30-character stem,
     * concatenations up to 52 characters are tried. Each one is checked both as is and with the
     * prefix's characters dropped.
     */
    private fun startsWithQuestionStemAt(
        lines: List<NormalizedLineRange<LineText>>,
        lineIndex: Int,
        normalizedStem: String,
    ): Boolean {
        val prefix = questionLinePrefix(lines[lineIndex].text) ?: return false
        return wrappedStemCandidatesFrom(
            lines = lines,
            startLineIndex = lineIndex,
            maxNormalizedLength = prefix.normalizedLength + normalizedStem.length + MAX_WRAPPED_STEM_OVERREAD,
        ).any { candidate ->
            candidate.startsWith(normalizedStem) ||
                candidate.drop(prefix.normalizedLength).startsWith(normalizedStem)
        }
    }

    // Running concatenations of the normalized lines starting at startLineIndex, up to maxNormalizedLength.
    private fun wrappedStemCandidatesFrom(
        lines: List<NormalizedLineRange<LineText>>,
        startLineIndex: Int,
        maxNormalizedLength: Int,
    ): List<String> {
        val builder = StringBuilder("")
        // The seeded empty string is dropped on return, so the result has one entry per appended
        // line that stayed within the limit.
        val candidates = mutableListOf(builder.toString())
        for (lineIndex in startLineIndex until lines.size) {
            builder.append(lines[lineIndex].normalizedText)
            // Building stops at the first overflow. With lines "abc", "de" and a limit of 4, "abc"
            // is kept and "abcde" breaks the loop, giving ["abc"]. A first line already over the
            // limit gives an empty list.
            if (builder.length > maxNormalizedLength) break
            candidates += builder.toString()
        }
        return candidates.drop(1)
    }

    /**
     * Materializes the sequence so the list overload can assign offsets in one pass.
     */
    private fun <T> runningNormalizedRanges(
        entries: Sequence<Pair<T, String>>,
    ): List<NormalizedLineRange<T>> {
        return entries
            .toList()
            .let { materialized -> runningNormalizedRanges(materialized) }
    }

    /**
     * Offsets are half-open ranges in the concatenated normalized text. Lengths 3, 0 and 4 give
     * (0,3), (3,3) and (3,7), so an empty line shares its start with the next line.
     */
    private fun <T> runningNormalizedRanges(
        entries: List<Pair<T, String>>,
    ): List<NormalizedLineRange<T>> {
        var cursor = 0
        return entries.map { (text, normalizedText) ->
            val range = NormalizedLineRange(
                text = text,
                normalizedText = normalizedText,
                start = cursor,
                end = cursor + normalizedText.length,
            )
            cursor += normalizedText.length
            range
        }
    }

    /**
     * A line counts as an option line when it begins, after spaces, with a capital A–I; the
     * separator after the letter is optional.
     */
    private fun isOptionLine(text: String): Boolean = LAYOUT_OPTION_LINE.matches(text)

    private fun OcrTextLine.toLineText(): LineText = LineText(text)

    /**
     * Only the normalized length of the prefix is kept, because callers use it to skip that many
     * characters of the joined text.
     */
    private fun questionLinePrefix(line: LineText): QuestionLinePrefix? {
        val rawPrefix = QUESTION_LINE_PREFIX_REGEX.find(line.text)?.value ?: return null
        val normalizedPrefix = TextNormalizer.normalizeQuestion(rawPrefix)
        return QuestionLinePrefix(
            normalizedLength = normalizedPrefix.length,
        )
    }

    /**
     * Exact hits are stems whose normalized form is contained in the normalized screen, after a
     * leading case header is removed. Among several hits the longest stem wins, so a short stem
     * that is a substring of a longer one loses. Without a hit, the highest similarity wins, the
     * first on ties, and that score is returned for thresholding.
     */
    private fun bestQuestionFor(screenText: String, questions: List<Question>): Pair<Question, Double>? {
        val normalizedScreen = normalizedForStemMatching(screenText)
        val exactMatches = questions
            .map { question -> question to TextNormalizer.normalizeQuestion(question.stem) }
            .filter { (_, normalizedStem) ->
                normalizedStem.isNotEmpty() && normalizedScreen.contains(normalizedStem)
            }
        if (exactMatches.isNotEmpty()) {
            val (question, _) = exactMatches.maxBy { it.second.length }
            return question to 1.0
        }

        return questions
            .map { question -> question to similarity(screenText, question.stem) }
            .maxByOrNull { it.second }
    }

    /**
     * LEADING_CASE_HEADER_REGEX is anchored at the start, so only a header at the very beginning
     * of the normalized text is removed, together with its trailing digits.
     */
    private fun normalizedForStemMatching(text: String): String {
        return TextNormalizer.normalizeQuestion(text)
            .replace(LEADING_CASE_HEADER_REGEX, "")
    }

    /**
     * The order of branches decides conflicts. The "案例题" marker allows three types; otherwise a
     * page containing both a multiple-choice and a single-choice header string is treated as
     * multiple-choice, because that branch is checked first.
     */
    private fun detectCandidateQuestionTypes(text: String): Set<QuestionType>? {
        return when {
            "案例题" in text -> setOf(
                QuestionType.SINGLE,
                QuestionType.MULTIPLE,
                QuestionType.TRUE_FALSE,
            )
            "多选题" in text || "多选" in text -> setOf(QuestionType.MULTIPLE)
            "判断题" in text -> setOf(QuestionType.TRUE_FALSE)
            "单选题" in text || "单选" in text || "单迭题" in text || "单进题" in text -> setOf(QuestionType.SINGLE)
            else -> null
        }
    }

    internal fun extractCurrentOptions(text: String): Map<String, String> {
        val markerPattern = Regex("""(?:^|(?<=[\s，。！？；;：:]))(?:选项\s*)?([A-I])([.．、:：)）]\s*|\s+)""")
        val markers = markerPattern.findAll(text).toList()
        if (markers.size < 2) return emptyMap()

        val rawOptions = markers.mapIndexedNotNull { index, match ->
            val letter = match.groupValues[1]
            val valueStart = match.range.last + 1
            val valueEnd = markers.getOrNull(index + 1)?.range?.first ?: text.length
            if (valueStart > valueEnd) return@mapIndexedNotNull null
            // Text after the first noise line, such as navigation buttons or answer-card labels,
            // is cut from the value.
            val value = cleanExtractedOptionText(text.substring(valueStart, valueEnd))
            if (value.isEmpty()) {
                null
            } else {
                letter to value
            }
        }

        return when {
            // If any marker had a separator character, the options are accepted. If every marker
            // was only a letter followed by spaces, the set is rejected when all values look like
            // short category labels of at most 8 characters around "类".
            markers.any { it.groupValues[2].isNotBlank() } -> rawOptions.toMap()
            rawOptions.isEmpty() -> emptyMap()
            rawOptions.all { looksLikeCategoryLabelText(it.second) } -> emptyMap()
            else -> rawOptions.toMap()
        }
    }

    /**
     * Rebuilds options from OCR line positions. Marker lines are lines that fully match
     * LAYOUT_OPTION_LINE. Their left edges are clustered into columns, and each marker takes the
     * body lines in its own column and in its vertical band up to the midpoint with the next
     * marker in that column. At least two markers are required after noise lines are removed.
     */
    internal fun extractCurrentOptions(lines: List<OcrTextLine>): Map<String, String> {
        if (lines.size < 2) return emptyMap()
        val effectiveLines = lines
            .map { it.copy(text = it.text.trim()) }
            .filter { it.text.isNotEmpty() && !isOptionNoiseBoundary(it.text) }
        val markers = effectiveLines
            .mapNotNull { line ->
                LAYOUT_OPTION_LINE.matchEntire(line.text)?.let { match ->
                    LayoutOptionMarker(
                        letter = match.groupValues[1].uppercase(),
                        inlineText = match.groupValues.getOrElse(2) { "" }.trim(),
                        line = line,
                    )
                }
            }
        if (markers.size < 2) return emptyMap()

        // Sorted left edges are merged while within COLUMN_CLUSTER_GAP_PX of the running center.
        // Lefts 100, 150 and 600 give 125, from (100+150)/2, and then 600, because 475 exceeds
        // 160.
        val columnCenters = markers
            .map { it.line.left }
            .sorted()
            .fold(mutableListOf<Int>()) { acc, value ->
                if (acc.isNotEmpty() && abs(value - acc.last()) <= COLUMN_CLUSTER_GAP_PX) {
                    // The center is a pairwise average, not a true mean: lefts 100, 150, 200 give
                    // 125, then (125+200)/2 = 162.
                    acc[acc.lastIndex] = (acc.last() + value) / 2
                } else {
                    acc += value
                }
                acc
            }
        // Boundaries are midpoints between adjacent centers; centers [125, 600] give [362]. A
        // single column gives no boundaries, so inColumn accepts any x.
        val columnBoundaries = columnCenters
            .let { columns ->
                if (columns.isEmpty()) {
                    emptyList()
                } else {
                    columns.zipWithNext { left, right -> (left + right) / 2 }
                }
            }

        val markerSet = markers.map { it.line }.toSet()
        // Body lines exclude marker lines, type-header lines and bare letter markers, so these
        // never leak into option text.
        val bodyLines = effectiveLines.filter { line ->
            line !in markerSet &&
                !looksLikeQuestionHeader(line.text) &&
                !looksLikeStandaloneOptionMarker(line.text)
        }
        val options = linkedMapOf<String, String>()

        // A marker's band starts halfway to the previous marker in the same column, or
        // VERTICAL_TOLERANCE_PX above its own center. It ends halfway to the next marker, or is
        // unbounded. Centers 200 and 300 give bands [120, 250) and [250, unbounded).
        markers.forEach { marker ->
            val columnIndex = nearestIndex(columnCenters, marker.line.left)
            val columnMarkers = markers
                .filter { nearestIndex(columnCenters, it.line.left) == columnIndex }
                .sortedBy { it.line.top }
            val markerPosition = columnMarkers.indexOf(marker)
            val previousMarker = columnMarkers.getOrNull(markerPosition - 1)
            val nextMarker = columnMarkers.getOrNull(markerPosition + 1)
            val top = previousMarker?.let { (it.line.centerY + marker.line.centerY) / 2 }
                ?: (marker.line.centerY - VERTICAL_TOLERANCE_PX)
            val bottom = nextMarker?.let { (it.line.centerY + marker.line.centerY) / 2 }
                ?: Int.MAX_VALUE

            // Body lines are placed by their center points, not their edges, and are ordered by
            // reading order before joining.
            val bodyInRow = bodyLines
                .filter { body ->
                    body.centerY in top until bottom &&
                        inColumn(body.centerX, columnIndex, columnBoundaries)
                }
                .sortedWith(compareBy<OcrTextLine> { it.top }.thenBy { it.left })
            // Non-null when the letter after this marker has no marker of its own in this column,
            // including after the last marker.
            val missingBeforeLetter = firstMissingLetterBefore(marker, nextMarker)
            // Lines far below the marker belong to the next option whose marker was not recognized.
            val continuationStartIndex = if (
                marker.inlineText.isNotBlank() &&
                missingBeforeLetter != null
            ) {
                // Only applies when the marker line had inline text. With the marker's bottom at
                // 200 and body tops at 210 and 340, index 1 is returned, so the 340 line goes to
                // the missing letter.
                bodyInRow.indexOfFirst { it.top - marker.line.bottom >= MISSING_OPTION_MARKER_GAP_PX }
            } else {
                -1
            }
            val firstRowBody = if (continuationStartIndex >= 0) {
                bodyInRow.take(continuationStartIndex)
            } else {
                bodyInRow
            }
            val continuationBody = if (continuationStartIndex >= 0) {
                bodyInRow.drop(continuationStartIndex)
            } else {
                emptyList()
            }
            val optionText = (listOf(marker.inlineText) + firstRowBody.map { it.text })
                .filter { it.isNotBlank() && !isOptionNoiseBoundary(it) }
                .joinToString(separator = "\n")
                .trim()
            if (optionText.isNotBlank()) {
                // A later marker with the same letter overwrites the text, while the map keeps the
                // position of the first insertion.
                options[marker.letter] = optionText
            }
            val continuationText = continuationBody
                .map { it.text }
                .filter { it.isNotBlank() && !isOptionNoiseBoundary(it) }
                .joinToString(separator = "\n")
                .trim()
            if (missingBeforeLetter != null && continuationText.isNotBlank()) {
                // Text assigned to a missing letter may later be overwritten when a real marker of
                // that letter is processed, or it may overwrite that marker's text, depending on
                // marker order.
                options[missingBeforeLetter] = continuationText
            }
        }

        return options
    }

    private fun fallbackAnswerSource(question: Question): String {
        return if (question.type == QuestionType.TRUE_FALSE) {
            ANSWER_SOURCE_TRUE_FALSE_FALLBACK
        } else {
            ANSWER_SOURCE_SCREEN_TEXT_FALLBACK
        }
    }

    /**
     * With a question, the options of its best answer mapping are preferred. Otherwise, or when no
     * candidate maps any answer, the candidate with the most options is used; the layout candidate
     * is listed first and wins ties.
     */
    internal fun bestCurrentOptionsForDiagnostics(
        question: Question?,
        screenText: String,
        ocrLines: List<OcrTextLine>,
    ): Map<String, String> {
        if (question != null) {
            return bestCurrentOptionMatch(question, screenText, ocrLines)?.options
                ?: currentOptionCandidates(screenText, ocrLines)
                    .maxByOrNull { it.options.size }
                    ?.options
                ?: emptyMap()
        }

        return currentOptionCandidates(screenText, ocrLines)
            .maxByOrNull { it.options.size }
            ?.options
            ?: emptyMap()
    }

    /**
     * Candidates that map no answer are dropped. The rest are ranked by total answer score, then
     * by answer count, then by option count. maxWithOrNull keeps the first of equal candidates, so
     * layout options beat text options on a full tie.
     */
    private fun bestCurrentOptionMatch(
        question: Question,
        screenText: String,
        ocrLines: List<OcrTextLine>,
    ): CurrentOptionMatch? {
        return currentOptionCandidates(screenText, ocrLines)
            .map { candidate ->
                CurrentOptionMatch(
                    options = candidate.options,
                    answers = matchCurrentOptionsToQuestionAnswers(question, candidate.options),
                    source = candidate.source,
                )
            }
            .filter { it.answers.isNotEmpty() }
            .maxWithOrNull(
                compareBy<CurrentOptionMatch> { match ->
                    match.answers.sumOf { it.score }
                }.thenBy { match ->
                    match.answers.size
                }.thenBy { match ->
                    match.options.size
                },
            )
    }

    private fun firstMissingLetterBefore(
        marker: LayoutOptionMarker,
        nextMarker: LayoutOptionMarker?,
    ): String? {
        val currentLetter = marker.letter.singleOrNull() ?: return null
        val nextExpected = currentLetter + 1
        val nextActual = nextMarker?.letter?.singleOrNull()
        return when {
            nextExpected !in 'A'..'I' -> null
            nextActual != null && nextExpected >= nextActual -> null
            else -> nextExpected.toString()
        }
    }

    /**
     * The layout candidate comes first, then the text candidate. Empty sets are dropped, and sets
     * with the same letters and normalized texts collapse into the first, so identical results
     * keep the layout source.
     */
    private fun currentOptionCandidates(
        screenText: String,
        ocrLines: List<OcrTextLine>,
    ): List<CurrentOptionCandidate> {
        return listOf(
            CurrentOptionCandidate(extractCurrentOptions(ocrLines), ANSWER_SOURCE_LAYOUT),
            CurrentOptionCandidate(extractCurrentOptions(screenText), ANSWER_SOURCE_TEXT_OPTIONS),
        )
            .filter { it.options.isNotEmpty() }
            .distinctBy { candidate ->
                candidate.options.toSortedMap().entries.joinToString(separator = "|") { (letter, text) ->
                    "${letter.trim().uppercase()}=${TextNormalizer.normalizeOption(text)}"
                }
            }
    }

    /**
     * Lines are trimmed and blanks dropped; the first noise line ends the value and everything
     * after it is discarded.
     */
    private fun cleanExtractedOptionText(rawText: String): String {
        val lines = rawText
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val cleanedLines = mutableListOf<String>()
        for (line in lines) {
            if (isOptionNoiseBoundary(line)) break
            cleanedLines += line
        }

        return cleanedLines
            .joinToString("\n")
            .trim()
    }

    /**
     * Mixes substring checks with whole-line equality checks; the equality checks only hit trimmed
     * lines that contain nothing else.
     */
    private fun isOptionNoiseBoundary(text: String): Boolean {
        return (
            (text.contains("安全工作") && text.contains("题库")) ||
                text.contains("答题卡") ||
                text.contains("标准答案") ||
                text.contains("答案解析") ||
                ANSWER_CARD_NUMBER_NOISE_REGEX.matches(text) ||
                text == "上一题" ||
                text == "下一题" ||
                text == "保存" ||
                text == "确定" ||
                text == "良" ||
                text == "☆"
            )
    }

    /**
     * Substring checks, so any line containing one of these header strings is treated as a header,
     * even with other text.
     */
    private fun looksLikeQuestionHeader(text: String): Boolean {
        return text.contains("单选题") ||
            text.contains("单迭题") ||
            text.contains("单进题") ||
            text.contains("多选题") ||
            text.contains("判断题")
    }

    private fun looksLikeCategoryLabelText(text: String): Boolean {
        return CATEGORY_LABEL_TEXT_REGEX.matches(text.trim())
    }

    private fun looksLikeStandaloneOptionMarker(text: String): Boolean {
        return STANDALONE_OPTION_MARKER_REGEX.matches(text.trim())
    }

    /**
     * Returns the index of the closest value, the first on ties, and 0 for an empty list.
     */
    private fun nearestIndex(values: List<Int>, value: Int): Int {
        return values
            .mapIndexed { index, boundary -> index to abs(boundary - value) }
            .minByOrNull { (_, distance) -> distance }
            ?.first
            ?: 0
    }

    /**
     * Columns are half-open ranges. With boundaries [362], column 0 accepts x < 362 and column 1
     * accepts x ≥ 362; the outer columns are unbounded.
     */
    private fun inColumn(x: Int, columnIndex: Int, boundaries: List<Int>): Boolean {
        val lower = boundaries.getOrElse(columnIndex - 1) { Int.MIN_VALUE }
        val upper = boundaries.getOrElse(columnIndex) { Int.MAX_VALUE }
        return x >= lower && x < upper
    }

    /**
     * Containment of either normalized string in the other scores 1.0. Otherwise the score is LCS
     * length over the shorter length: "abcd" against "axcy" has LCS "ac", so 2/4 = 0.5, which
     * clears the default 0.48 question threshold.
     */
    internal fun similarity(a: String, b: String): Double {
        val normalizedA = TextNormalizer.normalizeQuestion(a)
        val normalizedB = TextNormalizer.normalizeQuestion(b)
        if (normalizedA.isEmpty() || normalizedB.isEmpty()) return 0.0
        if (normalizedA.contains(normalizedB) || normalizedB.contains(normalizedA)) return 1.0
        val longest = longestCommonSubsequenceLength(normalizedA, normalizedB)
        return longest.toDouble() / minOf(normalizedA.length, normalizedB.length)
    }

    /**
     * Only the prefix length is needed to skip the number when comparing against a stem.
     */
    private data class QuestionLinePrefix(
        val normalizedLength: Int,
    )

    /**
     * inlineText is what follows the letter on the marker's own line; line supplies the geometry
     * used for columns and bands.
     */
    internal data class LayoutOptionMarker(
        val letter: String,
        val inlineText: String,
        val line: OcrTextLine,
    )

    private data class CurrentOptionCandidate(
        val options: Map<String, String>,
        val source: String,
    )

    /**
     * source is one of the answer-source labels and is reported as the result's answerSource.
     */
    internal data class CurrentOptionMatch(
        val options: Map<String, String>,
        val answers: List<AnswerMatch>,
        val source: String,
    )

    /**
     * Each screen option is scored against every bank option. The top bank option is chosen by
     * score, then exact normalized equality, then longer normalized text, then letter. It is kept
     * only if it reaches minOptionScore and its letter is one of the question's answer letters. A
     * screen option whose best match is a non-answer is therefore dropped, even if it also
     * resembles an answer.
     */
    private fun matchCurrentOptionsToQuestionAnswers(
        question: Question,
        currentOptions: Map<String, String>,
    ): List<AnswerMatch> {
        val requiredAnswerLetters = question.answerLetters
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        /**
         * Keyed by bank letter, so each bank answer keeps only its best screen option.
         */
        val best = linkedMapOf<String, BestAnswerMatch>()
        for ((currentLetter, currentText) in currentOptions) {
            question.options
                .map { (bankLetter, bankText) ->
                    val bankNormalizedOption = TextNormalizer.normalizeOption(bankText)
                    val currentNormalizedOption = TextNormalizer.normalizeOption(currentText)
                    BankOptionMatch(
                        bankLetter = bankLetter.trim().uppercase(),
                        bankOptionText = bankText,
                        score = answerOptionScore(bankText, currentText),
                        exact = bankNormalizedOption.isNotEmpty() && bankNormalizedOption == currentNormalizedOption,
                        normalizedLength = bankNormalizedOption.length,
                    )
                }
                .sortedWith(
                    compareByDescending<BankOptionMatch> { it.score }
                        .thenByDescending { it.exact }
                        .thenByDescending { it.normalizedLength }
                        .thenBy { it.bankLetter },
                )
                .firstOrNull()
                ?.takeIf { it.score >= minOptionScore && it.bankLetter in requiredAnswerLetters }
                ?.let {
                    val answer = AnswerMatch(
                        currentLetter = currentLetter,
                        answerText = it.bankOptionText,
                        score = it.score,
                    )
                    val previousBest = best[it.bankLetter]
                    // A replacement needs a strictly higher score, or an equal score with an exact
                    // match over a non-exact one; on a full tie the earlier screen option stays.
                    if (previousBest == null || isBetterThan(answer, previousBest.answer, it.exact, previousBest.exact)) {
                        best[it.bankLetter] = BestAnswerMatch(answer = answer, exact = it.exact)
                    }
                }
        }

        /**
         * Output follows the bank's answer-letter order, and answers that no screen option matched
         * are left out.
         */
        return question.answerLetters
            .map { it.trim().uppercase() }
            .mapNotNull { best[it]?.answer }
    }

    private fun isBetterThan(
        left: AnswerMatch,
        right: AnswerMatch,
        leftExact: Boolean,
        rightExact: Boolean,
    ): Boolean {
        return left.score > right.score ||
            (left.score == right.score && leftExact && !rightExact)
    }

    /**
     * Scores are tried in order. Empty text gives 0, and a critical opposite gives 0 before any
     * containment check. Equality, or the option containing the answer, gives 1.0. The answer
     * containing an option of at least 4 characters gives 0.70 to 0.99. Next comes a 4–12
     * character prefix or suffix fragment of the answer found in the option, and last plain
     * similarity.
     */
    private fun answerOptionScore(answerText: String, optionText: String): Double {
        val normalizedAnswer = TextNormalizer.normalizeOption(answerText)
        val normalizedOption = TextNormalizer.normalizeOption(optionText)
        if (normalizedAnswer.isEmpty() || normalizedOption.isEmpty()) return 0.0
        if (hasCriticalOppositeConflict(normalizedAnswer, normalizedOption)) return 0.0
        if (normalizedAnswer == normalizedOption || normalizedOption.contains(normalizedAnswer)) return 1.0
        if (normalizedAnswer.length >= MIN_PREFIX_LENGTH && normalizedOption.length >= MIN_PREFIX_LENGTH &&
            normalizedAnswer.contains(normalizedOption)
        ) {
            // An 8-character option inside a 15-character answer scores 0.70 + 8/12 × 0.29 ≈
            // 0.893.
            return partialContainmentScore(normalizedAnswer, normalizedOption)
        }
        val partialScore = partialAnswerScore(normalizedAnswer, normalizedOption)
        if (partialScore > 0.0) return partialScore
        return similarity(normalizedAnswer, normalizedOption)
    }

    /**
     * For a pair (L, R), a conflict is L in the answer with R in the option while the answer lacks
     * R, or the mirror case.
     */
    private fun hasCriticalOppositeConflict(answer: String, option: String): Boolean {
        return CRITICAL_OPPOSITES.any { (left, right) ->
            (left in answer && right in option && right !in answer) ||
                (right in answer && left in option && left !in answer)
        }
    }

    /**
     * The answer is normalized as an option and the screen as a question. It counts as present
     * when whole, or any 4–12 character prefix or suffix fragment of it, occurs in the screen.
     */
    private fun answerAppearsInScreen(answerText: String, screenText: String): Boolean {
        val normalizedAnswer = TextNormalizer.normalizeOption(answerText)
        val normalizedScreen = TextNormalizer.normalizeQuestion(screenText)
        if (normalizedAnswer.isEmpty() || normalizedScreen.isEmpty()) return false
        if (normalizedScreen.contains(normalizedAnswer)) return true
        return answerFragments(normalizedAnswer).any { normalizedScreen.contains(it) }
    }

    /**
     * The contained length is capped at LONG_ANSWER_FRAGMENT_MAX, giving 0.70 to 0.99. A
     * 4-character option scores 0.70 + 4/12 × 0.29 ≈ 0.797.
     */
    private fun partialContainmentScore(answer: String, containedOption: String): Double {
        val matchedLength = minOf(containedOption.length, LONG_ANSWER_FRAGMENT_MAX)
        return (0.70 + (matchedLength.toDouble() / LONG_ANSWER_FRAGMENT_MAX.toDouble()) * 0.29)
            .coerceIn(0.0, 0.99)
    }

    /**
     * Uses the first fragment found, longest first and prefix before suffix. A fragment that is
     * not a prefix loses 0.04: a 6-character suffix gives 0.70 + 0.5 × 0.30 − 0.04 = 0.81. A
     * 12-character prefix would reach 1.0 and is capped at 0.99.
     */
    private fun partialAnswerScore(answer: String, option: String): Double {
        val matchedFragment = answerFragments(answer).firstOrNull { option.contains(it) } ?: return 0.0
        val offsetPenalty = if (answer.startsWith(matchedFragment)) 0.0 else 0.04
        return (
            0.70 +
                (matchedFragment.length.toDouble() / LONG_ANSWER_FRAGMENT_MAX.toDouble()) * 0.30 -
                offsetPenalty
            ).coerceIn(0.0, 0.99)
    }

    /**
     * Lengths run from min(length, 12) down to 4. A 5-character answer yields the whole answer,
     * its first 4 and its last 4; answers under 4 characters yield nothing.
     */
    private fun answerFragments(answer: String): Sequence<String> {
        return sequence {
            val maxLength = minOf(answer.length, LONG_ANSWER_FRAGMENT_MAX)
            for (length in maxLength downTo MIN_PREFIX_LENGTH) {
                yield(answer.take(length))
                if (answer.length > length) {
                    yield(answer.takeLast(length))
                }
            }
        }.distinct()
    }

    /**
     * Two-row dynamic programming in O(|a|·|b|) time with two arrays of |b|+1 entries. Index 0 of
     * each row stays 0 and represents the empty prefix of b.
     */
    private fun longestCommonSubsequenceLength(a: String, b: String): Int {
        var previous = IntArray(b.length + 1)
        var current = IntArray(b.length + 1)
        for (i in a.indices) {
            for (j in b.indices) {
                current[j + 1] = if (a[i] == b[j]) {
                    previous[j] + 1
                } else {
                    max(previous[j + 1], current[j])
                }
            }
            // The rows are swapped, and the new current row is zeroed before reuse, so after the
            // loop the result is in previous; an empty a returns 0.
            previous = current.also { current = previous }
            current.fill(0)
        }
        return previous[b.length]
    }

    private companion object {
        /**
         * These labels become QuestionMatchResult.answerSource and show which path produced the
         * answers.
         */
        const val ANSWER_SOURCE_LAYOUT = "layout_options"
        const val ANSWER_SOURCE_TEXT_OPTIONS = "text_options"
        const val ANSWER_SOURCE_TRUE_FALSE_FALLBACK = "true_false_fallback"
        const val ANSWER_SOURCE_SCREEN_TEXT_FALLBACK = "screen_text_fallback"
        /**
         * Vertical gap below a marker line beyond which body lines are given to a missing next
         * letter.
         */
        const val MISSING_OPTION_MARKER_GAP_PX = 120
        /**
         * Shortest fragment length used for partial scoring and for screen presence checks.
         */
        const val MIN_PREFIX_LENGTH = 4
        /**
         * Extra normalized characters allowed past the stem when joining wrapped lines.
         */
        const val MAX_WRAPPED_STEM_OVERREAD = 20
        /**
         * Longest fragment tried, and the length that earns the full partial bonus.
         */
        const val LONG_ANSWER_FRAGMENT_MAX = 12
        /**
         * Horizontal distance within which marker left edges share one column.
         */
        const val COLUMN_CLUSTER_GAP_PX = 160
        /**
         * How far above the first marker in a column its band reaches.
         */
        const val VERTICAL_TOLERANCE_PX = 80
        /**
         * Group 1 is the letter and group 2 the rest of the line; the separator is optional.
         */
        val LAYOUT_OPTION_LINE = Regex("""^\s*([A-I])(?:[.．、:：)）]\s*|\s+)?(.*)$""")
        val STANDALONE_OPTION_MARKER_REGEX = Regex("""^\s*[A-I][.．、:：)）]?\s*$""")
        /**
         * Up to 8 Han, Latin, digit or bracket characters, then "类", then optionally up to 8 more.
         */
        val CATEGORY_LABEL_TEXT_REGEX = Regex("""^[\p{IsHan}A-Za-z0-9（）()\-_/]{0,8}类(?:[\p{IsHan}A-Za-z0-9（）()\-_/]{0,8})?$""")
        val ANSWER_CARD_NUMBER_NOISE_REGEX = Regex("""^\s*(?:\d{2,4}B|1438)\s*$""")

        val LEADING_CASE_HEADER_REGEX = Regex("""^案例题\d*""")
        /**
         * A question number with an optional separator, or the listed "第…" ordinal form.
         */
        val QUESTION_LINE_PREFIX_REGEX = Regex("""^\s*(?:\d+\s*[.．、)）]?|第[一二三四五六七八九十]+[问間])\s*""")

        /**
         * Word pairs whose split between answer and option forces an option score of 0.
         */
        val CRITICAL_OPPOSITES = listOf(
            "内" to "外",
            "上" to "下",
            "前" to "后",
            "是" to "否",
            "正确" to "错误",
            "应" to "不应",
            "可以" to "不应",
            "合格" to "不合格",
        )
    }

    /**
     * The exact flag breaks score ties in favour of exact normalized equality.
     */
    private data class BestAnswerMatch(
        val answer: AnswerMatch,
        val exact: Boolean,
    )

    /**
     * start and end are half-open offsets of this line within the concatenated normalized text.
     */
    private data class NormalizedLineRange<T>(
        val text: T,
        val normalizedText: String,
        val start: Int,
        val end: Int,
    )

    private data class LineText(
        val text: String,
    )

    /**
     * Fields used to rank bank options for one screen option; bankLetter is already trimmed and
     * uppercased.
     */
    internal data class BankOptionMatch(
        val bankLetter: String,
        val bankOptionText: String,
        val score: Double,
        val exact: Boolean,
        val normalizedLength: Int,
    )
}
