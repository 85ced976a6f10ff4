// Stand-in for ML Kit's on-device text recognizer, which is not served here. The recognition is
// done by Tesseract (tess4j over Debian's libtesseract5 and its traineddata), one image at a time
// on a worker thread: lines come from Tesseract's text lines, elements from its words.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel
import net.sourceforge.tess4j.Tesseract

class TextRecognizer internal constructor(private val language: String) : Closeable {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        worker.execute {
            try {
                task.finish(recognize(image.bitmap), null)
            } catch (error: Exception) {
                task.finish(null, error)
            }
        }
        return task
    }

    override fun close() {
        worker.shutdown()
    }

    private fun recognize(bitmap: Bitmap): Text {
        // Tesseract aborts the whole process when the language data is missing, so check first.
        check(File(TESSDATA, "$language.traineddata").isFile) { "No Tesseract data for $language in $TESSDATA" }
        val tesseract = Tesseract().apply {
            setDatapath(TESSDATA)
            setLanguage(language)
            setPageSegMode(PAGE_SEG_MODE_SINGLE_BLOCK)
        }
        val image = bitmap.toBufferedImage()
        val words = tesseract.getWords(image, TessPageIteratorLevel.RIL_WORD)
            .filter { it.text.isNotBlank() }
            .map { Text.Element(it.text.trim(), it.boundingBox.toRect()) }
        val lines = tesseract.getWords(image, TessPageIteratorLevel.RIL_TEXTLINE)
            .filter { it.text.isNotBlank() }
            .map { line ->
                val box = line.boundingBox.toRect()
                Text.Line(
                    text = line.text.trim(),
                    boundingBox = box,
                    elements = words.filter { box.contains(it.boundingBox!!.centerX(), it.boundingBox.centerY()) },
                )
            }
        return Text(lines.joinToString("\n") { it.text }, listOf(Text.TextBlock(lines)))
    }

    private fun Bitmap.toBufferedImage(): BufferedImage {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            setRGB(0, 0, this@toBufferedImage.width, this@toBufferedImage.height, pixels, 0, this@toBufferedImage.width)
        }
    }

    private fun Rectangle.toRect(): Rect = Rect(x, y, x + width, y + height)

    private companion object {
        const val TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"
        const val PAGE_SEG_MODE_SINGLE_BLOCK = 6
    }
}
