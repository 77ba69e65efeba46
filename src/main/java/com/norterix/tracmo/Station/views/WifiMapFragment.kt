package com.norterix.tracmo.Station.views

import androidx.fragment.app.Fragment

/**
 * Last step of the station Wi-Fi setup, shown by StationWifiActivity.showFragment once the station
 * has joined a network. The screen itself is written later; for now it is an empty fragment.
 */
class WifiMapFragment : Fragment()
