/*
 * The README's start command: the app's host is Robolectric. Launches MainActivity from the built
 * manifest and resources on the tab given by -Dtab, prints the texts on screen and draws the
 * screen into target/screen.png with Robolectric's native graphics. Not a test: `mvn test` leaves
 * it out, and `mvn test -Dtest=Start` runs it.
 */
package com.cyroza.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("tab", Integer.getInteger("tab", 0))).setup().get()
        val root = a.window.decorView
        fun walk(v: View) {
            if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela em target/screen.png")
    }
}
