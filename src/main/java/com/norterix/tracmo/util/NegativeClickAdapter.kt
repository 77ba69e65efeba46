/*
 * Adapts a Kotlin lambda to MessageDialog.NegativeClickListener and forwards the clicked dialog to
 * it.
 */
package com.norterix.tracmo.util

import com.norterix.tracmo.ui.MessageDialog

class NegativeClickAdapter(private val negativeAction: (MessageDialog) -> Unit
) : MessageDialog.NegativeClickListener {
    override fun onNegativeClick(dialog: MessageDialog) {
        negativeAction.invoke(dialog)
    }
}
