package com.ralvelix.smartcard

import android.os.Looper.getMainLooper
import com.dalralio.common.utils.saveData
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.stub.server.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds (10 s at most); HTTP and USB threads run meanwhile. */
fun until(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        assertTrue("no $what", System.currentTimeMillis() < end)
        shadowOf(getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The server stand-in, with the app's "IP" setting and service pointed at it. */
fun startServer(app: MyApplication): StubServer =
    StubServer().start().also { saveData(app, "IP", it.baseUrl); app.retService() }
