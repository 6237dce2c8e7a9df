/*
 * The app's start. Its screen is one scrolling text built in code: installed version, the vehicle
 * of driving mode, the running or last trip, the detected candidate, the menu asked by voice, the
 * queued events and the journal. onCreate asks for the missing permissions and applies the trip
 * registrations, again once the user answers; onResume checks for an update and shows the state.
 * The options menu holds the settings, the vehicle designation and the update check. A PDF handed
 * to the app is sent to the system print service, once per intent and up to ImpressionPdf's limit.
 * The companion keeps the resumed activity so receivers and services can refresh its screen.
 */
package fr.dorvoria.temps

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class MainActivity : Activity() {

    companion object {
        /** Activité au premier plan, null sinon. */
        private var active: MainActivity? = null
        private var vehicule: String? = null

        fun btMaj() {
            val a = active ?: return
            a.runOnUiThread { a.afficher() }
        }

        fun reveiller() = btMaj()

        fun modeConduite(c: Context, actif: Boolean, nom: String?) {
            Store.setModeConduite(c, actif)
            vehicule = nom
            btMaj()
        }
    }

    private lateinit var ecran: TextView
    private lateinit var maj: MiseAJour

    /** Réglages cochables : libellé, lecture, écriture. Les trois premiers changent la détection. */
    private val reglages: List<Triple<String, (Context) -> Boolean, (Context, Boolean) -> Unit>> = listOf(
        Triple("Trajets automatiques", Store::actif, Store::setActif),
        Triple("Journée ouverte", Store::armee, Store::setArmee),
        Triple("Mode Bluetooth", { c -> Store.mode(c) == "bluetooth" }, { c, v -> Store.setMode(c, if (v) "bluetooth" else "mouvement") }),
        Triple("Confirmer les trajets", Store::confirmation, Store::setConfirmation),
        Triple("Annonces vocales", Store::voix, Store::setVoix),
        Triple("Écoute en continu", Store::veilleTotale, { c, v ->
            Store.setVeilleTotale(c, v)
            if (v) VoixService.reprendre(c, "écoute en continu") else VoixService.suspendre(c, "écoute en continu arrêtée")
        }),
        Triple("Reprise de la voix", Store::repriseVoix, Store::setRepriseVoix),
        Triple("Micro Bluetooth", Store::micBt, Store::setMicBt),
        Triple("Question de l'objet", Store::questionObjet, Store::setQuestionObjet),
        Triple("Tests Softy", TestSofty::autorise, TestSofty::regler),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ecran = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(ecran) })
        demanderPermissions()
        maj = MiseAJour(this)
        Trajets.appliquer(this)
        if (Store.veilleTotale(this)) VoixService.reprendre(this, "écoute en continu")
        // Une activité recréée (téléphone tourné) a déjà imprimé son document.
        if (savedInstanceState == null) imprimer(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        imprimer(intent)
    }

    override fun onResume() {
        super.onResume()
        active = this
        maj.reprendre()
        afficher()
    }

    override fun onPause() {
        if (active === this) active = null
        super.onPause()
    }

    private fun demanderPermissions() {
        val manquantes = permissionsManquantes()
        // La localisation en arrière-plan se demande seule, une fois la position accordée.
        if (manquantes.isNotEmpty()) requestPermissions(manquantes.toTypedArray(), 1)
        else demanderArrierePlan()
    }

    /** Chaque autorisation avec la version d'Android qui l'introduit. */
    private fun permissionsManquantes() = mapOf(
        Manifest.permission.ACCESS_FINE_LOCATION to 26, Manifest.permission.ACCESS_COARSE_LOCATION to 26,
        Manifest.permission.ACTIVITY_RECOGNITION to 29, Manifest.permission.RECORD_AUDIO to 26,
        Manifest.permission.BLUETOOTH_CONNECT to 31, Manifest.permission.POST_NOTIFICATIONS to 33
    ).filter { (p, sdk) -> Build.VERSION.SDK_INT >= sdk && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED }.keys

    private fun demanderArrierePlan() {
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2)
    }

    /** Réponse de l'utilisateur : arrière-plan demandé si le reste est accordé, détection réappliquée. */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, resultats: IntArray) {
        super.onRequestPermissionsResult(code, permissions, resultats)
        // Sans résultat, la demande a été interrompue (activité recréée pendant la demande).
        if (resultats.isEmpty()) return
        if (code == 1 && permissionsManquantes().isEmpty()) demanderArrierePlan()
        Trajets.appliquer(this)
        afficher()
    }

    private fun afficher() {
        val lignes = mutableListOf("Version ${maj.versionInstallee()}")
        if (Store.modeConduite(this)) lignes += "Mode conduite : ${vehicule ?: ""}"
        // Trajet en cours, sinon dernier trajet gardé, sinon aucun (durée négative).
        val langue = Store.langue(this)
        val debut = Store.tripDebut(this)
        lignes += when {
            debut != 0L -> BilanTrajet.resume(langue, true, System.currentTimeMillis() - debut, Store.tripKm(this).toDouble())
            Store.dernierTrajetTs(this) != 0L ->
                BilanTrajet.resume(langue, false, Store.dernierTrajetDuree(this), Store.dernierTrajetKm(this))
            else -> BilanTrajet.resume(langue, false, -1, 0.0)
        }
        val candidat = Store.candidat(this)
        if (candidat.isNotEmpty()) lignes += "Appareil détecté : " + JSONObject(candidat).optString("nom")
        NavigationVocale.menuParId(Store.menuDemande(this), langue)?.let { lignes += "Menu demandé : ${it.nom}" }
        lignes += "Événements en attente : ${Store.evenements(this).length()}"
        lignes += Store.lireJournal(this)
        ecran.text = lignes.joinToString("\n")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "Détection appareil")
        menu.add(0, 2, 0, "Désigner un véhicule")
        menu.add(0, 3, 0, "Retirer un véhicule")
        reglages.forEachIndexed { i, r -> menu.add(0, 100 + i, 0, r.first).isCheckable = true }
        menu.add(0, 4, 0, "Langue")
        menu.add(0, 5, 0, "Adresse du serveur")
        menu.add(0, 6, 0, "Vérifier les mises à jour")
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(2).isEnabled = Store.candidat(this).isNotEmpty()
        reglages.forEachIndexed { i, r -> menu.findItem(100 + i).isChecked = r.second(this) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                Store.setDetectionJusqua(this, System.currentTimeMillis() + 60_000)
                Store.journal(this, "Détection appareil : connectez le véhicule dans la minute")
            }
            2 -> designer()
            3 -> retirer()
            4 -> choisirLangue()
            5 -> adresseServeur()
            6 -> maj.verifier(force = true)
            else -> {
                val i = item.itemId - 100
                val r = reglages.getOrNull(i) ?: return super.onOptionsItemSelected(item)
                r.third(this, !r.second(this))
                if (i < 3) Trajets.appliquer(this)
            }
        }
        afficher()
        return true
    }

    private fun designer() {
        val json = Store.candidat(this).ifEmpty { return }
        val candidat = JSONObject(json)
        val champ = EditText(this).apply { setText(candidat.optString("nom")) }
        AlertDialog.Builder(this).setTitle("Désigner un véhicule").setView(champ)
            .setPositiveButton("OK") { _, _ ->
                Store.ajouterVehicule(this, champ.text.toString(), candidat.getString("mac"))
                Store.setCandidat(this, "")
                Store.journal(this, "Véhicule désigné : ${champ.text}")
                afficher()
            }
            .setNegativeButton("Annuler", null).show()
    }

    private fun retirer() {
        val vehicules = Store.vehicules(this)
        val liste = (0 until vehicules.length()).map { vehicules.getJSONObject(it) }
        AlertDialog.Builder(this).setTitle("Retirer un véhicule")
            .setItems(liste.map { it.getString("nom") }.toTypedArray()) { _, i ->
                Store.retirerVehicule(this, liste[i].getString("mac"))
                Store.journal(this, "Véhicule retiré : ${liste[i].getString("nom")}")
                afficher()
            }.show()
    }

    private fun choisirLangue() {
        val langues = arrayOf("fr", "en", "es", "de")
        AlertDialog.Builder(this).setTitle("Langue").setItems(langues) { _, i ->
            Store.setLangue(this, langues[i])
            TelechargementLangue.demarrer(this, langues[i])
            VoixService.langueChoisie(this)
            afficher()
        }.show()
    }

    private fun adresseServeur() {
        val champ = EditText(this).apply { setText(Store.url(this@MainActivity) ?: "https://") }
        AlertDialog.Builder(this).setTitle("Adresse du serveur").setView(champ)
            .setPositiveButton("OK") { _, _ -> Store.setUrl(this, champ.text.toString().trim()) }
            .setNegativeButton("Annuler", null).show()
    }

    /** Un PDF confié à l'application (ouvrir avec…) part vers le service d'impression. */
    private fun imprimer(intent: Intent?) {
        val uri: Uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        val nom = uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
        val octets = try {
            contentResolver.openInputStream(uri)?.use { flux ->
                val tampon = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                // Un octet de plus que la limite suffit à savoir qu'elle est dépassée.
                while (tampon.size() <= ImpressionPdf.TAILLE_MAX) {
                    val n = flux.read(buf, 0, minOf(buf.size, ImpressionPdf.TAILLE_MAX + 1 - tampon.size()))
                    if (n < 0) break
                    tampon.write(buf, 0, n)
                }
                tampon.toByteArray()
            }
        } catch (e: Exception) { null } ?: ByteArray(0)
        if (octets.size > ImpressionPdf.TAILLE_MAX) {
            Store.journal(this, "Document trop volumineux : « $nom »")
            Toast.makeText(this, "Ce document dépasse ${ImpressionPdf.TAILLE_MAX / 1_000_000} Mo : impression impossible.", Toast.LENGTH_LONG).show()
        } else if (ImpressionPdf.estPdf(octets)) {
            (getSystemService(Context.PRINT_SERVICE) as PrintManager).print(nom, ImpressionPdf(nom, octets), null)
            Store.journal(this, "Impression de « $nom »")
        } else {
            Store.journal(this, "Document non imprimable : « $nom »")
            Toast.makeText(this, "Ce document n'est pas un PDF : impression impossible.", Toast.LENGTH_LONG).show()
        }
    }
}
