package com.norterix.tracmo.constant

object ApiConstants {
  /**
   * The setting "tracmo.cloud" (a system property, e.g. "http://127.0.0.1:8080/") stands in for the
   * host of every cloud URL the code names; unset, the code's own hosts are used.
   */
  @JvmStatic fun cloudUrl(url: String): String =
    System.getProperty("tracmo.cloud")?.let { url.replaceFirst(Regex("^https?://[^/]+/"), it) } ?: url

  /**
   * Keeps the trailing slash so paths can be appended without adding one.
   */
  @JvmStatic val baseUrl = cloudUrl("https://apiv2.backend.example/")

  @JvmStatic val apiVersion: String
    get() = "v2_1"
}
