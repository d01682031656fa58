package com.pelnoro.snack

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered under "AndroidLocation"; no native method of it is called yet. */
class AndroidLocationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "AndroidLocation"
}
