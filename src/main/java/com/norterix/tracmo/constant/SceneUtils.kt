package com.norterix.tracmo.constant

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.TracMoApp

object SceneUtils {
  @JvmStatic fun matchesIdValue(id: String, mode: Int): Boolean {
    val deviceMode = findDeviceMode(id)
    // Returns false when the device has no known mode.
    return deviceMode != null && mode == deviceMode
  }

  @JvmStatic fun parseSceneList(sceneName: String): List<SceneMode> {
    val scene_string = TracMoApp.getInstance().dataStore.sceneStore.getSceneJson(sceneName)
    // The TypeToken keeps the element type, so Gson builds SceneMode objects.
    val listType = object : TypeToken<List<SceneMode>>() {}.type
    return Gson().fromJson<List<SceneMode>>(scene_string, listType)
  }
}
