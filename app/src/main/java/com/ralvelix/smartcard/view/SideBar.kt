/*
 * Draws 27 index letters, A to Z then "#", in equal bands down the view and turns touches into
 * letters. A touch entering a new band highlights it, calls the listener and shows the letter in
 * the popup TextView. Lifting or cancelling clears the highlight and hides the popup. The listener
 * and the popup are both optional.
 */
package com.ralvelix.smartcard.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/** The A–Z + "#" index bar: touching a letter reports it and shows it in the popup text view. */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String)
    }

    private var listener: OnTouchingLetterChangedListener? = null
    private var textView: TextView? = null
    /**
     * Index of the highlighted letter; -1 while no finger is down.
     */
    private var choose = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

    fun setTextView(textView: TextView) {
        this.textView = textView
    }

    fun setOnTouchingLetterChangedListener(listener: OnTouchingLetterChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height / LETTERS.size.toFloat()
        LETTERS.forEachIndexed { i, s ->
            paint.color = if (i == choose) Color.BLUE else Color.DKGRAY
            // Centers the letter horizontally and puts its baseline near the middle of band i.
            canvas.drawText(s, (width - paint.measureText(s)) / 2, h * (i + 1) - (h - paint.textSize) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            choose = -1
            textView?.visibility = INVISIBLE
        } else {
            // Band from the touch height, e.g. y 15 on a 270 px bar gives 15 / 270 * 27 = 1.5, so
            // index 1, letter B. An index outside 0..26 is ignored, and an index equal to the
            // current one is skipped, so the listener fires once per letter change.
            val i = (event.y / height * LETTERS.size).toInt()
            if (i != choose && i in LETTERS.indices) {
                choose = i
                listener?.onTouchingLetterChanged(LETTERS[i])
                textView?.text = LETTERS[i]
                textView?.visibility = VISIBLE
            }
        }
        invalidate()
        return true
    }

    companion object {
        private val LETTERS = ('A'..'Z').map { it.toString() } + "#"
    }
}
