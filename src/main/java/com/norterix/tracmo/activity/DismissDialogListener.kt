/*
 * A shared, stateless negative-button handler that only dismisses the dialog it receives.
 */
package com.norterix.tracmo.activity

import com.norterix.tracmo.ui.MessageDialog

object DismissDialogListener : MessageDialog.NegativeClickListener {
    override fun onNegativeClick(dialog: MessageDialog) {
        dialog.dismiss()
    }
}
