/*
 * Lets JavaScript update the app from a downloaded APK. requestInstallPermission opens the system
 * screen for installing unknown apps. The activity listener then answers the stored promise by
 * checking the permission again. install checks the file's location and package name, then starts
 * the system installer through a FileProvider URI. Constants expose a fixed channel and the
 * installed versionName.
 */
package com.pelnoro.snack

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.File

class SnackApkUpdate(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Holds at most one pending permission promise. A newer request answers the older one with
   * false, and invalidate rejects it.
   */
  private var permissionRequest: Promise? = null

  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Results for other request codes belong to other listeners and are ignored.
      if (requestCode != REQUEST_INSTALL_PERMISSION) return
      // resultCode is ignored; allowed() reports the setting as it is now.
      permissionRequest?.resolve(allowed())
      permissionRequest = null
    }
  }

  init {
    context.addActivityEventListener(listener)
  }

  override fun getName() = "SnackApkUpdate"

  override fun getConstants() = mapOf(
    "channel" to "common",
    "version" to installedVersionName,
  )

  /**
   * Before API 26 there is no per-app install permission, so this is always true there.
   */
  private fun allowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      context.packageManager.canRequestPackageInstalls()

  private val installedVersionName: String
    get() = (
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageInfo(
          context.packageName,
          PackageManager.PackageInfoFlags.of(0),
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
      }
      ).versionName.orEmpty()

  private fun getArchiveInfo(pm: PackageManager, path: String): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      pm.getPackageArchiveInfo(path, 0)
    }

  @ReactMethod fun requestInstallPermission(promise: Promise) {
    // Both the check and the launch happen on the UI thread, as starting an activity from one
    // requires.
    UiThreadUtil.runOnUiThread {
      try {
        if (allowed()) return@runOnUiThread promise.resolve(true)
        permissionRequest?.resolve(false)
        permissionRequest = null
        // This throws before the promise is stored, so the catch rejects it without leaving it
        // pending.
        val activity = context.currentActivity
          ?: throw IllegalArgumentException("No foreground Activity available")
        permissionRequest = promise
        activity.startActivityForResult(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
          ),
          REQUEST_INSTALL_PERMISSION,
        )
      } catch (error: Exception) {
        // The field is cleared only if it still holds this promise.
        if (permissionRequest === promise) permissionRequest = null
        promise.reject("APK_PERMISSION", error)
      }
    }
  }

  @ReactMethod fun install(path: String, version: String, promise: Promise) {
    try {
      // canonicalFile resolves ".." and symlinks, so the parent check below compares real
      // directories.
      val file = File(path).canonicalFile
      if (!file.exists() || !file.isFile || file.length() <= 0L) {
        throw IllegalArgumentException("APK file is missing or empty")
      }
      // The APK must sit directly in cacheDir/apk-updates; subfolders fail because only the
      // immediate parent is compared.
      if (file.parentFile != File(context.cacheDir, "apk-updates").canonicalFile) {
        throw IllegalArgumentException("Invalid APK cache directory")
      }
      val pm = context.packageManager
      val info = getArchiveInfo(pm, file.path)
        ?: throw IllegalArgumentException("Invalid APK package")
      // Only an APK for this app's own package name is accepted; any other package name rejects
      // with that name in the message.
      if (info.packageName != context.packageName) {
        throw IllegalArgumentException("APK package name mismatch: ${info.packageName}")
      }
      // FileProvider throws IllegalArgumentException if the file is not under a path configured
      // for this authority.
      val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.snack-files",
        file,
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed when the fallback starts the activity from the application context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      UiThreadUtil.runOnUiThread {
        try {
          // Prefer the foreground Activity, falling back to the application context.
          (context.currentActivity ?: context).startActivity(intent)
          // This resolves once the installer screen opens, not when installation finishes.
          promise.resolve(null)
        } catch (error: Exception) {
          promise.reject("APK_INSTALL", error)
        }
      }
    } catch (error: Exception) {
      promise.reject("APK_INSTALL", error)
    }
  }

  override fun invalidate() {
    // The listener is removed and any waiting permission promise is rejected, so JavaScript does
    // not wait forever.
    context.removeActivityEventListener(listener)
    permissionRequest?.reject("APK_PERMISSION", "Activity closed")
    permissionRequest = null
    super.invalidate()
  }

  private companion object {
    const val REQUEST_INSTALL_PERMISSION = 7164
  }
}
