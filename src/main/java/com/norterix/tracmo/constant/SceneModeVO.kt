/*
 * Holds one tracker's scene-mode settings; each nullable field is bound by @SerializedName to the
 * JSON key of the same name.
 */
package com.norterix.tracmo.constant

import com.google.gson.annotations.SerializedName

data class SceneModeVO(
    @SerializedName("sceneTracker") var sceneTracker: Int?,
    @SerializedName("sceneTrackerID") var sceneTrackerID: String?,
    @SerializedName("sceneTrackerMode") var sceneTrackerMode: Int?,
    @SerializedName("sceneTrackerMac") var sceneTrackerMac: String?,
    @SerializedName("sceneTrackerAlertStatus") var sceneTrackerAlertStatus: Int?,
    @SerializedName("sceneTrackerRepeatTimes") var sceneTrackerRepeatTimes: Int?
)
