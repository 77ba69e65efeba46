/*
 * Offers the user a Play Store update at most about once a day. The Play Core update-info request
 * starts when the checker is built. checkForUpdate first checks the last prompt time stored in
 * Paper, and only then attaches a success listener to that request. When an update is reported, a
 * dialog opens the store on its positive button and the prompt time is saved.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.tasks.OnSuccessListener
import com.norterix.tracmo.R
import com.norterix.tracmo.ui.MessageDialog
import io.paperdb.Paper

class AppUpdateChecker(private val ctx: Context) {

    private val appUpdateManager = AppUpdateManagerFactory.create(ctx)
    /**
     * This is requested once per instance at construction. Repeated checkForUpdate calls on the
     * same checker add listeners to this one task rather than querying again.
     */
    private val appUpdateTask = appUpdateManager.getAppUpdateInfo()

    private fun showUpdateDialog() {
        val dialog = MessageDialog(ctx)

        dialog.setTitle(null)
        val updatingContext = ctx.getString(R.string.caution_c_app_upgrade)
        val formattedContext = String.format(updatingContext, ctx.getString(R.string.app_name))
        dialog.setMessage(formattedContext)
        dialog.setPositiveButton(
            R.string.go,
            object : MessageDialog.PositiveClickListener {
                override fun onPositiveClick(dialog: MessageDialog) {
                    dialog.dismiss()
                    openPlayStore()
                }
            })
        dialog.setNegativeButton(
            ctx.getString(R.string.later),
            object : MessageDialog.NegativeClickListener {
                override fun onNegativeClick(dialog: MessageDialog) {
                    dialog.dismiss()
                }
            })
        dialog.show()
    }

    private fun saveLastPopUpTime() {
        Paper.book().write(KEY_APP_UPDATE_POP_UP, System.currentTimeMillis())
    }

    private fun isTimeToPrompt(): Boolean {
        // A missing entry reads as 0, so a first run counts as overdue.
        val lastTime = Paper.book().read<Long>(KEY_APP_UPDATE_POP_UP, 0)!!
        val currentTime = System.currentTimeMillis()
        // The comparison is strict: with the 86400000 ms (24 h) interval, a prompt at t=0 allows
        // the next one only after t=86400001. A clock set back makes the difference negative and
        // blocks prompting.
        return currentTime - lastTime > KEY_APP_UPDATE_POP_UP_INTERVAL
    }

    private fun openPlayStore() {
        val appPackageName = ctx.packageName
        try {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: android.content.ActivityNotFoundException) {
            // Falls back to the web listing when no app handles the market scheme.
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }

    }

    fun checkForUpdate() {
        if (isTimeToPrompt()) {
            appUpdateTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
                override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                    if (appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE) {
                        showUpdateDialog()
                        // The time is saved only when the dialog is shown, so a check that finds
                        // no update leaves the timer alone and the next call checks again.
                        saveLastPopUpTime()
                    }
                }
            })
        }
    }

    companion object {
        private const val KEY_APP_UPDATE_POP_UP = "PaperIndexAppUpdateTime"
        private const val KEY_APP_UPDATE_POP_UP_INTERVAL = 86400000L
        private const val UPDATE_AVAILABLE = 2
    }
}
