/*
 * Shows a two-button message dialog that points the user to another app. The positive button opens
 * a store listing through a market: URI. The negative button opens a web page. Both buttons
 * dismiss the dialog before they launch their ACTION_VIEW intent.
 */
@file:JvmName("CubitagMigrationDialog")

package com.norterix.tracmo.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.norterix.tracmo.R
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.ui.MessageDialog.NegativeClickListener
import com.norterix.tracmo.ui.MessageDialog.PositiveClickListener

fun showCubitagMigrationDialog(
    ctx: Context,
    text: String? = null
) {
    val holaDialog = MessageDialog(ctx)
    // Null and empty text both fall back to the fixed English notice, so passing "" is the same as
    // leaving the argument out.
    holaDialog.setMessage(
        if (text.isNullOrEmpty()) {
            "To provide you with better user experiences, we will be introducing Tracmo to replace the Cubitag App. Please download the Tracmo App from the store to continue using your tracker."
        } else {
            text
        }
    )
    holaDialog.setPositiveButton(
        ctx.getString(R.string.go),
        object : PositiveClickListener {
            override fun onPositiveClick(dialog: MessageDialog) {
                dialog.dismiss()
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.tracker")
                )
                // The dialog is already dismissed at this point, so the intent is launched without
                // it on screen.
                ctx.startActivity(intent)
            }
        }
    )
    holaDialog.setNegativeButton(
        ctx.getString(R.string.phone_as_tracker_right_btn),
        object : NegativeClickListener {
            override fun onNegativeClick(dialog: MessageDialog) {
                dialog.dismiss()
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vendor.example/statement/")
                )
                ctx.startActivity(intent)
            }
        }
    )

    holaDialog.show()
}
