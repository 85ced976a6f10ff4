// Stand-in for the Android device that launches the app: Robolectric plays the host. It starts the
// stand-in server, creates the launcher activity that the manifest names, lets the app settle, then
// prints the text of each view on the screen (and of any dialog over it) and saves the screen as
// target/main-screen.png. Run it with the README's start command.
package com.lansavex.answerassistant.host

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        StandInServer(context).use {
            val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            settle()
            val screen = activity.window.decorView
            println("== ${activity.title}")
            printTexts(screen)
            val dialogs = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)
            dialogs.forEach { dialog ->
                println("== 对话框")
                printTexts(dialog.window!!.decorView)
            }
            saveScreen(screen, dialogs.map { it.window!!.decorView }, File("target/main-screen.png"))
        }
    }

    // The app works on its own threads too (database, network): run the main looper for a while.
    private fun settle() {
        repeat(SETTLE_ROUNDS) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(SETTLE_PAUSE_MILLIS)
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Button -> println("[${view.text}]")
            is TextView -> if (view.text.isNotBlank()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
        }
    }

    private fun saveScreen(screen: View, dialogs: List<View>, file: File) {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialogs.forEach { dialog ->
            canvas.save()
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== 屏幕已保存：${file.path}")
    }

    private companion object {
        const val SETTLE_ROUNDS = 40
        const val SETTLE_PAUSE_MILLIS = 50L
    }
}
