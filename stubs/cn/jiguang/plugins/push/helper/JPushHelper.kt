/*
 * Stand-in for the jpush-react-native plugin's JPushHelper, which no registry here serves: only
 * launchApp, which brings the app's launch activity to the front.
 */
package cn.jiguang.plugins.push.helper

import android.content.Context
import android.content.Intent

object JPushHelper {
  fun launchApp(context: Context) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}
