/*
 * Shows one CourseNew passed as the "course" extra: title, introduction, time, cover and content.
 * initView requires that extra, and the !! throws when it is absent.
 */
package com.ralvelix.smartcard.ui.course

import android.content.Context
import android.content.Intent
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.course.entity.CourseNew
import com.dalralio.common.utils.load
import kotlinx.android.synthetic.main.activity_user_course_detail.*

/** One course (extra "course"): title, introduction, time, cover and content. */
class UserCourseDetailActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_user_course_detail

    override fun initView() {
        val course = intent.getParcelableExtra<CourseNew>("course")!!
        title = course.tileStr
        tv_introduction.text = course.introduction
        tv_time.text = course.times
        img_cover.load(course.cover)
        tv_content.text = course.contenStr
    }

    companion object {
        /**
         * Builds the Intent with the course under "course", the only key initView reads.
         */
        fun Action(context: Context, course: CourseNew) {
            context.startActivity(Intent(context, UserCourseDetailActivity::class.java).putExtra("course", course))
        }
    }
}
