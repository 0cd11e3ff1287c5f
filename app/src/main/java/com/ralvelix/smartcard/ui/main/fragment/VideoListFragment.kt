/*
 * Shows a vertical list of course entries fetched from the service, and opens each one as a web
 * page or as a course detail screen. initView sets up the list and pull-to-refresh, then initData
 * requests entries using the stored language (default "zh") and type "1". On success it replaces
 * courseCatalogEntities and sets the LoadingTip to empty or finish; on failure it sets the tip to
 * error. CourseAdapter reads that same shared list on every bind and count, so the list must be
 * replaced before notifyDataSetChanged is called.
 */
package com.ralvelix.smartcard.ui.main.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseFragment
import com.ralvelix.smartcard.ui.course.UserCourseDetailActivity
import com.ralvelix.smartcard.ui.course.entity.CourseNew
import com.ralvelix.smartcard.ui.main.model.UserViewModel
import com.ralvelix.smartcard.ui.system.WebActivity
import com.ralvelix.smartcard.view.LoadingTip
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.e
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.load
import kotlinx.android.synthetic.main.fragment_video_list.*

class VideoListFragment : BaseFragment() {

    private var viewModel: UserViewModel? = null
    private var tvUsername: TextView? = null
    // Shared by the fragment and CourseAdapter. Each successful load assigns a new list here
    // instead of editing this one, and the adapter always reads whatever list is current.
    var courseCatalogEntities: ArrayList<CourseNew> = ArrayList()

    override fun initView() {
        initList()
        baseRefreshLayout.setOnRefreshListener {
            // The refresh spinner is dismissed at once; progress is shown through the LoadingTip
            // that initData sets instead.
            baseRefreshLayout.isRefreshing = false
            initData()
        }
    }

    override fun initData() {
        // Shows the loading state before the request starts; one of the callbacks below later
        // replaces it with empty, finish or error.
        requireView().findViewById<LoadingTip>(R.id.loadedTip)!!.setLoadingTip(LoadingTip.LoadStatus.loading)
        val map = HashMap<String, String>()
        map["lang"] = getData(LANG, "zh")
        map["type"] = "1"
        MyApplication.App().service.Specifications(map).runRxLambda({
            // The reply's contentData becomes the list that the adapter binds from.
            courseCatalogEntities = it.contentData as ArrayList<CourseNew>
            // Both branches notify the adapter, so an empty reply also clears any rows left from
            // an earlier load.
            if (courseCatalogEntities.size == 0) {
                requireView().findViewById<LoadingTip>(R.id.loadedTip)!!.setLoadingTip(LoadingTip.LoadStatus.empty)
                iRecyclerView.adapter?.notifyDataSetChanged()
            } else {
                requireView().findViewById<LoadingTip>(R.id.loadedTip)!!.setLoadingTip(LoadingTip.LoadStatus.finish)
                iRecyclerView.adapter?.notifyDataSetChanged()
            }

        }, {
            // On failure the previous list is kept, so rows already shown stay visible under the
            // error tip.
            e(it.toString())
            it?.printStackTrace()
            requireView().findViewById<LoadingTip>(R.id.loadedTip)!!.setLoadingTip(LoadingTip.LoadStatus.error)
        })

    }

    private fun initList() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        iRecyclerView.layoutManager = layoutManager
        // The adapter is created once here; later loads only notify it.
        iRecyclerView.adapter = CourseAdapter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_list
    }

    inner class CourseAdapter : RecyclerView.Adapter<CourseAdapter.TextViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_video_list, parent, false)
            )
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.tv_name.text = courseCatalogEntities[position].tileStr
            holder.tv_introduction.text = courseCatalogEntities[position].introduction
            holder.tv_time.text = courseCatalogEntities[position].times
            holder.img.load(courseCatalogEntities[position].cover)
            // A new listener is set on each bind, replacing the one left from the row this
            // recycled holder showed before.
            holder.foldLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Type "1" entries are web content; anything else opens the course detail page
                    if (courseCatalogEntities[position].type == "1") {
                        // PDF links are shown through the bundled viewer page
                        if (courseCatalogEntities[position].contenStr.contains(".pdf")) {
                            WebActivity.startAction(
                                context!!,
                                "file:///android_asset/pdf.html?" + courseCatalogEntities[position].contenStr,
                                false
                            )
                        } else {
                            WebActivity.startAction(
                                context!!,
                                courseCatalogEntities[position].contenStr,
                                false
                            )
                        }

                    } else {
                        // Any type other than "1" hands the whole CourseNew entry to the detail
                        // screen.
                        UserCourseDetailActivity.Action(context!!, courseCatalogEntities[position])
                    }
                }
            })
            // Visibility is set in both branches because holders are recycled; without the GONE
            // branch, a flag from an earlier row would stay on a row that has none.
            if (courseCatalogEntities[position].flagVar != "") {
                holder.tv_flag.visibility = View.VISIBLE
                holder.tv_flag.text = courseCatalogEntities[position].flagVar
            } else {
                holder.tv_flag.visibility = View.GONE
            }
        }

        /**
         * Follows the current list, so after initData replaces it, the next notify reports the new
         * size.
         */
        override fun getItemCount(): Int = courseCatalogEntities.size

        /**
         * Looks up each child view once when the holder is created, so binding only sets values on
         * views it already has.
         */
        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var foldLayout: View
            var tv_name: TextView
            var img: ImageView
            var img_video: ImageView
            var tv_time: TextView
            var tv_introduction: TextView
            var tv_flag: TextView

            init {
                foldLayout = itemView.findViewById(R.id.root)
                tv_time = itemView.findViewById(R.id.tv_time)
                tv_introduction = itemView.findViewById(R.id.tv_introduction)
                img = itemView.findViewById(R.id.img_view)
                img_video = itemView.findViewById(R.id.img_video)
                tv_name = itemView.findViewById(R.id.tv_name)
                tv_flag = itemView.findViewById(R.id.tv_flag)
            }
        }
    }
}
