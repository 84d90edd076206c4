/*
 * Drives the app from its launcher entry under Robolectric. Each round of the loop builds the
 * activity named by the current intent, runs the main looper for two simulated seconds and takes
 * the next activity that screen asked to start. The first screen that starts none ends the loop.
 * That screen is drawn natively into a PNG, and its view tree is walked for the texts a user would
 * see.
 */
package br.com.torvitix.livrodigital

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.com.torvitix.livrodigital.telas.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (not part of the test run): starts the server stand-in, launches
 * SplashActivity as Android's launcher would, follows the screens it starts, then saves the screen it reaches as
 * target/start-screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Host.server()
        // This intent matches a tap on the launcher icon: ACTION_MAIN in CATEGORY_LAUNCHER, aimed
        // at SplashActivity.
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            // idleFor moves the paused looper's clock forward, so work posted up to two seconds
            // ahead runs. A screen that waits longer before starting the next one is taken as the
            // last.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // nextStartedActivity is null when nothing was started, which stops the loop.
            intent = shadowOf(screen).nextStartedActivity
        }
        val root = screen!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + screen.javaClass.simpleName + " -> " + png.absolutePath)
        printTexts(root)
    }

    private fun printTexts(v: View) {
        // isShown is false when the view or any ancestor is not visible, so hidden branches are
        // skipped whole.
        if (!v.isShown) return
        if (v is TextView) {
            // An empty EditText is printed as its hint in brackets, so an empty login field still
            // shows what it asks for. Blank results are not printed.
            val text = v.text.toString().ifEmpty { if (v is EditText) "[" + v.hint + "]" else "" }
            if (text.isNotBlank()) println("  " + v.javaClass.simpleName + ": " + text)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
