/*
 * Stand-in for the jpush-react-native plugin's JPushModule, which no registry here serves: only
 * the React context that the plugin keeps while its module is alive, which the push receiver reads.
 */
package cn.jiguang.plugins.push

import com.facebook.react.bridge.ReactApplicationContext

class JPushModule {
  companion object {
    @JvmStatic var reactContext: ReactApplicationContext? = null
  }
}
