/*
 * Shows a non-cancelable MessageDialog with a title, message and two buttons, wrapping each Kotlin
 * lambda in a click adapter; Java callers reach it through the DialogUtil class.
 */
@file:JvmName("DialogUtil")

package com.norterix.tracmo.util

import android.content.Context
import com.norterix.tracmo.ui.MessageDialog

fun showConfirmDialog(
    ctx: Context,
    title: String,
    content: String,
    positiveTitle: String, positiveAction: (MessageDialog) -> Unit,
    negativeTitle: String, negativeAction: (MessageDialog) -> Unit
) {

    MessageDialog(ctx).apply {
        setTitle(title)
        setMessage(content)
        setCancelable(false)
        setPositiveButton(positiveTitle, PositiveClickAdapter(positiveAction))
        setNegativeButton(negativeTitle, NegativeClickAdapter(negativeAction))
    }.show()
}
