/*
 * Drives the launcher entry point under Robolectric and advances the main looper in step with the
 * wall clock for a set time. It then records the decor view tree as indented text and as a PNG
 * drawn with native graphics.
 */
package com.valronia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app as the launcher would (QeliApp, then the launcher activity) against the API
 * stand-in, keeps it running for -Dstart.seconds (default 3) and writes what the screen shows to
 * target/screen.txt (the view tree) and target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Resolved from the manifest's launcher entry. The non-null assertion fails the run when
        // none is declared, and the next check pins the entry to MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "3").toLong()
        while (System.currentTimeMillis() < until) {
            // Each pass moves the looper's clock 100 ms and then sleeps 100 ms of real time, so
            // posted delays and background threads advance roughly together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        File("target").mkdirs()
        File("target/screen.txt").writeText(StringBuilder().also { dump(root, 0, it) }.toString())
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Writes one line per visible view, indented two spaces per depth level, and skips a hidden
     * view's whole subtree. Each line holds the class name, the resource entry name when it
     * resolves, and any text with newlines escaped. For example, a TextView two levels down with
     * id tvStatus prints four spaces, then TextView #tvStatus and its quoted text.
     */
    private fun dump(v: View, depth: Int, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        out.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        if (id.isNotEmpty()) out.append(" #").append(id)
        if (v is TextView && v.text.isNotEmpty()) out.append(" \"").append(v.text.toString().replace("\n", "\\n")).append('"')
        out.append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
    }
}
