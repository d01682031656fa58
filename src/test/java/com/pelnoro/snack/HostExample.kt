package com.pelnoro.snack

import com.facebook.react.bridge.BaseJavaModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays React Native's part, which can't run on a JVM: builds the host's context, asks the package
 * for its modules, prints their names and constants, and makes one call as JavaScript would. Run
 * with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = Host()
    println("modules: " + host.modules.keys.joinToString())
    for (name in listOf("AndroidSystem", "SnackApkUpdate")) {
      println("$name constants: " + host.module<BaseJavaModule>(name).constants)
    }
    val status = Answer().also { host.module<AndroidSystemModule>("AndroidSystem").getAudioRecordingStatus(it) }.await()
    println("AndroidSystem.getAudioRecordingStatus() resolved: " + status.value)
  }
}
