/*
 * Fills the profile page from locally saved values when the view is set up, and links the course
 * entry to UserCourseActivity; nothing is fetched from the network here.
 */
package com.ralvelix.smartcard.ui.main.fragment

import com.dalralio.common.utils.AUTH
import com.dalralio.common.utils.AVATAR
import com.dalralio.common.utils.NICKNAME
import com.dalralio.common.utils.USERNAME
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.load
import com.dalralio.common.utils.startUI
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseFragment
import com.ralvelix.smartcard.ui.course.UserCourseActivity
import kotlinx.android.synthetic.main.fragment_user.*

/** The "Me" page: the saved user fields and the way to the course list. */
class UserFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.fragment_user

    override fun initView() {
        tv_nickname.text = getData(NICKNAME)
        tv_user_account.text = getData(USERNAME)
        // Only an AUTH value of exactly "2" shows the yes text; any other value, including one
        // never saved, shows the no text.
        tv_auth.setText(if (getData(AUTH) == "2") R.string.auth_yes else R.string.auth_no)
        img_avatar.load(getData(AVATAR))
        tv_my_course.setOnClickListener { startUI(this, UserCourseActivity::class.java) }
    }
}
