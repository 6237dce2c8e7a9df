/*
 * Tells whether the app was installed by the Play Store, by comparing the installer package name
 * with PLAY.
 */
package fr.dorvoria.temps

import android.content.Context
import android.os.Build

/** Vrai si l'application a été installée depuis le Play Store. */
object Installation {
    const val PLAY = "com.android.vending"

    fun parPlay(c: Context): Boolean = try {
        // API 30 and above use getInstallSourceInfo; older versions fall back to
        // getInstallerPackageName.
        val origine = if (Build.VERSION.SDK_INT >= 30)
            c.packageManager.getInstallSourceInfo(c.packageName).installingPackageName
        else @Suppress("DEPRECATION") c.packageManager.getInstallerPackageName(c.packageName)
        origine == PLAY
    } catch (_: Exception) {
        false
    }
}
