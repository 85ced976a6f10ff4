// Stand-in for ML Kit's Chinese recognizer options, which are not served here: they name the
// Tesseract language that the stand-in recognizer reads.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    val tesseractLanguage: String = "chi_sim"

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
