package com.norterix.tracmo.Station.activity

import com.norterix.tracmo.activity.LocaleBaseActivity

/**
 * Edit screen for one station. Callers start it with the station as JSON in the StationKeys.t4Info
 * extra; StationBottomFragment sets the station photo when hosted here. The screen itself is
 * written later; for now it is an empty activity.
 */
class StationEditActivity : LocaleBaseActivity()
