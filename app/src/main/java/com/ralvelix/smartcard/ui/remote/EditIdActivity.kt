/*
 * Lets the user pick one of two modes with the add_key and lost_key buttons, then on
 * create_control stores a byte array in the shared ids value, posts "start_down" on RxBus and
 * closes. The chosen mode lives only in whether the tv_id field is VISIBLE, so the two toggle
 * handlers and the create handler must agree on that state.
 */
package com.ralvelix.smartcard.ui.remote

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.view.keyboard.KeyboardEditText
import com.dalralio.common.utils.ids
import com.dalralio.common.utils.toast

class EditIdActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_edit_id
    }

    override fun initView() {
        setTitle(getString(R.string.s33))
        // Showing tv_id selects the entered-ID mode; the green and grep backgrounds only mark
        // which of the two buttons is active.
        findViewById<TextView>(R.id.add_key).setOnClickListener {
            findViewById<KeyboardEditText>(R.id.tv_id).visibility = View.VISIBLE
            findViewById<TextView>(R.id.add_key).setBackgroundColor(resources.getColor(R.color.green))
            findViewById<TextView>(R.id.lost_key).setBackgroundColor(resources.getColor(R.color.grep))
        }
        findViewById<TextView>(R.id.lost_key).setOnClickListener {
            findViewById<KeyboardEditText>(R.id.tv_id).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.lost_key).setBackgroundColor(resources.getColor(R.color.green))
            findViewById<TextView>(R.id.add_key).setBackgroundColor(resources.getColor(R.color.grep))
        }
        findViewById<Button>(R.id.create_control).setOnClickListener {
            when {
                findViewById<KeyboardEditText>(R.id.tv_id).visibility == View.VISIBLE -> {
                    // Only the text length is checked: exactly 8 characters, otherwise a toast
                    // appears and the screen stays open.
                    if (findViewById<KeyboardEditText>(R.id.tv_id).text.toString().length == 8) {
                        ids = HandleBluetoothDateUtils.stringToByte(findViewById<KeyboardEditText>(R.id.tv_id).text.toString())
                        // A leading 0x00 is prepended, while the other branch stores the single
                        // byte 0x01, so the first byte of ids tells the two modes apart.
                        ids = HandleBluetoothDateUtils.concat(byteArrayOf(0x00), ids!!)
                        // The event carries an empty string; the bytes travel only through ids,
                        // which is assigned before the post.
                        RxBus.getInstance().post("start_down","")
                        finish()
                    } else {
                        toast(this, getString(R.string.s34))
                    }
                }
                else -> {
                    ids = ByteArray(1)
                    ids!![0] = 0x01
                    RxBus.getInstance().post("start_down","")
                    finish()
                }
            }
        }
    }
}
