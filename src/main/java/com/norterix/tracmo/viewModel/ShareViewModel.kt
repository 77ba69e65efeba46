/*
 * Lets the UI share a device, list the shares to and from a device, delete a share and accept a
 * share, by forwarding each request to one lazily created API repository. Results arrive
 * asynchronously. Each LiveData follows the repository's matching stream, and errors are published
 * on a single exception subject. The UI starts a call and then observes the matching LiveData.
 * Clearing the model clears the repository.
 */
package com.norterix.tracmo.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.norterix.tracmo.Repository.ShareApiRepository
import com.norterix.tracmo.valueObjects.DeviceIdVO
import com.norterix.tracmo.valueObjects.G3ShareToVO
import com.norterix.tracmo.valueObjects.ShareIdVO
import com.norterix.tracmo.valueObjects.ShareResponseMultiVO
import com.norterix.tracmo.valueObjects.ShareResponseVO
import io.reactivex.subjects.PublishSubject

class ShareViewModel(app: Application) : AndroidViewModel(app) {
    val app: Application
    private val TAG by lazy {
        ShareViewModel::class.java.simpleName
    }
    private val shareApi : ShareApiRepository by lazy {
        ShareApiRepository(app)
    }

    /**
     * Each of these LiveData fields is read from the repository on first access and kept after
     * that.
     */
    val shareToResponse: LiveData<ShareResponseVO> by lazy {
        shareApi.shareToResponse
    }

    val shareToResponseMulti: LiveData<ShareResponseMultiVO> by lazy {
        shareApi.shareToMultiResponse
    }

    val shareFromResponse: LiveData<ShareResponseVO> by lazy {
        shareApi.shareFromResponse
    }

    val deleteShareToResponse: LiveData<ShareResponseVO> by lazy {
        shareApi.deleteShareToResponse
    }

    val acceptSharingResponse: LiveData<ShareResponseVO> by lazy {
        shareApi.acceptSharingResponse
    }

    fun acceptSharing(deviceId: DeviceIdVO) {
        shareApi.acceptSharing(deviceId)
    }

    fun getShareExceptionSubject(): PublishSubject<Exception> = shareApi.shareExceptionSubject

    fun shareTo(shareToInfo: G3ShareToVO) {
        shareApi.shareTo(shareToInfo)
    }

    fun fetchShareFrom(g3Id: String) {
        shareApi.fetchShareFrom(g3Id)
    }

    fun fetchShareTo(g3Id: String) {
        shareApi.fetchShareTo(g3Id)
    }

    fun deleteShareTo(shareId: ShareIdVO) {
        shareApi.deleteShareTo(shareId)
    }

    /**
     * Clears the repository after the superclass cleanup, once the model is being destroyed.
     */
    override fun onCleared() {
        super.onCleared()

        shareApi.clear()
    }

    init {
        this.app = app
    }
}
