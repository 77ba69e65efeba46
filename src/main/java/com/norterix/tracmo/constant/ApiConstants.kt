package com.norterix.tracmo.constant

object ApiConstants {
  /**
   * Keeps the trailing slash so paths can be appended without adding one.
   */
  @JvmStatic val baseUrl = "https://apiv2.backend.example/"

  @JvmStatic val apiVersion: String
    get() = "v2_1"
}
