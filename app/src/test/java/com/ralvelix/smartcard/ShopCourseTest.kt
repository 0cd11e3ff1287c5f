/*
 * Robolectric UI tests that drive MainActivity's course list, the "my courses" screen and the
 * points shop against a local StubServer, which startServer makes the app's "IP" setting point to.
 * Each test builds MainActivity and polls with until() while the main looper idles and background
 * requests finish. It then follows each tap into the next started activity through next(), which
 * rebuilds that activity from the recorded intent. setUp signs the user in before any activity
 * exists, and tearDown ends main and then stops the server, so every test must assign main.
 */
package com.ralvelix.smartcard

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalralio.common.utils.JMDTOKEN
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.saveData
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.ui.course.UserCourseActivity
import com.ralvelix.smartcard.ui.course.UserCourseDetailActivity
import com.ralvelix.smartcard.ui.main.activity.AddressMangerActivity
import com.ralvelix.smartcard.ui.main.activity.AfterSaleOtherActivity
import com.ralvelix.smartcard.ui.main.activity.MainActivity
import com.ralvelix.smartcard.ui.main.activity.ShopDetailActivity
import com.ralvelix.smartcard.ui.main.activity.ShopRecordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The course tab and Me → courses, the points shop, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShopCourseTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started here
     * before setUp runs.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val server = startServer(app)
    /**
     * tearDown reads this unconditionally, so each test assigns it before anything else can fail.
     */
    private lateinit var main: ActivityController<MainActivity>
    private val user = "8613800138000"

    @Before
    fun setUp() {
        // The server maps token "t1" to this user, and the saved token makes MainActivity's first
        // requests run as that user.
        server.tokens["t1"] = user
        saveData(app, JMDTOKEN, "t1")
    }

    @After
    fun tearDown() {
        // The activity is taken through its full teardown before the server it talks to is
        // stopped.
        main.pause().stop().destroy()
        server.stop()
    }

    /**
     * Idling first lets posted startActivity calls run. nextStartedActivity consumes the intent,
     * so successive calls take the started activities in order, and a missing one fails the
     * class-name check with null.
     */
    private fun <T : Activity> next(cls: Class<T>): T {
        shadowOf(getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Unlike next, this neither idles the looper nor checks the target class; it consumes the next
     * started intent and returns its "url" extra.
     */
    private fun url() = shadowOf(app).nextStartedActivity.getStringExtra("url")

    /**
     * Measuring at exactly 720x4000 px and laying out makes the RecyclerView bind holders for
     * every row of these short lists, so findViewHolderForAdapterPosition can find them.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 4000)
    }

    /**
     * The list is laid out again on each call, so the row reflects the latest adapter data; a
     * position that is not laid out fails at !!.
     */
    private fun RecyclerView.row(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The expected strings depend on the adapter items' toString.
     */
    private fun ListView.rows(n: Int): List<String> {
        until("$n rows") { (adapter?.count ?: 0) == n }
        return (0 until n).map { adapter.getItem(it).toString() }
    }

    private fun Activity.view(id: Int) = findViewById<View>(id)

    /**
     * View.findViewById matches the view itself, so looking up id inside the view found by id
     * returns that view's own text.
     */
    private fun Activity.text(id: Int) = view(id).text(id)

    /** Pull to refresh when the server has no courses any more: the shown rows go away. */
    private fun RecyclerView.emptiedByRefresh() {
        // The refresh runs with the language set to "es", where the tests expect the server to
        // list no courses; "zh" is restored afterwards.
        saveData(app, LANG, "es")
        // The listener is taken from the parent SwipeRefreshLayout's private field so that a
        // refresh can be started without a swipe gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(parent, "mListener").onRefresh()
        until("no courses") { adapter!!.itemCount == 0 }
        // A zero child count after a fresh layout shows that the rows have left the screen, not
        // just the adapter.
        assertEquals(0, laidOut().childCount)
        saveData(app, LANG, "zh")
    }

    @Test
    fun courseTabAndMyCoursesOpenWebPdfAndDetail() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = main.get().findViewById<RecyclerView>(R.id.iRecyclerView)
        until("courses") { list.adapter!!.itemCount == 3 }
        assertEquals("遥控匹配入门", list.row(0).text(R.id.tv_name))
        assertEquals("热门", list.row(0).text(R.id.tv_flag))
        // The first course opens its page directly under the server's base URL.
        list.row(0).performClick()
        assertEquals(server.baseUrl + "course/start.html", url())
        list.row(1).performClick()
        // A PDF course opens the bundled pdf.html viewer, with the PDF's URL as its query.
        assertEquals("file:///android_asset/pdf.html?${server.baseUrl}course/manual.pdf", url())
        list.row(2).performClick()
        val detail = next(UserCourseDetailActivity::class.java)
        assertEquals("生成钥匙步骤", detail.supportActionBar!!.title)
        assertEquals("三步生成一把钥匙", detail.text(R.id.tv_introduction))
        assertTrue(detail.text(R.id.tv_content).startsWith("1. 连接设备"))
        list.emptiedByRefresh()

        main.get().view(R.id.tv_my_course).performClick()
        val mine = next(UserCourseActivity::class.java)
        val rows = mine.findViewById<RecyclerView>(R.id.iRecyclerView)
        until("my courses") { rows.adapter!!.itemCount == 3 }
        // In "my courses", a row's title sits in the foldlayout view.
        assertEquals("生成钥匙步骤", rows.row(2).text(R.id.foldlayout))
        rows.row(2).performClick()
        assertEquals("生成钥匙步骤", next(UserCourseDetailActivity::class.java).supportActionBar!!.title)
        rows.emptiedByRefresh()
    }

    @Test
    fun shopExchangesCoveredGoodsThroughTipAddressAndOrder() {
        // The balance is set before MainActivity starts, so the first balance load already shows
        // 60.
        server.users[user]!!.points = 60
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = main.get()
        val left = m.findViewById<RecyclerView>(R.id.lv_left)
        val goods = m.findViewById<RecyclerView>(R.id.lv_right)
        until("balance") { m.text(R.id.tv_integral) == "60" }
        until("goods") { goods.adapter!!.itemCount == 3 }
        left.row(1).performClick()
        // The selected category row is painted white.
        assertEquals(Color.WHITE, (left.row(1).background as ColorDrawable).color)
        assertEquals("400-000-0000", goods.row(0).text(R.id.tv_user_phone))
        left.row(0).performClick()
        // Back in category 0, the first item's exchange button is disabled.
        assertFalse(goods.row(0).findViewById<View>(R.id.bt_exchange).isEnabled)
        goods.row(2).findViewById<View>(R.id.bt_exchange).performClick()
        assertEquals(server.baseUrl + "mall.html", url())
        // A holder is bound to row 0, whose button is disabled, and then rebound to row 2, so the
        // check below shows that the adapter re-enables the button on a reused holder.
        @Suppress("UNCHECKED_CAST") val shop = goods.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val recycled = shop.createViewHolder(goods, shop.getItemViewType(0)).also { shop.bindViewHolder(it, 0) }
        shop.bindViewHolder(recycled, 2)
        assertTrue(recycled.itemView.findViewById<View>(R.id.bt_exchange).isEnabled)

        goods.row(1).findViewById<View>(R.id.bt_exchange).performClick()
        val detail = next(ShopDetailActivity::class.java)
        assertEquals("TOKEN功能开通", detail.text(R.id.tv_name))
        detail.view(R.id.bt_exchange).performClick()
        // Exchanging finishes the detail screen and shows a tip dialog, so the test waits for
        // both.
        until("tip") { detail.isFinishing && ShadowDialog.getLatestDialog()?.isShowing == true }
        val tip = ShadowDialog.getLatestDialog()
        assertEquals("售后由总部负责，热线400-000-0000", tip.findViewById<TextView>(com.dalralio.common.R.id.md_content).text)
        // md_right, the common dialog's right-hand button, leads on to the address manager.
        tip.findViewById<View>(com.dalralio.common.R.id.md_right).performClick()
        val addr = next(AddressMangerActivity::class.java)
        addr.findViewById<EditText>(R.id.et_name).setText("张三")
        addr.findViewById<EditText>(R.id.et_phone).setText("13800000000")
        addr.findViewById<EditText>(R.id.et_address).setText("深圳市南山区")
        addr.view(R.id.bt_add).performClick()
        val lv = addr.findViewById<ListView>(R.id.lv_list)
        // Address rows read as name, two spaces, phone, then a newline and the address.
        assertEquals(listOf("张三  13800000000\n深圳市南山区"), lv.rows(1))
        // Picking the address places the order: a cost of 50 from a balance of 60 leaves 10.
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        assertTrue(addr.isFinishing)
        until("new balance") { m.text(R.id.tv_integral) == "10" }
        assertEquals(app.getString(R.string.shop_success), ShadowDialog.getLatestDialog().findViewById<TextView>(com.dalralio.common.R.id.md_content).text)
        // Exactly one order is recorded, for goods 2 at 50 points.
        assertEquals(listOf(2 to 50), server.orders.map { it.goodsId to it.cost })

        m.view(R.id.record).performClick()
        // The shop record lists the exchange with its cost as -50.
        assertTrue(next(ShopRecordActivity::class.java).findViewById<ListView>(R.id.lv_list).rows(1)[0].contains("TOKEN功能开通  -50"))
        // Only each after-sale row's first line, the shop name, is compared.
        m.view(R.id.fab).performClick()
        assertEquals(listOf("深圳车匙汇", "广州锁匠联盟"),
            next(AfterSaleOtherActivity::class.java).findViewById<ListView>(R.id.lv_list).rows(2).map { it.substringBefore('\n') })
    }
}
