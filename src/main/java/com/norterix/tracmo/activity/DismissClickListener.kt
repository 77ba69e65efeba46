/*
 * Singleton negative-button handler that only closes the message dialog.
 */
package com.norterix.tracmo.activity

import com.norterix.tracmo.ui.MessageDialog

internal object DismissClickListener : MessageDialog.NegativeClickListener {
    override fun onNegativeClick(messageDialog: MessageDialog) {
        messageDialog.dismiss()
    }
}
