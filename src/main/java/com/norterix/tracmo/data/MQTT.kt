/*
 * Gson model holding an MQTT client id and topic id; both may be null.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class MQTT(
    @SerializedName("client_id")
    var clientId: String? = null,

    @SerializedName("topic_id")
    var topicId: String? = null

)
