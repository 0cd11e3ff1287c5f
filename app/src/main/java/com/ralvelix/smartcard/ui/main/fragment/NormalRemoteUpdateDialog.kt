/*
 * Shows remote names as a read-only alert list with one confirm button; setList must run before
 * the dialog is created, because onCreateDialog reads the list once.
 */
package com.ralvelix.smartcard.ui.main.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity

/** Lists the wired remotes that NormalListActivity's update has just stored. */
class NormalRemoteUpdateDialog : DialogFragment() {
    /**
     * Starts empty, so a dialog created without setList shows just the title and the button.
     */
    private var list = ArrayList<RemoteControlEntity>()

    fun setList(list: ArrayList<RemoteControlEntity>) {
        this.list = list
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(R.string.rm_update_list)
            .setItems(list.map { it.dName }.toTypedArray(), null)
            .setPositiveButton(R.string.confirm, null).create()
}
