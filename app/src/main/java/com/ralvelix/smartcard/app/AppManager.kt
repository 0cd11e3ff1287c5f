package com.ralvelix.smartcard.app

import android.app.Activity

/**
 * The stack of open activities: BaseActivity adds itself on create and leaves on destroy.
 */
class AppManager private constructor() {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    /** Removes the activity and finishes it unless it is already finishing. */
    fun finishActivity(activity: Activity) {
        activities.remove(activity)
        if (!activity.isFinishing) activity.finish()
    }

    fun finishAllActivity() {
        for (activity in ArrayList(activities)) {
            if (!activity.isFinishing) activity.finish()
        }
        activities.clear()
    }

    companion object {
        private val instance = AppManager()

        @JvmStatic
        fun get(): AppManager = instance
    }
}
