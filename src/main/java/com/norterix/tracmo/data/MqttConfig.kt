package com.norterix.tracmo.data

/**
 * A station's `mqtt_id` object ({"client_id", "topic_id"}), read by Gson into T4Info.mqttId.
 */
typealias MqttConfig = MQTT
