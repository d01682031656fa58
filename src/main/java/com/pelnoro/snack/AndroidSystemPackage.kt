/*
 * Registers the app's native modules with React Native, so JavaScript can reach each of them,
 * including the model download module, by its module name. The package supplies no view managers.
 */
package com.pelnoro.snack

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AndroidSystemPackage : ReactPackage {
    override fun createNativeModules(
        reactContext: ReactApplicationContext,
    ): List<NativeModule> =
        listOf(
            NoteSummarySyncModule(reactContext),
            AndroidLocationModule(reactContext),
            AndroidKeyboardModule(reactContext),
            SnackApkUpdate(reactContext),
            AndroidSystemModule(reactContext),
            SnackFilePreviewModule(reactContext),
            SnackMediaCacheModule(reactContext),
            SnackChatVideo(reactContext),
            AndroidModelDownloadModule(reactContext),
            BackgroundTranscriptionModule(reactContext),
        )

    /**
     * An empty list means this package adds no native UI components.
     */
    override fun createViewManagers(
        reactContext: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
