package com.pelnoro.snack

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered under "AndroidKeyboard"; no native method of it is called yet. */
class AndroidKeyboardModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "AndroidKeyboard"
}
