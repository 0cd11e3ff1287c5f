package com.ralvelix.stub.run

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import cn.bingoogolapple.qrcode.zxing.QRCodeView
import com.amap.api.location.AMapLocation
import com.dalralio.common.utils.saveData
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.ui.main.activity.MainActivity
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
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The host for "start the app": `mvn -B -Prun-app test -Dapp.steps="..."`.
 * Starts the server and key-programmer stand-ins, points the "IP" setting at the server, launches
 * the manifest's launcher activity under Robolectric, then runs the steps (separated by ';'):
 *   click:ID        click the view with that id (app id, or android:button1 for a dialog button)
 *   text:LABEL      tap the first visible view showing exactly that text, or that line of it
 *                   (tabs, buttons; a list row, a dialog's item list: the list's item click)
 *   type:ID=TEXT    type TEXT into the view with that id
 *   menu:ID         pick that options-menu item (overflow too)     menu:home   the toolbar's home button
 *   back            press back on the top screen (its dialog first)     wait:MS   let MS milliseconds pass
 *   relaunch        close every screen and start the launcher activity again (settings kept)
 *   device:on       power the programmer on (BLE advertising)
 *   device:usb      plug it in over USB-OTG        device:unplug   pull it out
 *   device:capture=HEX   the copier captured a key press (type byte + data, hex)
 *   device:gps=LAT,LNG   the location service's fix, handed to MainActivity's LocationUtils listener
 *   device:qr=TEXT  the scanner's camera decodes TEXT (the open screen's ZXingView)
 *   device:file=PATH=HEX  a file with those bytes at PATH under the external storage root
 * A permission request is answered as a user allowing it. After each step the screen's visible
 * text, each new toast, a shown snackbar and each intent handed to another app are printed, and
 * app/target/screens/step-N.png is written. Two back steps in a row come within 2 s, as a double press.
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
    private val notes = ArrayList<String>()
    private val snacks = HashSet<View>()
    private var toasts = 0
    private val top get() = stack.lastOrNull()?.get() ?: error("the app is closed")

    @Test fun run() {
        val server = StubServer().start()
        saveData(app, "IP", server.baseUrl)
        MyApplication.App().retService()
        try {
            launch()
            settle()
            show(0)
            val steps = System.getProperty("app.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            steps.forEachIndexed { i, step ->
                println(">>> $step")
                perform(step)
                settle(if (step == "back" && steps.getOrNull(i + 1) == "back") 8 else 40)
                show(i + 1)
            }
        } finally {
            closeAll()
            server.stop()
        }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "click" -> find { it.id != View.NO_ID && idName(it) == arg }.performClick()
            "text" -> tap(find { it is TextView && (it.text.toString() == arg || arg in it.text.lines()) })
            "type" -> (find { idName(it) == arg.substringBefore('=') } as EditText).setText(arg.substringAfter('='))
            "menu" -> (find { it is Toolbar } as Toolbar).let { bar ->
                if (arg == "home") find { it is ImageButton && it.drawable === bar.navigationIcon }.performClick()
                else check(bar.menu.performIdentifierAction(app.resources.getIdentifier(arg, "id", app.packageName), 0)) { "no menu item $arg" }
            }
            "back" -> dialog()?.onBackPressed() ?: top.onBackPressed()
            "wait" -> pump(arg.toLong())
            "relaunch" -> {
                closeAll()
                shadowOf(app).clearNextStartedActivities()
                launch()
            }
            "device" -> when (arg.substringBefore('=')) {
                "on" -> device.install(app)
                "usb" -> device.attach(app)
                "unplug" -> device.detach(app)
                "capture" -> device.captureKey(hex(arg.substringAfter('=')))
                "gps" -> stack.map { it.get() }.filterIsInstance<MainActivity>().last().location.mAMapLocationListener
                    .onLocationChanged(AMapLocation("gps").apply {
                        latitude = arg.substringAfter('=').substringBefore(',').toDouble()
                        longitude = arg.substringAfter(',').toDouble()
                    })
                "qr" -> (find { it is QRCodeView } as QRCodeView).onDecoded(arg.substringAfter('='))
                "file" -> File(Environment.getExternalStorageDirectory(), arg.substringAfter('=').substringBefore('=')).run {
                    parentFile!!.mkdirs()
                    writeBytes(hex(arg.substringAfterLast('=')))
                }
                else -> error("unknown device event '$arg'")
            }
            else -> error("unknown step '$step'")
        }
    }

    private fun launch() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun closeAll() {
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
        intents.clear()
    }

    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        intents += intent
    }

    /** Lets time pass, answers permission requests, follows started and finished activities. */
    private fun settle(rounds: Int = 40) {
        for (round in 1..rounds) {
            pump(50)
            if (stack.isEmpty()) return
            frame()
            shadowOf(top).lastRequestedPermission?.takeIf { it !== answered }?.let { req ->
                shadowOf(app).grantPermissions(*req.requestedPermissions)
                answered = req
                top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            shadowOf(app).nextStartedActivity?.let {
                if (it.component?.packageName == app.packageName) start(it)
                else if (it.action != "android.content.pm.action.REQUEST_PERMISSIONS") notes += "INTENT: action=${it.action} data=${it.data} type=${it.type}"
            }
            shadowOf(app).shownToasts.drop(toasts).forEach { notes += "TOAST: " + ReflectionHelpers.getField<String>(shadowOf(it), "text") }
            toasts = shadowOf(app).shownToasts.size
            roots().forEach { root ->
                search(root) { it.id == com.google.android.material.R.id.snackbar_text && snacks.add(it) }
                    ?.let { notes += "SNACKBAR: " + (it as TextView).text }
            }
            while (stack.isNotEmpty() && top.isFinishing) {
                val done = shadowOf(top)
                val request = intents.removeAt(intents.size - 1)
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                if (stack.isEmpty()) return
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

    /** The latest dialog showing on the top screen. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) === top }

    private fun owner(c: Context?): Context? = if (c is Activity) c else (c as? ContextWrapper)?.baseContext?.let { owner(it) }

    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, top.window.decorView)

    private fun find(test: (View) -> Boolean): View =
        roots().firstNotNullOfOrNull { search(it, test) } ?: error("no such view on ${top.javaClass.simpleName}")

    private fun search(v: View, test: (View) -> Boolean): View? {
        if (!v.isShown) return null
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Clicks the nearest clickable view up from v; a row of a list gets the list's item click instead. */
    private fun tap(v: View) {
        var row = v
        while (!row.isClickable) {
            val list = row.parent as? View ?: break
            if (list is AdapterView<*>) {
                val position = list.getPositionForView(row)
                list.performItemClick(row, position, list.getItemIdAtPosition(position))
                return
            }
            row = list
        }
        row.performClick()
    }

    private fun idName(v: View): String? = if (v.id == View.NO_ID) null else try {
        val pkg = v.resources.getResourcePackageName(v.id)
        (if (pkg == "android") "android:" else "") + v.resources.getResourceEntryName(v.id)
    } catch (e: Exception) { null }

    /** Draws the top screen and its dialog as the display does each frame, which also runs scroll animations. */
    private fun frame(): Bitmap {
        val decor = top.window.decorView
        val bmp = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let { d ->
            canvas.translate((bmp.width - d.width) / 2f, (bmp.height - d.height) / 2f)
            d.draw(canvas)
        }
        return bmp
    }

    private fun show(step: Int) {
        val file = File(System.getProperty("app.outDir", "target"), "screens/step-$step.png")
        file.parentFile.mkdirs()
        if (stack.isNotEmpty()) file.outputStream().use { frame().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen $step: " + (if (stack.isEmpty()) "none, the app is closed" else "${top.javaClass.simpleName} (${file.absolutePath})"))
        notes.forEach { println("  $it") }
        notes.clear()
        if (stack.isNotEmpty()) roots().forEach { dump(it) }
    }

    private fun dump(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) println("  ${v.javaClass.simpleName}${idName(v)?.let { "#$it" } ?: ""}: \"${v.text}\"")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
