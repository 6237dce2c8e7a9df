/*
 * Drives Google Play's flexible in-app update for Play installations. verifier asks the Play Store
 * for update info and resumes an already downloaded update. When MiseAJour allows a prompt or the
 * check is manual, it registers the install listener once and opens Google's update flow. Once the
 * download finishes, the listener or a later check calls terminer. terminer installs and restarts
 * only when Store reports no trip start; otherwise it journals the deferral, and the update waits
 * for a later check.
 */
package fr.dorvoria.temps

import android.app.Activity
import android.widget.Toast
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Mises à jour via Google Play pour les installations parPlay : fenêtre de
 * mise à jour flexible de Google, installation différée pendant un trajet.
 */
class MiseAJourPlay(private val act: Activity) {
    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(act)
    /**
     * Request code handed to startUpdateFlowForResult; nothing here reads the result back.
     */
    private val CODE = 4711
    /**
     * Keeps the listener registered at most once for this instance, however many prompts are
     * opened.
     */
    private var ecouteurPose = false
    private val ecouteur = InstallStateUpdatedListener { etat ->
        // Téléchargement terminé : on ne redémarre jamais en cours de trajet
        // (installation reportée jusqu'à la fin).
        if (etat.installStatus() == InstallStatus.DOWNLOADED) terminer()
    }

    /** Interroge le Play Store. [proposer] = fenêtre de téléchargement autorisée
     *  (false hors budget du journal) ; [force] = vérification manuelle (retour
     *  visible même si tout est à jour). */
    fun verifier(proposer: Boolean, force: Boolean) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener { info ->
                // Un téléchargement déjà terminé se reprend quoi qu'il arrive —
                // l'installation reste différée pendant un trajet.
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    terminer(); return@addOnSuccessListener
                }
                // The flexible type is the same type requested in the flow below. An update offered
                // only as immediate is treated as none.
                val flexibleDispo = info.updateAvailability() ==
                    UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                if (!flexibleDispo) {
                    if (force) avis("Application à jour (version ${versionInstallee()}).")
                    return@addOnSuccessListener
                }
                // Without proposer or force, an available update is found but nothing is shown or
                // journaled.
                if (proposer || force) {
                    try {
                        if (!ecouteurPose) { manager.registerListener(ecouteur); ecouteurPose = true }
                        manager.startUpdateFlowForResult(info, act, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), CODE)
                        Store.journal(act, "Mise à jour du Play Store disponible : fenêtre de Google affichée")
                    } catch (e: Exception) {
                        Store.journal(act, "Mise à jour du Play Store : fenêtre impossible (${e.javaClass.simpleName})")
                    }
                }
            }
            .addOnFailureListener { e ->
                Store.journal(act, "Mise à jour du Play Store : vérification impossible (${e.javaClass.simpleName})")
                if (force) avis("Vérification impossible : pas de réseau ou Play Store indisponible.")
            }
    }

    private fun terminer() {
        // A nonzero trip start means a trip is in progress. The download stays pending until a
        // later verifier call sees DOWNLOADED and comes back here.
        if (Store.tripDebut(act) != 0L) {
            // Téléchargé mais EN TRAJET : on n'installe pas (pas de
            // redémarrage en cours de route) — l'app garde la version
            // courante jusqu'à la fin du trajet.
            Store.journal(act, "Mise à jour du Play Store téléchargée : installation après la fin du trajet")
            return
        }
        Store.journal(act, "Mise à jour du Play Store téléchargée : installation et redémarrage")
        // completeUpdate installs the downloaded update and restarts the app; a failure is only
        // journaled.
        try { manager.completeUpdate() }
        catch (e: Exception) { Store.journal(act, "Installation de la mise à jour impossible (${e.javaClass.simpleName})") }
    }

    private fun versionInstallee(): String = try {
        @Suppress("DEPRECATION")
        act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "0"
    } catch (e: Exception) { "0" }

    private fun avis(m: String) = act.runOnUiThread { Toast.makeText(act, m, Toast.LENGTH_LONG).show() }
}
