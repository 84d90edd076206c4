package br.com.torvitix.livrodigital.telas.fragments

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What a user sees and taps on the main screen. */
internal object Screen {

    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    fun shows(screen: Activity, text: String): Boolean =
        find(screen.window.decorView) { it is TextView && it.isShown && it.text.toString() == text } != null

    /** The shown text [text]; as a user does, the screen's list is scrolled until it shows. */
    fun text(screen: Activity, text: String): View {
        val shown = { find(screen.window.decorView) { it is TextView && it.isShown && it.text.toString() == text } }
        val list = find(screen.window.decorView) { it is RecyclerView && it.isShown } as RecyclerView?
        for (position in 0 until (list?.adapter?.itemCount ?: 0)) {
            shown()?.let { return it }
            list!!.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return shown() ?: error("'$text' not shown")
    }

    /** Presses button [id] of the grid cell or list row that shows [text], and lets the screen answer. */
    fun tap(screen: Activity, text: String, id: Int) {
        press(screen, text, id)
        Host.until { true }
    }

    /** The press alone: nothing queued on the main thread runs yet. */
    fun press(screen: Activity, text: String, id: Int) = (text(screen, text).parent.parent as View).findViewById<View>(id).performClick()

    private val icons = listOf(R.id.download_btn, R.id.update_btn, R.id.progress_bar, R.id.download_stop_btn,
        R.id.download_complete_btn, R.id.delete_btn, R.id.online_btn)

    /** The state icons shown in [parent] (a chapter row or the header), e.g. "download_btn". */
    fun icon(parent: View): String = icons.map { parent.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }
        .joinToString(" ") { it.resources.getResourceEntryName(it.id) }

    /** The state icons of the chapter row titled [title]. */
    fun row(screen: Activity, title: String): String = icon(text(screen, title).parent as View)

    /** The message of the dialog now shown, after pressing its [button]. */
    fun answer(button: Int = DialogInterface.BUTTON_POSITIVE): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(button).performClick()
        Host.until { true }
        return message
    }
}
