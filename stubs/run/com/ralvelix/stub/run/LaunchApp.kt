package com.ralvelix.stub.run

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalralio.common.utils.saveData
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.stub.device.KeyProgrammer
import com.ralvelix.stub.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The host for "start the app": `mvn -B -Prun-app test -Dapp.steps="..."`.
 * Starts the server and key-programmer stand-ins, points the "IP" setting at the server, launches
 * the manifest's launcher activity under Robolectric, then runs the steps (separated by ';'):
 *   click:ID        click the view with that id (app id, or android:button1 for a dialog button)
 *   text:LABEL      click the first visible view showing exactly that text (tabs, rows, dialogs)
 *   type:ID=TEXT    type TEXT into the view with that id
 *   back            press back          wait:MS   let MS milliseconds pass
 *   device:on       power the programmer on (BLE advertising)
 *   device:usb      plug it in over USB-OTG        device:unplug   pull it out
 *   device:capture=HEX   the copier captured a key press (type byte + data, hex)
 * A permission request is answered as a user allowing it. After each step the screen's visible
 * text is printed and app/target/screens/step-N.png is written.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class LaunchApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val intents = ArrayList<Intent>()
    private var answered: Any? = null
    private val device = KeyProgrammer()
    private val top get() = stack.last().get()

    @Test fun run() {
        val server = StubServer().start()
        saveData(app, "IP", server.baseUrl)
        MyApplication.App().retService()
        try {
            start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            settle()
            show(0)
            System.getProperty("app.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
                .forEachIndexed { i, step ->
                    println(">>> $step")
                    perform(step)
                    settle()
                    show(i + 1)
                }
        } finally {
            stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
            server.stop()
        }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "click" -> find { it.id != View.NO_ID && idName(it) == arg }.performClick()
            "text" -> find { it is TextView && it.text.toString() == arg }.let { clickable(it).performClick() }
            "type" -> (find { idName(it) == arg.substringBefore('=') } as EditText).setText(arg.substringAfter('='))
            "back" -> dialog()?.onBackPressed() ?: top.onBackPressed()
            "wait" -> pump(arg.toLong())
            "device" -> when (arg.substringBefore('=')) {
                "on" -> device.install(app)
                "usb" -> device.attach(app)
                "unplug" -> device.detach(app)
                "capture" -> device.captureKey(hex(arg.substringAfter('=')))
                else -> error("unknown device event '$arg'")
            }
            else -> error("unknown step '$step'")
        }
    }

    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        intents += intent
    }

    /** Lets time pass, answers permission requests, follows started and finished activities. */
    private fun settle() {
        repeat(40) {
            pump(50)
            val shadow = shadowOf(top)
            shadow.lastRequestedPermission?.takeIf { it !== answered }?.let { req ->
                shadowOf(app).grantPermissions(*req.requestedPermissions)
                answered = req
                top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            shadowOf(app).nextStartedActivity?.let { if (it.component != null) start(it) }
            while (stack.size > 1 && top.isFinishing) {
                val done = shadowOf(top)
                val request = intents.removeAt(intents.size - 1)
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                runCatching { shadowOf(top).receiveResult(request, done.resultCode, done.resultIntent) }
            }
        }
    }

    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, top.window.decorView)

    private fun find(test: (View) -> Boolean): View =
        roots().firstNotNullOfOrNull { search(it, test) } ?: error("no such view on ${top.javaClass.simpleName}")

    private fun search(v: View, test: (View) -> Boolean): View? {
        if (!v.isShown) return null
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i), test)?.let { return it }
        return null
    }

    private fun clickable(v: View): View {
        var p: View? = v
        while (p != null && !p.isClickable) p = p.parent as? View
        return p ?: v
    }

    private fun idName(v: View): String? = if (v.id == View.NO_ID) null else try {
        val pkg = v.resources.getResourcePackageName(v.id)
        (if (pkg == "android") "android:" else "") + v.resources.getResourceEntryName(v.id)
    } catch (e: Exception) { null }

    private fun show(step: Int) {
        val file = File(System.getProperty("app.outDir", "target"), "screens/step-$step.png")
        file.parentFile.mkdirs()
        val decor = top.window.decorView
        val bmp = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let { d ->
            canvas.translate((bmp.width - d.width) / 2f, (bmp.height - d.height) / 2f)
            d.draw(canvas)
        }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen $step: ${top.javaClass.simpleName} (${file.absolutePath})")
        roots().forEach { dump(it) }
    }

    private fun dump(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) println("  ${v.javaClass.simpleName}${idName(v)?.let { "#$it" } ?: ""}: \"${v.text}\"")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
