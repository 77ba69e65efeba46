/*
 * Helpers for device scenes. One compares a mode with the mode that findDeviceMode reports for an
 * id, returning false when none is found. The other parses the stored JSON for a scene name into
 * SceneModeVO objects with Gson.
 */
package com.norterix.tracmo.constant

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.TracMoApp

object SceneUtils {
  @JvmStatic fun matchesIdValue(id: String, mode: Int): Boolean {
    val deviceMode = findDeviceMode(id)
    return deviceMode != null && mode == deviceMode
  }

  @JvmStatic fun parseSceneList(sceneName: String): List<SceneModeVO> {
    val scene_string = TracMoApp.getInstance().dataStore.detailStore.querySceneJson(sceneName)
    // The TypeToken keeps the element type, so Gson builds SceneModeVO objects.
    val listType = object : TypeToken<List<SceneModeVO>>() {}.type
    return Gson().fromJson<List<SceneModeVO>>(scene_string, listType)
  }
}
