package com.taltavex.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/**
 * The device's part for full-screen calls (registered in robolectric.properties): Robolectric's notification
 * service never lets an app use full-screen intents; here, as on Android, the app may while it holds
 * USE_FULL_SCREEN_INTENT, which the user can take away (a test denies it).
 */
@Implements(NotificationManager::class)
class FullScreenCalls : ShadowNotificationManager() {
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean =
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
}
