/*
 * Result holder: either a G3OtaResponse payload or the Throwable raised instead.
 */
package com.norterix.tracmo.events

import com.norterix.tracmo.valueObjects.G3OtaResponse

sealed class ResponseEvent {
    data class ResponseInfoEvent(val response: G3OtaResponse) : ResponseEvent()
    data class ResponseErrorEvent(val error: Throwable) : ResponseEvent()
}
