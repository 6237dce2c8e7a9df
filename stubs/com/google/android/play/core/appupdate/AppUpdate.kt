// Stand-in for Play Core's in-app updates: there is no Play Store on these machines, so it
// answers "no update available" and never opens an update flow.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

object AppUpdateManagerFactory {
    /** Only tests set this, to answer as the Play Store would when an update exists. */
    var remplacant: AppUpdateManager? = null
    fun create(c: Context): AppUpdateManager = remplacant ?: AppUpdateManager()
}

open class AppUpdateManager {
    private val ecouteurs = mutableListOf<InstallStateUpdatedListener>()

    open fun getAppUpdateInfo(): Task<AppUpdateInfo> =
        Task(AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN, false))

    open fun registerListener(l: InstallStateUpdatedListener) { ecouteurs += l }

    /** No flow without a store. */
    open fun startUpdateFlowForResult(info: AppUpdateInfo, a: Activity, o: AppUpdateOptions, requestCode: Int) = false

    open fun completeUpdate(): Task<Void?> = Task(null)
}

class AppUpdateInfo(private val disponibilite: Int, private val etat: Int, private val flexible: Boolean) {
    fun updateAvailability() = disponibilite
    fun installStatus() = etat
    fun isUpdateTypeAllowed(type: Int) = type == AppUpdateType.FLEXIBLE && flexible
}

class AppUpdateOptions private constructor(private val type: Int) {
    class Builder(private val type: Int) { fun build() = AppUpdateOptions(type) }
    companion object { fun newBuilder(type: Int) = Builder(type) }
}
