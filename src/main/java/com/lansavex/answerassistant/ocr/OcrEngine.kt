/*
 * Declares the suspendable OCR contract and converts ML Kit Text into an OcrResult. The result
 * holds the full text plus two flattened lists, one for lines and one for elements, each kept in
 * block then line order. Any line or element without a bounding box is dropped, so these lists can
 * hold fewer entries than the recognized text contains.
 */
package com.lansavex.answerassistant.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import com.lansavex.answerassistant.domain.OcrTextLine

interface OcrEngine {
    suspend fun recognize(bitmap: Bitmap): OcrResult
}

internal fun Text.toOcrResult(): OcrResult = OcrResult(
    text = text,
    lines = textBlocks
        .flatMap { textBlock -> textBlock.lines }
        .mapNotNull { line ->
            line.boundingBox?.let { box ->
                OcrTextLine(
                    text = line.text,
                    left = box.left,
                    top = box.top,
                    right = box.right,
                    bottom = box.bottom,
                )
            }
        },
    elements = textBlocks
        .flatMap { textBlock -> textBlock.lines }
        .flatMap { line -> line.elements }
        .mapNotNull { element ->
            element.boundingBox?.let { box ->
                OcrTextLine(
                    text = element.text,
                    left = box.left,
                    top = box.top,
                    right = box.right,
                    bottom = box.bottom,
                )
            }
        },
)
