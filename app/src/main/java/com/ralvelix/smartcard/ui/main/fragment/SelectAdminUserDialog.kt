package com.ralvelix.smartcard.ui.main.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.clj.fastble.baserx.RxBus
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.data.AdminUser

/** Lists the dealers of argument "list"; a pick posts the dealer's id as "SELECT_ADMIN" (MainActivity binds it). */
class SelectAdminUserDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = requireArguments().getParcelableArrayList<AdminUser>("list")!!
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_saler)
            .setItems(list.map { "${it.name}  ${it.phone}" }.toTypedArray()) { _, i ->
                RxBus.getInstance().post("SELECT_ADMIN", list[i].id)
            }
            .create()
    }
}
