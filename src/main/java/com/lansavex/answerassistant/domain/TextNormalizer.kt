/*
 * Turns OCR-read question and option text into comparison keys. It strips question-type labels,
 * fixes common misread characters, removes whitespace and punctuation, and lowercases the result.
 * Questions also lose their leading number. Options get a second round of fixes after punctuation
 * is gone. Answer letters are reduced to uppercase A through I.
 */
package com.lansavex.answerassistant.domain

object TextNormalizer {
    private val leadingQuestionNumberRegex = Regex("^\\s*\\d+\\s*[.．、)）]?\\s*")
    private val questionTypeRegex = Regex("单选题|单迭题|单进题|多选题|判断题")
    private val commonPunctuationRegex = Regex("[\\s\\p{Punct}，。！？、；：（）【】《》“”‘’．…—￥]+")
    /**
     * Matches 对 only when no Han character, letter or digit is next to it, so 对于 is left alone but
     * a lone 对 becomes 正确; the same holds for 错.
     */
    private val standaloneCorrectAliasRegex = Regex("(?<![\\p{IsHan}A-Za-z0-9])对(?![\\p{IsHan}A-Za-z0-9])")
    private val standaloneWrongAliasRegex = Regex("(?<![\\p{IsHan}A-Za-z0-9])错(?![\\p{IsHan}A-Za-z0-9])")
    /**
     * Matches only at the start of the stripped option and only when followed by the end or 并. For
     * example, 按地并 becomes 接地并.
     */
    private val leadingGroundingTypoRegex = Regex("^(?:按地|技地)(?=$|并)")
    private val touchElectricityTypoRegex = Regex("防蝕电措施")
    private val electricalMeasureTypoRegex = Regex("(防(?:静电|触电))(?:描施|搭施|猎施|指施)")

    fun normalizeQuestion(input: String): String {
        // The type label goes first so that a number sitting after it, as in 单选题1., ends up at the
        // start where the number pattern can find it.
        val withoutQuestionType = questionTypeRegex.replace(input, "")
        val withoutNumber = leadingQuestionNumberRegex.replace(withoutQuestionType, "")
        // OCR fixes run before punctuation is stripped, because the standalone 对 and 错 checks use
        // spaces and punctuation as their boundaries.
        val withoutOcrNoise = normalizeCommonOcrConfusions(withoutNumber)
        val withoutPunctuation = commonPunctuationRegex.replace(withoutOcrNoise, "")
        return withoutPunctuation.lowercase()
    }

    fun normalizeOption(input: String): String {
        val withoutQuestionType = questionTypeRegex.replace(input, "")
        val withoutOcrNoise = normalizeCommonOcrConfusions(withoutQuestionType)
        val withoutPunctuation = commonPunctuationRegex.replace(withoutOcrNoise, "")
        return normalizeOptionOcrConfusions(withoutPunctuation).lowercase()
    }

    fun normalizeAnswerLetters(input: String): String {
        // For example, "a, c" becomes "AC"; input with no letters in that range gives an empty
        // string.
        return input.uppercase()
            .filter { it in 'A'..'I' }
    }

    // Maps characters and phrases that OCR commonly misreads back to their intended form.
    private fun normalizeCommonOcrConfusions(input: String): String {
        return input
            .replace(standaloneCorrectAliasRegex, "正确")
            .replace(standaloneWrongAliasRegex, "错误")
            .replace("严禁反", "严禁违反")
            .replace("违韋", "违章")
            .replace("韋", "章")
            .replace("緣", "缘")
            .replace("絕", "绝")
            .replace("內", "内")
            .replace("井在", "并在")
            .replace("本工神", "本工种")
            .replace("金届", "金属")
            .replace("未級", "末级")
            .replace("未级", "末级")
            .replace("末級", "末级")
            .replace("工作负贵人", "工作负责人")
            .replace("值班负贵人", "值班负责人")
            .replace("工作可人", "工作许可人")
            .replace("末级可人", "末级许可人")
            .replace("导地钱", "导地线")
            .replace("导地缐", "导地线")
            .replace("钱及牵引", "线及牵引")
            .replace("缉图", "绳圈")
            .replace("绳图", "绳圈")
    }

    // Option-only OCR corrections, applied after punctuation has been stripped.
    private fun normalizeOptionOcrConfusions(input: String): String {
        return input
            .replace(touchElectricityTypoRegex, "防触电措施")
            .replace(leadingGroundingTypoRegex, "接地")
            .replace(electricalMeasureTypoRegex, "$1措施")
    }
}
