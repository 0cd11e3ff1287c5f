/*
 * Fetches a list of courses from the network service and shows their titles in a vertical list;
 * tapping a title opens the detail screen with that course. initView builds the list first, then
 * starts the request. The response replaces the shared list field, and the adapter is then told to
 * redraw. The loading tip shows loading, empty, finished or error, and a pull to refresh repeats
 * the request.
 */
package com.ralvelix.smartcard.ui.course

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.course.entity.CourseNew
import com.ralvelix.smartcard.view.LoadingTip
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.e
import com.dalralio.common.utils.getData
import kotlinx.android.synthetic.main.activity_user_course.*

class UserCourseActivity : BaseActivity(){

    // The adapter reads this field on every bind and count, so replacing it in initLocalDate and
    // then notifying the adapter is enough to show new data.
    var courseCatalogEntities=ArrayList<CourseNew>()

    inner class CourseAdapter() : RecyclerView.Adapter<CourseAdapter.TextViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return TextViewHolder(inflater.inflate(R.layout.item_course_main, parent, false))
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.foldLayout.text = courseCatalogEntities[position].tileStr
            // The tapped course is passed to the detail screen as a Parcelable extra under
            // "course", which means it goes through CourseNew.writeToParcel.
            holder.foldLayout.setOnClickListener {
                // open the selected course
                startActivity(Intent(this@UserCourseActivity, UserCourseDetailActivity::class.java)
                        .putExtra("course", courseCatalogEntities[position]))
            }
        }

        override fun getItemCount(): Int {
            return courseCatalogEntities.size
        }

        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var foldLayout: TextView = itemView.findViewById(R.id.foldlayout)

        }
    }

    override fun initView() {
        title = getString(R.string.course)
        // initList must run before initDate so the adapter exists when the response arrives;
        // otherwise the adapter?. calls would skip the redraw.
        initList()
        initDate()
        baseRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once; the loading tip set by initDate shows the
            // reload's progress instead.
            baseRefreshLayout.isRefreshing = false
            initDate()
        }
    }

    private fun initDate(){
        loadedTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        // The language comes from stored data, with "zh" used when nothing is saved; the type is
        // fixed at "1".
        val paramsLocal = hashMapOf(
                "lang" to getData(this, LANG,"zh"),
                "type" to "1"
        )
        MyApplication.App().service.Specifications(paramsLocal).runRxLambda({res ->
            initLocalDate(res.contentData)
        },{
            e(this,"$it")
            it?.printStackTrace()
            // On failure the error is logged and the tip shows the error state, while the rows
            // already shown stay as they are.
            loadedTip.setLoadingTip(LoadingTip.LoadStatus.error)
        })
    }

    fun initLocalDate(contentData: List<CourseNew>?) {
        courseCatalogEntities = contentData as ArrayList<CourseNew>
        // Both branches notify the adapter, so an empty response clears rows left from an earlier
        // load; only the tip state differs.
        if (courseCatalogEntities.size==0){
            loadedTip.setLoadingTip(LoadingTip.LoadStatus.empty)
            iRecyclerView.adapter?.notifyDataSetChanged()
        }else{
            loadedTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            iRecyclerView.adapter?.notifyDataSetChanged()
        }

    }

    private fun initList() {
        var linearLayoutManager=LinearLayoutManager(this)
        linearLayoutManager.orientation=LinearLayoutManager.VERTICAL
        iRecyclerView.layoutManager=linearLayoutManager
        val mAdapter = CourseAdapter()
        iRecyclerView.adapter=mAdapter
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_course
    }
}
