/*
 * Finds and downloads the speech models for en, es and de, which are delivered as Play asset
 * packs; French has no pack and always counts as ready. dossierPret turns a language into the
 * folder of an installed pack, and demarrer asks Play to fetch a pack that is not installed yet.
 * The listener built by ecouteur reports completion or failure and must be attached with
 * enregistrer and removed with desinscrire. Every outcome is written to Store.journal.
 */
package fr.dorvoria.temps

import android.content.Context
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.model.AssetPackStatus

/** Téléchargement différé des modèles vocaux par pack d'assets Play. */
object TelechargementLangue {
    // pack par langue ; le français n'a pas de pack
    private val PACKS = mapOf("en" to "model_en", "es" to "model_es", "de" to "model_de")

    /**
     * Null for "fr" and for any unsupported code, which the other methods treat as nothing to do.
     */
    private fun nomPack(langue: String): String? = PACKS[langue]

    /** Dossier de modèle prêt (assets du pack installé), sinon null. */
    fun dossierPret(c: Context, langue: String): String? {
        // The path is null when the pack is not installed or not stored as assets; otherwise it
        // looks like "<assetsPath>/model-en". Any exception also gives null.
        val pack = nomPack(langue) ?: return null
        return try {
            val mgr = AssetPackManagerFactory.getInstance(c)
            val loc = mgr.getPackLocation(pack) ?: return null
            val dossier = loc.assetsPath() ?: return null
            "$dossier/model-$langue"
        } catch (e: Exception) { null }
    }

    /** Lance le téléchargement du pack de cette langue (no-op si déjà prêt ou sans pack). */
    fun demarrer(c: Context, langue: String) {
        val pack = nomPack(langue) ?: return
        // Nothing is fetched when the pack is already installed.
        if (dossierPret(c, langue) != null) return
        try {
            // fetch only queues the request. Its result arrives through a listener registered with
            // enregistrer.
            AssetPackManagerFactory.getInstance(c).fetch(listOf(pack))
            Store.journal(c, "Téléchargement du modèle vocal « $langue » démarré")
        } catch (e: Exception) {
            Store.journal(c, "Téléchargement du modèle vocal « $langue » impossible : ${e.message}")
        }
    }

    /**
     * "fr" is true without any lookup.
     */
    fun prete(c: Context, langue: String): Boolean =
        langue == "fr" || dossierPret(c, langue) != null

    /** Écouteur qui journalise l'état des packs et appelle surTermine quand un pack est téléchargé. */
    fun ecouteur(c: Context, surTermine: (langue: String) -> Unit): AssetPackStateUpdateListener =
        AssetPackStateUpdateListener { etat ->
            when (etat.status()) {
                AssetPackStatus.COMPLETED -> {
                    Store.journal(c, "Modèle vocal « ${etat.name()} » téléchargé")
                    // Runs only when the status is COMPLETED; hands on the language, not the pack.
                    surTermine(etat.name().removePrefix("model_"))
                }
                // All other statuses, such as pending or downloading, are ignored.
                AssetPackStatus.FAILED -> Store.journal(c, "Échec du téléchargement du modèle vocal « ${etat.name()} » (code ${etat.errorCode()})")
                else -> {}
            }
        }

    fun enregistrer(c: Context, ecouteur: AssetPackStateUpdateListener) {
        // Any failure to register is swallowed, so the callback simply never fires.
        try { AssetPackManagerFactory.getInstance(c).registerListener(ecouteur) } catch (_: Exception) {}
    }

    fun desinscrire(c: Context, ecouteur: AssetPackStateUpdateListener) {
        // Pass the same listener instance that was given to enregistrer.
        try { AssetPackManagerFactory.getInstance(c).unregisterListener(ecouteur) } catch (_: Exception) {}
    }
}
