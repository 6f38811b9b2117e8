package com.talsaro.iptvapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Plays the Android TV device for the start command and the tests: it starts activities as the
 * system would (from the launcher, from startActivity, with results back to the caller), runs the
 * main looper while real time passes so that network replies land, and presses keys and views.
 */
class TvDevice {

    private companion object {
        val ARROWS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
        )
    }

    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int)

    private val stack = ArrayList<Entry>()
    private var toastsSeen = 0

    val current: Activity
        get() = stack.last().controller.get()

    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        return settle()
    }

    /** Runs the main looper for about [ms] of real and device time, following navigation. */
    fun pump(ms: Long = 0): Activity {
        val end = System.currentTimeMillis() + ms
        do {
            if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            else shadowOf(Looper.getMainLooper()).idle()
            settle()
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return current
    }

    /** Pumps until [done] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean): Activity {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what on ${screen()}" }
            pump(40)
        }
        return current
    }

    fun <T : View> view(idName: String): T {
        val id = current.resources.getIdentifier(idName, "id", current.packageName)
        return checkNotNull(current.findViewById<T>(id)) { "No view $idName on ${current.javaClass.simpleName}" }
    }

    fun text(idName: String) = view<TextView>(idName).text.toString()

    /** The texts shown inside the view [idName], such as a list's items. */
    fun texts(idName: String) = texts(view<View>(idName))

    fun type(idName: String, text: String) {
        view<EditText>(idName).setText(text)
        pump()
    }

    /** OK on a view: on a TV the view is focused before it can be pressed. */
    fun click(idName: String) {
        val target = view<View>(idName)
        if (target.isFocusable) target.requestFocus()
        target.performClick()
        pump()
    }

    fun itemCount(recyclerIdName: String) = view<RecyclerView>(recyclerIdName).adapter?.itemCount ?: 0

    /** Clicks item [position] of a RecyclerView, scrolling it into place first. */
    fun item(recyclerIdName: String, position: Int) {
        val recycler = view<RecyclerView>(recyclerIdName)
        recycler.scrollToPosition(position)
        pump()
        val item = checkNotNull(recycler.findViewHolderForAdapterPosition(position)) {
            "No item $position in $recyclerIdName"
        }.itemView
        item.requestFocus()
        item.performClick()
        pump()
    }

    /** A D-pad or remote key, pressed and released on the focused window. */
    fun key(keyCode: Int) {
        val decor = (dialog()?.window ?: current.window).decorView
        // A window that has focus always has a focused view, the first focusable one at first.
        if (decor.findFocus() == null) decor.restoreDefaultFocus()
        val handled = decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // An arrow nobody handled moves the focus, as Android's view root does.
        val direction = ARROWS[keyCode]
        if (!handled && direction != null) decor.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        pump()
    }

    fun back() {
        dialog()?.let { it.cancel(); pump(); return }
        key(KeyEvent.KEYCODE_BACK)
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Types into the open dialog's first text field. */
    fun dialogType(text: String) {
        val field = checkNotNull(dialog()?.window?.decorView?.let { allViews(it) }
            ?.filterIsInstance<EditText>()?.firstOrNull()) { "No dialog field" }
        field.setText(text)
        pump()
    }

    fun dialogButton(which: Int) {
        (checkNotNull(dialog()) { "No dialog" } as AlertDialog).getButton(which).performClick()
        pump()
    }

    /** Picks item [position] of the open dialog's list. */
    fun dialogItem(position: Int) {
        val list = (checkNotNull(dialog()) { "No dialog" } as AlertDialog).listView
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        pump()
    }

    fun player(): Player = view<PlayerView>("playerView").player!!

    /** Waits until the player has read [file] ("601.m3u8", or "601." in any format) and plays it. */
    fun waitForPlayback(file: String) = waitUntil(what = "playback of $file") {
        val player = player()
        player.currentMediaItem?.localConfiguration?.uri.toString().contains("/$file") &&
            player.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) && player.playerError == null
    }

    /** The activity's name and the texts a person sees on screen, the open dialog's too. */
    fun screen(): String {
        val lines = mutableListOf("== ${current.javaClass.simpleName}")
        lines += texts(current.window.decorView)
        dialog()?.let { lines += "-- dialog"; lines += texts(it.window!!.decorView) }
        current.window.decorView.findFocus()?.let { lines += "-- focus: " + describe(it) }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            lines += "-- toast: " + ShadowToast.getTextOfLatestToast()
        }
        return lines.joinToString("\n")
    }

    private fun describe(view: View): String =
        (runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() ?: view.javaClass.simpleName) +
            texts(view).firstOrNull()?.let { " \"$it\"" }.orEmpty()

    fun texts(root: View): List<String> = allViews(root)
        .filter { it is TextView && it.isShown && it.text.isNotBlank() }
        .map { view ->
            val text = (view as TextView).text.toString().replace("\n", " / ")
            if (view.transformationMethod is PasswordTransformationMethod) "•".repeat(text.length) else text
        }

    /** Draws the activity's window into a PNG file. */
    fun snapshot(file: File) {
        val decor = current.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun allViews(root: View = current.window.decorView): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) }
        else listOf(root)

    private fun start(intent: Intent, requestCode: Int) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val below = stack.lastOrNull()
        below?.controller?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.controller.pause().stop().destroy() }
            stack.clear()
        } else {
            below?.controller?.stop()
        }
        stack += Entry(controller, requestCode)
    }

    /** Starts what was started and closes what finished, until nothing changes. */
    private fun settle(): Activity {
        while (true) {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            val started = app.nextStartedActivityForResult
            if (started != null) {
                start(started.intent, started.requestCode)
                continue
            }
            stack.dropLast(1).filter { it.controller.get().isFinishing }.forEach {
                it.controller.destroy()
                stack.remove(it)
            }
            val top = stack.lastOrNull() ?: error("No activity left")
            if (!top.controller.get().isFinishing) return current
            val finished = top.controller.get()
            stack.removeAt(stack.lastIndex)
            top.controller.pause()
            val below = stack.lastOrNull()
            if (below == null) {
                top.controller.stop().destroy()
                stack += top
                return finished
            }
            if (top.requestCode >= 0) {
                val result = shadowOf(finished)
                shadowOf(below.controller.get()).receiveResult(
                    finished.intent, result.resultCode, result.resultIntent
                )
            }
            below.controller.restart().resume()
            top.controller.stop().destroy()
        }
    }
}
