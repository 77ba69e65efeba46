/*
 * Passes advanced-setting sync requests to a repository that is created on first use, and looks up
 * a device mode by key.
 */
package com.norterix.tracmo.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.norterix.tracmo.Repository.AdvSettingApiRepository
import com.norterix.tracmo.constant.SyncConfig
import com.norterix.tracmo.constant.findMainInfo

class AdvSettingViewModel(app: Application) : AndroidViewModel(app) {
    private val app: Application
    private val TAG by lazy {
        AdvSettingViewModel::class.java.simpleName
    }
    private val advSettingApi: AdvSettingApiRepository by lazy {
        AdvSettingApiRepository(app)
    }

    fun syncSettings(syncConfig: SyncConfig) {
        advSettingApi.handleUpdateAdvSetting(syncConfig)
    }

    /**
     * Returns null when no entry is found for keyId or when the entry's appName is not exactly
     * "tracmo".
     */
    fun getDeviceMode(keyId: String): Int? {
        val m = findMainInfo(keyId)
        return if (m != null && m.appName == "tracmo") m.deviceMode else null
    }

    init {
        this.app = app
    }
}
