/*
 * Shows the agreement text in a dialog that must be answered: agreeing broadcasts "user_right"
 * with true on RxBus for whoever listens, and disagreeing finishes the hosting activity.
 */
package com.ralvelix.smartcard.ui.main.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.clj.fastble.baserx.RxBus
import com.ralvelix.smartcard.R

/** The user agreement: agreeing posts "user_right" true, disagreeing closes the app. */
class UserProDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Turned off so that back presses and outside taps cannot close the dialog before a choice
        // is made.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.user_pro_title)
            .setMessage(R.string.user_pro_text)
            .setPositiveButton(R.string.user_pro_agree) { _, _ -> RxBus.getInstance().post("user_right", true) }
            .setNegativeButton(R.string.user_pro_disagree) { _, _ -> requireActivity().finish() }
            .create()
    }
}
