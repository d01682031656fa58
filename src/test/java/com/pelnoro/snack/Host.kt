/*
 * Builds the React Native side that module tests talk to: a bridge context over the Robolectric
 * application with an activity resumed, AndroidSystemPackage's modules keyed by name, and the
 * names of events emitted to JavaScript. Answer implements Promise with a latch, and await keeps
 * the main looper running so work the modules post there can settle it.
 */
package com.pelnoro.snack

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * React Native's part, as the app joins the modules: its context over the application with an
 * activity resumed, the package's modules by name, and the events emitted to JavaScript.
 */
class Host {
  init {
    // Each test has new data folders in one JVM, where an app process would have one set: the
    // FileProvider's cached roots are dropped.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
      .let { (it.get(null) as MutableMap<*, *>).clear() }
  }

  val app: Application = RuntimeEnvironment.getApplication()
  /**
   * setup drives the activity through create, start and resume.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<String>()
  /**
   * The context is resumed with the activity so that modules see it as the current activity.
   */
  val context = object : BridgeReactContext(app) {
    // Every JavaScript module is a proxy: an emit call records its first argument as the event
    // name, and every call returns null.
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        if (method.name == "emit") events.add(args[0] as String)
        null
      } as T
  }.apply { onHostResume(activity) }
  /**
   * associateBy keeps the last module when two share a name.
   */
  val modules: Map<String, NativeModule> =
    AndroidSystemPackage().createNativeModules(context).associateBy { it.name }

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T = modules.getValue(name) as T
}

/** A promise as JavaScript holds it; await runs the main looper until it settles. */
class Answer : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  val map get() = value as ReadableMap

  /**
   * Waits in 5 ms steps and throws IllegalStateException once the deadline passes, 10 seconds by
   * default.
   */
  fun await(seconds: Long = 10): Answer {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      check(System.nanoTime() < deadline) { "promise not settled" }
      // The main looper is idled only from the main thread, where a Robolectric test body runs;
      // from other threads the latch is simply awaited.
      if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
    }
    return this
  }

  val isSettled get() = settled.count == 0L

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  /**
   * Every reject overload ends in fail. A given message wins over the throwable's, and code stays
   * null in the overloads that take none.
   */
  private fun fail(code: String?, message: String?) { this.code = code; this.message = message; settled.countDown() }
  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  override fun reject(message: String) = fail(null, message)
}
