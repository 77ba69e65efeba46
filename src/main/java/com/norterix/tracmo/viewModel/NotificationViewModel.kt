/*
 * Forwards notification deletions, either all items or a chosen set, to a repository created on
 * first use; neither call returns a result.
 */
package com.norterix.tracmo.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.norterix.tracmo.Repository.NotificationDeleteApiRepository
import com.norterix.tracmo.valueObjects.DeleteNotificationVO

class NotificationViewModel(app: Application) : AndroidViewModel(app) {
    private val app: Application
    private val notificationDeleteApi: NotificationDeleteApiRepository by lazy {
        NotificationDeleteApiRepository(app)
    }

    fun deleteAll() {
        notificationDeleteApi.deleteAllNotificationItems()
    }

    /**
     * The chosen items go to the repository unchanged.
     */
    fun deleteItems(deletedItems: DeleteNotificationVO) {
        notificationDeleteApi.deleteNotificationItems(deletedItems)
    }

    init {
        this.app = app
    }
}
