// Stand-in for Play Core's install constants: there is no Play Store on these machines.
package com.google.android.play.core.install.model

object AppUpdateType {
    const val FLEXIBLE = 0
}

object InstallStatus {
    const val UNKNOWN = 0
    const val DOWNLOADED = 11
}

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
}
