/*
 * Adapts a Kotlin lambda to MessageDialog.PositiveClickListener and forwards the clicked dialog to
 * it.
 */
package com.norterix.tracmo.util

import com.norterix.tracmo.ui.MessageDialog

class PositiveClickAdapter(
    private val positiveAction: (MessageDialog) -> Unit
) : MessageDialog.PositiveClickListener {
    override fun onPositiveClick(dialog: MessageDialog) {
        positiveAction.invoke(dialog)
    }
}
