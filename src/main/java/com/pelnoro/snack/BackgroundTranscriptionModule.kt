package com.pelnoro.snack

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered under "BackgroundTranscription"; no native method of it is called yet. */
class BackgroundTranscriptionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "BackgroundTranscription"
}
