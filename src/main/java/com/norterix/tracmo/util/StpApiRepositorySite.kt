/*
 * Function object that returns ApiConstants.apiVersion each time it is invoked.
 */
package com.norterix.tracmo.util

import com.norterix.tracmo.constant.ApiConstants

object StpApiRepositorySite : () -> String {
    override fun invoke(): String = ApiConstants.apiVersion
}
