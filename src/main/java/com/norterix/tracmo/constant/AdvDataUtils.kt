/*
 * Converts hex and binary strings, renders the time elapsed since a millisecond timestamp as one
 * localized unit, and maps the default locale's language to one of five region tags. Each function
 * works only on its arguments, the system clock or the default locale.
 */
package com.norterix.tracmo.constant

import android.content.Context
import android.util.Log

import com.norterix.tracmo.R

import java.math.BigInteger
import java.util.Locale

object AdvDataUtils {
  /**
   * Leading zeros are dropped, so "0A" gives "1010", and callers pad the result themselves.
   */
  fun hexToBinary(hex: String): String {
    return BigInteger(hex, 16).toString(2)
  }

  /**
   * The result is lowercase and unpadded, so "00000101" gives "5".
   */
  fun binaryToHex(binaryStr: String): String {
    return Integer.toString(Integer.parseInt(binaryStr, 2), 16)
  }

  @JvmStatic fun formatTimeSinceLastSeen(context: Context, lastSeenStr: String): String? {
    Log.i("ApplicationUtil", lastSeenStr)
    val now = System.currentTimeMillis()
    return try {
      val diffInMillis = now - java.lang.Long.valueOf(lastSeenStr)
      val elapsedDays = (diffInMillis / 86400000).toInt()
      val remainingMillisAfterDays = diffInMillis - elapsedDays * 86400000
      val elapsedHours = (remainingMillisAfterDays / 3600000).toInt()
      val remainingMillisAfterHours = remainingMillisAfterDays - elapsedHours * 3600000
      val elapsedMinutes = (remainingMillisAfterHours / 60000).toInt()

      // Only the largest nonzero unit is reported. For example, 90,000,000 ms is 1 day with
      // 3,600,000 ms left over, so the result is "1" plus the days string.
      if (elapsedDays != 0) {
        "$elapsedDays ${context.getString(R.string.days)}"
      } else if (elapsedHours != 0) {
        "$elapsedHours ${context.getString(R.string.hours)}"
      } else {
        "$elapsedMinutes ${context.getString(R.string.mins)}"
      }
    } catch (e: Exception) {
      // A lastSeenStr that is not a decimal long fails the parse and returns null.
      null
    }
  }

  @JvmStatic fun getLocaleTag(): String =
    when {
      Locale.getDefault().language.contains("zh") -> "zh-tw"
      Locale.getDefault().language.contains("ja") -> "ja-jp"
      Locale.getDefault().language.contains("fr") -> "fr-fr"
      Locale.getDefault().language.contains("de") -> "de-de"
      else -> "en-us"
    }
}
