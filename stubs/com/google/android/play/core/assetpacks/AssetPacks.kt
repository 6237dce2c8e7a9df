// Stand-in for Play's asset delivery: asset packs aren't served on these machines. A pack counts
// as installed when <filesDir>/assetpacks/<pack>/assets exists; fetching anything else fails.
package com.google.android.play.core.assetpacks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import java.io.File

object AssetPackManagerFactory {
    private var partage: AssetPackManager? = null

    /** One manager per application context (Robolectric makes a new Application per test). */
    @Synchronized
    fun getInstance(c: Context): AssetPackManager {
        val app = c.applicationContext ?: c
        return partage?.takeIf { it.c === app } ?: AssetPackManager(app).also { partage = it }
    }
}

class AssetPackManager internal constructor(internal val c: Context) {
    private val ecouteurs = mutableListOf<AssetPackStateUpdateListener>()

    private fun dossier(pack: String) = File(c.filesDir, "assetpacks/$pack/assets")

    fun getPackLocation(pack: String): AssetPackLocation? =
        dossier(pack).takeIf { it.isDirectory }?.let { AssetPackLocation(it.path) }

    /** No store to download from: an installed pack completes, any other fails. */
    fun fetch(packs: List<String>) {
        val principal = Handler(Looper.getMainLooper())
        for (p in packs) {
            val etat = if (dossier(p).isDirectory) AssetPackState(p, AssetPackStatus.COMPLETED, 0)
                else AssetPackState(p, AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE)
            principal.post { synchronized(ecouteurs) { ecouteurs.toList() }.forEach { it.onStateUpdate(etat) } }
        }
    }

    fun registerListener(l: AssetPackStateUpdateListener) { synchronized(ecouteurs) { ecouteurs += l } }
    fun unregisterListener(l: AssetPackStateUpdateListener) { synchronized(ecouteurs) { ecouteurs -= l } }
}

class AssetPackLocation(private val chemin: String) { fun assetsPath(): String? = chemin }

fun interface AssetPackStateUpdateListener { fun onStateUpdate(state: AssetPackState) }

class AssetPackState(private val nom: String, private val statut: Int, private val code: Int) {
    fun name() = nom
    fun status() = statut
    fun errorCode() = code
}
