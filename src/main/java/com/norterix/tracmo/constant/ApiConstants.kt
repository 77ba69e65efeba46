package com.norterix.tracmo.constant

/**
 * Keeps the trailing slash so paths can be appended without adding one.
 */
val baseUrl = "https://apiv2.backend.example/"

val apiVersion: String
  get() = "v2_1"
